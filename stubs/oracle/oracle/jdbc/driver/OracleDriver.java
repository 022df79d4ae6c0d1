/*
 * Stand-in for an Oracle server, which these machines can't have (built only with the Maven
 * profile stubs, never beside ojdbc11). A JDBC driver that takes jdbc:oracle:thin:@HOST:PORT:SID
 * URLs and hands on to H2 in Oracle mode: one database a SID, in the folder that the system
 * property oracle.standin.dir names (default target/oracle-standin), opened with AUTO_SERVER so
 * that another process can load rows while the program runs. Host and port are not used.
 * On connect it makes, where they are missing, the dictionary views that ConvertOra2Mysql reads over H2's own
 * INFORMATION_SCHEMA: TAB, USER_TAB_COLUMNS, USER_CONSTRAINTS and USER_CONS_COLUMNS.
 */
package oracle.jdbc.driver;

import java.io.File;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Statement;
import java.util.Properties;
import java.util.logging.Logger;

public class OracleDriver implements Driver {

  private static final String URL_PREFIX = "jdbc:oracle:thin:@";

  private static final String[] DICTIONARY_VIEWS = {
    "CREATE VIEW IF NOT EXISTS TAB AS SELECT TABLE_NAME TNAME, 'TABLE' TABTYPE FROM INFORMATION_SCHEMA.TABLES"
        + " WHERE TABLE_SCHEMA = SCHEMA() AND TABLE_TYPE = 'BASE TABLE'",
    "CREATE VIEW IF NOT EXISTS USER_TAB_COLUMNS AS SELECT TABLE_NAME, COLUMN_NAME,"
        + " CASE WHEN DATA_TYPE = 'CHARACTER VARYING' THEN 'VARCHAR2' WHEN DATA_TYPE = 'CHARACTER' THEN 'CHAR'"
        + " WHEN DATA_TYPE = 'DATE' OR DATETIME_PRECISION = 0 THEN 'DATE'"
        + " WHEN DATA_TYPE LIKE 'TIMESTAMP%' THEN REPLACE(DATA_TYPE, 'TIMESTAMP', 'TIMESTAMP(' || DATETIME_PRECISION || ')')"
        + " WHEN DATA_TYPE = 'CHARACTER LARGE OBJECT' THEN 'CLOB' WHEN DATA_TYPE = 'BINARY LARGE OBJECT' THEN 'BLOB'"
        + " ELSE 'NUMBER' END DATA_TYPE,"
        + " CASE WHEN DATA_TYPE IN ('CHARACTER VARYING', 'CHARACTER') THEN CHARACTER_MAXIMUM_LENGTH"
        + " WHEN DATA_TYPE = 'DATE' OR DATETIME_PRECISION = 0 THEN 7 WHEN DATA_TYPE LIKE 'TIMESTAMP%' THEN 11 WHEN DATA_TYPE LIKE '%LARGE OBJECT' THEN 4000"
        + " ELSE 22 END DATA_LENGTH,"
        + " CASE WHEN DATA_TYPE IN ('NUMERIC', 'DECIMAL') THEN NUMERIC_PRECISION END DATA_PRECISION,"
        + " CASE WHEN DATA_TYPE IN ('NUMERIC', 'DECIMAL') THEN NUMERIC_SCALE END DATA_SCALE,"
        + " CASE IS_NULLABLE WHEN 'YES' THEN 'Y' ELSE 'N' END NULLABLE, COLUMN_DEFAULT DATA_DEFAULT,"
        + " ORDINAL_POSITION COLUMN_ID FROM INFORMATION_SCHEMA.COLUMNS WHERE TABLE_SCHEMA = SCHEMA()",
    "CREATE VIEW IF NOT EXISTS USER_CONSTRAINTS AS SELECT CONSTRAINT_NAME, TABLE_NAME,"
        + " CASE CONSTRAINT_TYPE WHEN 'PRIMARY KEY' THEN 'P' WHEN 'FOREIGN KEY' THEN 'R' WHEN 'UNIQUE' THEN 'U'"
        + " ELSE 'C' END CONSTRAINT_TYPE FROM INFORMATION_SCHEMA.TABLE_CONSTRAINTS WHERE CONSTRAINT_SCHEMA = SCHEMA()",
    "CREATE VIEW IF NOT EXISTS USER_CONS_COLUMNS AS SELECT CONSTRAINT_NAME, TABLE_NAME, COLUMN_NAME,"
        + " ORDINAL_POSITION POSITION FROM INFORMATION_SCHEMA.KEY_COLUMN_USAGE WHERE CONSTRAINT_SCHEMA = SCHEMA()"
  };

  static {
    try {
      DriverManager.registerDriver(new OracleDriver());
    } catch (SQLException ex) {
      throw new ExceptionInInitializerError(ex);
    }
  }

  public Connection connect(String url, Properties info) throws SQLException {
    if (!acceptsURL(url)) {
      return null;
    }
    // Only the HOST:PORT:SID form is read. The real Oracle driver also takes //host:port/service
    // URLs, from which this would take a wrong database name.
    String sid = url.substring(url.lastIndexOf(':') + 1);
    File folder = new File(System.getProperty("oracle.standin.dir", "target/oracle-standin"));
    String h2Url = "jdbc:h2:" + new File(folder, sid).getAbsolutePath() + ";MODE=Oracle;AUTO_SERVER=TRUE";
    Connection con = DriverManager.getConnection(h2Url, info);
    try (Statement stmt = con.createStatement()) {
      for (String view : DICTIONARY_VIEWS) {
        stmt.execute(view);
      }
    }
    return con;
  }

  public boolean acceptsURL(String url) {
    return url != null && url.startsWith(URL_PREFIX);
  }

  public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
    return new DriverPropertyInfo[0];
  }

  public int getMajorVersion() {
    return 1;
  }

  public int getMinorVersion() {
    return 0;
  }

  public boolean jdbcCompliant() {
    return false;
  }

  public Logger getParentLogger() throws SQLFeatureNotSupportedException {
    throw new SQLFeatureNotSupportedException();
  }
}
