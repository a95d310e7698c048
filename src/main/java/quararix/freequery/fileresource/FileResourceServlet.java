/*
 * Handles uploading, editing, opening and downloading file resources kept in table t_fileresource,
 * choosing the branch by the "op" request parameter. doGet and doPost wrap serve in the state
 * module's request start and end, plus a closing rollback. Upload branches parse the multipart
 * body with commons-fileupload and check the extension and size against system config through
 * getConfigExtension, getConfigMaxSize and isAllowExtension. They then write the row, update the
 * matching catalog tree element, log the operation and commit. Create and edit answer with a small
 * HTML script that calls parent.dialog.callbackHandler or parent.alert. Image settings go through
 * setImgByResId, which deletes and reinserts the row, and downloads stream c_content decoded from
 * Base64.
 */
package quararix.freequery.fileresource;

import com.sun.mail.util.BASE64DecoderStream;

import java.awt.image.BufferedImage;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import javax.imageio.ImageIO;
import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.log4j.Logger;
import org.apache.tools.ant.util.ReaderInputStream;

import quararix.QuararixException;
import quararix.catalogtree.CatalogTreeErrorCode;
import quararix.catalogtree.CatalogTreeModule;
import quararix.catalogtree.ResourceTreeNode;
import quararix.catalogtree.ResourceTreeNodeDAO;
import quararix.config.SystemConfigService;
import quararix.framework.IRequestListener;
import quararix.freequery.FreeQueryErrorCode;
import quararix.freequery.report.IReportLogsListener;
import quararix.freequery.systemmanager.OperationLog;
import quararix.freequery.util.OperationType;
import quararix.net.sf.json.JSONObject;
import quararix.oltp.FreeQueryModule;
import quararix.repository.DAOModule;
import quararix.repository.IDAOModule;
import quararix.repository.IRepository;
import quararix.repository.StringClobType;
import quararix.util.CatalogElementType;
import quararix.util.DBType;
import quararix.util.DbUtil;
import quararix.util.HttpUtil;
import quararix.util.StringUtil;

import java.util.Base64;

public class FileResourceServlet extends HttpServlet {
	private final Logger log = Logger.getLogger(FileResourceServlet.class);

	private static final long serialVersionUID = 1L;

	// 单位为kb
	private static final int DEFAULTMAXSIZE = 0;
	private static final String DEFAULTEXTENSION = "";
	/**
	 * Config key for a comma-separated list of allowed upload extensions, read by
	 * getConfigExtension.
	 */
	private static final String EXTENSIONKEY = "UPLOAD_EXTENSION";
	/**
	 * Config key for the upload limit in KB; when it is empty, DEFAULTMAXSIZE of 0 applies, which
	 * turns the size check off.
	 */
	private static final String MAXSIZEKEY = "UPLOAD_MAXSIZE";

	/**
	 * Nothing is set up here; every request fetches its modules from the FreeQueryModule
	 * singleton.
	 */
	public void init(ServletConfig config) throws ServletException {
	}

