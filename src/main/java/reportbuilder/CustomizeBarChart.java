/*
 * JasperReports chart customizer for bar charts: it removes the gap between bars of the same
 * category and puts positive-value labels above each bar, rotated.
 */
package reportbuilder;

import net.sf.jasperreports.engine.JRAbstractChartCustomizer;
import net.sf.jasperreports.engine.JRChart;

import org.jfree.chart.JFreeChart;
import org.jfree.chart.labels.ItemLabelAnchor;
import org.jfree.chart.labels.ItemLabelPosition;
import org.jfree.chart.plot.CategoryPlot;
import org.jfree.chart.renderer.category.BarRenderer;
import org.jfree.ui.TextAnchor;

public class CustomizeBarChart extends JRAbstractChartCustomizer {

  public void customize(JFreeChart chart, JRChart jasperChart) {
    final CategoryPlot categoryPlot = chart.getCategoryPlot();
    final BarRenderer renderer = (BarRenderer) categoryPlot.getRenderer();
    // A zero item margin makes the bars within a category touch each other.
    renderer.setItemMargin(0.0);

    // OUTSIDE12 anchors the label just above the top of the bar; the angle -(PI/2.5) is about -72
    // degrees, so the labels read nearly vertically.
    ItemLabelPosition itemLabelPosition = new ItemLabelPosition(ItemLabelAnchor.OUTSIDE12, TextAnchor.CENTER_LEFT, TextAnchor.CENTER_LEFT, -(Math.PI / 2.5));
    renderer.setBasePositiveItemLabelPosition(itemLabelPosition);
  }
}
