/*
 * Supplies iText helpers for PDF export: a lazily created Chinese base font and a 9-point default
 * font, plus chunk, phrase and paragraph wrappers built on them. It also offers unit conversions
 * and two ways to render an HTML fragment into an iText Document. It streams a file stored in the
 * HTTP session to the response, honouring a single byte range, and escapes chart text. The font
 * fields are static and shared, filled on first use by getDefaultBaseFont and getDefaultFont,
 * which every wrapper constructor calls.
 */
package quararix.util;

import com.lowagie.text.Chunk;
import com.lowagie.text.Document;
import com.lowagie.text.DocumentException;
import com.lowagie.text.Font;
import com.lowagie.text.Paragraph;
import com.lowagie.text.Phrase;
import com.lowagie.text.html.SAXmyHtmlHandler;
import com.lowagie.text.html.simpleparser.HTMLWorker;
import com.lowagie.text.pdf.BaseFont;

import java.awt.Color;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.StringReader;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.log4j.Logger;
import org.xml.sax.SAXException;

/**
 * 导出辅助工具类，支持iText
 * 
 */
public class ExportUtil {
	//初始化
	static private final Logger log = Logger.getLogger(ExportUtil.class);
	
	/**
	 * Created lazily by getInstance. The wrappers are inner classes, so they are built through an
	 * instance, as in ExportUtil.getInstance().new QuararixPhrase(text).
	 */
	private static ExportUtil _instance;
	
	/**
	 * 默认字体
	 */
	private static BaseFont defaultBaseFont = null;
	
	/**
	 * 默认大小字体
	 */
	private static Font defaultFont = null;
	
	/**
	 * WIDTH_RATE=1-0.15, 15%的页边距 
	 */
	public static final float WIDTH_RATE = 0.85f;
	
	/**
	 * FONT_SIZE_RATE=1/1.33, 即px = 0.75 pt
	 */
	public static final float FONT_SIZE_RATE = 0.75f;
	
	/**
	 * 默认字体大小
	 */
	public static final float DEFAULT_FONT_SIZE = 9F;
	
	/**
	 * 图表数据分隔符
	 */
	public static final String CHART_DATA_DELIMITER = "!@#%&!@#%&";
	
	private ExportUtil() {

	}

	public static ExportUtil getInstance() {
		if (_instance == null) {
			_instance = new ExportUtil();
		}
		return _instance;
	}
	
	//---- begin: wrapper ----
	public class QuararixChunk extends Chunk{
		public QuararixChunk(String text){
			super(text,getDefaultFont());
		}
		public QuararixChunk(String text,float size){
			super(text,new Font(getDefaultBaseFont(),size));
		}
		public QuararixChunk(String text,float size,int style){
			super(text,new Font(getDefaultBaseFont(),size,style));
		}
		public QuararixChunk(String text,float size,int style,Color color){
			super(text,new Font(getDefaultBaseFont(), size, style, color));
		}
	}
	
	/**
	 * Each constructor uses the default base font. Plain text gets the shared 9-point font, while
	 * the size, style and colour variants create a new Font.
	 */
	public class QuararixPhrase extends Phrase{
		private static final long serialVersionUID = 1L;
		
		public QuararixPhrase(String text){
			super(text, getDefaultFont());
		}
		public QuararixPhrase(String text,float size){
			super(text, new Font(getDefaultBaseFont(),size));
		}
		public QuararixPhrase(String text,float size,int style){
			super(text, new Font(getDefaultBaseFont(),size,style));
		}
		public QuararixPhrase(String text,float size,int style,Color color){
			super(text, new Font(getDefaultBaseFont(), size, style, color));
		}
		
	}
	
	public class QuararixParagraph extends Paragraph{
		private static final long serialVersionUID = 1L;
		
