/*
 * Processes one queued report request by reading its cmreportprocessing row through the connection
 * looked up by conId, and acts only when the row's runtime_status is 0. It first commits status 8
 * ('building'), then parses criteria_xml into rows. For each row it builds a parameter map from
 * the row's arguments and hands it to an Exporter, which fills and writes the report inside its
 * constructor. After all rows it commits status 1 ('successful'). Any exception commits status -1
 * with the exception message instead. Each status change is committed right away, so the row shows
 * progress while the work is still running.
 */
package reportbuilder;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Time;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class CreateReport implements Runnable {

  /**
   * Source of the JDBC connection; conId picks which one and pkReport is the process_id of the row
   * to build.
   */
  private ConnectionIndex conIndex;
  private String pkReport;
  private int conId;
  /**
   * Arguments are separated by "!" and each argument is "type;name;value"; the gt/lt entity
   * strings are turned back into > and < in both values and SQL.
   */
  private String fieldSeparator = ";", argumentSeparator = "!", gt = "&gt;", lt = "&lt;";

  public CreateReport(ConnectionIndex conIndex, int conId, String rId) throws Exception {
    this.conIndex = conIndex;
    this.conId = conId;
    this.pkReport = rId;
  }

  public void run() {
    try (Connection con = conIndex.getConnection(conId);
         PreparedStatement stmt = con.prepareStatement("select * from cmreportprocessing where  process_id = ?")) {
      stmt.setString(1, pkReport);
      String sqlUpdate;
      ResultSet rs = stmt.executeQuery();
      if (rs.next()) {
        // Any status other than 0 is only logged and the row is left untouched, so a row already
        // claimed or finished is never rebuilt.
        if (rs.getInt("RUNTIME_STATUS") == 0) {
          // The claim is committed before any export runs, so the 'building' state is stored even
          // if the export later takes long or fails.
          sqlUpdate = "update cmreportprocessing set runtime_status = 8, runtime_message = 'building', "
                  + "end_process = sysdate where process_id = ? ";
          sqlUpdate = ConnectionIndex.replaceOracle2Mysql(sqlUpdate);
          PreparedStatement psBuilding = con.prepareStatement(sqlUpdate);
          psBuilding.setString(1, pkReport);
          psBuilding.execute();
          psBuilding.close();
          con.commit();
          try {
            ReportBuilder.writeMessage("Accept report #" + rs.getString("label_name") + "#" + pkReport + " :: cid = " + this.conId + " building ... ");

            String criXml = null;
            // A failing getClob, or a null CLOB that makes clobToString throw, is swallowed so the
            // plain getString read below can be tried instead.
            try {
              criXml = clobToString(rs.getClob("criteria_xml"));
            } catch (Exception clobEx) {
            }
            if (criXml == null) {
              criXml = rs.getString("criteria_xml");
            }

            XmlParserReport xml = new XmlParserReport(criXml);
            // Every XML row is one report output; an exception in any row skips the remaining rows
            // and marks the whole process -1.
            for (int i = 0; i < xml.getRowCount(); i++) {
              String argText = xml.getItemString(i, "arguments").trim();
              Map<String, Object> map = new HashMap<String, Object>();
              // Exporter replaces REPORT_LOCALE with th/TH before filling, so this value is not
              // the one the report sees.
              map.put("REPORT_LOCALE", new Locale("en", "US"));
              if (!argText.equals("")) {
                // For example "Integer;BRANCH;5!String;NAME;abc" gives two arguments, which become
                // the map entries BRANCH=5 and NAME="abc".
                String[] args = xml.getItemString(i, "arguments").split(argumentSeparator);
                // A first token of SELECT means the second token is SQL; its result set feeds the
                // report instead of the report's own query.
                if (args[0].equals("SELECT")) {
                  String sqlNew = args[1].replaceAll(gt, ">").replaceAll(lt, "<");
                  try (Statement stNew = con.createStatement()) {
                    ResultSet rsNew = stNew.executeQuery(sqlNew);
                    new Exporter(rsNew, map, pkReport, rs.getString("label_name"), xml.getItemString(i, "report_name"),
                            xml.getItemString(i, "report_file").replaceAll("[.]", ConnectionIndex.REPORT_SUFFIX + "."),
                            xml.getItemString(i, "output_file"), xml.getItemString(i, "output_type"), xml.getItemString(i, "encoding"));
                  }
                  // Skips the connection-based Exporter below, so a SELECT row is exported exactly
                  // once.
                  continue;
                } else {
                  for (int argIndex = 0; argIndex < args.length; argIndex++) {
                    // The -1 limit keeps trailing empty fields: "String;NAME;" splits into three
                    // parts with value "", whereas a plain split would drop it and make arg[2]
                    // throw.
                    String[] arg = args[argIndex].split(fieldSeparator, -1);
                    String cName = arg[1];
                    String value = arg[2].replaceAll(gt, ">").replaceAll(lt, "<");
                    if (arg[0].equals("Date")) {
                      Date date;
                      // A colon after the first character selects the date-and-time pattern;
                      // otherwise only the first 10 characters are parsed as yyyy-MM-dd.
                      if (value.indexOf(":") > 0) {
                        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                        date = df.parse(value);
                      } else {
                        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
                        // A value shorter than 10 characters throws here, which leads to the -1
                        // status path.
                        value = value.substring(0, 10).trim(); // just in case
                        date = df.parse(value);
                      }
                      map.put(cName, date);
                    } else if (arg[0].equals("Integer")) {
                      // Malformed numbers throw NumberFormatException, which is also recorded as
                      // status -1.
                      map.put(cName, new Integer(value));
                    } else if (arg[0].equals("Long")) {
                      map.put(cName, new Long(value));
                    } else if (arg[0].equals("Float")) {
                      map.put(cName, new Float(value));
                    } else if (arg[0].equals("Double")) {
                      map.put(cName, new Double(value));
                    } else if (arg[0].equals("Time")) {
                      SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                      Date date = df.parse(value);
                      map.put(cName, new Time(date.getTime()));
                    } else {
                      // Any unrecognised type name is passed on as the raw string.
                      map.put(cName, value);
                    }
                  }
                }
              }
              // Runs for each non-SELECT row, including rows with empty arguments, where the map
              // then holds only REPORT_LOCALE.
              new Exporter(con, map, pkReport, rs.getString("label_name"), xml.getItemString(i, "report_name"),
                      xml.getItemString(i, "report_file").replaceAll("[.]", ConnectionIndex.REPORT_SUFFIX + "."),
                      xml.getItemString(i, "output_file"), xml.getItemString(i, "output_type"), xml.getItemString(i, "encoding"));
            }
            sqlUpdate = "update cmreportprocessing set runtime_status = 1, runtime_message = 'successful', "
                    + "end_process = sysdate where process_id = ? ";
            sqlUpdate = ConnectionIndex.replaceOracle2Mysql(sqlUpdate);
            PreparedStatement psSuccess = con.prepareStatement(sqlUpdate);
            psSuccess.setString(1, pkReport);
            psSuccess.execute();
            psSuccess.close();
            con.commit();
            ReportBuilder.writeMessage("Create report_id #" + pkReport + " finish successful\r\n");
          } catch (Exception ex) {
            ex.printStackTrace();
            // The exception message becomes runtime_message, so the row records why the build
            // failed.
            sqlUpdate = "update cmreportprocessing set runtime_status = -1, runtime_message = ?"
                    + ", end_process = sysdate where process_id = ?";
            sqlUpdate = ConnectionIndex.replaceOracle2Mysql(sqlUpdate);
            PreparedStatement psError = con.prepareStatement(sqlUpdate);
            psError.setString(1, ex.getMessage());
            psError.setString(2, pkReport);
            psError.execute();
            psError.close();
            con.commit();
            ReportBuilder.writeMessage("Error create report_id #" + pkReport + " :: " + ex.getMessage() + "\r\n");
          }
        } else {
          ReportBuilder.writeMessage("Accept report_id #" + pkReport + " ignore status " + rs.getInt("RUNTIME_STATUS") + "\r\n");
        }
      }
      rs.close();
    } catch (Exception ex) {
      // Reached when the connection, the first query, or the error-status update itself fails;
      // only a log line is written and the row keeps its last committed status.
      ex.printStackTrace();
      ReportBuilder.writeMessage("Error create report_id #" + pkReport + " :: " + ex.getMessage() + "\r\n");
    }
  }

  /**
   * Reads the CLOB one character at a time into a String; an SQL or IO error returns null so the
   * caller can fall back to getString.
   */
  private String clobToString(Clob data) {
    final StringBuilder sb = new StringBuilder();

    try {
      final Reader reader = data.getCharacterStream();
      final BufferedReader br = new BufferedReader(reader);

      int b;
      while (-1 != (b = br.read())) {
        sb.append((char) b);
      }

      br.close();
    } catch (SQLException e) {
      return null;
    } catch (IOException e) {
      return null;
    }
    return sb.toString();
  }
}
