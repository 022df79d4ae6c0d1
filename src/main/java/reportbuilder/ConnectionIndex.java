/*
 * Reads database settings from an XML file, one row per connection, and splits each
 * connection_string into parallel host, port, user, password and database/SID arrays that share
 * the row index. It then opens JDBC connections by that index. A string containing "server=" is
 * treated as MySQL and any other as Oracle. The static IS_MYSQL and REPORT_SUFFIX follow the last
 * string parsed or connection opened, and the one-argument replaceOracle2Mysql reads IS_MYSQL.
 * Each newly opened connection first purges timed-out rows from cmreportprocessing. Both
 * constructors run init, so the arrays are filled before getConnection.
 */
package reportbuilder;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;

public class ConnectionIndex{
    private String xmlConnectionString = "";
    private Connection[] cons;
    
    public String[] username;
    public String[] password;
    public String[] host;
    public String[] port;
    public String[] sid;
    public boolean[] isMysql;
    
    /**
     * Static fields are shared by every instance; getConnection and isMysql(String) overwrite
     * them.
     */
    public static boolean IS_MYSQL = false;
    public static String REPORT_SUFFIX = "";
    
    public static String replaceOracle2Mysql(String sql){
        return replaceOracle2Mysql(sql, IS_MYSQL);
    }    
    /**
     * Only exact all-lower or all-upper spellings are rewritten, so "SysDate" is left alone. For
     * example, "to_date(x,'yyyy-mm-dd hh24:mi:ss')" becomes "str_to_date(x,'%Y-%m-%d %T')". When
     * isMysql is false, the SQL comes back unchanged.
     */
    public static String replaceOracle2Mysql(String sql, boolean isMysql){
        if(isMysql){
            //replace sysdate by now()
            sql = sql.replaceAll("sysdate", "NOW()");
            sql = sql.replaceAll("SYSDATE", "NOW()");
            //replace to_date by str_to_date
            sql = sql.replaceAll("to_date", "str_to_date");
            sql = sql.replaceAll("TO_DATE", "STR_TO_DATE");
            //yyyy-mm-dd hh24:mi:ss
            sql = sql.replaceAll("yyyy-mm-dd hh24:mi:ss", "%Y-%m-%d %T");
            sql = sql.replaceAll("yyyy-MM-dd hh24:mi:ss", "%Y-%m-%d %T");
            //yyyy/mm/dd hh24:mi:ss
            sql = sql.replaceAll("yyyy/mm/dd hh24:mi:ss", "%Y/%m/%d %T");
            sql = sql.replaceAll("yyyy/MM/dd hh24:mi:ss", "%Y/%m/%d %T");
            
        }
        return sql;
    }
    
    /**
     * The "server=" test ignores case. Setting REPORT_SUFFIX here means that, after init, the
     * suffix matches the last row parsed.
     */
    public boolean isMysql(String conStr){
        boolean isMysql = conStr.toLowerCase().indexOf("server=")>=0;
        if(isMysql){
            REPORT_SUFFIX = "_myl";
        }else{
            REPORT_SUFFIX = "";
        }
        return isMysql;
    }
    
