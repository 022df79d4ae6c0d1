/*
 * Shared setup and helpers for the integration tests. start empties DIR and writes the settings
 * files, rebuilds the schema on both connections, compiles the reports and places the files the
 * sweeper acts on, then calls ReportBuilder.main once. The other helpers reach the databases
 * directly, queue a report row and request it over a raw socket, poll its status, or wait for text
 * in the window's log. request and build need the port that start sets.
 */
package reportbuilder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;
import java.util.stream.Stream;

import net.sf.jasperreports.engine.JasperCompileManager;

/**
 * Starts the program once for all tests, as users start it: settings files under a base folder
 * (whose joined Windows paths are single file names in target/rbtest), MariaDB as connection 0
 * and the Oracle stand-in of stubs/oracle as connection 1.
 */
class Fixture {

  /**
   * Everything the tests write sits under this folder, which start empties on its first call.
   */
  static final String DIR = new File("target/rbtest").getAbsolutePath() + "/";
  static final String BASE = DIR + "base";
  static final String PREFIX = "IEXT";
  /**
   * For example, CORE_REPORTS + "params.jasper" is one file named
   * base\ICORE\ICOOP\iReport\Reports\params.jasper inside DIR.
   */
  static final String CORE_REPORTS = BASE + "\\ICORE\\ICOOP\\iReport\\Reports\\";
  static final String PREFIX_REPORTS = BASE + "\\IEXT\\ICOOP\\iReport\\Reports\\";
  static final String SAVE_PATH = BASE + "\\IEXT\\ICOOP\\Saving";
  static final String MYSQL_URL = "jdbc:mysql://localhost:3306/reportbuilder";
  static final String[] CONNECTION_STRINGS = {
    "server=localhost;port=3306;uid=reportbuilder;pwd=reportbuilder;database=reportbuilder;",
    "Data Source=localhost:1521/ORCL;User Id=reportbuilder;Password=reportbuilder"
  };
  /**
   * Set by start and handed to the program as ireport.port in the constmap file.
   */
  static int port;
  private static boolean started;

  static synchronized void start() throws Exception {
    if (started) {
      return;
    }
    started = true;
    // Reverse path order deletes files before the folders holding them, since File.delete does not
    // remove a non-empty folder.
    if (new File(DIR).exists()) {
      try (Stream<Path> old = Files.walk(Paths.get(DIR))) {
        old.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
      }
    }
    new File(DIR).mkdirs();
    port = freePort();
    String xmlConfig = BASE + "\\IEXT\\ICOOP\\XmlConfig\\";
    // ireport.save_path names the Saving folder that SAVE_PATH points to, where the sweeper files
    // are written below.
    write(xmlConfig + "xmlconf.constmap.xml", dataSet("constmap",
            "<config_code>ireport.port</config_code><config_value>" + port + "</config_value>",
            "<config_code>ireport.delete_pdf_timeout</config_code><config_value>86400</config_value>",
            "<config_code>ireport.save_path</config_code><config_value>Saving</config_value>"));
    String[] rows = new String[CONNECTION_STRINGS.length];
    for (int i = 0; i < rows.length; i++) {
      rows[i] = "<connection_string>" + CONNECTION_STRINGS[i] + "</connection_string>";
    }
    // Row order fixes the connection ids: row 0 is the MySQL string and row 1 the Oracle one,
    // matching connect.
    write(xmlConfig + "server.connection_string.xml", dataSet("connection", rows));
    for (int conId = 0; conId < CONNECTION_STRINGS.length; conId++) {
      createSchema(conId);
    }
    // params is compiled under the core folder and again under the prefix as extonly, so extonly
    // exists only under IEXT. AUTO_PRINT_REPORT_ID.txt lists it there.
    compile("params", CORE_REPORTS + "params");
    compile("chart", CORE_REPORTS + "chart");
    compile("params", PREFIX_REPORTS + "extonly");
    write(PREFIX_REPORTS + "AUTO_PRINT_REPORT_ID.txt", "extonly.jasper\n");

    // sweeper files: one old, one new, one with a short name
    new File(SAVE_PATH).mkdirs();
    // The old name is stamped far in the past, the new one with the current time in
    // yyyyMMddHHmmss, and short.pdf has no stamp. ReportServerTest expects only the old file to be
    // removed.
    write(SAVE_PATH + "/20000101000000_old_report.pdf", "old");
    write(SAVE_PATH + "/" + new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()) + "_new_report.pdf", "new");
    write(SAVE_PATH + "/short.pdf", "short");

