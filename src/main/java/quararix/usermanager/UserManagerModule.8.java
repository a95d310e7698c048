package quararix.usermanager;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.jws.WebService;

import org.apache.commons.fileupload.FileItem;
import org.apache.log4j.Logger;
import quararix.QuararixException;
import quararix.framework.FrameworkConfiguration;
import quararix.framework.IFramework;
import quararix.framework.IFrameworkAware;
import quararix.poi301.hssf.usermodel.HSSFCell;
import quararix.poi301.hssf.usermodel.HSSFCellStyle;
import quararix.poi301.hssf.usermodel.HSSFFont;
import quararix.poi301.hssf.usermodel.HSSFRichTextString;
import quararix.poi301.hssf.usermodel.HSSFRow;
import quararix.poi301.hssf.usermodel.HSSFSheet;
import quararix.poi301.hssf.usermodel.HSSFWorkbook;
import quararix.repository.IDAOModule;
import quararix.user.IExtensionAttribute;
import quararix.user.IFunction;
import quararix.util.StringUtil;

@WebService(serviceName = "UserManagerService", targetNamespace = "http://quararix/UserManagerService")
public class UserManagerModule implements IUserManagerWebService, IUserManagerModule, IFrameworkAware
{
	private static final Logger LOG = Logger.getLogger(UserManagerModule.class);
	private IDAOModule daoModule;

	private IFramework framework;

	private SecurityService securityService;

	private String password;

	private List<String> notifierClassList = new ArrayList<String>();

    /**
     * The composite module's clearCache is called by reflection; any failure is only logged so
     * callers continue.
     */
    private void clearCache() {
        try {
            Object daoModule = getCompositeModule();
            Method doCommitMethod = daoModule.getClass().getMethod("clearCache");
            doCommitMethod.invoke(daoModule);
        } catch (Exception e) {
            LOG.error(e.getMessage(), e);
        }
    }

