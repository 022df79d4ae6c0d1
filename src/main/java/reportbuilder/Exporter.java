/*
 * Fills a compiled Jasper report and writes it out, all within the constructor. One constructor
 * lets the report run its own query over a JDBC connection; the other feeds it an already executed
 * ResultSet. Both resolve the report path through getIsExtendReportFile, set the locale and
 * pagination parameters, fill into print, and then call export. export dispatches on outputType to
 * one writer method, which reads print, outputFile, encoding and the label fields set by the
 * constructor. An outputType it doesn't recognise leaves the report filled but writes nothing.
 */
package reportbuilder;

import com.googlecode.jthaipdf.jasperreports.engine.export.ThaiJRPdfExporter;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.Locale;
import java.util.Map;
import java.util.Scanner;

import javax.print.PrintService;
import javax.print.PrintServiceLookup;

import net.sf.jasperreports.engine.JRDataSource;
import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRExporter;
import net.sf.jasperreports.engine.JRExporterParameter;
import net.sf.jasperreports.engine.JRResultSetDataSource;
import net.sf.jasperreports.engine.JasperFillManager;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.export.JRCsvExporter;
import net.sf.jasperreports.engine.export.JRCsvExporterParameter;
import net.sf.jasperreports.engine.export.JRPdfExporterParameter;
import net.sf.jasperreports.engine.export.JRPrintServiceExporter;
import net.sf.jasperreports.engine.export.JRPrintServiceExporterParameter;
import net.sf.jasperreports.engine.export.JRRtfExporter;
import net.sf.jasperreports.engine.export.JRXlsExporter;
import net.sf.jasperreports.engine.export.JRXlsExporterParameter;
import net.sf.jasperreports.engine.export.ooxml.JRXlsxExporter;

public class Exporter {

  /**
   * Filled report shared by all export methods; it is set once in the constructor before export
   * runs.
   */
  private JasperPrint print;
  private String outputFile, encoding, outputType, reportId, reportName, labelName, reportFile;

  /**
   * Keeps reportFile when that file exists; otherwise replaces every match of
   * ReportBuilder.coreName, used as a regex, with ReportBuilder.prefix. With coreName ICORE and
   * prefix P, "...\ICORE\r.jasper" becomes "...\P\r.jasper". The replacement path is not checked
   * for existence.
   */
  public String getIsExtendReportFile(String reportFile) {
    String newReportFile = reportFile;

    if (!Files.exists(Paths.get(reportFile))) {
      newReportFile = reportFile.replaceAll(ReportBuilder.coreName, ReportBuilder.prefix);
    }
    ReportBuilder.writeMessage("Accept report #" + newReportFile + " building ... ");
    return newReportFile;
  }

  public Exporter(Connection con, Map<String, Object> map, String reportId, String labelName, String reportName, String reportFile, String outputFile, String outputType, String encoding) throws Exception {
    this.outputFile = outputFile;
    this.outputType = outputType;
    this.encoding = encoding;
    this.reportId = reportId;
    this.reportName = reportName;
    this.labelName = labelName;
    this.reportFile = getIsExtendReportFile(reportFile);

    ReportBuilder.writeMessage("Generate report #" + outputFile + " building ... ");

    // Data-only and CSV outputs ignore pagination, so the report fills as one continuous page
    // without repeated page headers and footers.
    if (outputType.equals("xlsx_data") || outputType.equals("xls_data") || outputType.equals("csv")) {
      map.put("IS_IGNORE_PAGINATION", true);
    }
    // Overrides any REPORT_LOCALE supplied by the caller, so every report is filled with the th/TH
    // locale.
    map.put("REPORT_LOCALE", new Locale("th", "TH"));
    // The report's own embedded query runs over con; the caller still owns the connection and its
    // transaction.
    print = JasperFillManager.fillReport(this.reportFile, map, con);
    export();
  }

  public Exporter(ResultSet rs, Map<String, Object> map, String reportId, String labelName, String reportName, String reportFile, String outputFile, String outputType, String encoding) throws Exception {
    this.outputFile = outputFile;
    this.outputType = outputType;
    this.encoding = encoding;
    this.reportId = reportId;
    this.reportName = reportName;
    this.labelName = labelName;
    this.reportFile = getIsExtendReportFile(reportFile);

    ReportBuilder.writeMessage("Generate report #" + outputFile + " building ... ");
    if (outputType.equals("xlsx_data") || outputType.equals("xls_data") || outputType.equals("csv")) {
      map.put("IS_IGNORE_PAGINATION", true);
    }
    // The report takes its rows from rs instead of running its own query.
    JRDataSource jrDs = new JRResultSetDataSource(rs);
    map.put("REPORT_LOCALE", new Locale("th", "TH"));
    print = JasperFillManager.fillReport(this.reportFile, map, jrDs);
    export();
  }