    // Five arguments with no mode after them. The conversion and SMS tests append more arguments
    // to the same five.
    ReportBuilder.main(new String[]{PREFIX, "1", BASE, "ICORE", "ICOOP"});
  }

  static int freePort() throws Exception {
    // Port 0 lets the system pick any free port. The socket is closed on return so that the
    // program can bind that port.
    try (ServerSocket free = new ServerSocket(0)) {
      return free.getLocalPort();
    }
  }

  // Plain JDBC rather than ConnectionIndex.getConnection, which would switch the static
  // IS_MYSQL and REPORT_SUFFIX under a report that the server is building
  static Connection connect(int conId) throws Exception {
    // The choice follows the form of CONNECTION_STRINGS, so conId 0 gives MariaDB and 1 gives
    // Oracle. The thin URL ends in SID ORCL, as in the connection string.
    if (CONNECTION_STRINGS[conId].startsWith("server=")) {
      return DriverManager.getConnection(MYSQL_URL, "reportbuilder", "reportbuilder");
    }
    return DriverManager.getConnection("jdbc:oracle:thin:@localhost:1521:ORCL", "reportbuilder", "reportbuilder");
  }

  /** The ids of the other connections open on MariaDB. */
  static Set<Long> mysqlConnections() throws Exception {
    Set<Long> ids = new HashSet<Long>();
    // connection_id() excludes this query's own connection, so the set holds only connections
    // opened by others, such as the program.
    try (Connection con = connect(0); ResultSet rs = con.createStatement().executeQuery(
            "select id from information_schema.processlist where user = 'reportbuilder' and id <> connection_id()")) {
      while (rs.next()) {
        ids.add(rs.getLong(1));
      }
    }
    return ids;
  }

  static void execute(Connection con, String... sqls) throws Exception {
    try (Statement stmt = con.createStatement()) {
      for (String sql : sqls) {
        stmt.execute(sql);
      }
    }
  }

  /** Runs config/schema.sql on a connection, dropping its tables first. */
  static void createSchema(int conId) throws Exception {
    String schema = new String(Files.readAllBytes(Paths.get("config/schema.sql")), "UTF-8");
    try (Connection con = connect(conId); Statement stmt = con.createStatement()) {
      // Whole-line -- comments are removed before splitting on semicolons. The third word of each
      // statement is taken as the table to drop; for example, CREATE TABLE T (X INT) drops T.
      for (String sql : schema.replaceAll("(?m)^--.*$", "").split(";")) {
        if (!sql.trim().isEmpty()) {
          stmt.execute("DROP TABLE IF EXISTS " + sql.trim().split("\\s+")[2]);
          stmt.execute(sql);
        }
      }
    }
  }

  static String reportRow(String reportFile, String outputFile, String arguments, String outputType) {
    // report_file always points under CORE_REPORTS. The EXT test shows that a report absent there
    // is still found under the prefix.
    return "\n  <report_row>\n    <report_name>" + reportFile + "</report_name>\n    <report_file>" + CORE_REPORTS + reportFile
            + "</report_file>\n    <output_file>" + outputFile + "</output_file>\n    <arguments>" + arguments
            + "</arguments>\n    <output_type>" + outputType + "</output_type>\n    <encoding>utf-8</encoding>\n  </report_row>";
  }

  /** Queues a row of cmreportprocessing, requests it over HTTP and waits for its status. */
  static String[] build(int conId, String processId, int status, String... reportRows) throws Exception {
    try (Connection con = connect(conId)) {
      PreparedStatement ps = con.prepareStatement("insert into cmreportprocessing (PROCESS_ID, LABEL_NAME, CRITERIA_XML, "
              + "RUNTIME_STATUS, START_PROCESS) values (?, ?, ?, ?, ?)");
      ps.setString(1, processId);
      ps.setString(2, "label " + processId);
      // All report rows go into one CRITERIA_XML document, so one process id can build several
      // reports.
      ps.setString(3, "<reportprocessing>" + String.join("", reportRows) + "\n</reportprocessing>");
      ps.setInt(4, status);
      ps.setTimestamp(5, new java.sql.Timestamp(System.currentTimeMillis()));
      ps.execute();
    }
    // The reply must end with cId=<conId>&rId=<processId>. Any other reply fails the test, with
    // the reply as the message.
    String answer = request("GET /?conId=" + conId + "&rId=" + processId + " HTTP/1.1\r\nHost: localhost\r\n\r\n");
    if (!answer.endsWith("cId=" + conId + "&rId=" + processId)) {
      throw new AssertionError(answer);
    }
    // Polls up to 600 times at 100 ms, about a minute. A row queued with status 0 is waited on
    // until its status is neither 0 nor 8. Any other start status returns the first read at once,
    // as with the status 5 row that the program leaves alone.
    for (int i = 0; i < 600; i++) {
      String[] row = status(conId, processId);
      if (status != 0 || !row[0].equals("0") && !row[0].equals("8")) {
        return row;
      }
      Thread.sleep(100);
    }
    throw new AssertionError("report " + processId + " not built");
  }

  static String[] status(int conId, String processId) throws Exception {
    try (Connection con = connect(conId)) {
      PreparedStatement ps = con.prepareStatement("select RUNTIME_STATUS, RUNTIME_MESSAGE from cmreportprocessing where PROCESS_ID = ?");
      ps.setString(1, processId);
      ResultSet rs = ps.executeQuery();
      rs.next();
      return new String[]{rs.getString(1), rs.getString(2)};
    }
  }

  static String request(String text) throws Exception {
    try (Socket socket = new Socket("localhost", port)) {
      OutputStream out = socket.getOutputStream();
      out.write(text.getBytes("UTF-8"));
      out.flush();
      InputStream in = socket.getInputStream();
      ByteArrayOutputStream answer = new ByteArrayOutputStream();
      // Reads until the program closes the socket, so the call returns only after the whole reply.
      in.transferTo(answer);
      return answer.toString("UTF-8");
    }
  }

  /** Waits until the program's window logs a line containing text. */
  static void awaitLog(String text) throws Exception {
    // Up to 200 checks 50 ms apart, about ten seconds, for the text anywhere in the log.
    for (int i = 0; i < 200; i++) {
      if (ReportBuilder.textArea1.getText().contains(text)) {
        return;
      }
      Thread.sleep(50);
    }
    throw new AssertionError("not logged: " + text);
  }

  static String dataSet(String rowTag, String... rows) {
    StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" standalone=\"yes\"?>\n<NewDataSet>\n");
    for (String row : rows) {
      // Adjacent tags in a row go onto separate indented lines; for example, <a>1</a><b>2</b>
      // becomes <a>1</a> and <b>2</b> on two lines inside the row tag.
      xml.append("  <").append(rowTag).append(">\n    ").append(row.replace("><", ">\n    <"))
              .append("\n  </").append(rowTag).append(">\n");
    }
    return xml.append("</NewDataSet>\n").toString();
  }

  static void write(String file, String text) throws Exception {
    // The parent folder must already exist. The backslash paths under BASE are single files in
    // DIR, which start creates.
    Files.write(Paths.get(file), text.getBytes("UTF-8"));
  }

  private static void compile(String jrxml, String jasperWithoutSuffix) throws Exception {
    String source = new File("src/test/resources/reports/" + jrxml + ".jrxml").getAbsolutePath();
    JasperCompileManager.compileReportToFile(source, jasperWithoutSuffix + ".jasper");
    // The same compiled report is written under both names. On connection 0 the program looks for
    // the _myl name, as the message in the MISSING test shows.
    JasperCompileManager.compileReportToFile(source, jasperWithoutSuffix + "_myl.jasper");
  }
}