	/**
	 * 导入用户
	 * @param file xls文件
	 */
	public void importUserFromExcel(FileItem file)
	{
		if (file != null)
		{
			// Only the old binary .xls format is read; any other file name is silently ignored.
			if (file.getName().toLowerCase().endsWith(".xls"))
			{
				try
				{
					HSSFWorkbook book = new HSSFWorkbook(file.getInputStream());
					// Each sheet is looked up by its name in the current language first, then by
					// its Chinese name, so templates from either locale import.
					HSSFSheet sheet = book.getSheet(StringUtil.getLanguageValue("Group"));
					if (sheet == null)
						sheet = book.getSheet(StringUtil.getLanguageValue("Group", Locale.CHINA));
					if (sheet != null)
					{
						// Data starts at the third row because the first two hold the template
						// header; reading stops at the first missing row or, at most, at row
						// 64999.
						for (int i = 2; i < 65000; i++)
						{
							HSSFRow row = sheet.getRow(i);
							if (row == null)
								break;
							HSSFCell cell = row.getCell((short) 0);
							String id;
							if (cell != null && !"".equals(cell.toString().trim()))
							{
								// Numeric ids are cut to whole numbers, so a cell holding 12.0
								// becomes "12" rather than "12.0".
								id = (cell.getCellType() == HSSFCell.CELL_TYPE_NUMERIC) ? Integer.toString((int) cell.getNumericCellValue()) : cell.toString().trim();
							}
							else
							{
								// A row with an empty id ends the sheet only if columns 1 to 5 are
								// also empty; any filled column there means a missing id and
								// aborts the whole import.
								for (short j = 1; j < 6; j++)
								{
									if (row.getCell(j) != null && !StringUtil.isNullOrEmpty(row.getCell(j).toString()))
									{
										throw new QuararixException(UserManagerErrorCode.IMPGROUPIDISNULL).setDetail("Row:" + i);
									}
								}
								break;
							}

							cell = row.getCell((short) 1);
							String name;
							if (cell != null && !"".equals(cell.toString().trim()))
							{
								name = (cell.getCellType() == HSSFCell.CELL_TYPE_NUMERIC) ? Integer.toString((int) cell.getNumericCellValue()) : cell.toString().trim();
							}
							else break;

							String alias = "";
							cell = row.getCell((short) 2);
							if (cell != null)
								alias = (cell.getCellType() == HSSFCell.CELL_TYPE_NUMERIC) ? Integer.toString((int) cell.getNumericCellValue()) : cell.toString().trim();

							String desc = "";
							cell = row.getCell((short) 3);
							if (cell != null)
								desc = (cell.getCellType() == HSSFCell.CELL_TYPE_NUMERIC) ? Integer.toString((int) cell.getNumericCellValue()) : cell.toString().trim();
							String orgId = "";
							cell = row.getCell((short) 4);
							if (cell != null)
								orgId = (cell.getCellType() == HSSFCell.CELL_TYPE_NUMERIC) ? Integer.toString((int) cell.getNumericCellValue()) : cell.toString().trim();

							// A group with no organisation id takes its name as that id.
							if ("".equals(orgId))
								orgId = name;
							String pgroupid = "";
							cell = row.getCell((short) 5);
							if (cell != null && !"".equals(cell.toString().trim()))
							{
								pgroupid = (cell.getCellType() == HSSFCell.CELL_TYPE_NUMERIC) ? Integer.toString((int) cell.getNumericCellValue()) : cell.toString().trim();
							}
							UserManager.getInstance().saveGroup(id, name, alias, desc, pgroupid,orgId);
						}
					}
					// Groups are imported before roles and roles before users, so later rows can
					// reference ids created by earlier sheets.
					sheet = book.getSheet(StringUtil.getLanguageValue("Role"));
					if (sheet == null)
						sheet = book.getSheet(StringUtil.getLanguageValue("Role", Locale.CHINA));
					if (sheet != null)
					{
						for (int i = 2; i < 65000; i++)
						{
							HSSFRow row = sheet.getRow(i);
							if (row == null)
								break;
							HSSFCell cell = row.getCell((short) 0);
							String id;
							if (cell != null && !"".equals(cell.toString().trim()))
							{
								id = (cell.getCellType() == HSSFCell.CELL_TYPE_NUMERIC) ? Integer.toString((int) cell.getNumericCellValue()) : cell.toString().trim();
							}
							else
							{
								for (short j = 1; j < 5; j++)
								{
									if (row.getCell(j) != null && !StringUtil.isNullOrEmpty(row.getCell(j).toString()))
									{
										throw new QuararixException(UserManagerErrorCode.IMPROLEIDISNULL).setDetail("Row:" + i);
									}
								}
								break;
							}
							cell = row.getCell((short) 1);
							String name;
							if (cell == null || "".equals(cell.toString().trim()))
								break;
							name = cell.toString().trim();

							String alias = "";
							cell = row.getCell((short) 2);
							if (cell != null)
								alias = cell.toString().trim();

							String desc = "";
							cell = row.getCell((short) 3);
							if (cell != null)
								desc = cell.toString().trim();
							String groupId = "";
							cell = row.getCell((short) 4);
							if (cell != null)
								groupId = cell.toString().trim();
							UserManager.getInstance().saveRole(id, name, alias, desc, groupId);
						}
					}
					sheet = book.getSheet(StringUtil.getLanguageValue("User"));
					if (sheet == null)
						sheet = book.getSheet(StringUtil.getLanguageValue("User", Locale.CHINA));
					if (sheet != null)
					{
						int count = 0;
						Map<Integer, Integer> map = getInstance().getFramework().getFrameworkConfiguraion().getLicenseMap();
						// The license entry under this key caps the number of user accounts; with
						// no entry the cap is 20.
						Integer accounts = map.get(1287013028);
						int acc = 20;
						if (accounts != null)
							acc = accounts;
						// Above 10000 accounts the count stays 0 and is never compared
						// meaningfully, so a large license lifts the limit; at or below it the
						// existing user count is the starting point.
						if(acc<=10000){
							count = UserDAO.getInstance().getUsersCount();
						}
						for (int i = 2; i < 65000; i++)
						{
							HSSFRow row = sheet.getRow(i);
							if (row == null)
								break;
							HSSFCell cell = row.getCell((short) 0);
							String id;
							if (cell != null && !"".equals(cell.toString().trim()))
							{
								id = (cell.getCellType() == HSSFCell.CELL_TYPE_NUMERIC) ? Integer.toString((int) cell.getNumericCellValue()) : cell.toString().trim();
							}
							else
							{
								// For users the blank-row check covers columns 1 to 8.
								for (short j = 1; j < 9; j++)
								{
									if (row.getCell(j) != null && !StringUtil.isNullOrEmpty(row.getCell(j).toString()))
									{
										throw new QuararixException(UserManagerErrorCode.IMPUSERIDISNULL).setDetail("Row:" + i);
									}
								}
								break;
							}

							cell = row.getCell((short) 1);
							String name;
							if (cell == null || "".equals(cell.toString().trim())){
                                throw new QuararixException(UserManagerErrorCode.IMPUSERNAMEISNULL).setDetail("Row:" + i);
                            }
                            name = cell.toString().trim();
                            // A numeric name is formatted with no decimals, so 123.0 becomes
                            // "123".
                            if (cell.getCellType() == HSSFCell.CELL_TYPE_NUMERIC) {
                                DecimalFormat df = new DecimalFormat("0");
                                name = df.format(cell.getNumericCellValue());
                            }
                            //判断用户名是否带有'\','/','|','"','*','?','%','<','>',':','[',']',(,);如果有，不导入该用户.创建一个正则表达式
                            String regEx = "^.*[\\/\'|\"*?%.><=:;()\\[\\]].*$";
                            //使用正则表达式判断字符串是否包含特殊字符
                            boolean isMatch = name.matches(regEx);
                            // A name with any listed character, including a dot, is logged and
                            // skipped, not treated as an error.
                            if(isMatch){
                                LOG.error("=====the username [ "+ name +" ] is not right,\'\\/\'|\"*?%.=:;\' is contained in username====");
                                continue;
                            }
							String alias = "";
							cell = row.getCell((short) 2);
							if (cell != null)
								alias = cell.toString().trim();
							String password = "";
							cell = row.getCell((short) 3);
							if (cell != null)
								password = cell.toString().trim();
							String desc = "";
							cell = row.getCell((short) 4);
							if (cell != null)
								desc = cell.toString().trim();
							String enabled = "0";
							cell = row.getCell((short) 5);
							if (cell != null){
								enabled = cell.toString().trim();
                            }
                            // Only the first character of the enabled flag is kept, so "1.0" from
                            // a numeric cell becomes "1".
                            if(enabled.length()>1){
                                enabled  = enabled.substring(0, 1);
                            }
							String groupId = "";
							cell = row.getCell((short) 6);
							if (cell != null)
								groupId = cell.toString().trim();
							String roleId = "";
							cell = row.getCell((short) 7);
							if (cell != null)
								roleId = cell.toString().trim();
							String isEdit = "0";
							cell = row.getCell((short) 8);
							if (cell != null){
								isEdit = cell.toString().trim();
								if(isEdit.length()>1){
									isEdit = isEdit.substring(0, 1);
								}
								// Any value other than "1" means the user is not forced to change
								// password; an empty column leaves it at "0".
								if(!isEdit.equals("1"))
									isEdit = "0";
							}
							// The limit is checked before each save, so a sheet that would push
							// the total past the cap stops partway with earlier rows already
							// saved.
							if (count >= acc) {
								throw new QuararixException(UserManagerErrorCode.USER_ACCOUNTS_EXCEED).setDetail(count + ">=" + acc);
							}
							UserManager.getInstance().saveUser(id, name, alias, password, desc,enabled, groupId, roleId);

							// 保存或更新用户的'是否要求修改密码'属性
							String isEidtKey = "SYSTEM_user_isEdit";
							// The force-change flag is stored as a user attribute keyed by user
							// id, created on first import and overwritten on later ones.
							UserAttributeKey pk = new UserAttributeKey(id, isEidtKey);
							UserAttribute userAttribute = (UserAttribute) UserAttributeDAO.getInstance().load(pk);
							if (userAttribute == null) {
								userAttribute = new UserAttribute();
								userAttribute.setKey(isEidtKey);
								userAttribute.setUserId(id);
								userAttribute.setValue(isEdit);
								UserAttributeDAO.getInstance().save(userAttribute);
							}else {
								userAttribute.setValue(isEdit);
								UserAttributeDAO.getInstance().update(userAttribute);
							}
							// Only rows actually saved are counted; rows skipped for a bad name do
							// not use up the allowance.
							count++;
						}
					}
					// Caches are cleared once after all sheets are processed so lookups see the
					// imported data.
					clearCache();
					OperationLog.getInstance().addOperationLog(OperationType.MANAGE_USERMANAGEMENT_USER_IMPORT, "");
				}
				catch (IOException ex)
				{
					// Read failures are reported as a generic import failure without the original
					// cause.
					throw new QuararixException(UserManagerErrorCode.IMPORT_FAIL);
				}
			}
		}
	}