  /**
   * Exactly one branch runs for the known types pdf, xls_data, xlsx_data, xls_full, xlsx_full,
   * csv, rtf and direct.
   */
  public void export() throws JRException {
    if (outputType.equals("pdf")) {
      exportPdf();
    } else if (outputType.equals("xls_data")) {
      exportXlsData();
    } else if (outputType.equals("xlsx_data")) {
      exportXlsxData();
    } else if (outputType.equals("xls_full")) {
      exportXlsFull();
    } else if (outputType.equals("xlsx_full")) {
      exportXlsxFull();
    } else if (outputType.equals("csv")) {
      exportCsv();
    } else if (outputType.equals("rtf")) {
      exportRtf();
    } else if (outputType.equals("direct")) {
      exportPrinter();
    }
  }

  public void exportPrinter() throws JRException {

    ReportBuilder.writeMessage("#" + labelName + "#" + reportId + " Direct " + reportName + " building ..... TO " + ReportBuilder.selectedPrinter);
    boolean printSucceed = false;
    PrintService selectedService = null;

    // For the direct type, outputFile holds a printer name rather than a path.
    String printer = outputFile; // Output file contains the printer name.
    String existingPrinter;
    try {
      // Null flavor and attribute filters return every print service known to the JVM.
      PrintService[] services = PrintServiceLookup.lookupPrintServices(null, null);

      if (services.length != 0 || services != null) {
        for (PrintService service : services) {
          existingPrinter = service.getName().toLowerCase();
          // Matching is case-insensitive but otherwise exact; the first matching service wins.
          if (existingPrinter.equals(printer.toLowerCase())) {
            selectedService = service;
            break;
          }
        }
        if (selectedService != null) {
          JRExporter expt = new JRPrintServiceExporter();
          expt.setParameter(JRExporterParameter.JASPER_PRINT, print);
          expt.setParameter(JRPrintServiceExporterParameter.PRINT_SERVICE, selectedService);
          expt.exportReport();
          printSucceed = true;
        }

        // A printer name with no matching service produces only a failure log line, and no
        // exception reaches the caller.
        if (printSucceed) {
          ReportBuilder.writeMessage("#" + labelName + "#" + reportId + " Direct " + reportName + " build success ....."
                  + "TO " + printer + "=>" + selectedService.getName());
        } else {
          ReportBuilder.writeMessage("#" + labelName + "#" + reportId + " Direct " + reportName + " build fail ....."
                  + "TO " + printer + "=>" + (selectedService == null ? null : selectedService.getName()));
        }

      }

    } catch (Exception e) {
      // Printing errors are logged and not rethrown, so CreateReport still commits the run as
      // successful.
      ReportBuilder.writeMessage("#" + labelName + "#" + reportId + " Direct " + reportName + " build fail ....."
              + "TO " + printer + "=>" + (selectedService == null ? null : selectedService.getName()) + " Error " + e.getMessage());
    }
  }

  public void exportPdf() throws JRException {

    ReportBuilder.writeMessage("#" + labelName + "#" + reportId + " PDF " + reportName + " building .....");
    ThaiJRPdfExporter expt = new ThaiJRPdfExporter();
    expt.setParameter(JRExporterParameter.OUTPUT_FILE_NAME, outputFile);
    expt.setParameter(JRExporterParameter.JASPER_PRINT, print);

    // Adds a print script to the PDF when the report is listed in the auto print index file
    try {

      String reportFileName = "";
      String reportFolder = "";
      // The index file sits next to the report file and lists the report names that should print
      // when the PDF is opened.
      String indexFilename = "\\AUTO_PRINT_REPORT_ID.txt";
      String indexFullFilepath = "";
      String mysqlReportSuffix = "_myl";
      // Matches only the last backslash (one followed by non-backslash characters up to the end),
      // so the path splits into folder and file name.
      String regEx4Win = "\\\\(?=[^\\\\]+$)";

      String[] tokens = reportFile.split(regEx4Win);

      // A path without a backslash yields one token, and tokens[1] then throws; the catch below
      // turns that into a PDF without the print script.
      if (tokens.length > 0) {
        reportFolder = tokens[0];
        reportFileName = tokens[1];
      }

      // Strips "_myl", so a file such as sales_myl.jasper is looked up in the index file as
      // sales.jasper.
      reportFileName = reportFileName.replaceAll(mysqlReportSuffix, "");
      indexFullFilepath = reportFolder + indexFilename;

      ReportBuilder.writeMessage("Finding " + reportFileName + " in Auto Printer File : " + indexFullFilepath);

      Scanner scanner = new Scanner(new File(indexFullFilepath));
      // The \Z delimiter makes next() return the whole file; an empty file throws and therefore
      // skips the script.
      String contentConfig = scanner.useDelimiter("\\Z").next();
      scanner.close();

      boolean passedLine = false;

      // A plain substring test, so a name that is contained in a longer listed name also matches.
      if (contentConfig.indexOf(reportFileName) >= 0) {
        passedLine = true;
      }

      ReportBuilder.writeMessage((passedLine ? "Found" : "Not found") + " " + reportFileName + "# Finding Auto Printer in File : " + reportFolder);

      if (passedLine) {
        // PDF viewers that run document JavaScript open the print dialog when the file is opened.
        expt.setParameter(JRPdfExporterParameter.PDF_JAVASCRIPT, "this.print();");
      }

    } catch (Exception e) {
      e.printStackTrace();
    }

    expt.exportReport();
    ReportBuilder.writeMessage("#" + labelName + "#" + reportId + " PDF " + reportName + " build success .....");
  }

