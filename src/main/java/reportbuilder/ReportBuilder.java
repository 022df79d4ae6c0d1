/*
 * Entry point and shared static state for the report builder. main reads positional arguments into
 * static paths and names used elsewhere (Exporter reads coreName and prefix). It then does one of
 * three things: runs the SMS sender, passes arguments to ConvertOra2Mysql, or loads the
 * constant-map XML and opens MainFrame. writeMessage is the shared log used by every class in this
 * package and writes to textArea1.
 */
package reportbuilder;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import javax.swing.JTextArea;

public class ReportBuilder {

  public static String coreSubPath = "ICOOP";
  public static String coreName = "ICORE";
  public static String gcoopAllPath = "c:\\ICOOP_ALL\\";
  public static String iReportObjectPathCore = "";
  public static String iReportObjectPathCurrent = "";
  public static String xmlConnectionString = "";
  public static String xmlConfig = "";
  /**
   * Required first argument; Exporter substitutes it for coreName when a report file is not found.
   */
  public static String prefix = "";
  public static String selectedPrinter = "";
  public static int portNumber = 0;
  public static int deleteTimeOut = 0;
  public static String saveReportPath = "";
  /**
   * Default of 30, replaced only by a positive second argument.
   */
  public static int deleteTimeOutThread = 30;
  /**
   * With the th/TH locale, Java formats dates using the Buddhist calendar, so yy here is the
   * Buddhist-era year.
   */
  private static SimpleDateFormat messageTimeFormat = new SimpleDateFormat("dd/MM/yy HH:mm:ss", new Locale("th", "TH"));
  public static JTextArea textArea1;

  /**
   * textArea1 must be assigned before the first call, since it is dereferenced unconditionally.
   */
  public static void writeMessage(String text) {
    // Once the log passes 10000 characters it is wiped and replaced by a single line recording how
    // much was cleared, which keeps the text area bounded.
    if (textArea1.getDocument().getLength() > 10000) {
      textArea1.setText("-- Clear text " + textArea1.getDocument().getLength() + " bytes --\r\n");
    }
    textArea1.append(messageTimeFormat.format(new Date()) + " :: > " + text + "\r\n");
    // Moving the caret to the end scrolls the area so the newest line stays visible.
    textArea1.setCaretPosition(textArea1.getDocument().getLength());
  }

  public static void main(String[] args) {
    // Sets the JVM default so formatting that relies on the default locale uses en/US.
    Locale.setDefault(new Locale("en", "US"));
    XmlParserReport xml;

    try {
      // Without a first argument main returns at once and does nothing.
      prefix = args[0];
    } catch (Exception ex) {
      return;
    }

    try {
      // A missing or non-numeric second argument keeps the default; zero or negative values are
      // ignored too.
      int timeThread = Integer.parseInt(args[1]);
      if (timeThread > 0) {
        deleteTimeOutThread = timeThread;
      }
    } catch (Exception ex) {
    }

    try {
      // A trailing backslash is added, so the argument is given without one.
      gcoopAllPath = args[2] + "\\";
    } catch (Exception ex) {
      gcoopAllPath = "C:\\ICOOP_ALL\\";
    }

    try {
      coreName = args[3];
    } catch (Exception ex) {
      coreName = "ICORE";
    }

    try {
      coreSubPath = args[4];
    } catch (Exception ex) {
      coreSubPath = "ICOOP";
    }

    iReportObjectPathCore = gcoopAllPath + coreName + "\\" + coreSubPath + "\\iReport\\Reports\\";
    iReportObjectPathCore = gcoopAllPath + prefix + "\\" + coreSubPath + "\\iReport\\Reports\\";

    // The config paths are built from prefix rather than coreName.
    xmlConnectionString = gcoopAllPath + prefix + "\\" + coreSubPath + "\\XmlConfig\\server.connection_string.xml";
    xmlConfig = gcoopAllPath + prefix + "\\" + coreSubPath + "\\XmlConfig\\xmlconf.constmap.xml";

    // A sixth argument selects a command-line mode instead of the window.
    if (args.length >= 6 && args[5] != null) {
      if (args[5].equalsIgnoreCase("sms")) {
        System.out.println("Start SMS building");
        try {
          int connIndex = Integer.parseInt(args[6]);
          System.out.println("connect to connection index = " + connIndex);
          sendSMSBuilder.postMessageByConnectionIndex(connIndex);
        } catch (Exception ex) {
          ex.printStackTrace();
        }
      } else {
        // Convert mode needs arguments 5 through 9; a missing one throws out of main. Slot 5 is
        // always the connection-string XML path.
        String[] convertArgs = new String[8];
        convertArgs[0] = args[5];
        convertArgs[1] = args[6];
        convertArgs[2] = args[7];
        convertArgs[3] = args[8];
        convertArgs[4] = args[9];
        convertArgs[5] = xmlConnectionString;
        try {
          // Arguments 10 and 11 are optional and stay null when absent.
          convertArgs[6] = args[10];
        } catch (Exception e) {
        }
        try {
          convertArgs[7] = args[11];
        } catch (Exception e) {
        }
        ConvertOra2Mysql.main(convertArgs);
      }
    } else {
      try {
        xml = new XmlParserReport(new File(xmlConfig));
        // Only three config codes are read; others are ignored, and a bad number aborts startup
        // before the window opens.
        for (int i = 0; i < xml.getRowCount(); i++) {
          String configCode = xml.getItemString(i, "config_code");
          switch (configCode) {
            case "ireport.port":
              portNumber = Integer.parseInt(xml.getItemString(i, "config_value"));
              break;
            case "ireport.delete_pdf_timeout":
              deleteTimeOut = Integer.parseInt(xml.getItemString(i, "config_value"));
              break;
            case "ireport.save_path":
              // The save path is relative to the prefix's core folder.
              saveReportPath = gcoopAllPath + prefix + "\\" + coreSubPath + "\\" + xml.getItemString(i, "config_value");
              break;
            default:
              break;
          }
        }
      } catch (Exception ex) {
        ex.printStackTrace();
        // Startup stops here, without opening the window, when the config cannot be read.
        return;
      }

      // Start Build Report
      MainFrame frame = new MainFrame();
      frame.setLocation(200, 150);
      frame.setVisible(true);
      // Logs the config path and port once the window exists.
      writeMessage(xmlConfig + "\r\n");
      writeMessage("iReport Builder for " + prefix + " port " + portNumber + "\r\n");
    }
  }
}