	/**
	 * 导出模板
	 * @param wb xls对象
	 * @param sheet sheet页
	 * @param os outputStream
	 * @param dataList List<List<String>> 
	 * @throws IOException 
	 */
	private void exportTemplate(HSSFWorkbook wb, HSSFSheet sheet, OutputStream os, List<List<String>> dataList) throws IOException
	{
		HSSFCellStyle stringCellStyle = wb.createCellStyle();
		stringCellStyle.setVerticalAlignment(HSSFCellStyle.VERTICAL_CENTER);
		try
		{
			// Every font in the workbook, up to 100, is set to the localised Arial at 12 points.
			for (short index = 0; index < 100; index++)
			{
				HSSFFont font = wb.getFontAt(index);
				font.setFontName(StringUtil.getLanguageValue("Arial"));
				font.setFontHeightInPoints((short) 12);
			}
		}
		catch (ArrayIndexOutOfBoundsException ex)
		{
			// Running past the last font ends the loop through this exception.
			; // workbook中的字体可能少于100个,此处捕捉此异常
		}
		for (int i = 0; i < dataList.size(); i++)
		{
			HSSFRow dataRow = sheet.createRow(i);
			List<String> cols = dataList.get(i);
			for (int j = 0; j < cols.size(); j++)
			{
				HSSFCell dataCell = dataRow.createCell((short) j);
				String data = cols.get(j);
				dataCell.setCellStyle(stringCellStyle);
				// Cells are forced to string type so values such as ids keep leading zeros and are
				// not read back as numbers.
				dataCell.setCellType(HSSFCell.CELL_TYPE_STRING);
				dataCell.setCellValue(new HSSFRichTextString(data));
			}
		}
		// The workbook is written to the stream but the stream is left open for the caller.
		wb.write(os);
	}


