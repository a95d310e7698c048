/*
 * Restores repository tables by walking a backup XML document of the form root, table, row and
 * column with a SAX state machine, handing each level to one RestoreHelper. The step field records
 * which element level comes next: startElement moves it one level deeper and endElement moves it
 * one level back, calling the helper on the way out. Closing a column appends its text, or null,
 * to the row. Closing a row inserts it, closing a table ends that table, and closing the root
 * drops tables and creates indexes. On the root element the handler also compares the backup's
 * version attributes with the server's.
 */
package quararix.repository;

import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

import quararix.GbkJsp;
import quararix.net.sf.json.JSONArray;
import quararix.net.sf.json.JSONObject;
import quararix.util.DBType;
import quararix.util.StringUtil;

/**
 * SAX handler that restores repository tables from a backup XML file.
 */
public class RestoreXmlHandler extends DefaultHandler {
	
	/**
	 * Text of the current column element; characters may arrive in several chunks, so it is
	 * appended to and reset after each column closes.
	 */
	private StringBuilder data = new StringBuilder();
	
	/**
	 * Values of the current row in element order; cleared when a row opens and handed whole to
	 * insertRow when it closes.
	 */
	private List<String> columns = new ArrayList<String>();
	
	/**
	 * Whether the current column element carried a non-empty null attribute, which makes it stored
	 * as null rather than as an empty string.
	 */
	private boolean nullData = false;
	
	/**
	 * Taken from the root element and passed to dropAllTable once the root closes.
	 */
	private String denyTables = null;
	
	/**
	 * Step values name the element level expected next; for example, after the root, a table and a
	 * row have opened, step is STEP_EXPECT_COL.
	 */
	private static final int STEP_EXPECT_BACKUP = 0;
	
	private static final int STEP_EXPECT_TABLE = 1;
	
	private static final int STEP_EXPECT_ROW = 2;
	
	private static final int STEP_EXPECT_COL = 3;
	
	private static final int STEP_DATA = 4;
	
	private int step = STEP_EXPECT_BACKUP;
	
	private RestoreHelper helper;

	public RestoreXmlHandler(DBType type, Connection conn, Set<String> tables, List<IModuleSpecialHelper> helperList) {
		helper = new RestoreHelper(type, conn, tables, helperList);
	}
	