		public QuararixParagraph(String text){
			super(text, getDefaultFont());
		}
		public QuararixParagraph(String text,float size){
			super(text, new Font(getDefaultBaseFont(),size));
		}
		public QuararixParagraph(String text,float size,int style){
			super(text, new Font(getDefaultBaseFont(),size,style));
		}
		public QuararixParagraph(String text,float size,int style,Color color){
			super(text, new Font(getDefaultBaseFont(), size, style, color));
		}
	}
	//---- end: wrapper ----
	
	
	
	//---- begin: function ----
	
	public static final BaseFont getDefaultBaseFont(){
		// Builds STSong-Light with the UniGB-UCS2-H encoding, not embedded. If creation fails, the
		// error is logged and null is returned. The next call tries again, since the field stays
		// null.
		if(defaultBaseFont == null){
			String fontName = "STSong-Light";
			String encoding = "UniGB-UCS2-H";
			try{
				defaultBaseFont = BaseFont.createFont(fontName, encoding, false);
			}
			catch(Exception e){
				log.error(e.getMessage(), e);
			}
		}
		return defaultBaseFont;
	}
	
	public static final Font getDefaultFont(){
		// Caches a 9-point normal Font on the base font, so every text-only wrapper constructor
		// shares this one instance.
		if(defaultFont == null){
			defaultFont = new Font(getDefaultBaseFont(), DEFAULT_FONT_SIZE, Font.NORMAL);
		}
		return defaultFont;
	}
	
	/**
	 * 像素转换为点
	 * @param pixel
	 * @return
	 */
	public static float getPointByPixel(float pixel){
		// For example, 12 pixels give 9 points.
		return pixel * FONT_SIZE_RATE;
	}
	
	/**
	 * 获取相对宽度, 考虑到页边距设置的宽度调整
	 * @param width
	 * @return
	 */
	public static float getRelativeWidth(float width){
		// A width of 200 becomes 170, leaving 15% for margins.
		return width * WIDTH_RATE;
	}
	
	/**
	 * 使用HTMLWorker解析HTML
	 * @param doc
	 * @param htmlCode
	 * @throws IOException 
	 * @throws DocumentException 
	 */
	public static void parseHtmlByWorker(Document doc, String htmlCode) throws IOException, DocumentException{
		// Null or empty HTML adds nothing to the document.
		if(StringUtil.isNullOrEmpty(htmlCode)){
			return;
		}
		StringReader reader = new StringReader(htmlCode);
		HTMLWorker worker = new HTMLWorker(doc);
		worker.parse(reader);
	}
	
	/**
	 * 使用SAXmyHtmlHandler解析HTML
	 * @param doc
	 * @param htmlCode
	 * @throws IOException 
	 * @throws DocumentException 
	 */
	public static void parseHtmlByHandler(Document doc, String htmlCode) throws IOException, DocumentException{
		if(StringUtil.isNullOrEmpty(htmlCode)){
			return;
		}
		
		// The div wrap gives the fragment one enclosing element before StringUtil turns it into
		// XML. The root element gives the SAX parser a single document root.
		String xmlCode = "<root>" + StringUtil.parseHtmlToXml("<div>" + htmlCode + "</div>") + "</root>";
		
		// Parser setup and parse errors are logged and rethrown as IOException carrying only the
		// message, to fit the declared throws clause.
		try {
			SAXParserFactory factory = SAXParserFactory.newInstance();
			// 禁止DOCTYPE，防止外部实体注入
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
	        SAXParser parser = factory.newSAXParser();
	        SAXmyHtmlHandler handler = new SAXmyHtmlHandler(doc, getDefaultBaseFont());
	        parser.parse(new ByteArrayInputStream(xmlCode.getBytes("UTF-8")), handler);
		} catch (ParserConfigurationException e) {
			log.error(e.getMessage(), e);
			throw new IOException(e.getMessage());
		} catch (SAXException e) {
			log.error(e.getMessage(), e);
			throw new IOException(e.getMessage());
		}
	}
	