	private void assertAuthorizedUsersValid()
	{
		int count = 0;
		Map<Integer, Integer> map = framework.getFrameworkConfiguraion().getLicenseMap();
		Integer accounts = map.get(1287013028);
		int acc = 20;
		if (accounts != null)
			acc = accounts;
		// Throws only when the existing count is strictly above the cap; reaching the cap exactly
		// is allowed here.
		if(acc>10000){//授权超过10000以上时，不再对用户数进行控制
			return;
		}
		count = UserDAO.getInstance().getUsersCount();
		if (count > acc)
		{
			throw new QuararixException(UserManagerErrorCode.USER_ACCOUNTS_EXCEED).setDetail(count + ">" + acc);
		}
	}
	public void  addNotifierClass(String notifierClassName)
	{
		if(!StringUtil.isNullOrEmpty(notifierClassName)){
		// Blank names are ignored and names are stored trimmed; duplicates are kept.
		notifierClassList.add(notifierClassName.trim());
		}
	}

	public boolean clickLogin(String userName,String password){
		// check logged
		boolean login = false;
		// Login-as is tried only when no one is logged in; a normal login is the fallback whenever
		// it does not succeed.
		if(!isLogged()){
			//check loginAs
			login = isLoginAs(userName);	
		}
		if(!login){
			login =login(userName,password);
		}
		return login;
	}
	public boolean isNeedEnforceChangePassword(String username){
		// if user is admin, check if is enforce changed pwd
		if(username != null) {

			// The admin user still holding the password "manager" must always change it,
			// regardless of its attribute.
			if(username.equalsIgnoreCase("admin")){
				UserBO user = UserManager.getInstance().getUserByName("admin");
				if(user != null){
						if(user.isPasswordValidate("manager")){
				 return true;
						}
				}
			}

			return checkPasswordByUserAttr(username);
		}

		return false;
	}

