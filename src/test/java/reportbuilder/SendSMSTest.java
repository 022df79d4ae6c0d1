/*
 * Runs the SMS mode of ReportBuilder.main once per connection against a gateway started as a
 * separate process. It then checks what the gateway accepted and how each SMSTRANSACTION row was
 * marked. A second pass on each connection must send nothing more.
 */
package reportbuilder;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.net.Socket;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The SMS mode through ReportBuilder.main, against the gateway stand-in of stubs/sms. */
class SendSMSTest {

  static Process gateway;
  /**
   * The gateway writes each accepted message here as refno|sender|number|text, which the test
   * reads back.
   */
  static File accepted = new File(Fixture.DIR + "sms-accepted.txt");

  @BeforeAll
  static void startGateway() throws Exception {
    Fixture.start();
    int port = Fixture.freePort();
    String java = System.getProperty("java.home") + "/bin/java";
    // Started as a single-file Java source with its port, the credentials it accepts and the file
    // to log to. inheritIO shows its output along with the test's.
    gateway = new ProcessBuilder(java, "stubs/sms/SmsGateway.java", "" + port, "smsuser", "smspass", accepted.getPath()).inheritIO().start();
    // Retries every 100 ms until the gateway listens, and rethrows the last error after about 300
    // tries.
    for (int i = 0; ; i++) {
      try (Socket probe = new Socket("localhost", port)) {
        break;
      } catch (Exception ex) {
        if (i > 300) {
          throw ex;
        }
        Thread.sleep(100);
      }
    }
    for (int conId = 0; conId < 2; conId++) {
      // Both connections get the same SMSCONFIG row pointing at the gateway. Its sender COOP
      // appears in every accepted line.
      Fixture.execute(Fixture.connect(conId),
              "insert into SMSCONFIG values ('COOP', '0800000000', 'http://localhost:" + port + "/sms', 'smsuser', 'smspass', 1)");
    }
  }

  @AfterAll
  static void stopGateway() {
    gateway.destroy();
  }

  static List<String> transactions(int conId) throws Exception {
    List<String> rows = new ArrayList<String>();
    try (Connection con = Fixture.connect(conId);
         ResultSet rs = con.createStatement().executeQuery("select * from SMSTRANSACTION order by REF_NO, SEQ_NO")) {
      while (rs.next()) {
        // Each row becomes refno and seq joined, then post flag, message status, status message
        // and whether a send date is set; for example, M11 1 1 success refno=M1 msisdn=0812345678
        // true.
        rows.add(rs.getString("REF_NO") + rs.getString("SEQ_NO") + " " + rs.getInt("POST_FLAG") + " " + rs.getInt("MESSAGE_STATUS")
                + " " + rs.getString("SEND_STATUS_MSG") + " " + (rs.getTimestamp("SEND_DATE") != null));
      }
    }
    return rows;
  }

  static void sms(int conId) {
    // The word sms followed by a connection id selects the SMS mode for that connection.
    ReportBuilder.main(new String[]{Fixture.PREFIX, "1", Fixture.BASE, "ICORE", "ICOOP", "sms", "" + conId});
  }

  @Test
  void sendsQueuedMessagesOnMysqlAndOracleAndMarksThem() throws Exception {
    // The second M1 row has an empty number, and it never reaches the gateway.
    Fixture.execute(Fixture.connect(0),
            "insert into SMSTRANSACTION (REF_NO, SEQ_NO, TELEPHONE_NUMBER, MESSAGE_TEXT, POST_FLAG) values ('M1', 1, '0812345678', 'first', 0)",
            "insert into SMSTRANSACTION (REF_NO, SEQ_NO, TELEPHONE_NUMBER, MESSAGE_TEXT, POST_FLAG) values ('M1', 2, '', 'no number', 0)",
            "insert into SMSTRANSACTION (REF_NO, SEQ_NO, TELEPHONE_NUMBER, MESSAGE_TEXT, POST_FLAG) values ('M2', 1, '0898765432', 'third', 0)");
    Fixture.execute(Fixture.connect(1),
            "insert into SMSTRANSACTION (REF_NO, SEQ_NO, TELEPHONE_NUMBER, MESSAGE_TEXT, POST_FLAG) values ('O1', 1, '0811111111', 'oracle one', 0)",
            "insert into SMSTRANSACTION (REF_NO, SEQ_NO, TELEPHONE_NUMBER, MESSAGE_TEXT, POST_FLAG) values ('O1', 2, '0822222222', 'oracle two', 0)");
    sms(0);
    sms(1);
    List<String> expected = List.of("M1|COOP|0812345678|first", "M2|COOP|0898765432|third",
            "O1|COOP|0811111111|oracle one", "O1|COOP|0822222222|oracle two");
    assertEquals(expected, Files.readAllLines(accepted.toPath()));
    // The row with a bad number is still marked posted, flag 1, with message status -1, a failure
    // text and a send date.
    assertEquals(List.of("M11 1 1 success refno=M1 msisdn=0812345678 true",
            "M12 1 -1 failed: number '' is not made of digits true",
            "M21 1 1 success refno=M2 msisdn=0898765432 true"), transactions(0));
    assertEquals(List.of("O11 1 1 success refno=O1 msisdn=0811111111 true",
            "O12 1 1 success refno=O1 msisdn=0822222222 true"), transactions(1));

    sms(0);
    sms(1);
    // The accepted list is unchanged after the second pass, so rows already posted are not sent
    // again.
    assertEquals(expected, Files.readAllLines(accepted.toPath()));
  }
}