    /**
     * All seven arrays are sized to the XML row count, so a row's settings sit at the same index
     * in each.
     */
    public void init() throws Exception{
        File fXml = new File(xmlConnectionString);
        XmlParserReport xml = new XmlParserReport(fXml);
        int rowCount = xml.getRowCount();
        cons = new Connection[rowCount];
        username = new String[rowCount];
        password = new String[rowCount];
        host = new String[rowCount];
        port = new String[rowCount];
        sid = new String[rowCount];
        isMysql = new boolean[rowCount];

        for(int i = 0 ; i< rowCount ; i++){
            String conStr = xml.getItemString(i, "connection_string");
            
            isMysql[i] = isMysql(conStr);
            // Each part must be key=value; a part with no "=" throws on keyValue[1], is printed
            // and skipped, leaving that field null.
            if(isMysql[i]){
            //server=;port=;uid=;pwd=;database=;
                String[] conSp = conStr.split(";");
                for(int s = 0 ; s<conSp.length ; s++){
                    try{
                        String[] keyValue = conSp[s].split("=");
                        if(keyValue[0].toLowerCase().equals("server")){
                            host[i] = keyValue[1];                     
                        }else if(keyValue[0].toLowerCase().equals("port")){
                            port[i] = keyValue[1];
                        }else if(keyValue[0].toLowerCase().equals("uid")){
                            username[i] = keyValue[1];
                        }else if(keyValue[0].toLowerCase().equals("pwd")){
                            password[i] = keyValue[1];
                        }else if(keyValue[0].toLowerCase().equals("database")){
                            sid[i] = keyValue[1];
                        }    
                    }catch(Exception ex){ ex.printStackTrace(); }
                    
                }                
            }else{
                // The ":dedicated" and ":shared" markers are stripped first so they do not end up
                // inside the SID.
                conStr = conStr.replaceAll(":dedicated", "");
                conStr = conStr.replace(":shared", "");
                //Data Source=host:port/sid;User Id=user;Password=password
                String[] conSp = conStr.split(";");

                for(int s = 0 ; s<conSp.length ; s++){
                    try{
                        String[] keyValue = conSp[s].split("=");
                        if(keyValue[0].toLowerCase().equals("data source")){
                            // Examples: "ORCL" gives host "localhost:1521" and sid "ORCL";
                            // "dbhost/ORCL" gives "dbhost:1521"; "dbhost:1522/ORCL" keeps
                            // "dbhost:1522". The port is folded into host because the Oracle
                            // branch has no separate port.
                            if(keyValue[1].indexOf("/")<0){
                                host[i] = "localhost:1521";
                                sid[i] = keyValue[1];
                            }else{
                                String[] dataSource = keyValue[1].split("/");
                                if(dataSource[0].indexOf(":")<0){
                                    host[i] = dataSource[0] + ":1521";
                                    sid[i] = dataSource[1];
                                }else{
                                    host[i] = dataSource[0];
                                    sid[i] = dataSource[1];
                                }
                            }
                            
                        }else if(keyValue[0].toLowerCase().equals("user id")){
                            username[i] = keyValue[1];
                        }else if(keyValue[0].toLowerCase().equals("password")){
                            password[i] = keyValue[1];
                        }    
                    }catch(Exception ex){ ex.printStackTrace(); }
                }
            }
            
        }
    }
    public ConnectionIndex() throws Exception{
        xmlConnectionString = ReportBuilder.xmlConnectionString;
        init();
    }
    public ConnectionIndex(String xmlConnectionString) throws Exception{
        this.xmlConnectionString = xmlConnectionString;
        init();
    }
    /**
     * A cached open connection is returned as is, and a closed one is closed and discarded. An
     * out-of-range index is swallowed at the cache lookup but then throws at isMysql[index].
     */
    public Connection getConnection(int index){
        Connection con = null;
        try{
            con = cons[index];
        }catch(Exception ex){}
        try{
            if(con != null){
                if(con.isClosed()) throw new Exception();
                return con;
            }
        }catch(Exception ex){
            try{
                con.close();
            }catch(Exception ee){}
            con = null;
        }
        // IS_MYSQL is set before connecting, so later calls to replaceOracle2Mysql(sql) follow
        // this connection's dialect.
        IS_MYSQL = isMysql[index];
        
        if(isMysql[index]){
            try{
               Class.forName("com.mysql.jdbc.Driver");
            }catch(ClassNotFoundException e){
               
            }
            try{
                // Auto-commit is off for MySQL, so callers must commit their own changes.
                // convertToNull makes MySQL zero dates read back as null.
                con = DriverManager.getConnection("jdbc:mysql://" + host[index] + ":" + port[index] + "/" + sid[index] + "?zeroDateTimeBehavior=convertToNull", username[index], password[index]);
                con.setAutoCommit(false);
            }catch(SQLException e){
                e.printStackTrace();
            }
            REPORT_SUFFIX = "_myl";
        }else{
            try{
               Class.forName("oracle.jdbc.driver.OracleDriver");
            }catch(ClassNotFoundException e){
               
            }

            try{
                // Because host already holds the port, the URL takes the form
                // jdbc:oracle:thin:@dbhost:1521:ORCL. If the connection fails, con stays null, the
                // cleanup below fails silently, and null is returned.
                con = DriverManager.getConnection("jdbc:oracle:thin:@"+host[index]+":"+sid[index], username[index], password[index]);
            }catch(SQLException e){
                e.printStackTrace();
            }
            REPORT_SUFFIX = "";
        }
        
        try{
            // Dividing deleteTimeOut seconds by 24/60/60 converts it to days for Oracle date
            // arithmetic; 3600 gives 1/24, which is one hour. MySQL uses DATE_SUB with the seconds
            // directly.
            String sql = "delete from cmreportprocessing where START_PROCESS < (SYSDATE - (" + ReportBuilder.deleteTimeOut + "/24/60/60))"; //delete time out item
            if(IS_MYSQL){
                sql = "delete from cmreportprocessing where START_PROCESS < DATE_SUB(NOW() , INTERVAL " + ReportBuilder.deleteTimeOut + " SECOND)"; //delete time out item
            }
            sql = ConnectionIndex.replaceOracle2Mysql(sql);
            try(Statement stmt = con.createStatement()){ stmt.execute(sql); }
            // The commit is needed on MySQL because auto-commit was switched off. Any failure in
            // this cleanup is ignored and the connection is still returned.
            con.commit();
        }catch(Exception ex){}
        return con;
    }
    /**
     * Each entry is closed on its own, and errors, including null entries, are ignored so one bad
     * entry does not stop the rest.
     */
    public void CloseAll(){
        for(int i = 0 ; i<cons.length ; i++){
            try{
                cons[i].close();
            }catch(Exception ex){}
        }
    }
}
