/*
 * Stand-in for the Thai PDF exporter that Exporter imports, which no registry serves: it is
 * JasperReports' own JRPdfExporter under the name the code asks for, and adds nothing to it.
 */
package com.googlecode.jthaipdf.jasperreports.engine.export;

import net.sf.jasperreports.engine.export.JRPdfExporter;

public class ThaiJRPdfExporter extends JRPdfExporter {
}