	@Override
	public void characters(char[] ch, int start, int length) throws SAXException {
			// Only text inside a column element is kept, so whitespace between elements at other
			// levels is ignored.
			if (step == STEP_DATA) {
				data.append(ch, start, length);
			}
	}

	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {
		switch (step) {
		// The step still says a table was expected, so the element closing here is the root and
		// every table has been read.
		case STEP_EXPECT_TABLE:
			step = STEP_EXPECT_BACKUP;
			helper.dropAllTable(denyTables);
			helper.createIndexNeed();
			break;
		case STEP_EXPECT_ROW:
			step = STEP_EXPECT_TABLE;
			helper.endTable();
			break;
		case STEP_EXPECT_COL:
			step = STEP_EXPECT_ROW;
			helper.insertRow(columns);
			break;
		case STEP_DATA:
			step = STEP_EXPECT_COL;
			// A null column and an empty column both leave data empty; only the flag tells them
			// apart.
			if (nullData) {
				columns.add(null);
			} else {
				columns.add(data.toString());
			}
			data.setLength(0);
			break;
			default:
				break;
		
		}
		
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
		switch (step) {
		case STEP_EXPECT_BACKUP:
			step = STEP_EXPECT_TABLE;
			// Anything other than a root named backup is rejected before any attribute is read.
			if (!"backup".equals(qName)) {
				throw new IllegalArgumentException(StringUtil.getLanguageValue("Notavalidbackupfile"));
			}
			if("1.0".equals(attributes.getValue("version"))){
				throw new IllegalArgumentException(StringUtil.getLanguageValue("Backupfileversionistoolow"));
			}
			
			String warVersion = attributes.getValue("warVersion");
			String extName = attributes.getValue("extName");
			denyTables=attributes.getValue("denyTables");
			// The version comparison runs only when the backup names a version other than unknown.
			if (warVersion != null && warVersion.length() > 0 && (!warVersion.equals("unknown"))) {
				InputStream is = null;
				try {
					is = GbkJsp.resourceLocator.getResourceAsStream("/vision/version.txt");
				} catch (IOException e1) {
					Logger.getLogger(this.getClass()).error(e1.getMessage(), e1);
				}
				String currentVersion = null;
				if (is != null) {
					// Up to 100 bytes of the version resource are read as the current server
					// version text.
					byte[] bs = new byte[100];
					try {
						int len = is.read(bs);
						is.close();
						currentVersion = new String(bs, 0 ,len);
					} catch (IOException e) {
						
					}
				}
				if (currentVersion != null) {
					String pattern = "yyyy-MM-dd HH:mm:ss";
					SimpleDateFormat format = new SimpleDateFormat(pattern);
					long war;
					// Both versions are parsed as timestamps in the pattern above; text that does
					// not parse leaves the restore to continue without the comparison.
					try {
						war = format.parse(warVersion).getTime();
						long current = format.parse(currentVersion).getTime();
						String extTip = "";
						// Message prefix: the WAR label, the extension name formatted into a
						// message, or the generic backup version label when no name is given.
						if(!StringUtil.isNullOrEmpty(extName)){
							if("WAR".equals(extName)){
								extTip = StringUtil.getLanguageValue("Backupwarversion");
							}else{
								extTip = StringUtil.getLanguageValue("Backupextversion");
								extTip = String.format(extTip, extName);
							}
						}
						String lastString = StringUtil.getLanguageValue("Comma")+StringUtil.getLanguageValue("Currentserverversion")+StringUtil.getLanguageValue("Colon");
						String firstString = StringUtil.isNullOrEmpty(extTip)?StringUtil.getLanguageValue("Backupfileversion"):extTip;
						// Builds an HTML list with one line per installed package and its version,
						// for the error message below.
						JSONArray array = GbkJsp.resourceLocator.getVersionList();
						StringBuilder sb = new StringBuilder();
						sb.append("<br/>");
						for(int i=0;i<array.length();i++){
							JSONObject obj = (JSONObject)array.get(i);
							if("war".equals(obj.getString("name"))){
								sb.append(obj.getString("name")+StringUtil.getLanguageValue("Pack"));
							}else{
								sb.append(obj.getString("name")+StringUtil.getLanguageValue("ExpansionPack"));
							}
							sb.append(StringUtil.getLanguageValue("Colon"));
							sb.append(obj.getString("version"));
							sb.append("<br/>");
						}
						// A backup newer than the running server is refused, and the restore stops
						// with the message.
						if (war > current) {
							throw new IllegalArgumentException(firstString+" "+warVersion+" "+StringUtil.getLanguageValue("Thanthecurrentserver")+StringUtil.getLanguageValue("Version")+StringUtil.getLanguageValue("High")+lastString+sb.toString());
						}
					} catch (ParseException e) {
					} catch (IOException e) {
					}
				}
			}
			
			break;
		case STEP_EXPECT_TABLE:
			step = STEP_EXPECT_ROW;
			// The table element's name is the table name; its attributes give column names, types
			// and primary keys.
			helper.beginTable(qName, attributes.getValue("columnsName"), attributes.getValue("columnsType"),attributes.getValue("primaryKeys"));
			break;
		case STEP_EXPECT_ROW:
			step = STEP_EXPECT_COL;
			columns.clear();
			break;
		case STEP_EXPECT_COL:
			step = STEP_DATA;
			String nullAttr = attributes.getValue("null");
			// Any non-empty value of the null attribute marks the column as null.
			nullData = !StringUtil.isNullOrEmpty(nullAttr);
			break;
			default:
				break;
		
		}
	}

	@Override
	public void endDocument() throws SAXException {
		helper.endDocument();
	}

}