  public void exportXlsData() throws JRException {
    ReportBuilder.writeMessage("#" + labelName + "#" + reportId + " Excel 97-2003 " + reportName + " building .....");
    JRXlsExporter expt = new JRXlsExporter();
    expt.setParameter(JRExporterParameter.OUTPUT_FILE_NAME, outputFile);
    expt.setParameter(JRExporterParameter.JASPER_PRINT, print);
    // The data variant removes empty rows and columns so the sheet holds the data grid; the full
    // variants keep the page layout.
    expt.setParameter(JRXlsExporterParameter.IS_REMOVE_EMPTY_SPACE_BETWEEN_COLUMNS, Boolean.TRUE);
    expt.setParameter(JRXlsExporterParameter.IS_REMOVE_EMPTY_SPACE_BETWEEN_ROWS, Boolean.TRUE);
    expt.setParameter(JRXlsExporterParameter.CHARACTER_ENCODING, encoding);
    expt.exportReport();
    ReportBuilder.writeMessage("#" + labelName + "#" + reportId + " Excel 97-2003 " + reportName + " build success .....");
  }

  /**
   * Full layout: no space removal, and pagination was left on by the constructor.
   */
  public void exportXlsFull() throws JRException {
    ReportBuilder.writeMessage("#" + labelName + "#" + reportId + " Excel 97-2003 " + reportName + " building .....");
    JRXlsExporter expt = new JRXlsExporter();
    expt.setParameter(JRExporterParameter.OUTPUT_FILE_NAME, outputFile);
    expt.setParameter(JRExporterParameter.JASPER_PRINT, print);
    expt.setParameter(JRXlsExporterParameter.CHARACTER_ENCODING, encoding);
    expt.exportReport();
    ReportBuilder.writeMessage("#" + labelName + "#" + reportId + " Excel 97-2003 " + reportName + " success .....");
  }

  public void exportXlsxData() throws JRException {
    ReportBuilder.writeMessage("#" + labelName + "#" + reportId + " Excel 2007-2013 " + reportName + " building .....");
    JRXlsxExporter expt = new JRXlsxExporter();
    expt.setParameter(JRExporterParameter.OUTPUT_FILE_NAME, outputFile);
    expt.setParameter(JRExporterParameter.JASPER_PRINT, print);
    // The xlsx exporter takes the same JRXlsExporterParameter keys as the xls one.
    expt.setParameter(JRXlsExporterParameter.IS_REMOVE_EMPTY_SPACE_BETWEEN_COLUMNS, Boolean.TRUE);
    expt.setParameter(JRXlsExporterParameter.IS_REMOVE_EMPTY_SPACE_BETWEEN_ROWS, Boolean.TRUE);
    expt.setParameter(JRXlsExporterParameter.CHARACTER_ENCODING, encoding);
    expt.exportReport();
    ReportBuilder.writeMessage("#" + labelName + "#" + reportId + " Excel 2007-2013 " + reportName + " success .....");
  }

  public void exportXlsxFull() throws JRException {
    ReportBuilder.writeMessage("#" + labelName + "#" + reportId + " Excel 2007-2013 " + reportName + " building .....");
    JRXlsxExporter expt = new JRXlsxExporter();
    expt.setParameter(JRExporterParameter.OUTPUT_FILE_NAME, outputFile);
    expt.setParameter(JRExporterParameter.JASPER_PRINT, print);
    expt.setParameter(JRXlsExporterParameter.CHARACTER_ENCODING, encoding);
    expt.exportReport();
    ReportBuilder.writeMessage("#" + labelName + "#" + reportId + " Excel 2007-2013 " + reportName + " success .....");
  }

  public void exportCsv() throws JRException {
    ReportBuilder.writeMessage("#" + labelName + "#" + reportId + " Csv " + reportName + " building .....");
    JRCsvExporter expt = new JRCsvExporter();
    expt.setParameter(JRExporterParameter.OUTPUT_FILE_NAME, outputFile);
    expt.setParameter(JRExporterParameter.JASPER_PRINT, print);
    // The encoding from the criteria row controls the CSV's character encoding.
    expt.setParameter(JRCsvExporterParameter.CHARACTER_ENCODING, encoding);
    expt.exportReport();
    ReportBuilder.writeMessage("#" + labelName + "#" + reportId + " Csv " + reportName + " success .....");
  }

  private void exportRtf() throws JRException {
    ReportBuilder.writeMessage("#" + labelName + "#" + reportId + " RTF " + reportName + " building .....");
    // RTF gets no encoding parameter, so the exporter's default applies.
    JRExporter expt = new JRRtfExporter();
    expt.setParameter(JRExporterParameter.OUTPUT_FILE_NAME, outputFile);
    expt.setParameter(JRExporterParameter.JASPER_PRINT, print);
    expt.exportReport();
    ReportBuilder.writeMessage("#" + labelName + "#" + reportId + " RTF " + reportName + " build success .....");
  }
}