	public void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
		// the state module serves the request (the session's user), as the other report servlets do
		IRequestListener requestListener = (IRequestListener) FreeQueryModule.getInstance().getStateModule();
		requestListener.doStartRequest(request);
		try {
			serve(request, response);
		} finally {
			// the request's repository work not committed ends with it
			FreeQueryModule.getInstance().getDaoModule().doRollback();
			requestListener.doEndRequest(request);
		}
	}

	/**
	 * Runs one operation chosen by "op", then logs it, commits, and for CREATE and EDIT writes the
	 * script reply; any exception goes to the single catch at the end.
	 */
	private void serve(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
		String opType = request.getParameter("op");
		String resType = request.getParameter("resType");
		IDAOModule daoModule = FreeQueryModule.getInstance().getDaoModule();
		// One connection is shared by every branch and by setImgByResId, and daoModule.doCommit
		// commits its work; this method never closes it.
		Connection conn = daoModule.getConnection();
		PreparedStatement pStat = null;
		StringClobType clobType = new StringClobType();

		// Starts null and is set by each branch; the operation log, the success message and the
		// error title all read it.
		OperationType actionType = null;
		String resID = null;
		String resName = null;
		String resAlias = null;
		String resDesc = null;
		String resImage = null;
		String resSetting =  null;
		String pResID = null;
		String type = null;
		FileItem file = null;
		String orgFileName = null;
		
		IRepository repository = DAOModule.getInstance().getRepository();
		// The database type decides whether c_content is bound as Base64 text or as a raw stream
		// in the CREATE and EDIT branches.
		DBType dbType = repository.getDatabaseType();
		
		try {
			// Both ops accept one image upload; only the "_file" part counts, and the loop stops
			// at the first one.
			if ("SET_LOGIN_BG".equals(opType) || "SPREAD_SHEET_REPORT_WATERMARK_IMAGE".equals(opType)) {
				actionType = OperationType.FILE_RESOURCE_UPDATE;
				DiskFileItemFactory factory = new DiskFileItemFactory();
				ServletFileUpload upload = new ServletFileUpload(factory);
				upload.setHeaderEncoding("UTF-8");
				List<FileItem> itemList = upload.parseRequest(request);
				for (FileItem item : itemList) {
					String fieldName = item.getFieldName();
					// Other form fields are ignored in this branch.
					if (!fieldName.equals("_file"))
						continue;
					file = item;
					
					if("SPREAD_SHEET_REPORT_WATERMARK_IMAGE".equals(opType)){
						// Watermark images are limited to 400 pixels per side, so 401x300 is
						// rejected while 400x400 passes.
						BufferedImage image = ImageIO.read(file.getInputStream());
						if(image.getWidth() > 400 || image.getHeight() > 400){
							throw new QuararixException(FreeQueryErrorCode.UPLOADIMAGE_MAXSIZE_ERROR);
						}
					}
					
					String fileName = item.getName();
					// type is the text after the last dot; a name without a dot yields the whole
					// name, so "logo" gives "logo" and "a.PNG" gives "PNG".
					type = fileName.substring(fileName.lastIndexOf(".") + 1);
					// Strips any client path using the server's File.separator, so only the base
					// name is stored as the original name.
					orgFileName = fileName.substring(fileName.lastIndexOf(File.separator) + 1);
			
					// This fixed image list is used here instead of the configured extensions.
					List<String> extNames = new ArrayList<String>();
					extNames.add("png");
					extNames.add("jpg");
					extNames.add("jpeg");
					extNames.add("bmp");
					extNames.add("gif");
		
					if (isAllowExtension(type, extNames) == false) {
						throw new QuararixException(FreeQueryErrorCode.UPLOADFILE_EXTENSION_ERROR);
					}
		
					if (getConfigMaxSize() > 0) {
						// available() is compared with the limit in bytes, so UPLOAD_MAXSIZE=500
						// allows up to 512000 bytes.
						if (file.getInputStream().available() > 1024 * getConfigMaxSize()) {
							throw new QuararixException(FreeQueryErrorCode.UPLOADFILE_MAXSIZE_ERROR);
						}
					}
					break;
				}
				// A return of 1 (a new row) turns the logged action into a create; 0 (a replaced
				// row) or -1 (no file) keeps the update. The watermark is stored under the fixed
				// id "SPREAD_SHEET_REPORT_WATERMARK_IMAGE".
				if (("SET_LOGIN_BG".equals(opType) && setLoginBgImg(file, conn) == 1) 
						|| ("SPREAD_SHEET_REPORT_WATERMARK_IMAGE".equals(opType) && setImgByResId(file, conn, "SPREAD_SHEET_REPORT_WATERMARK_IMAGE") == 1)){
					actionType = OperationType.FILE_RESOURCE_CREATE;
				}
			} else if ("SET_IMG_BY_RESID".equals(opType)) {
				// The target id comes from the query string, because the body is multipart.
				String resId = request.getParameter("resId");
				actionType = OperationType.FILE_RESOURCE_UPDATE;
				DiskFileItemFactory factory = new DiskFileItemFactory();
				ServletFileUpload upload = new ServletFileUpload(factory);
				upload.setHeaderEncoding("UTF-8");
				List<FileItem> itemList = upload.parseRequest(request);
				for (FileItem item : itemList) {
					String fieldName = item.getFieldName();
					// Unlike the branch above, the first part with any non-empty field name is
					// taken as the file.
					if(StringUtil.isNullOrEmpty(fieldName))
						continue;
					file = item;
					
					String fileName = item.getName();
					type = fileName.substring(fileName.lastIndexOf(".") + 1);
					orgFileName = fileName.substring(fileName.lastIndexOf(File.separator) + 1);
			
					// A null list means no extension config is set, and isAllowExtension then
					// accepts any type.
					List<String> extNames = getConfigExtension();
					if (isAllowExtension(type, extNames) == false) {
						throw new QuararixException(FreeQueryErrorCode.UPLOADFILE_EXTENSION_ERROR);
					}
		
					if (getConfigMaxSize() > 0) {
						if (file.getInputStream().available() > 1024 * getConfigMaxSize()) {
							throw new QuararixException(FreeQueryErrorCode.UPLOADFILE_MAXSIZE_ERROR);
						}
					}
					break;
				}
				if (setImgByResId(file, conn, resId) == 1){
					actionType = OperationType.FILE_RESOURCE_CREATE; 
				}
			} else if ("CREATE".equals(opType)) {
				// CREATE collects metadata fields and the file in whatever order the parts arrive.
				actionType = OperationType.FILE_RESOURCE_CREATE;
				DiskFileItemFactory factory = new DiskFileItemFactory();
				ServletFileUpload upload = new ServletFileUpload(factory);
				upload.setHeaderEncoding("UTF-8");
				List<FileItem> itemList = upload.parseRequest(request);
				for (FileItem item : itemList) {
					String fieldName = item.getFieldName();
					if (fieldName.equals("_fileName"))
						resName = item.getString("UTF-8");
					else if (fieldName.equals("_fileAlias"))
						resAlias = item.getString("UTF-8");
					else if (fieldName.equals("_file")) {
						file = item;
						String fileName = item.getName();
						type = fileName.substring(fileName.lastIndexOf(".") + 1);
						orgFileName = fileName.substring(fileName.lastIndexOf(File.separator) + 1);
		
						if (isAllowExtension(type, getConfigExtension()) == false) {
							throw new QuararixException(FreeQueryErrorCode.UPLOADFILE_EXTENSION_ERROR);
						}
		
						if (getConfigMaxSize() > 0) {
							if (file.getInputStream().available() > 1024 * getConfigMaxSize()) {
								throw new QuararixException(FreeQueryErrorCode.UPLOADFILE_MAXSIZE_ERROR);
							}
						}
					} else if (fieldName.equals("_fileDesc"))
						resDesc = item.getString("UTF-8");
					else if (fieldName.equals("_fileImage"))
						resImage = item.getString("UTF-8");
					else if (fieldName.equals("_currentWindowv") || fieldName.equals("_fileSetting"))
						resSetting = item.getString("UTF-8");
					else if (fieldName.equals("_resID"))
						resID = item.getString("UTF-8");
					else if (fieldName.equals("_pResID"))
						pResID = item.getString("UTF-8");
				}
				
				//Office报告，使用默认图标
				if (StringUtil.isNullOrEmpty(resImage)) {
					// A default icon is picked only when the client sent none. doc/docx and
					// ppt/pptx also change the logged action to a Word or PPT report create, and
					// an extension not listed, such as "jpeg", gets UNKNOWN_FILE_TYPE.png.
					if ("doc".equalsIgnoreCase(type)||"docx".equalsIgnoreCase(type)) {
						actionType = OperationType.WORD_REPORT_CREATE;
						resImage = "WORD.png";
					} else if ("xls".equalsIgnoreCase(type)||"xlsx".equalsIgnoreCase(type)||"xlt".equalsIgnoreCase(type)||"csv".equalsIgnoreCase(type)) {
						resImage = "EXCEL.png";
					} else if ("ppt".equalsIgnoreCase(type)||"pptx".equalsIgnoreCase(type)) {
						actionType = OperationType.PPT_REPORT_CREATE;
						resImage = "PPT.png";
					} else if ("pdf".equalsIgnoreCase(type)) {
						resImage = "PDF.png";
					}else if("txt".equalsIgnoreCase(type)){
						resImage = "TXT.png";
					}else if("zip".equalsIgnoreCase(type)){
						resImage = "ZIP.png";
					}else if("rar".equalsIgnoreCase(type)){
						resImage = "RAR.png";
					} else if("jpg".equalsIgnoreCase(type)||"gif".equalsIgnoreCase(type)||"bmp".equalsIgnoreCase(type)||"png".equalsIgnoreCase(type)){
						resImage = "IMG.png";
					}else{
						resImage = "UNKNOWN_FILE_TYPE.png";
					}
				}
				// Without a client-supplied id, a catalog element is created under pResID first,
				// and its id becomes the table key, so the row and the tree node share it.
				if(StringUtil.isNullOrEmpty(resID)) {
					resID = FileResourceBO.getInstance().createFileResourceElement(pResID, resName, resAlias, resDesc, resSetting);
				}
				pStat = conn.prepareStatement("insert into t_fileresource(c_id, c_name, c_alias, c_type, c_content, c_desc, c_setting, c_orgname) values (?,?,?,?,?,?,?,?)");
				pStat.setString(1, resID);
				pStat.setString(2, resName);
				pStat.setString(3, resAlias);
				pStat.setString(4, type);
				
				// For this database type the bytes are Base64-encoded here and bound as a string;
				// otherwise the raw stream is handed to StringClobType. The download branch
				// decodes c_content as Base64 either way.
				if(dbType == DBType.DAMENG){
					ByteArrayOutputStream baos=new ByteArrayOutputStream();
					baos.write(Base64.getEncoder().encode(file.getInputStream().readAllBytes()));
					// Base64 output is ASCII, so the platform charset used by toString leaves it
					// unchanged.
					clobType.nullSafeSet(pStat, baos.toString(), 5);
				}else{
					clobType.nullSafeSet(pStat, file.getInputStream(), 5);
				}
				
				pStat.setString(6, resDesc);
				pStat.setString(7, resSetting);
				pStat.setString(8, orgFileName);
				pStat.executeUpdate();
				pStat.close();
				if("OFFICE_REPORT".equals(resType)){
					// Fetches the item's stream again rather than reusing the one read by the
					// insert.
					recordOfficeReportOperationLogs(resID, file.getInputStream(), "create");
				}
				//更新资源树图标
				if(!StringUtil.isNullOrEmpty(resImage))
					FileResourceBO.getInstance().updateCatalogElementImage(resID, resImage);
				if(!StringUtil.isNullOrEmpty(resType))
					CatalogTreeModule.getInstance().updateCatalogElementType(resID, resType);
			} else if ("EDIT".equals(opType)) {
				// EDIT parses the same fields as CREATE but also keeps the uploaded name without
				// its extension.
				actionType = OperationType.FILE_RESOURCE_UPDATE;
				DiskFileItemFactory factory = new DiskFileItemFactory();
				ServletFileUpload upload = new ServletFileUpload(factory);
				upload.setHeaderEncoding("UTF-8");
				List<FileItem> itemList = upload.parseRequest(request);
				String fileNameStr = null;
				for (FileItem item : itemList) {
					String fieldName = item.getFieldName();
					if (fieldName.equals("_fileName"))
						resName = item.getString("UTF-8");
					else if (fieldName.equals("_fileAlias"))
						resAlias = item.getString("UTF-8");
					else if (fieldName.equals("_file")) {
						file = item;
						String fileName = item.getName();
						type = fileName.substring(fileName.lastIndexOf(".") + 1);
						// "report.docx" gives "report", and a name with no dot gives "".
						fileNameStr = fileName.substring(0, fileName.lastIndexOf(".")==-1?0:fileName.lastIndexOf("."));
						orgFileName = fileName.substring(fileName.lastIndexOf(File.separator) + 1);
		
						if (isAllowExtension(type, getConfigExtension()) == false) {
							throw new QuararixException(FreeQueryErrorCode.UPLOADFILE_EXTENSION_ERROR);
						}
		
						if (getConfigMaxSize() > 0) {
							if (file.getInputStream().available() > 1024 * getConfigMaxSize()) {
								throw new QuararixException(FreeQueryErrorCode.UPLOADFILE_MAXSIZE_ERROR);
							}
						}
					} else if (fieldName.equals("_fileDesc"))
						resDesc = item.getString("UTF-8");
					else if (fieldName.equals("_fileImage"))
						resImage = item.getString("UTF-8");
					else if (fieldName.equals("_currentWindowv") || fieldName.equals("_fileSetting"))
						resSetting = item.getString("UTF-8");
					else if (fieldName.equals("_resID"))
						resID = item.getString("UTF-8");
					else if (fieldName.equals("_pResID"))
						pResID = item.getString("UTF-8");
				}
				
				//Office报告，使用默认图标
				if(StringUtil.isNullOrEmpty(orgFileName) == false 
						&& ("doc".equalsIgnoreCase(type)||"docx".equalsIgnoreCase(type) 
								|| "xls".equalsIgnoreCase(type)||"xlsx".equalsIgnoreCase(type)||"xlt".equalsIgnoreCase(type)||"csv".equalsIgnoreCase(type) 
								|| "ppt".equalsIgnoreCase(type)||"pptx".equalsIgnoreCase(type) || "pdf".equalsIgnoreCase(type) || "txt".equalsIgnoreCase(type) || "zip".equalsIgnoreCase(type) || "rar".equalsIgnoreCase(type)
								|| "jpg".equalsIgnoreCase(type)||"gif".equalsIgnoreCase(type)||"bmp".equalsIgnoreCase(type)||"png".equalsIgnoreCase(type))
						&& ( StringUtil.isNullOrEmpty(resImage) 
								|| ( resImage.equalsIgnoreCase("WORD.png") || resImage.equalsIgnoreCase("EXCEL.png") || resImage.equalsIgnoreCase("PPT.png") || resImage.equalsIgnoreCase("PDF.png") || resImage.equalsIgnoreCase("TXT.png") || resImage.equalsIgnoreCase("ZIP.png") || resImage.equalsIgnoreCase("RAR.png") || resImage.equalsIgnoreCase("IMG.png") || resImage.equalsIgnoreCase("UNKNOWN_FILE_TYPE.png")))){
					if ("doc".equalsIgnoreCase(type)||"docx".equalsIgnoreCase(type)) {
						actionType = OperationType.WORD_REPORT_UPDATE;
						resImage = "WORD.png";
					} else if ("xls".equalsIgnoreCase(type)||"xlsx".equalsIgnoreCase(type)||"xlt".equalsIgnoreCase(type)||"csv".equalsIgnoreCase(type)) {
						resImage = "EXCEL.png";
					} else if ("ppt".equalsIgnoreCase(type)||"pptx".equalsIgnoreCase(type)) {
						actionType = OperationType.PPT_REPORT_UPDATE;
						resImage = "PPT.png";
					} else if ("pdf".equalsIgnoreCase(type)) {
						resImage = "PDF.png";
					}else if("txt".equalsIgnoreCase(type)){
						resImage = "TXT.png";
					}else if("zip".equalsIgnoreCase(type)){
						resImage = "ZIP.png";
					}else if("rar".equalsIgnoreCase(type)){
						resImage = "RAR.png";
					} else if("jpg".equalsIgnoreCase(type)||"gif".equalsIgnoreCase(type)||"bmp".equalsIgnoreCase(type)||"png".equalsIgnoreCase(type)){
						resImage = "IMG.png";
					}
				}
				
				// Permission is checked after parsing and before any write.
				if (CatalogTreeModule.getInstance().isCatalogElementAccessible(resID, "REF") == false) {
					throw new QuararixException(CatalogTreeErrorCode.NO_PERMISSION);
				}
								
				// A non-empty upload replaces the content, type, original name and name; otherwise
				// only alias, description and setting change.
				if (file.getInputStream().available() > 0) {
					pStat = conn.prepareStatement("update t_fileresource set c_alias=?, c_type=?, c_content=?, c_desc=?, c_setting=? , c_orgname=?,c_name=? where c_id =?");
					pStat.setString(1, resAlias);
					pStat.setString(2, type);
					
					if (dbType == DBType.DAMENG) {
						ByteArrayOutputStream baos = new ByteArrayOutputStream();
						baos.write(Base64.getEncoder().encode(file.getInputStream().readAllBytes()));
						clobType.nullSafeSet(pStat, baos.toString(), 3);
					} else {
						clobType.nullSafeSet(pStat, file.getInputStream(), 3);
					}
					
					pStat.setString(4, resDesc);
					pStat.setString(5, resSetting);
					
					// The uploaded file's base name overrides the submitted name; an extensionless
					// upload sets it to "".
					if (fileNameStr != null && !fileNameStr.equals(resName)) {
						resName = fileNameStr;
					}
					pStat.setString(6, orgFileName);
					pStat.setString(7,resName);
					pStat.setString(8, resID);
					pStat.executeUpdate();
					if("OFFICE_REPORT".equals(resType)){
						recordOfficeReportOperationLogs(resID, file.getInputStream(), "update");
					}
				} else {
					pStat = conn.prepareStatement("update t_fileresource set c_alias=?, c_desc=?, c_setting=? where c_id =?");
					pStat.setString(1, resAlias);
					pStat.setString(2, resDesc);
					pStat.setString(3, resSetting);
					pStat.setString(4, resID);
					pStat.executeUpdate();
				}
				pStat.close();
				// Touches the tree node's modified date and renames it only when the upload had a
				// non-empty base name.
				ResourceTreeNode node = ResourceTreeNodeDAO.getInstance().load(resID);
				node.setLastModifiedDate(new Date());
				if(!StringUtil.isNullOrEmpty(fileNameStr)){
					node.setName(fileNameStr);					
				}
				ResourceTreeNodeDAO.getInstance().update(node);
				//更新资源树图标
				if(!StringUtil.isNullOrEmpty(resImage)) {
					FileResourceBO.getInstance().updateCatalogElementImage(resID, resImage);
				}
				if(!StringUtil.isNullOrEmpty(resType)) {
					CatalogTreeModule.getInstance().updateCatalogElementType(resID, resType);
				}
				// Mirrors the alias and description onto the catalog element as well.
				if (!StringUtil.isNullOrEmpty(resID)) {
					FileResourceBO.getInstance().updateResourceElement(resID, resAlias, resDesc);
				}
			} else {
				// Any other op reads content: OPEN is served inline, and every other value is
				// served as an attachment.
				resID = request.getParameter("resId");
				String headerType = "inline";
				if ("OPEN".equals(opType))
					actionType = OperationType.FILE_RESOURCE_OPEN;
				else {
					actionType = OperationType.FILE_RESOURCE_DOWNLOAD;
					headerType = "attachment";
				}
				// the settings' images (login background, watermark, logos) are no catalog elements
				if (CatalogTreeModule.getInstance().getCatalogElementByIdIgnorePurview(resID) != null
						&& CatalogTreeModule.getInstance().isCatalogElementAccessible(resID, "REF") == false) {
					throw new QuararixException(CatalogTreeErrorCode.NO_PERMISSION);
				}
				
				// Only the first matching row is served; when there is none, nothing is written
				// and the response body stays empty.
				PreparedStatement stat = conn.prepareStatement("select c_content,c_name,c_alias,c_type from t_fileresource where c_id = ?"); 
				stat.setString(1, resID); 
				ResultSet rs = stat.executeQuery();
				if (rs.next()) { 
					Reader reader = rs.getCharacterStream("c_content"); 
					// c_content is read as characters, turned back into bytes and Base64-decoded
					// before streaming.
					BASE64DecoderStream in = new BASE64DecoderStream(new ReaderInputStream(reader));
					try{
						if("OFFICE_REPORT".equals(resType)){
							// A separate stream is opened for the listeners, so they do not
							// consume `in`.
							Reader readerCopy = rs.getCharacterStream("c_content"); 
							recordOfficeReportOperationLogs(resID, new BASE64DecoderStream(new ReaderInputStream(readerCopy)), "open");
						}
						resName = rs.getString(2);
						resAlias = rs.getString(3);
						String fileType = "."+rs.getString(4);
						// The alias is preferred over the name, and the stored type is appended,
						// so alias "Sales" with type "xlsx" gives "Sales.xlsx".
						String name = StringUtil.isNullOrEmpty(resAlias)?resName:resAlias;
						HttpUtil.setContentDisposition(request, response, headerType, name + fileType);
						
						// The MIME type is looked up by extension from the servlet context, and
						// application/octet-stream is the fallback.
						String mimeType = request.getSession().getServletContext().getMimeType(fileType);
						if(mimeType==null){
							mimeType = "application/octet-stream";
						}
						response.setContentType(mimeType+";charset=UTF-8");
						// For OPEN of text types, the charset comes from the first two decoded
						// bytes, read from a third stream so `in` still starts at the first byte.
						// EF BB gives 0xEFBB and UTF-8, FF FE gives "Unicode", FE FF gives
						// UTF-16BE, and anything else gives GBK.
						if(OperationType.FILE_RESOURCE_OPEN==actionType && mimeType.indexOf("text")!=-1){						
							//获取编码
							Reader codeReader = rs.getCharacterStream("c_content"); 
							BASE64DecoderStream codeStream = new BASE64DecoderStream(new ReaderInputStream(codeReader)); 
							// On empty content both reads return -1, giving (-1<<8)+(-1) = -257,
							// which falls to the GBK default.
							int header = (codeStream.read() << 8) + codeStream.read(); 
							String code = null;
							switch (header){
								case 0xefbb:
									code = "UTF-8";
									break;
								case 0xfffe:
									code = "Unicode";
									break;
								case 0xfeff:
									code = "UTF-16BE";
									break;
								default:
									code = "GBK"; // 默认GBK
							}
							response.setContentType(mimeType+";charset="+code);
							codeStream.close();
						}
						
						// Copies the decoded content to the response in 4096-byte chunks until
						// read returns -1.
						BufferedOutputStream outputBuffer = new BufferedOutputStream(response.getOutputStream());
						byte[] buffer = new byte[4096];
						int readed = -1;
						while ((readed = in.read(buffer)) >= 0) {
							outputBuffer.write(buffer, 0, readed);
						}
						outputBuffer.flush();
						outputBuffer.close();
					}catch(Exception e){
						
					}finally{
						try{
							in.close();
						}catch(Exception e){
							
						}
					}
				} 
				rs.close();
				stat.close();
			}
			
			
			// Logging is skipped when nolog=true or for the login background; the entry's name is
			// the alias, or the name if there is no alias.
			if(!"true".equals(request.getParameter("nolog"))&&!"SET_LOGIN_BG".equals(opType)){
				OperationLog.getInstance().addOperationLog(CatalogElementType.FILE_RESOURCE,
					resID, StringUtil.isNullOrEmpty(resAlias)?resName:resAlias, null, actionType);
			}
			// Commits the servlet's DAO module, then rolls back the catalog tree module's DAO
			// module.
			daoModule.doCommit();
			CatalogTreeModule.getInstance().getDaoModule().doRollback();
			// Only CREATE and EDIT reply with a script page; the image ops reply with an empty
			// body, and OPEN and download have already streamed the file.
			if ("CREATE".equals(opType) || "EDIT".equals(opType)) {
				response.setHeader("Content-Disposition", "");
				response.setContentType("text/html; charset=UTF-8");
	
				String Successful=StringUtil.replaceLanguage("${Successful}",FreeQueryModule.getInstance().getUserLocale());
				String info = actionType.getMsg();
				// A space is placed before the localized word only when it contains 'S', so
				// "Successful" gives "<action msg> Successful", while other texts are appended
				// directly.
				if(Successful.indexOf('S')>=0){
					info+=" "+Successful;
				}else{
					info+=Successful;
				}
				
				// 资源ID来自请求，经JSON转义后再写入脚本
				JSONObject idObj = new JSONObject();
				idObj.put("resID", String.valueOf(resID));
				
				StringBuffer sb = new StringBuffer();
				sb.append("<head><meta http-equiv='Content-Type' content='text/html; charset=UTF-8'/></head>");
				sb.append("<script>");
				// The id is written into the script as a JSON object, and the callback receives it
				// as idObj.resID.
				sb.append("  var idObj=").append(idObj.toString()).append(";");
				sb.append("  if(parent.dialog && parent.dialog.callbackHandler){");
				sb.append("    parent.dialog.callbackHandler('"+info+"',idObj.resID);");
				sb.append("  }else{");
				sb.append("    parent.alert('"+info+"');");
				sb.append("  }");
				sb.append("</script>");
				info = sb.toString();
				response.getOutputStream().write(info.getBytes("UTF-8"));
			}
		} catch (Exception e) {
			// Extension, size, image and permission errors, along with SQL failures, all land
			// here. Nothing is committed, and doGet's rollback discards the partial work.
			log.error("FileResourse Error",e);
			response.setHeader("Content-Disposition", "");
			response.setContentType("text/html; charset=UTF-8");
			String msg = e.getMessage();
			if (e instanceof QuararixException) {
				String detail = ((QuararixException) e).getDetail();
				if (detail != null)
					msg += (" " + detail);
			}
			JSONObject obj = new JSONObject();
			// Watermark errors show the bare message; other ops prefix it with the action message
			// and the localized "Failed".
			if(!"SPREAD_SHEET_REPORT_WATERMARK_IMAGE".equals(opType))
				msg = actionType.getMsg() + StringUtil.getLanguageValue("Failed") + ":" + msg;
			obj.put("msg",msg);
			obj.put("title", actionType.getMsg() + StringUtil.getLanguageValue("Failed"));
			
			StringBuffer sb = new StringBuffer();
			sb.append("<head><meta http-equiv='Content-Type' content='text/html; charset=UTF-8'/></head>");
			sb.append("<script>");
			sb.append("  var obj=").append(obj.toString()).append(";");
			sb.append("  if(parent.dialog && parent.dialog.callbackHandler){");
			sb.append("    parent.dialog.callbackHandler(obj.msg, obj.title);");
			sb.append("  }else{");
			sb.append("    parent.alert(obj.msg);");
			sb.append("  }");
			sb.append("</script>");
	
			response.getOutputStream().write(sb.toString().getBytes("UTF-8"));
		}
	}

	/**
	 * 记录office报告（ppt、excel、word）的日志
	 */
	private void recordOfficeReportOperationLogs(String reportId, InputStream in, String operationType){
		// Returns without reading when there are no listeners, the stream is null, or
		// OFFICE_REPORT_LOSE_RESOURCES is not "true" in any case. Every listener gets the same
		// stream, so a later listener reads only what earlier ones left, and null entries are
		// removed through the iterator.
		Iterator<IReportLogsListener> it = FreeQueryModule.getInstance().getReportLogsListeners().iterator();
		if(it.hasNext() == false || in == null){
			return;
		}
		String record = SystemConfigService.getInstance().getValue("OFFICE_REPORT_LOSE_RESOURCES");
		if (StringUtil.isNullOrEmpty(record) || !record.toLowerCase().equals("true")){
			return;
		}
		while(it.hasNext()){
			IReportLogsListener 	listener = it.next();
			if(listener != null){
				listener.recordImportResourceTreeXml(reportId, in, operationType);
			}else{
				it.remove();
			}
		}
	}
	
	/**
	 * 插入或替换resId对应的图片资源
	 * 返回1表示新插入，0表示替换原有资源，-1表示没有上传文件
	 */
	private int setImgByResId(FileItem file, Connection conn, String resId) throws Exception {
		// Returns -1 when no file part arrived or its stream reports nothing available.
		if(file == null || file.getInputStream().available() == 0)
			return -1;
		int result = 1;
		PreparedStatement prep = null;
		String sql = null;
		String id = resId;

		String fileName = file.getName();
		String type = fileName.substring(fileName.lastIndexOf(".") + 1);
		String orgFileName = fileName.substring(fileName.lastIndexOf(File.separator) + 1);
		// name is the original file name up to its last dot and is stored as both the name and the
		// alias.
		String name = orgFileName.substring(0, orgFileName.lastIndexOf("."));
		StringClobType clobType = new StringClobType();

		try {
			// 删除原有的图片
			sql = "delete from t_fileresource where c_id=?";
			prep = conn.prepareStatement(sql);
			prep.setString(1, id);
			if (prep.executeUpdate() > 0) {
				result = 0; // 表示更新原有的图片
			}
			prep.close();
			prep = null;
			sql = "insert into t_fileresource(c_id,c_name,c_alias,c_type,c_content,c_setting,c_orgname) values (?,?,?,?,?,?,?)";
			prep = conn.prepareStatement(sql);
			prep.setString(1, id);
			prep.setString(2, name);
			prep.setString(3, name);
			prep.setString(4, type);
			// Here content is always bound as a stream, with no per-database branch.
			clobType.nullSafeSet(prep, file.getInputStream(), 5);
			prep.setString(6, "{}");
			prep.setString(7, orgFileName);
			prep.executeUpdate();
		} finally {
			// The statement is closed whether the insert succeeds or throws; the connection stays
			// open for serve.
			DbUtil.closeDBObject(null, prep, null);
		}
		return result;
	}

	private int setLoginBgImg(FileItem file, Connection conn) throws Exception {
		// The login background always lives under the fixed id "LOGIN_BG_IMG".
		return setImgByResId(file, conn, "LOGIN_BG_IMG");
	}

	/**
	 * POST is handled exactly like GET, which is how multipart uploads reach serve.
	 */
	public void doPost(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
		doGet(req, res);
	}

	private int getConfigMaxSize() {
		String maxSize = FreeQueryModule.getInstance().getSystemConfigService().getValue(MAXSIZEKEY);
		// An empty value gives 0, which disables the size check; a non-numeric value throws
		// NumberFormatException, which serve's catch reports.
		return StringUtil.isNullOrEmpty(maxSize) ? DEFAULTMAXSIZE : Integer.parseInt(maxSize);
	}

	private List<String> getConfigExtension() {
		String extendsions = FreeQueryModule.getInstance().getSystemConfigService().getValue(EXTENSIONKEY);
		// Returning null instead of an empty list still makes isAllowExtension accept every type.
		if (StringUtil.isNullOrEmpty(extendsions))
			return null;

		// A value such as "doc,xlsx,pdf" becomes three entries.
		return StringUtil.split(extendsions, ",");
	}

	private boolean isAllowExtension(String type, List<String> extensionList) {
		// Matching ignores case, so type "PDF" matches entry "pdf"; null entries are skipped.
		if (extensionList == null || extensionList.size() == 0)
			return true;

		for (String extension : extensionList) {
			if (extension != null && extension.equalsIgnoreCase(type)) {
				return true;
			}
		}
		return false;
	}
}
