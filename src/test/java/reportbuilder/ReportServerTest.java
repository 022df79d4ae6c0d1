/*
 * Builds reports through the running program over HTTP and checks the results. The checks cover
 * files, statuses and side effects: the closing of the connection the request opened, each output
 * type's file header, typed and SELECT arguments, failure messages, the fallback to the prefix
 * folder with its print script, printing to a named queue, and the sweep of the save folder.
 * Status 1 marks a built report and -1 a failed one.
 */
package reportbuilder;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Set;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ReportServerTest {

  static final String D = Fixture.DIR;

  @BeforeAll
  static void start() throws Exception {
    Fixture.start();
  }

  static String text(String file) throws Exception {
    // ISO-8859-1 maps each byte to one char, so binary file headers can be matched as text.
    return new String(Files.readAllBytes(Paths.get(file)), "ISO-8859-1");
  }

  @Test
  void requestOverHttpBuildsTheReport() throws Exception {
    // Connections already open before the request. Closing can lag the status update, so the check
    // below polls for up to five seconds.
    Set<Long> open = Fixture.mysqlConnections();
    String[] row = Fixture.build(0, "HTTP1", 0, Fixture.reportRow("params.jasper", D + "http.pdf", "String;P_STRING;x", "pdf"));
    assertArrayEquals(new String[]{"1", "successful"}, row);
    assertTrue(text(D + "http.pdf").startsWith("%PDF"));
    // the connection that the request opened is closed once its report is built
    for (int i = 0; i < 50 && !open.containsAll(Fixture.mysqlConnections()); i++) {
      Thread.sleep(100);
    }
    assertTrue(open.containsAll(Fixture.mysqlConnections()), "connection left open");
  }

  @Test
  void reportOnAnOracleConnection() throws Exception {
    String[] row = Fixture.build(1, "ORA1", 0, Fixture.reportRow("params.jasper", D + "ora.csv", "String;P_STRING;oracle", "csv"));
    assertArrayEquals(new String[]{"1", "successful"}, row);
    assertTrue(text(D + "ora.csv").contains("oracle"));
  }

  @Test
  void everyOutputTypeWritesItsFile() throws Exception {
    String[] types = {"pdf", "xls_data", "xlsx_data", "xls_full", "xlsx_full", "csv", "rtf"};
    String[] rows = new String[types.length];
    for (int i = 0; i < types.length; i++) {
      rows[i] = Fixture.reportRow("params.jasper", D + "types." + types[i], "String;P_STRING;typed", types[i]);
    }
    assertEquals("1", Fixture.build(0, "TYPES", 0, rows)[0]);
    assertTrue(text(D + "types.pdf").startsWith("%PDF"));
    assertTrue(text(D + "types.xls_data").startsWith("\u00d0\u00cf\u0011\u00e0"));
    assertTrue(text(D + "types.xls_full").startsWith("\u00d0\u00cf\u0011\u00e0"));
    // xlsx files are zip archives, so they begin with PK.
    assertTrue(text(D + "types.xlsx_data").startsWith("PK"));
    assertTrue(text(D + "types.xlsx_full").startsWith("PK"));
    assertTrue(text(D + "types.csv").contains("typed"));
    assertTrue(text(D + "types.rtf").startsWith("{\\rtf"));
  }

  @Test
  void typedAndSelectArgumentsReachTheReport() throws Exception {
    // Arguments are separated by ! and each is type;name;value. Long 9000000000 lies beyond the
    // int range, and the asserted line shows each value as the report prints it.
    String args = "Date;P_DATE;2024-01-02!Integer;P_INTEGER;42!Long;P_LONG;9000000000!Float;P_FLOAT;1.5"
            + "!Double;P_DOUBLE;2.25!Time;P_TIME;2024-01-02 13:45:30!String;P_STRING;hello";
    assertEquals("1", Fixture.build(0, "ARGS", 0, Fixture.reportRow("params.jasper", D + "args.csv", args, "csv"))[0]);
    String csv = text(D + "args.csv");
    assertTrue(csv.contains("Jan 02") && csv.contains("2024 42 9000000000 1.5 2.25 13:45:30 hello"), csv);

    // With SELECT! first, the rest is a query whose result reaches the report. The ARGS row queued
    // above has LABEL_NAME label ARGS, which the CSV shows after ROW.
    String select = "SELECT!select LABEL_NAME from cmreportprocessing where PROCESS_ID = 'ARGS'";
    assertEquals("1", Fixture.build(0, "SELECT", 0, Fixture.reportRow("params.jasper", D + "select.csv", select, "csv"))[0]);
    assertTrue(text(D + "select.csv").contains("ROW label ARGS"));

    // An empty argument string still produces the file.
    assertEquals("1", Fixture.build(0, "NOARGS", 0, Fixture.reportRow("params.jasper", D + "noargs.csv", "", "csv"))[0]);
    assertTrue(new File(D + "noargs.csv").exists());
  }

  @Test
  void missingReportFailsAndOtherStatusesAreLeft() throws Exception {
    // When a report is found under neither folder on connection 0, the status is -1 and the
    // message names the _myl file.
    String[] row = Fixture.build(0, "MISSING", 0, Fixture.reportRow("nosuch.jasper", D + "missing.pdf", "String;P_STRING;x", "pdf"));
    assertEquals("-1", row[0]);
    assertTrue(row[1].contains("nosuch_myl.jasper"), row[1]);

    // Status 5 is not 0, so build returns at once. The log line shows the program skipped the row,
    // and its status and output file stay untouched.
    Fixture.build(0, "DONE", 5, Fixture.reportRow("params.jasper", D + "done.pdf", "String;P_STRING;x", "pdf"));
    Fixture.awaitLog("Accept report_id #DONE ignore status 5");
    assertEquals("5", Fixture.status(0, "DONE")[0]);
    assertFalse(new File(D + "done.pdf").exists());
  }

  @Test
  void reportMissingUnderCoreIsTakenFromPrefixWithItsPrintScript() throws Exception {
    assertEquals("1", Fixture.build(0, "EXT", 0,
            Fixture.reportRow("extonly.jasper", D + "ext.pdf", "String;P_STRING;x", "pdf"),
            Fixture.reportRow("params.jasper", D + "core.pdf", "String;P_STRING;x", "pdf"))[0]);
    // Only the report taken from the prefix folder and listed in AUTO_PRINT_REPORT_ID.txt gets a
    // PDF print script.
    assertTrue(text(D + "ext.pdf").contains("/JS(this.print"));
    assertFalse(text(D + "core.pdf").contains("/JS(this.print"));
  }

  @Test
  void barChartWithCustomizerBuilds() throws Exception {
    assertArrayEquals(new String[]{"1", "successful"},
            Fixture.build(0, "CHART", 0, Fixture.reportRow("chart.jasper", D + "chart.pdf", "String;P_STRING;x", "pdf")));
    assertTrue(text(D + "chart.pdf").startsWith("%PDF"));
  }

  static int completedJobs(String queue) throws Exception {
    Process lpstat = new ProcessBuilder("lpstat", "-W", "completed", "-o", queue).start();
    String jobs = new String(lpstat.getInputStream().readAllBytes(), "UTF-8");
    lpstat.waitFor();
    // Each job id starts with the queue name and a dash, so counting the splits gives the job
    // count; for example, lines PDF2-5 and PDF2-6 split into 3 parts, which is 2 jobs.
    return jobs.split(queue + "-", -1).length - 1;
  }

  @Test
  void directReportPrintsOnTheNamedQueue() throws Exception {
    int default1 = completedJobs("PDF1");
    int named2 = completedJobs("PDF2");
    // With output type direct, output_file names the print queue.
    assertEquals("1", Fixture.build(0, "PRINT", 0, Fixture.reportRow("params.jasper", "PDF2", "String;P_STRING;x", "direct"))[0]);
    Fixture.awaitLog("build success .....TO PDF2=>PDF2");
    // Printing completes after the status is written, so the completed count is polled for up to
    // twenty seconds.
    for (int i = 0; i < 100 && completedJobs("PDF2") == named2; i++) {
      Thread.sleep(200);
    }
    assertEquals(named2 + 1, completedJobs("PDF2"));
    // PDF1 received no job, so the named queue was used instead.
    assertEquals(default1, completedJobs("PDF1"));

    Fixture.build(0, "NOPRINTER", 0, Fixture.reportRow("params.jasper", "NOSUCH", "String;P_STRING;x", "direct"));
    // An unknown queue is logged as a failed build with a null printer.
    Fixture.awaitLog("build fail .....TO NOSUCH=>null");
  }

  @Test
  void sweeperDeletesOldTimestampedFilesOnly() throws Exception {
    File old = new File(Fixture.SAVE_PATH, "20000101000000_old_report.pdf");
    // The sweeper runs on its own schedule, so the test waits up to ten seconds for the old file
    // to go.
    for (int i = 0; i < 100 && old.exists(); i++) {
      Thread.sleep(100);
    }
    assertFalse(old.exists());
    String[] kept = new File(Fixture.SAVE_PATH).list();
    // Two files remain: the one stamped at start time and short.pdf, whose name has no timestamp.
    assertEquals(2, kept.length);
    assertTrue(new File(Fixture.SAVE_PATH, "short.pdf").exists());
  }
}
