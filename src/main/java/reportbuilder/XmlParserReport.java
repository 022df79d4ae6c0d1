/*
 * Parses a report XML document from a string or a file and exposes its rows as a list of elements,
 * read by row index and child-element name. Both constructors load the document, take the row tag
 * from the root's second child node with "report_row" as fallback, and collect every element with
 * that tag anywhere in the document. getItemString and getRowCount then read only that collected
 * list.
 */
package reportbuilder;

import java.io.File;
import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class XmlParserReport{
    private Document doc;
   	private NodeList nList;
	
	public XmlParserReport(String xml) throws Exception{
		doc = loadXMLFromString(xml);
		String tagRowName = "report_row";
		try{
			// item(1) is the second child, which in indented XML is the first element after a
			// whitespace text node; in the compact sample in main the root has one child, so
			// item(1) is null, getNodeName throws and "report_row" is used.
			tagRowName = doc.getFirstChild().getChildNodes().item(1).getNodeName();
		}catch (Exception e){
			tagRowName = "report_row";
		}
		nList = doc.getElementsByTagName(tagRowName);
	}

	public XmlParserReport(File xml) throws Exception{
		doc = loadXMLFromFile(xml);
		String tagRowName = "report_row";
		try{
			tagRowName = doc.getFirstChild().getChildNodes().item(1).getNodeName();
		}catch (Exception e){
			tagRowName = "report_row";
		}
		nList = doc.getElementsByTagName(tagRowName);
	}
	
	public String getItemString(int row, String column){
		try{
			Node n = nList.item(row);
			for (int i=0;i<n.getChildNodes().getLength();i++){
				// Only the node name is lower-cased, so column must already be lower case to
				// match; the first matching child's text wins, and an out-of-range row gives a
				// null node whose access throws and returns "" below.
				if (n.getChildNodes().item(i).getNodeName().toLowerCase().trim().equals(column.trim())){
					return n.getChildNodes().item(i).getTextContent();
				}
			}
			return "";
		}catch (Exception ex){
			return "";
		}
	}
	
	public int getRowCount(){
		return nList.getLength();
	}	
	
	private Document loadXMLFromString(String xml) throws Exception{
	    // Settings match loadXMLFromFile; if the parser does not support a feature, setFeature
	    // throws ParserConfigurationException and construction fails.
	    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
	    // do not resolve external entities or DTDs
	    factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
	    factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
	    factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
	    factory.setExpandEntityReferences(false);
	    DocumentBuilder builder = factory.newDocumentBuilder();
	    InputSource is = new InputSource(new StringReader(xml));
	    return builder.parse(is);
	}	
	
	private Document loadXMLFromFile(File xml) throws Exception{
		DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
		// do not resolve external entities or DTDs
		dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		dbFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		dbFactory.setExpandEntityReferences(false);
		DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
		return dBuilder.parse(xml);
	}
	
	/**
	 * Builds a one-row sample document and constructs a parser from it, discarding the result;
	 * only an exception's stack trace shows anything.
	 */
	public static void main(String argv[]) {
		try{
			String xml = "<reportprocessing>" +
					"<report_row>" +
					"<report_name>\u0e23\u0e32\u0e22\u0e07\u0e32\u0e19\u0e01\u0e33\u0e2b\u0e19\u0e14\u0e2a\u0e34\u0e17\u0e18\u0e4c\u0e01\u0e32\u0e23\u0e40\u0e02\u0e49\u0e32\u0e43\u0e0a\u0e49\u0e07\u0e32\u0e19\u0e2b\u0e19\u0e49\u0e32\u0e08\u0e2d\u0e02\u0e2d\u0e07\u0e23\u0e30\u0e1a\u0e1a\u0e15\u0e48\u0e32\u0e07\u0e46 </report_name>" +
					"<report_file>D:\\ICOOP_ALL\\ICORE\\ICOOP\\iReport\\Reports\\admin_wins_report_permiss.jasper</report_file>" +
					"<output_file>D:\\ICOOP_ALL\\IEXT\\ICOOP\\Saving\\IREPORTFILE\\20160427152640604636_000_r_admin_wins_report_permiss.pdf</output_file>" +
					"<output_url>http://localhost:80/IEXT/ICOOP/Saving/IREPORTFILE/20160427152640604636_000_r_admin_wins_report_permiss.pdf</output_url>" +
					"<arguments></arguments>" +
					"<output_type>pdf</output_type>" +
					"<encoding>utf-8</encoding>" +
					"</report_row>" + 
					"</reportprocessing>";
			
			new XmlParserReport(xml);
		}catch (Exception e){
			e.printStackTrace();
		}
	}
	
}
