/*
 * Copies Oracle tables whose names start with a given prefix into MySQL. main reads the
 * command-line options and opens both connections. getSrcTables lists the matching Oracle tables
 * and, through getColumnsList, builds a MySQL CREATE TABLE for each; postTargetTables drops and
 * recreates those tables; get2postTablesData truncates each one and copies its rows across in
 * pages. The steps share state through static fields, chiefly lists that hold one entry per table
 * at the same position as tablesList, so getSrcTables must fill them before either later step
 * reads them. writeLogs echoes progress to the console and to a per-run log file.
 */
package reportbuilder;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.io.Writer;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class ConvertOra2Mysql {

    /**
     * Fixed once when the class loads, so every log line of one run goes to the same file name.
     */
    public static String currentRunningTime = new SimpleDateFormat("yyyyMMddHHmmss").format(Calendar.getInstance().getTime());
    public static ConnectionIndex conIndex;
    public static String xmlConnectionString = "";
    public static String connectionInfoOra = "";
    public static String connectionInfoMysql = "";
    public static int xmlConnectionStringOraIndex = 0;
    public static int xmlConnectionStringMysqlIndex = 1;
    /**
     * Table name prefix from the first argument, used both in the Oracle LIKE filter and in the
     * log file name.
     */
    public static String tables = "";
    public static boolean schemas_flag = true;
    public static boolean data_flag = false;
    /**
     * When false, only calls made with echo_flag set reach the console and the log file; SQL text
     * is logged without echo_flag, so it is dropped.
     */
    public static boolean print_sql_flag = false;
    /**
     * Rows fetched per page and sent in each multi-row INSERT by get2postTablesData.
     */
    public static int numdata = 50;
    // connection
    public static Connection connOra;
    public static Connection connMy;
    // Oracle
    public static List tablesList;
    public static List tablesColsList;
    public static List tablesColsStringList;
    public static List tablesColsStringInsertList;
    public static List tablesPkList;
    // Mysql
    public static List tablesMyDropList;
    public static List tablesMyCreateScriptList;
    public static List tablesMyDataDeleteList;
    public static List tablesMyDataInsertList;

    private static void writeLogs(String data, boolean append) {
        writeLogs(data, append, false);
    }

    /**
     * Each call opens the file, writes one timestamped line and closes it again. Nothing is
     * written unless echo_flag or print_sql_flag is set, and any I/O error is printed and
     * swallowed so that logging does not stop the conversion.
     */
    private static void writeLogs(String data, boolean append, boolean echo_flag) {
        try {
            String currentTime = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(Calendar.getInstance().getTime());
            // Built from static fields, so tables must be set before the first call, and one run
            // writes a single file.
            String filepath = ReportBuilder.gcoopAllPath + ReportBuilder.coreName + "\\MYSQL\\" + "convert_mysql_" + tables + "_" + currentRunningTime + ".log";
            if (!append) {
                System.out.println("Create Log File:" + filepath);
            }

            data = currentTime + "|" + data;

            // append to the log file, or truncate it first when append is false
            boolean write_log = false;
            if (echo_flag) {
                System.out.println(data);
                write_log = true;
            } else {
                if (print_sql_flag) {
                    System.out.println(data);
                    write_log = true;
                }
            }
            if (write_log) {
                File file = new File(filepath);
                // The second FileWriter argument chooses between appending and truncating.
                Writer writer = new BufferedWriter(new FileWriter(file.getAbsoluteFile(), append));
                PrintWriter out = new PrintWriter(writer);
                try {
                    out.println(data);
                    out.flush();
                    writer.flush();
                } finally {
                    writer.close();
                    out.close();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Recreates all the shared lists, so it must run before the other steps, and calling it again
     * discards earlier results.
     */
    public static void getSrcTables(Connection con) throws Exception {
        writeLogs("Get Oracle Tables ", true, true);
        Statement stmt = con.createStatement();
        // Reads Oracle's TAB view and skips names containing '$' or 'PB'; the prefix is compared
        // in lower case, with single quotes doubled so the literal stays intact.
        String sql = "select * from tab where ( tname not like '%$%' and tname not like '%PB%'  ) and  lower(tname) like '" + tables.toLowerCase().replace("'", "''") + "%'";
        writeLogs(sql, true);
        ResultSet rs = stmt.executeQuery(sql);

        tablesList = new ArrayList();
        tablesColsList = new ArrayList();
        tablesColsStringList = new ArrayList();
        tablesColsStringInsertList = new ArrayList();
        tablesPkList = new ArrayList();
        // Mysql
        tablesMyDropList = new ArrayList();
        tablesMyCreateScriptList = new ArrayList();
        tablesMyDataDeleteList = new ArrayList();

        // i counts only the tables kept so far, so it is the position the current row's entries
        // take in every list.
        int i = 0;
        while (rs.next()) {
            try {
                tablesList.add(rs.getString("TNAME"));
                tablesMyDropList.add("DROP TABLE " + rs.getString("TNAME"));
                tablesMyDataDeleteList.add("TRUNCATE " + rs.getString("TNAME"));
                writeLogs("TNAME (" + (i + 1) + "): " + tablesList.get(i) + " Convert to Mysql =>", true, true);
                // getColumnsList also inserts this table's column data at position i in
                // tablesColsList, tablesColsStringList, tablesColsStringInsertList and
                // tablesPkList.
                tablesMyCreateScriptList.add(getColumnsList(i, tablesList.get(i).toString(), con));
            } catch (Exception e) {
                e.printStackTrace();
                writeLogs(e.getMessage(), true, true);

                // On failure the entries already added for this row are removed, so position i is
                // free for the next table and all lists stay aligned; i is not advanced. For
                // example, if reading the third table's columns fails, the fourth table takes
                // position 2.
                if (tablesList.size() > i) {
                    tablesList.remove(i);
                }
                if (tablesMyDropList.size() > i) {
                    tablesMyDropList.remove(i);
                }
                if (tablesMyDataDeleteList.size() > i) {
                    tablesMyDataDeleteList.remove(i);
                }
                if (tablesMyCreateScriptList.size() > i) {
                    tablesMyCreateScriptList.remove(i);
                }
                continue;
            }
            i++;
        }
        rs.close();
        stmt.close();
        writeLogs("TABLES : [" + tablesList.size() + "]", true, true);
    }

    /**
     * Needs the lists from getSrcTables. Each table gets its own Statement, and errors are logged
     * per table so one failing table does not stop the rest.
     */
    public static void postTargetTables(Connection con) throws Exception {
        writeLogs("Post Mysql Tables ", true, true);
        for (int i = 0; i < tablesList.size(); i++) {

            try {
                writeLogs("TABLE : " + tablesList.get(i), true, true);
                Statement stmt = con.createStatement();
                String sqlDrop = tablesMyDropList.get(i).toString();
                String sqlCreate = tablesMyCreateScriptList.get(i).toString();
                writeLogs(sqlDrop, true);
                // ingnore error if table not exist
                try {
                    // When the drop succeeds, the CREATE TABLE IF NOT EXISTS that follows builds
                    // the table from the current Oracle definition.
                    stmt.executeUpdate(sqlDrop);
                } catch (Exception e) {
                    writeLogs(e.getMessage(), true, true);
                }
                writeLogs(sqlCreate, true);
                try {
                    stmt.executeUpdate(sqlCreate);
                } catch (Exception e) {
                    e.printStackTrace();
                    writeLogs(e.getMessage(), true, true);
                }
                stmt.close();
            } catch (Exception e) {
                e.printStackTrace();
                writeLogs(e.getMessage(), true, true);
            }
        }
    }

    /**
     * For each table, truncates the MySQL copy and counts the Oracle rows for the log. It then
     * reads pages of numdata rows and sends each page as one multi-row INSERT followed by a
     * commit. A failure in one table is logged and the loop moves on to the next.
     */
    public static void get2postTablesData(Connection conOra, Connection conMy) throws Exception {

        writeLogs("Get Oracle Tables Data ", true, true);
        int fetch_rows = numdata;
        for (int i = 0; i < tablesList.size(); i++) {
            try {
                writeLogs("TABLE : " + tablesList.get(i), true, true);
                Statement stmt = conOra.createStatement();
                Statement stmtmy = conMy.createStatement();
                String columnsSelect = tablesColsStringList.get(i).toString();
                String columnsInsert = tablesColsStringInsertList.get(i).toString();
                // Per-column lists built by getColumnsList; position 1 is the column name and
                // position 10 the MySQL column definition.
                List columnsDesc = ((ArrayList) tablesColsList.get(i));
                int j = 0;
                long rows = 0;

                String sqldelete = tablesMyDataDeleteList.get(i).toString();
                writeLogs(sqldelete, true);
                // before insert delete all 
                try {
                    stmtmy.executeUpdate(sqldelete);
                } catch (Exception e) {
                    e.printStackTrace();
                    // Rethrown so the outer catch logs it and no rows are copied into this table.
                    throw e;
                }
                // get count rows
                String sqlSelect = "select count(*) as CNT from " + tablesList.get(i);
                writeLogs(sqlSelect, true);
                ResultSet rs = stmt.executeQuery(sqlSelect);
                if (rs.next()) {
                    rows = rs.getLong("CNT");
                }
                writeLogs("TABLE : " + tablesList.get(i) + "=" + rows + " rows", true, true);

                // get data rows
                sqlSelect = "select * from ( select rownum rnum," + columnsSelect + " from " + tablesList.get(i) + " where rownum <=" + (j + fetch_rows) + " ) where rnum >" + j;
                writeLogs(sqlSelect, true);
                rs = stmt.executeQuery(sqlSelect);
                boolean found = rs.next();
                String sqlInsert = "insert into " + tablesList.get(i) + "(" + columnsInsert + ")VALUES ";
                // The outer loop runs once per non-empty page; the inner loop turns each row of
                // the page into one parenthesised tuple.
                while (found) {
                    while (found) {
                        String sqlInsertVals = "(";
                        for (int m = 0; m < columnsDesc.size(); m++) {
                            List columnsDescription = ((ArrayList) columnsDesc.get(m));
                            String columnDescName = columnsDescription.get(1).toString();
                            // Position 10 is the MySQL type string built in getColumnsList, for
                            // example "COL DATETIME NOT NULL". The column name is cut off, so the
                            // checks below look for type words in the rest of it alone.
                            String columnDescType = columnsDescription.get(10).toString().substring(columnDescName.length());

                            // The checks run in order, so a null value becomes NULL whatever the
                            // column type.
                            if (rs.getString(columnDescName) == null) {
                                sqlInsertVals += "NULL,";
                            } else if (columnDescType.toLowerCase().indexOf("datetime") >= 0) {  // date
                                // Date columns were selected through TO_CHAR as 'yyyy/MM/dd
                                // HH24:MI:ss', and this STR_TO_DATE format parses that same
                                // layout.
                                sqlInsertVals += "STR_TO_DATE('" + rs.getString(columnDescName) + "','%Y/%m/%d %T'),";
                            } else if (columnDescType.toLowerCase().indexOf("decimal") >= 0) {  //decimal                                        
                                // The pattern has no grouping and at most 8 fraction digits, and
                                // trailing zeros are dropped, so 1234.50 is sent as '1234.5'.
                                sqlInsertVals += "'" + new DecimalFormat("##############.########").format(rs.getBigDecimal(columnDescName)) + "',";
                            } else {
                                // Backslashes are doubled for MySQL string literals and single
                                // quotes are doubled so the value cannot end the literal early.
                                sqlInsertVals += "'" + rs.getString(columnDescName).replace("\\", "\\\\").replace("'", "''") + "',";
                            }
                        }
                        // Drops the comma after the last value before closing the tuple.
                        sqlInsertVals = sqlInsertVals.substring(0, sqlInsertVals.length() - 1);
                        sqlInsertVals += "),";
                        sqlInsert += sqlInsertVals;
                        found = rs.next();
                    }

                    rs.close();

                    // Drops the comma after the last tuple, leaving the form VALUES (..),(..).
                    sqlInsert = sqlInsert.substring(0, sqlInsert.length() - 1);
                    writeLogs("Post to Mysql Tables" + "=" + tablesList.get(i) + " Fetch Data from " + j + " to " + (j + fetch_rows) + " of " + rows + " rows", true, true);

                    writeLogs(sqlInsert, true);
                    try {
                        // A failed page is printed and skipped; j still advances, so the copy goes
                        // on with the next page.
                        stmtmy.executeUpdate(sqlInsert);
                        conMy.commit();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // Moves the window to the next numdata rows and starts a fresh INSERT for
                    // them; an empty result ends the outer loop.
                    j = j + fetch_rows;
                    sqlSelect = "select * from ( select rownum rnum," + columnsSelect + " from " + tablesList.get(i) + " where rownum <=" + (j + fetch_rows) + " ) where rnum >" + j + "  ";
                    writeLogs(sqlSelect, true);
                    rs = stmt.executeQuery(sqlSelect);
                    found = rs.next();
                    sqlInsert = "insert into " + tablesList.get(i) + "(" + columnsInsert + ")VALUES ";
                }
                // Closes the result set of the final, empty page.
                rs.close();
                stmt.close();
                stmtmy.close();
            } catch (Exception e) {
                e.printStackTrace();
                writeLogs(e.getMessage(), true, true);
            }
        }

    }

    /**
     * Reads one Oracle table's columns from USER_TAB_COLUMNS and returns a MySQL CREATE TABLE
     * statement for them. As a side effect, it inserts at position index the per-column lists, the
     * primary key column lists, the SELECT column list and the INSERT column list into the shared
     * lists, which getSrcTables must already have created. Each per-column list holds the ten
     * Oracle values, then the MySQL column definition at position 10 and the SELECT expression at
     * position 11.
     */
    public static String getColumnsList(int index, String table_name, Connection con) throws Exception {

        List columns = new ArrayList();
        List columnsPk = new ArrayList();
        // The two scalar subqueries yield 'PK' or 'FK' when the column belongs to a primary or
        // foreign key constraint, and null otherwise; Oracle sorts nulls last in ascending order,
        // so primary key columns come first.
        String sql = "SELECT column_name,data_type, data_length,DATA_PRECISION,DATA_SCALE,"
                + "nullable,DATA_DEFAULT  ,"
                + " (SELECT decode(A.CONSTRAINT_TYPE,'P','PK','') as pk"
                + " FROM USER_CONSTRAINTS A, USER_CONS_COLUMNS B"
                + " WHERE A.TABLE_NAME = B.TABLE_NAME AND B.TABLE_NAME = C.table_name "
                + " AND A.CONSTRAINT_NAME = B.CONSTRAINT_NAME and A.CONSTRAINT_TYPE in ('P') and c.column_name =b.column_name and rownum =1 ) as  IS_PK  ,"
                + " (SELECT decode(A.CONSTRAINT_TYPE,'R','FK','') as fk "
                + " FROM USER_CONSTRAINTS A, USER_CONS_COLUMNS B"
                + " WHERE A.TABLE_NAME = B.TABLE_NAME AND B.TABLE_NAME = C.table_name "
                + " AND A.CONSTRAINT_NAME = B.CONSTRAINT_NAME and A.CONSTRAINT_TYPE in ('R') and c.column_name =b.column_name and rownum =1 ) as  IS_FK  ,"
                + " c.table_name"
                + " FROM USER_TAB_COLUMNS c  WHERE  lower(c.table_name) = lower('" + table_name.replace("'", "''") + "') order by c.table_name asc , IS_PK asc, IS_FK asc";

        writeLogs(sql, true);

        Statement stmt = con.createStatement();

        ResultSet rs = stmt.executeQuery(sql);
        String sqlDDLMysql = "CREATE TABLE IF NOT EXISTS " + table_name + " (";
        String sqlDDLMysqlPK = "PRIMARY KEY (";
        String columnsString = "";
        String columnsStringInsert = "";
        int i = 0;
        while (rs.next()) {
            String sqlDataType = "";
            String column_name = rs.getString("column_name");
            String sqlSelect_column = "";
            String sqlInsert_column = "";
            String data_type = rs.getString("data_type");
            int data_length = rs.getInt("data_length");
            int DATA_PRECISION = rs.getInt("DATA_PRECISION");
            int DATA_SCALE = rs.getInt("DATA_SCALE");
            String nullable = rs.getString("nullable");
            String DATA_DEFAULT = null;
            try {
                DATA_DEFAULT = rs.getString("DATA_DEFAULT");
                if (DATA_DEFAULT != null) {
                    // Parentheses are removed and SYSDATE becomes a zero datetime literal, so a
                    // default of (SYSDATE) turns into '0000-00-00 00:00:00'.
                    DATA_DEFAULT = DATA_DEFAULT.replaceAll("[(]", "").replaceAll("[)]", "").replaceAll("SYSDATE", "'0000-00-00 00:00:00'");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            boolean is_pk = false;
            String IS_PK = rs.getString("IS_PK");
            String IS_FK = rs.getString("IS_FK");
            if (IS_PK != null && IS_PK.equalsIgnoreCase("PK")) {
                is_pk = true;
            }
            // Positions 0 to 9 mirror the query columns, three more are appended below, and
            // get2postTablesData reads positions 1 and 10.
            List columnsDesc = new ArrayList();

            columnsDesc.add(table_name);
            columnsDesc.add(column_name);
            columnsDesc.add(data_type);
            columnsDesc.add(data_length);
            columnsDesc.add(DATA_PRECISION);
            columnsDesc.add(DATA_SCALE);
            columnsDesc.add(nullable);
            columnsDesc.add(DATA_DEFAULT);
            columnsDesc.add(IS_PK);
            columnsDesc.add(IS_FK);

            // convert oracle to mysql datatype
            sqlDataType += column_name + " ";
            sqlSelect_column = column_name;
            columnsStringInsert += column_name + ",";
            // The first matching substring decides the MySQL type, so the order of these checks
            // matters.
            if (data_type.toLowerCase().indexOf("date") >= 0 || data_type.toLowerCase().indexOf("timestamp") >= 0) {
                data_type = "DATETIME";
                sqlDataType += data_type;
                // Dates are read as text in a fixed format so the insert side can parse them back
                // with STR_TO_DATE.
                sqlSelect_column = "TO_CHAR(" + sqlSelect_column + ",'yyyy/MM/dd HH24:MI:ss') as " + column_name;
                columnsString += sqlSelect_column + ",";
            } else if (data_type.toLowerCase().indexOf("char") >= 0) {
                // Removes every '2' in the type name, so VARCHAR2 with data_length 20 becomes
                // VARCHAR(20).
                data_type = data_type.replaceAll("2", "");
                sqlDataType += data_type;
                sqlDataType += "(" + data_length + ")";
                columnsString += sqlSelect_column + ",";
            } else if (data_type.toLowerCase().indexOf("clob") >= 0) {
                data_type = "LONGTEXT";
                sqlDataType += data_type;
                columnsString += sqlSelect_column + ",";
            } else if (data_type.toLowerCase().indexOf("blob") >= 0) {
                data_type = "LONGBLOB";
                sqlDataType += data_type;
                columnsString += sqlSelect_column + ",";
            } else if (data_type.toLowerCase().indexOf("float") >= 0) {
                data_type = "FLOAT";
                sqlDataType += data_type;
                columnsString += sqlSelect_column + ",";
            } else if (data_type.toLowerCase().indexOf("int") >= 0) {
                data_type = "INT";
                sqlDataType += data_type;
                columnsString += sqlSelect_column + ",";
            } else {
                // Anything else, such as NUMBER, becomes DECIMAL, which get2postTablesData detects
                // to format values. A given precision is copied, so NUMBER(10,2) gives
                // DECIMAL(10,2); without one the length is used, so data_length 22 gives
                // DECIMAL(17,5).
                data_type = "DECIMAL";
                columnsString += sqlSelect_column + ",";
                sqlDataType += data_type;
                if (DATA_PRECISION > 0) {
                    sqlDataType += "(" + DATA_PRECISION + "," + DATA_SCALE + ")";
                } else {
                    sqlDataType += "(" + (data_length - 5) + ",5)";
                }
            }

            // Oracle reports nullable as Y or N. Primary key columns are forced NOT NULL whatever
            // it says, and a default is added only when it is not the word null.
            if (nullable.toLowerCase().indexOf("n") >= 0 || is_pk) {
                sqlDataType += " NOT NULL ";
                if (DATA_DEFAULT != null && DATA_DEFAULT.toLowerCase().indexOf("null") < 0) {
                    sqlDataType += " DEFAULT " + DATA_DEFAULT;
                }
            }
            // Nullable non-key columns get a DEFAULT: the Oracle default if there is one,
            // otherwise NULL.
            if (nullable.toLowerCase().indexOf("y") >= 0 && !is_pk) {
                try {
                    if (DATA_DEFAULT != null) {
                        sqlDataType += " DEFAULT " + DATA_DEFAULT;
                    } else {
                        sqlDataType += " DEFAULT NULL";
                    }
                } catch (Exception e) {
                    if (!is_pk) {
                        sqlDataType += " DEFAULT NULL";
                    }
                }
            }
            columnsDesc.add(sqlDataType);
            columnsDesc.add(sqlSelect_column);
            columnsDesc.add(sqlInsert_column);
            columns.add(columnsDesc);

            // Key columns are also kept in a shorter list without the MySQL fields, and their
            // names are collected for the PRIMARY KEY clause.
            if (is_pk) {
                List columnsDescPk = new ArrayList();
                columnsDescPk.add(table_name);
                columnsDescPk.add(column_name);
                columnsDescPk.add(data_type);
                columnsDescPk.add(data_length);
                columnsDescPk.add(DATA_PRECISION);
                columnsDescPk.add(DATA_SCALE);
                columnsDescPk.add(nullable);
                columnsDescPk.add(DATA_DEFAULT);
                columnsDescPk.add(IS_PK);
                columnsDescPk.add(IS_FK);

                columnsPk.add(columnsDescPk);
                sqlDDLMysqlPK += column_name + ",";
            }

            // Numbers each column as table.column, both counted from 1.
            writeLogs(" (" + (index + 1) + "." + (i + 1) + "): ", true, true);
            writeLogs(sqlDataType + (is_pk ? "," + IS_PK : ""), true, true);
            sqlDDLMysql += sqlDataType + ",";

            i++;
        }

        // The clause only contains a comma once a key column was added; keys ID and CODE give
        // PRIMARY KEY (ID,CODE), while no keys drop the clause entirely.
        if (sqlDDLMysqlPK.indexOf(",") > 0) {
            sqlDDLMysqlPK = sqlDDLMysqlPK.substring(0, sqlDDLMysqlPK.length() - 1) + ")";
        } else {
            sqlDDLMysqlPK = "";
        }
        rs.close();
        stmt.close();

        sqlDDLMysql += sqlDDLMysqlPK;
        // With a key clause, the last column's trailing comma already separates it from the
        // clause, so only ')' is added; without one, that trailing comma is cut first.
        if (sqlDDLMysql.indexOf("PRIMARY") > 0) {
            sqlDDLMysql += ")";
        } else {
            sqlDDLMysql = sqlDDLMysql.substring(0, sqlDDLMysql.length() - 1) + ")";
        }
        sqlDDLMysql += "ENGINE=InnoDB DEFAULT CHARSET=tis620"; // tis620 or utf8

        // main tables info
        tablesColsList.add(index, columns);
        tablesPkList.add(index, columnsPk);

        if (columnsString.length() > 0) {
            columnsString = columnsString.substring(0, columnsString.length() - 1);
        }
        tablesColsStringList.add(index, columnsString);
        if (columnsStringInsert.length() > 0) {
            columnsStringInsert = columnsStringInsert.substring(0, columnsStringInsert.length() - 1);
        }
        tablesColsStringInsertList.add(index, columnsStringInsert);

        writeLogs("Column : [" + columns.size() + "] PK=  [" + columnsPk.size() + "]", true, true);
        writeLogs("Mysql DDL : " + sqlDDLMysql, true, true);

        return sqlDDLMysql;
    }

    /**
     * Arguments in order are: table prefix, Oracle connection index, MySQL connection index,
     * schema flag, data flag, connection config path, SQL logging flag and page size; a flag is on
     * when its value is 1. A missing or unparsable argument is caught and replaced by the value
     * set in its catch.
     */
    public static void main(String[] args) {

        // Parameter 0 Table Name 
        try {
            // A '%' is appended here and getSrcTables appends another, so the filter stays a
            // prefix match.
            tables = args[0] + '%';
        } catch (Exception e) {
            tables = "AMSECUSERS%";
        }
        // Parameter 1 config Oracle
        try {
            xmlConnectionStringOraIndex = Integer.parseInt(args[1]);
        } catch (Exception e) {
            xmlConnectionStringMysqlIndex = 0;
        }
        // Parameter 2 config Mysql
        try {
            xmlConnectionStringMysqlIndex = Integer.parseInt(args[2]);
        } catch (Exception e) {
            xmlConnectionStringMysqlIndex = 3;
        }
        try {
            schemas_flag = Integer.parseInt(args[3]) == 1;
        } catch (Exception e) {
            schemas_flag = true;
        }
        try {
            data_flag = Integer.parseInt(args[4]) == 1;
        } catch (Exception e) {
            data_flag = true;
        }
        try {
            xmlConnectionString = args[5];
        } catch (Exception e) {
            xmlConnectionString = "D:\\ICOOP_ALL\\IEXT\\ICOOP\\XMLConfig\\server.connection_string.xml";
        }
        try {
            print_sql_flag = Integer.parseInt(args[6]) == 1;
        } catch (Exception e) {
            print_sql_flag = false;
        }
        try {
            numdata = Integer.parseInt(args[7]);
        } catch (Exception e) {
            numdata = 50;
        }
        try {
            // One ConnectionIndex serves both connections by index, and its host, port, sid and
            // username arrays are read at those same indexes for the log.
            conIndex = new ConnectionIndex(xmlConnectionString);
            connOra = conIndex.getConnection(xmlConnectionStringOraIndex);
            connectionInfoOra = "host=" + conIndex.host[xmlConnectionStringOraIndex];
            connectionInfoOra = connectionInfoOra + ",port=" + conIndex.port[xmlConnectionStringOraIndex];
            connectionInfoOra = connectionInfoOra + ",sid=" + conIndex.sid[xmlConnectionStringOraIndex];
            connectionInfoOra = connectionInfoOra + ",usr=" + conIndex.username[xmlConnectionStringOraIndex];
            connectionInfoOra = connectionInfoOra + ",pwd=********";
            // First log write of the run: append false creates the file, or empties an existing
            // one with the same name.
            writeLogs("Connect to Oracle : " + connectionInfoOra + " Status : " + (connOra != null ? (connOra.isClosed() ? "Not Connected" : "Connected") : "Not Connected"), false, true);

            connMy = conIndex.getConnection(xmlConnectionStringMysqlIndex);
            connectionInfoMysql = "host=" + conIndex.host[xmlConnectionStringMysqlIndex];
            connectionInfoMysql = connectionInfoMysql + ",port=" + conIndex.port[xmlConnectionStringMysqlIndex];
            connectionInfoMysql = connectionInfoMysql + ",sid=" + conIndex.sid[xmlConnectionStringMysqlIndex];
            connectionInfoMysql = connectionInfoMysql + ",usr=" + conIndex.username[xmlConnectionStringMysqlIndex];
            connectionInfoMysql = connectionInfoMysql + ",pwd=********";
            writeLogs("Connect to Mysql : " + connectionInfoMysql + " Status : " + (connMy != null ? (connMy.isClosed() ? "Not Connected" : "Connected") : "Not Connected"), true, true);

            // Reading the tables comes first; recreating them and copying data are each optional,
            // and the data copy relies on the MySQL tables already existing.
            getSrcTables(connOra);
            if (schemas_flag) {
                postTargetTables(connMy);
            }
            if (data_flag) {
                //truncate table
                get2postTablesData(connOra, connMy);
            }
        } catch (Exception e) {
            e.printStackTrace();
            writeLogs(e.getMessage(), true, true);
        }

        try {
            // Runs even when the conversion failed, so both connections are released.
            conIndex.CloseAll();
        } catch (Exception e) {
            e.printStackTrace();
            writeLogs(e.getMessage(), true, true);
        }
    }
}
