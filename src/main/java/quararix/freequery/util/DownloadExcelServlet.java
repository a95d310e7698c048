/*
 * Streams a business view's stored Excel template back to the client as an attachment. The view is
 * looked up in the session by the bvClientId request parameter, and the template's leading bytes
 * decide between the .xlsx and .xls paths. Any failure is reported by writing a script that raises
 * an alert in the parent frame instead of sending a file. Each POST is wrapped by the state
 * module's doStartRequest and doEndRequest.
 */
package quararix.freequery.util;

import java.io.IOException;
import java.io.InputStream;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

import quararix.QuararixException;
import quararix.framework.IRequestListener;
import quararix.freequery.FreeQueryErrorCode;
import quararix.freequery.metadata.BusinessViewBO;
import quararix.oltp.FreeQueryModule;
import quararix.poi.org.apache.poi.xssf.streaming.SXSSFWorkbook;
import quararix.poi.org.apache.poi.xssf.usermodel.XSSFWorkbook;
import quararix.poi301.hssf.usermodel.HSSFWorkbook;
import quararix.util.HttpUtil;
import quararix.util.StringUtil;
import quararix.util.ZipUtil;

/**
 * 下载业务视图导出Excel所需的模板
 */
public class DownloadExcelServlet extends HttpServlet {

	private static final long serialVersionUID = 1L;

	private static final Logger log = Logger.getLogger(DownloadExcelServlet.class);

	public void init(ServletConfig config) throws ServletException {
	}

	@Override
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {		
		// Taken before the try so that the catch blocks can write the error script and finally can
		// close the stream.
		ServletOutputStream oos = response.getOutputStream();
		IRequestListener requestListener = (IRequestListener) FreeQueryModule.getInstance().getStateModule();
		requestListener.doStartRequest(request);
		try {
			request.setCharacterEncoding("UTF-8");

			// A missing logged-in user, or no view stored under bvClientId, leads to the
			// QuararixException branch below, which sends an alert instead of a file.
			if (FreeQueryModule.getInstance().getStateModule().getCurrentUser() == null)
				throw new QuararixException(FreeQueryErrorCode.CLIENT_USER_NOT_LOGIN);
			String bvClientId = request.getParameter("bvClientId");			
			BusinessViewBO bvBO = (BusinessViewBO)FreeQueryModule.getInstance().getStateModule().getSessionAttribute(bvClientId);
			if (bvBO == null)
				throw new QuararixException(FreeQueryErrorCode.BUSINESSVIEW_VIEW_DELETED);

			String name = bvBO.getAlias();
			if (StringUtil.isNullOrEmpty(name))
				name = StringUtil.getLanguageValue("Visualquery") + StringUtil.getLanguageValue("Template");			
						
			InputStream excelTemplateStream = bvBO.getExcelTemplate();
			// A view without a template writes nothing, and the response is only flushed.
			if(excelTemplateStream!=null){
				String fileTypeHex = ZipUtil.isZipField(bvBO.getExcelTemplate());   
				String file_excel_2007 = "504B030414";
				// Only templates whose hex prefix starts with this value, compared
				// case-insensitively, take the .xlsx path; everything else is read as .xls.
				if(fileTypeHex.toUpperCase().startsWith(file_excel_2007)){
					// The file name header is set before the workbook is written, because headers
					// cannot change once the response is committed.
					HttpUtil.setContentDisposition(request, response, name + ".xlsx");
					SXSSFWorkbook wb = new SXSSFWorkbook(new XSSFWorkbook(excelTemplateStream));			
					wb.write(oos); 
				}else{
					HttpUtil.setContentDisposition(request, response, name + ".xls");
					HSSFWorkbook wb = new HSSFWorkbook(excelTemplateStream);			
					wb.write(oos); 
				}
			}
			response.flushBuffer();			
		} catch (QuararixException e) {
			log.error("Error in download", e);
			// Clears any attachment header already set, so the browser does not save the script as
			// a file.
			response.setHeader("Content-Disposition", "");
			response.setContentType("text/plain; charset=UTF-8");
			oos.write(("<script>parent.alert('" + StringUtil.getLanguageValue("Downloadexception") + ":" + e.getMsg()
					+ "', '" + StringUtil.getLanguageValue("Downloadexception") + "');</script>").getBytes("UTF-8"));
		} catch (Exception e) {
			log.error("Error in download", e);
			response.setHeader("Content-Disposition", "");
			response.setContentType("text/plain; charset=UTF-8");
			oos.write(("<script>parent.alert('" + StringUtil.getLanguageValue("Downloadexception") +":" + e.getMessage()+ "', '"  + StringUtil.getLanguageValue("Downloadexception") +"');</script>").getBytes("UTF-8"));
		} catch(NoClassDefFoundError e) {
			//导出Excel模板错误，提示没有找到所需的类
			log.error("Error in download", e);
			// Caught on its own because NoClassDefFoundError is an Error, not an Exception, so the
			// branch above misses it; this alert adds a hint about missing classes.
			response.setHeader("Content-Disposition", "");			
			response.setContentType("text/plain; charset=UTF-8");
			oos.write(("<script>parent.alert('" + StringUtil.getLanguageValue("Downloadexception") + ", " + StringUtil.getLanguageValue("Maynotfindtherequiredclasses") + ":" +e.getMessage()+ "', '"  + StringUtil.getLanguageValue("Downloadexception") +"');</script>").getBytes("UTF-8"));
		} finally {
			oos.close();
			// the request's repository work (it reads only) ends with it
			FreeQueryModule.getInstance().getDaoModule().doRollback();
			requestListener.doEndRequest(request);
		}
	}
}
