/*
 * Takes a multipart upload with a "type" field and a "file" field, reads the file into
 * value/display pairs, and answers with an HTML script that passes the pairs as JSON to the frame
 * that holds the page. Plain text or .csv files are split at the first comma on each line, and
 * .xls and .xlsx files give the first two cells of each row on the first sheet. Each loader
 * appends its rows to one shared JSONArray through addRowData, so the result is a list of
 * two-element arrays. Any exception is caught and turned into a script that shows a localized
 * failure message through the parent dialog callback or an alert.
 */
package quararix.freequery.client.transformrule;

import bof.poi.org.apache.poi.xssf.usermodel.XSSFCell;
import bof.poi.org.apache.poi.xssf.usermodel.XSSFRow;
import bof.poi.org.apache.poi.xssf.usermodel.XSSFSheet;
import bof.poi.org.apache.poi.xssf.usermodel.XSSFWorkbook;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.util.List;
import java.util.Locale;

import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.log4j.Logger;

import quararix.CommonConfiguration;
import quararix.QuararixException;
import quararix.freequery.FreeQueryErrorCode;
import quararix.net.sf.json.JSONArray;
import quararix.poi301.hssf.usermodel.HSSFCell;
import quararix.poi301.hssf.usermodel.HSSFRow;
import quararix.poi301.hssf.usermodel.HSSFSheet;
import quararix.poi301.hssf.usermodel.HSSFWorkbook;
import quararix.util.StringUtil;

/**
 * 专门用于处理导入转换规则的Servlet 上传参数规则：文件项，域名称：type，值为字符串：loadTransformRule
 * 导入字符串文件内容要为UTF-8编码，且一条记录一行 Excel文件只导入第一列和第二列
 * 
 * @suppress
 */
public class LoadTransformRuleServlet extends HttpServlet {
	private static final long serialVersionUID = 1L;
	private static final Logger log = Logger.getLogger(LoadTransformRuleServlet.class);

	@Override
	@SuppressWarnings("unchecked")
	protected void service(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		// The stream is opened before the try block so that both the success output and the error
		// script in the catch block write to it.
		ServletOutputStream oos = response.getOutputStream();
		try {
			// 获取上传的文件对象
			boolean isMultipart = ServletFileUpload.isMultipartContent(request);
			// A request that is not multipart gets an empty response with no script.
			if (!isMultipart)
				return;
			DiskFileItemFactory factory = new DiskFileItemFactory();
			ServletFileUpload upload = new ServletFileUpload(factory);
			upload.setHeaderEncoding("UTF-8");
			List<FileItem> itemList = upload.parseRequest(request);
			// 获取表单内容
			String type = null;
			FileItem file = null;
			// If a field name appears more than once, the last item with that name wins.
			for (FileItem item : itemList) {
				String fieldName = item.getFieldName();
				if (fieldName.equals("type")) 
					type = item.getString();
				else if(fieldName.equals("file"))
					file = item;
			}		
			

			// The type check and the missing-file check raise the same error, and the detail is
			// the received type, which may be null.
			if (!"loadTransformRule".equals(type) || file == null) {
				throw new QuararixException(FreeQueryErrorCode.UNSUPPORT_OPERATION_TYPE).setDetail(type);
			}
			String contentType = file.getContentType();// 获取文件类型
			String fname = file.getName();// 获取全名
			// An empty file name also ends the request with an empty response and no script.
			if (null == fname || fname.equals("")) 
				return;

			// The suffix includes the dot and is lowercased, so "Rules.XLSX" gives ".xlsx". A name
			// with no dot makes lastIndexOf return -1, substring throws, and the catch block
			// reports it as a failure.
			String suffix = fname.substring(fname.lastIndexOf('.')).toLowerCase();// 截取后缀
			JSONArray data = new JSONArray();
			// 根据不同类型文件导入
			InputStream is = file.getInputStream();
			// The text/plain content type is checked before the suffix, so a plain-text upload is
			// parsed as text whatever its extension.
			if ("text/plain".equals(contentType) || ".csv".equals(suffix)) {
				this.loadFromPlainFile(is, data);
			} else if (".xls".equals(suffix)) {
				this.loadFromOldExcelFile(is, data);
			} else if (".xlsx".equals(suffix)) {
				this.loadFromExcelFile(is, data);
			} else {
				throw new QuararixException(FreeQueryErrorCode.UNSUPPORT_FILE_TYPE).setDetail(suffix);
			}
			// 输出结果
			response.setContentType("text/html; charset=UTF-8");
			String json;
			if(data == null)
				json = "[]";
			else
				json = escapeScriptString(data.toString());
			// The JSON is escaped before it is put inside the single-quoted argument, because a
			// quote or a closing script tag in the data would otherwise end the string or the
			// element early.
			oos.write((new String("<script>window.frameElement.getLoadResult('" + json + "');</script>")).getBytes("UTF-8"));
			oos.flush();
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			response.setHeader("Content-Disposition", "");
			response.setContentType("text/html; charset=UTF-8");
			
			String msg = e.getMessage();
			if(e instanceof QuararixException){
				String detail = ((QuararixException)e).getDetail();
				if(detail != null)
					msg += " " + detail;
			}
			
			if(msg != null){
				msg = escapeScriptString(msg);
			}
			
			Locale locale = CommonConfiguration.getInstance().getLocale();
			String info = "";
			// The four language keys are looked up in order, and their localized values are joined
			// into the message prefix before the error text.
			String [] keys = "Bulkimport,Conversionrules,Failed,Colon".split(",");
			for (String key: keys){
				info += StringUtil.getLanguageValue(key, locale);
			}
			info += msg;
			StringBuffer sb  = new StringBuffer(); 
			{
				sb.append("<script>");
				sb.append("  if(parent.dialog && parent.dialog.callbackHandler){");
				// info is spliced into single-quoted script strings, which is why msg was escaped
				// earlier.
				sb.append("    parent.dialog.callbackHandler('"+info+"');");
				sb.append("  }else{");
				sb.append("    parent.alert('"+info+"');");
				sb.append("  }");
				sb.append("</script>");
			}
			info = sb.toString();
			oos.write(info.getBytes("UTF-8"));
		}
	}

