/*
 * Handles a multipart POST that attaches an Excel template to a business view kept in the session.
 * doPost wraps upload between the state module's start and end of request, with a DAO rollback in
 * between. upload reads the view's session key from form fields and the bytes from the
 * excelTemplate file part, keeps the view's existing Excel definition or a default one, checks
 * that the bytes open as a workbook, stores both on the view, and answers with a script calling
 * parent.dialog.finishedUpLoad with a localized or error message.
 */
package quararix.freequery.util;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileItemFactory;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.log4j.Logger;

import quararix.QuararixException;
import quararix.framework.IRequestListener;
import quararix.freequery.FreeQueryErrorCode;
import quararix.freequery.metadata.BusinessViewBO;
import quararix.oltp.FreeQueryModule;
import quararix.poi.org.apache.poi.xssf.streaming.SXSSFWorkbook;
import quararix.poi.org.apache.poi.xssf.usermodel.XSSFWorkbook;
import quararix.poi301.hssf.usermodel.HSSFWorkbook;
import quararix.util.CommonUtil;
import quararix.util.StringUtil;

/**
 * 上传业务主题的Excel模板
 *
 */
public class UploadExcelServlet extends HttpServlet
{
	private static final Logger log = Logger.getLogger(UploadExcelServlet.class);

	private static final long serialVersionUID = 1L;

	@SuppressWarnings("unchecked")
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
	{
		// the state module serves the request (the session's user and its business views), as DownloadExcelServlet does
		IRequestListener requestListener = (IRequestListener) FreeQueryModule.getInstance().getStateModule();
		requestListener.doStartRequest(request);
		// In try/finally so the rollback and end-of-request handling run even when upload throws.
		try {
			upload(request, response);
		} finally {
			// the request's repository work not committed ends with it
			FreeQueryModule.getInstance().getDaoModule().doRollback();
			requestListener.doEndRequest(request);
		}
	}

	private void upload(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
	{
		ServletOutputStream sos = response.getOutputStream();
		FileItemFactory factory = new DiskFileItemFactory();
		ServletFileUpload upload = new ServletFileUpload(factory);
		upload.setHeaderEncoding("UTF-8"); // 设定他的默认编码
		BusinessViewBO bv = null;
		byte [] excelTemplate = null;
		String fileExt = "";
		try
		{
			// Checked before the body is parsed; the resulting exception reaches the client
			// through the catch below.
			if (FreeQueryModule.getInstance().getStateModule().getCurrentUser() == null)
				throw new QuararixException(FreeQueryErrorCode.CLIENT_USER_NOT_LOGIN);			

			// 走upload包进行解析
			List items = upload.parseRequest(request);
			Iterator iter = items.iterator();
			while (iter.hasNext())
			{
				FileItem item = (FileItem) iter.next();
				// Every form field is taken as a session key for the view, so with several form
				// fields the last one wins.
				if (item.isFormField())
				{
					String bvClientId = item.getString();
					bv = (BusinessViewBO)FreeQueryModule.getInstance().getStateModule().getSessionAttribute(bvClientId);
				}
				else
				{
					// Only the part named excelTemplate is kept; a later part with the same name
					// overwrites an earlier one.
					if(item.getFieldName().equals("excelTemplate"))
					{
						excelTemplate = item.get();
						// Text after the last dot: "report.xlsx" gives "xlsx"; a name with no dot
						// gives the whole name, since lastIndexOf returns -1 and -1 + 1 is 0.
						fileExt = item.getName().substring(item.getName().lastIndexOf(".") + 1);
						
					}
				}
			}
			
			Locale locale = CommonUtil.getInstance().getUserLocale(request);
			
			// Default definition: a formula at row 0, column 0, field data from row 5, and a tail
			// from row 8 with localized text at row 9.
			String excelDefineStr = "<?xml version=\"1.0\" encoding=\"UTF-8\" ?><xls><fixed><formula row=\"0\" col=\"0\" value=\"CurrentReportName\" /> </fixed><body field-data-start-row=\"5\"></body><tail tail-start-row=\"8\"><normal-data row=\"9\" col=\"0\" value=\""
					+ StringUtil.replaceLanguage("${Personin}", locale) + "\" />" + "</tail>" + "</xls>";

			// 已有的Excel定义优先，取不到时使用上面的默认定义
			try
			{
				// Any exception here, such as a view without an Excel definition, is swallowed and
				// the default stays.
				excelDefineStr = new String(bv.getExcel().getExcelDefine(), "UTF-8");
			}
			catch (Exception e)
			{
			}
			
			// 验证是否是Excel
			try
			{
				InputStream excelTemplateStream = new ByteArrayInputStream(excelTemplate);
				// An extension of "xls" or "" opens as HSSF, anything else as XSSF; the workbooks
				// are only built to test the bytes and are then dropped.
				if (!fileExt.equals("xls") && !fileExt.equals(""))
				{
					new SXSSFWorkbook(new XSSFWorkbook(excelTemplateStream));
				}
				else
				{
					new HSSFWorkbook(excelTemplateStream);
				}
			}
			catch (Exception e)
			{
				// Any parse failure becomes this localized message, which the outer catch sends to
				// the client.
				throw new Exception(StringUtil.replaceLanguage("${Excel2003Expect}", locale));
			}

			// Stores the raw uploaded bytes and the definition encoded as UTF-8.
			bv.setExcelTemplateDefine(excelTemplate, excelDefineStr.getBytes("UTF-8"));

			String uploadSuccessful=StringUtil.replaceLanguage("${Uploadsuccessful}", locale);
			response.setHeader("Content-Disposition", "");
            response.setContentType("text/html; charset=UTF-8");     
			// The message is escaped before it goes inside the single-quoted script string.
			sos.write(("<script>parent.dialog.finishedUpLoad(true,'"+escapeScriptString(uploadSuccessful)+"')</script>").getBytes("UTF-8"));
		}
		catch (Exception e)
		{
			// All failures, including the not-logged-in check and the Excel test, end here and
			// echo their message.
			log.error("Error",e);
			response.setHeader("Content-Disposition", "");
            response.setContentType("text/html; charset=UTF-8");
			sos.write(("<script>parent.dialog.finishedUpLoad(true,'" + escapeScriptString(e.getMessage()) + "');</script>").getBytes("UTF-8"));
		}

	}

	// 转义文本，使其可以安全地放入脚本的单引号字符串中
	private static String escapeScriptString(String text)
	{
		// A null message stays null, which the caller's concatenation writes as the text "null".
		if (text == null)
			return null;
		StringBuilder sb = new StringBuilder(text.length());
		for (int i = 0; i < text.length(); i++)
		{
			char c = text.charAt(i);
			switch (c)
			{
			case '\\':
				sb.append("\\\\");
				break;
			case '\'':
				sb.append("\\'");
				break;
			case '"':
				sb.append("\\\"");
				break;
			case '\r':
				sb.append("\\r");
				break;
			case '\n':
				sb.append("\\n");
				break;
			// Writing < and > as \x3C and \x3E keeps text such as "</script>" from closing the
			// script element, e.g. "It's <b>" becomes "It\'s \x3Cb\x3E".
			case '<':
				sb.append("\\x3C");
				break;
			case '>':
				sb.append("\\x3E");
				break;
			default:
				sb.append(c);
			}
		}
		return sb.toString();
	}
	
}
