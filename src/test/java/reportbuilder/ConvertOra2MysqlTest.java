/*
 * Runs the conversion mode of ReportBuilder.main from the Oracle connection 1 to the MariaDB
 * connection 0, then compares the tables row by row. The first run copies the CNV-prefixed tables
 * with schema and data. The second copies data alone after the Oracle rows have changed.
 */
package reportbuilder;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ConvertOra2MysqlTest {

  @BeforeAll
  static void start() throws Exception {
    Fixture.start();
  }

  static void run(String schemaFlag, String dataFlag) {
    // These are the five arguments Fixture.start uses, followed by the conversion fields. Only the
    // ninth and tenth, the schema and data flags, differ between runs.
    ReportBuilder.main(new String[]{Fixture.PREFIX, "1", Fixture.BASE, "ICORE", "ICOOP", "CNV", "1", "0", schemaFlag, dataFlag, "0", "2"});
  }

  /** The rows of a table as text, columns by name, numbers without trailing zeros and dates as timestamps. */
  static List<String> rows(Connection con, String table) throws Exception {
    List<String> rows = new ArrayList<String>();
    try (Statement stmt = con.createStatement(); ResultSet rs = stmt.executeQuery("select * from " + table)) {
      ResultSetMetaData meta = rs.getMetaData();
      while (rs.next()) {
        Map<String, Object> row = new TreeMap<String, Object>();
        for (int i = 1; i <= meta.getColumnCount(); i++) {
          int type = meta.getColumnType(i);
          Object value = rs.getObject(i);
          // Numbers pass through BigDecimal with trailing zeros stripped, so an Oracle 1234.50 and
          // a MySQL 1234.5 give the same text. Date and timestamp columns are both read as
          // timestamps, so the two sides compare even when their column types differ.
          value = value instanceof Number ? new BigDecimal(value.toString()).stripTrailingZeros().toPlainString()
                  : type == Types.DATE || type == Types.TIMESTAMP ? rs.getTimestamp(i) : rs.getString(i);
          row.put(meta.getColumnName(i), value);
        }
        // TreeMap orders the columns by name, so column order in the two tables does not matter.
        rows.add(row.toString());
      }
    }
    // Sorting the row strings makes the comparison independent of the order in which each database
    // returns rows.
    rows.sort(null);
    return rows;
  }

  @Test
  void copiesThePrefixedTablesWithSchemaThenRefillsWithDataAlone() throws Exception {
    try (Connection ora = Fixture.connect(1); Connection my = Fixture.connect(0)) {
      Fixture.execute(my, "DROP TABLE IF EXISTS CNV_MEMBER", "DROP TABLE IF EXISTS CNV_LOAN", "DROP TABLE IF EXISTS OTHER_T");
      // Row 1's name holds a quote and a backslash, and row 2 has null in every nullable column.
      // OTHER_T lacks the CNV prefix and must not be copied.
      Fixture.execute(ora, "DROP TABLE IF EXISTS CNV_MEMBER", "DROP TABLE IF EXISTS CNV_LOAN", "DROP TABLE IF EXISTS OTHER_T",
              "CREATE TABLE CNV_MEMBER (ID NUMBER(10) PRIMARY KEY, NAME VARCHAR2(50) NOT NULL, AMOUNT NUMBER(12,2), BORN DATE, NOTE CLOB, STAMP TIMESTAMP)",
              "CREATE TABLE CNV_LOAN (CODE VARCHAR2(10), SEQ NUMBER(5), RATE NUMBER, PRIMARY KEY (CODE, SEQ))",
              "CREATE TABLE OTHER_T (X NUMBER)",
              "INSERT INTO CNV_MEMBER VALUES (1, 'it''s a \\ path', 1234.5, TO_DATE('2024-01-02 03:04:05', 'YYYY-MM-DD HH24:MI:SS'), 'long note', TIMESTAMP '2024-05-06 07:08:09')",
              "INSERT INTO CNV_MEMBER VALUES (2, 'two', NULL, NULL, NULL, NULL)",
              "INSERT INTO CNV_MEMBER VALUES (3, 'three', 0.25, TO_DATE('2023-12-31 23:59:59', 'YYYY-MM-DD HH24:MI:SS'), 'x', NULL)",
              "INSERT INTO CNV_LOAN VALUES ('A', 1, 10)", "INSERT INTO CNV_LOAN VALUES ('A', 2, 2.5)",
              "INSERT INTO CNV_LOAN VALUES ('B', 1, NULL)", "INSERT INTO OTHER_T VALUES (1)");
      run("1", "1");
      assertEquals(rows(ora, "CNV_MEMBER"), rows(my, "CNV_MEMBER"));
      assertEquals(rows(ora, "CNV_LOAN"), rows(my, "CNV_LOAN"));
      assertFalse(my.getMetaData().getTables(null, null, "OTHER_T", null).next());

      Fixture.execute(ora, "DELETE FROM CNV_MEMBER WHERE ID = 2", "UPDATE CNV_MEMBER SET NAME = 'changed' WHERE ID = 1",
              "INSERT INTO CNV_MEMBER VALUES (4, 'four', 4, NULL, 'y', TIMESTAMP '2025-01-01 00:00:01')");
      // Schema flag 0 with data flag 1. The deleted row 2 must be gone from MariaDB, so copying
      // data alone replaces the earlier copy rather than adding to it.
      run("0", "1");
      assertEquals(rows(ora, "CNV_MEMBER"), rows(my, "CNV_MEMBER"));
    }
  }
}
