/*
 * Checks two parts of ConnectionIndex: the Oracle-to-MySQL rewrite of SQL text, and the parsing of
 * a settings file's connection strings into its per-connection arrays.
 */
package reportbuilder;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class ConnectionIndexTest {

  @Test
  void replaceOracle2MysqlRules() {
    // Only the all-lower and all-upper spellings of sysdate become NOW(), and mixed-case SysDate
    // is kept. to_date in either case becomes str_to_date, and the Oracle mask becomes the MySQL
    // one.
    assertEquals("update t set d = NOW(), e = NOW(), f = SysDate",
            ConnectionIndex.replaceOracle2Mysql("update t set d = sysdate, e = SYSDATE, f = SysDate", true));
    assertEquals("select str_to_date('x','%Y-%m-%d %T'), STR_TO_DATE('y','%Y/%m/%d %T') from t",
            ConnectionIndex.replaceOracle2Mysql("select to_date('x','yyyy-mm-dd hh24:mi:ss'), TO_DATE('y','yyyy/MM/dd hh24:mi:ss') from t", true));
    // With false as the second argument, the text comes back unchanged.
    assertEquals("select sysdate from dual", ConnectionIndex.replaceOracle2Mysql("select sysdate from dual", false));
  }

  @Test
  void readsTheOracleDataSourceFormsAndTheMysqlForm() throws Exception {
    String file = Fixture.DIR + "connections.xml";
    new java.io.File(Fixture.DIR).mkdirs();
    Fixture.write(file, Fixture.dataSet("connection",
            "<connection_string>Data Source=ORCL;User Id=u1;Password=p1</connection_string>",
            "<connection_string>Data Source=dbhost/SID2;User Id=u2;Password=p2</connection_string>",
            "<connection_string>Data Source=dbhost:1522/SID3:dedicated;User Id=u3;Password=p3</connection_string>",
            "<connection_string>server=myhost;port=3307;uid=u4;pwd=p4;database=db4;</connection_string>"));
    ConnectionIndex index = new ConnectionIndex(file);
    // A Data Source with no host gets localhost:1521, one with no port gets :1521, and a trailing
    // :dedicated after the SID is dropped. The MySQL form keeps host and port apart, so only its
    // port entry is non-null.
    assertArrayEquals(new String[]{"localhost:1521", "dbhost:1521", "dbhost:1522", "myhost"}, index.host);
    assertArrayEquals(new String[]{"ORCL", "SID2", "SID3", "db4"}, index.sid);
    assertArrayEquals(new String[]{"u1", "u2", "u3", "u4"}, index.username);
    assertArrayEquals(new String[]{"p1", "p2", "p3", "p4"}, index.password);
    assertArrayEquals(new String[]{null, null, null, "3307"}, index.port);
    assertArrayEquals(new boolean[]{false, false, false, true}, index.isMysql);
  }
}