	/**
	 * 下载文件
	 * @param request 
	 * @param response
	 * @param oos
	 * @param fileName
	 * @throws FileNotFoundException
	 * @throws IOException
	 */
	public static void downloadFile(HttpServletRequest request, HttpServletResponse response, ServletOutputStream oos, String fileName) throws FileNotFoundException, IOException{
		// Closes both the file and the caller's output stream before returning, even on error.
		FileInputStream fis = null;		
		try {
			// The session must hold the temporary File under fileName and its content type under
			// fileName plus "_ContentType".
			File tmpFile = (File)request.getSession().getAttribute(fileName);
			response.setContentType((String)request.getSession().getAttribute(fileName + "_ContentType"));
			
			// Keeps the text between the "FILE_DOWNLOAD_" prefix and the last underscore and
			// decodes it with StringUtil.hexStrToStr. If the raw text contains one of the listed
			// markers or the product name, it is used undecoded as the download name.
			fileName = fileName.substring("FILE_DOWNLOAD_".length(), fileName.lastIndexOf('_'));
			String tempname = fileName;
			fileName = StringUtil.hexStrToStr(fileName);
			String productName = ServerUtil.getProductName();
			if (tempname.indexOf("migrate") != -1 || tempname.indexOf("functions") != -1 ||
					tempname.indexOf("manual\t") != -1 || tempname.indexOf("backup") != -1 || tempname.indexOf(productName) != -1) {
				fileName = tempname;
			}
			
            
		    HttpUtil.setContentDisposition(request, response, fileName); 
			
			fis = new FileInputStream(tmpFile);
			
			// Only the "bytes=from-to" and "bytes=from-" forms are parsed, and to is exclusive. So
			// "bytes=100-199" gives from 100 and to 200, sent as "bytes 100-199/length", while
			// "bytes=100-" runs to the end of the file.
			String range = request.getHeader("Range");
			long from = 0, to = tmpFile.length();
			if(range != null){					
				if(range.startsWith("bytes=")){
					int index = range.indexOf('-', "bytes=".length());
					from = Integer.parseInt(range.substring("bytes=".length(), index));
					if(index != range.length() - 1){
						to = Integer.parseInt(range.substring(index + 1)) + 1;
					}
				}
				response.setHeader("Content-Range", "bytes "+ from + "-" + (to - 1) + "/" + tmpFile.length());
				response.setHeader("Accept-Ranges", "bytes");
				response.setStatus(HttpServletResponse.SC_PARTIAL_CONTENT);
				log.debug("Range=" + range + ";from=" + from + ";"+"to=" + to);
			}
			response.setContentLength(new Long(to-from).intValue());
			byte[] buff = new byte[4096];
			
			fis.skip(from);
			
			long count = to - from;
			long total = 0;
			int readed;
			// Stops once count bytes are sent. With count 5000, the first 4096-byte read is
			// written whole. The second read brings total to 8192, so only 4096 - 3192 = 904 of
			// its bytes are written.
			while((readed = fis.read(buff)) > 0){
				total += readed;
				if(total >= count){						
					oos.write(buff, 0, readed - (new Long(total - count).intValue()));
					break;
				}
				else{
					oos.write(buff, 0, readed);
				}
			}
			
		} finally {
			if (fis != null){
				fis.close();
			}
			if (oos != null) {
				oos.close();
			}
		}
	}
	
	/**
	 * 替换Flash图表的某些特殊字符
	 * @param str
	 * @return
	 */
	public static String replaceChartSpecialStr(String str){
		// Null or empty input gives "". The percent sign is replaced first so the "%26" made for
		// "&" is not encoded again; "a&b" becomes "a%26b".
		if(StringUtil.isNullOrEmpty(str)){
			return "";
		}
		
		String xml = str;
		
		xml = StringUtil.replace(xml, "%", "%25");
		xml = StringUtil.replace(xml, "&", "%26");
		//'
		xml = StringUtil.replace(xml, "'", "&#39;");
		//换行
		xml = StringUtil.replace(xml, "\n", "&#13;");
		
		return xml;
	}
	
	//---- end: function ----
}