	public boolean checkPasswordByUserAttr(String username){
		IExtensionAttribute attr = null;
		boolean isNeedChange = false;
		User user = getUserByName(username);
		if (user != null)
		{
			attr = getUserAttribute(user.getId(), "SYSTEM_user_isEdit");
			if (attr != null)
			{
				// Only the exact value "1" requires a change.
				if(attr.getValue().equals("1")){
					isNeedChange = true;
				}					
			}
		}
		return isNeedChange;
	}

	public String getWarVersion() throws IOException{
		// Returns null when the version file is absent.
		InputStream is = FrameworkConfiguration.getInstance().getContext().getResourceAsStream("/vision/version.txt");
		if (is != null) {
			String content = StringUtil.readFromStream(is, "UTF-8");
			is.close();
			return content;
		}
		return null;
	}
	/**
	 * 获取与V8版本兼容相关的功能id和原说明
	 * 列表 功能id：原说明
	 */
	public Map<String, String> getCompatV8FuncIds(){
		return FunctionHelper.getCompatV8FuncIdsSupplement();
	}
	public List<String> getAutoHiddenFuncIds(){
		List<String> result = new ArrayList<String>();
		result.add("MANAGE");
		// In V8 function mode only MANAGE is hidden; otherwise the listed functions are hidden as
		// well.
		if(securityService.isFunctionInV8Mode()){
			return result;
		}

		result.add("CREATENEW_DATASOURCE_TP");
		result.add("CREATENEW_DATASOURCE_AP");
		result.add("CREATENEW_DATASOURCE_JAVA");
		result.add("CREATENEW_DATASOURCE_SCRIPT");
		result.add("CREATENEW_DATASOURCE_DATAACCESS");
		
		
		result.add("BROWSE_INSIGHT_OTHER");
		result.add("BROWSE_COMBINEDQUERY_OTHER");
		result.add("BROWSE_DASHBOARD_OTHER");
		result.add("BROWSE_ANALYSISREPORT_OTHER");
		result.add("BROWSE_SPREADSHEET_OTHER");
		result.add("BROWSE_OFFICEREPORT_OTHER");
		result.add("BROWSE_FLEXIBLEREPORT_OTHER");
		result.add("BROWSE_DMAP_OTHER");
		
		
		result.add("CUSTOM_SCHEDULETASK_SCHEDULE");
		result.add("CUSTOM_SCHEDULETASK_TASK");
		
		
		result.add("MANAGE_USERMANAGEMENT_DEPARTMENT");
		result.add("MANAGE_USERMANAGEMENT_USER");
		result.add("MANAGE_USERMANAGEMENT_ROLE");
		
		
		
		result.add("MANAGE_SESSION_CLOSE");
		result.add("MANAGE_SESSION_CONFIG");
		
		
		// 数据录入
		
		
		result.add("CUSTOM_DAQ_CREATE");
		result.add("CUSTOM_DAQ_EXCUTE");
		
		return result;
	}

	public List<? extends IFunction> filterHiddenFunctions(List<? extends IFunction> funcList){
		if(funcList != null && funcList.size() > 0){
			List<String> hideIds = getAutoHiddenFuncIds();
			Iterator<? extends IFunction> it = funcList.iterator();
			while(it.hasNext()){
				IFunction func = it.next();
				// A function is removed if it or any ancestor is in the hidden list, so hiding a
				// parent hides its whole subtree. The list passed in is changed in place.
				while(func != null){
					if(hideIds.contains(func.getId())){
					it.remove();
					break;	
					}
					func = func.getParentIFunction();
				}
				
			}			
		}
		return funcList;
	}

	/**
	 * 获取当前用户拥有的所有功能id
	 * @param includeParents 是否包含上级功能id
	 */
	public List<String> getAllFuncIdsOfCurrentUser(boolean includeParents){
		List<String> result = new ArrayList<>();
		// 获取当前用户所拥有的功能
		List<? extends IFunction> funcs = getAllFunctionsOfCurrentUser();
		if(funcs != null && funcs.size() > 0){
			for(IFunction func : funcs){
				result.add(func.getId());
				if(includeParents){
					IFunction pf = func.getParentIFunction();
					// Walking up stops at the first ancestor already listed, since its own
					// ancestors were added with it; a function listed only as a parent may later
					// be added again as a direct function.
					while(pf != null && !result.contains(pf.getId())){
						result.add(pf.getId());
						pf = pf.getParentIFunction();
					}					
				}

			}
		}
		return result;
	}
	

}