	/**
	 * 转义为内嵌脚本中单引号字符串的内容
	 */
	private static String escapeScriptString(String s) {
		// The capacity is set a little above the input length because several characters grow into
		// multi-character escapes.
		StringBuilder sb = new StringBuilder(s.length() + 16);
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
			case '\\': sb.append("\\\\"); break;
			case '\'': sb.append("\\'"); break;
			case '"': sb.append("\\\""); break;
			case '\n': sb.append("\\n"); break;
			case '\r': sb.append("\\r"); break;
			case '<': sb.append("\\u003c"); break;
			case '>': sb.append("\\u003e"); break;
			case '&': sb.append("\\u0026"); break;
			case '\u2028': sb.append("\\u2028"); break;
			case '\u2029': sb.append("\\u2029"); break;
			default: sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * 从纯文本文件中导入
	 */
	private void loadFromPlainFile(InputStream is, JSONArray result) throws IOException {
		String text = StringUtil.readFromStream(is, "UTF-8");

		// 解析文件内容
		BufferedReader buffReader = new BufferedReader(new StringReader(text));
		String line = buffReader.readLine();
		while (line != null) {
			// Only the first comma splits the line, so "A,Apple,red" gives real "A" and display
			// "Apple,red". A line starting with a comma (pos 0) or with no comma (pos -1) is
			// skipped.
			int pos = line.indexOf(",");
			if (pos > 0) {
				String realValue = line.substring(0, pos);
				String dispValue = line.substring(pos + 1);
				addRowData(result, realValue, dispValue);
			}
			line = buffReader.readLine();
		}
	}

	/**
	 * 从Excel文件中导入
	 */
	private void loadFromOldExcelFile(InputStream is, JSONArray result) throws IOException {
		HSSFWorkbook book = new HSSFWorkbook(is);
		HSSFSheet sheet = book.getSheetAt(0);
		if(sheet == null)
			return;		
		// 解析Excel文件内容
		for (int i = 0; i <= 65535; i++) {
			HSSFRow row = sheet.getRow(i);
			if(row == null)
				break;
			HSSFCell cell = row.getCell((short) 0);
			// A row missing either of its first two cells is skipped without adding a pair.
			if(cell == null){
				continue;
			}
			String realValue = cell.toString();				
			cell = row.getCell((short) 1);
			if(cell == null){
				continue;
			}
			String dispValue = cell.toString();			
			addRowData(result, realValue, dispValue);
		}
	}
	
	/**
	 * 从Excel文件中导入
	 */
	private void loadFromExcelFile(InputStream is, JSONArray result) throws IOException {
		XSSFWorkbook workbook = new XSSFWorkbook(is);
		XSSFSheet sheet = workbook.getSheetAt(0);
		if(sheet == null)
			return;		
		// 解析Excel文件内容
		for (int rowNum = 0; rowNum <= sheet.getLastRowNum(); rowNum++) {
			XSSFRow row = sheet.getRow(rowNum);
			if(row == null)
				continue;
			XSSFCell cell = row.getCell(0);
			if(cell == null){
				continue;
			}
			String realValue = this.getValue(cell);				
			cell = row.getCell(1);
			if(cell == null){
				continue;
			}
			String dispValue = this.getValue(cell);			
			addRowData(result, realValue, dispValue);
		}
	}
	

	
	/**
	 * 加入行数据
	 */
	private void addRowData(JSONArray result, String realValue, String dispValue){
		
		JSONArray lineData = new JSONArray();
		lineData.put(realValue);
		lineData.put(dispValue);
		result.put(lineData);
	}

    /**
     * 取得单元格的值 
     */
    private String getValue(XSSFCell cell) {
        String value = null; 
        // For a formula cell, the cached result type is used, so the last computed value is read
        // rather than the formula text.
        int type = cell.getCellType();
        if (type == XSSFCell.CELL_TYPE_FORMULA)
            type = cell.getCachedFormulaResultType();
        switch (type) {  
        case XSSFCell.CELL_TYPE_BOOLEAN: 
            value = String.valueOf(cell.getBooleanCellValue());  
            break;  
        case XSSFCell.CELL_TYPE_NUMERIC:  
            // Numeric cells are formatted as double, so a cell holding 5 yields "5.0".
            value = String.valueOf(cell.getNumericCellValue());  
            break;  
        case XSSFCell.CELL_TYPE_ERROR:
            value = String.valueOf(cell.getErrorCellString());
            break;
        default: 
            // Any remaining type, including strings and blanks, is read through
            // getStringCellValue.
            value = String.valueOf(cell.getStringCellValue());        
        }
        return value;  
    }  
	
}
