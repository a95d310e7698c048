package quararix.freequery.expression.function;

import quararix.QuararixException;
import quararix.config.ISystemConfig;
import quararix.freequery.FreeQueryErrorCode;
import quararix.freequery.client.config.ConfigClientService;
import quararix.freequery.metadata.SQLPart;
import quararix.freequery.util.SQLPartType;
import quararix.net.sf.json.JSONArray;
import quararix.net.sf.json.JSONObject;
import quararix.oltp.FreeQueryModule;
import quararix.user.IExtensionAttribute;
import quararix.util.StringUtil;

public class GetUserExAttr extends Function {

	@Override
	public void execute() {
		String attrName = params[0].getSqlStr().trim();
        if (attrName.startsWith("'") || attrName.startsWith("\"")) {
        	attrName = attrName.substring(1, attrName.length() - 1);
        }
        
        String userId = FreeQueryModule.getInstance().getUserManagerModule().getCurrentUser().getId();
        IExtensionAttribute attr = FreeQueryModule.getInstance().getUserManagerModule().getUserAttribute(userId, attrName);
        
        if (attr == null) {
        	// A missing value is only an error when the attribute name is not defined anywhere.
        	assertExtAttrExists(attrName);
        }
        
        // Reaching this line with a null attr means the name is defined, so the result is an empty
        // string.
        String sqlPart = (attr == null ? "" : attr.getValue());
        
		result.setType(SQLPartType.SQLSTR);
		result.add(new SQLPart(SQLPartType.SQLSTR,sqlPart));
	}
	
	public boolean checkParams() {
        if (params.length == 1 && 
        	(params[0].getType() == SQLPartType.SQLSTR || params[0].getType() == SQLPartType.SQLUnknown) ) {
            return true;
        }
        return false;
	}

	public String getMDXValue(){
		String attrName = apParams[0].trim();
        if (attrName.startsWith("'") || attrName.startsWith("\"")) {
        	attrName = attrName.substring(1, attrName.length() - 1);
        }
        
        String userId = FreeQueryModule.getInstance().getUserManagerModule().getCurrentUser().getId();
        IExtensionAttribute attr = FreeQueryModule.getInstance().getUserManagerModule().getUserAttribute(userId, attrName);
        
        if (attr == null) {
        	assertExtAttrExists(attrName);
        }
        
        return (attr == null ? "" : attr.getValue());
	}

	private void assertExtAttrExists(String attrName) {
		boolean found = false;
		// Looks for an object whose "name" equals attrName in the JSON array stored as the long
		// value of USER_EXTEND_SETTING.
		ConfigClientService cd = ConfigClientService.getInstance();
		ISystemConfig sc = cd.getSystemConfig("USER_EXTEND_SETTING");
		if (sc != null && !StringUtil.isNullOrEmpty(sc.getLongValue())) {
			String value = sc.getLongValue();
			// A missing config or an empty long value leaves found false, so the exception below
			// is thrown.
			JSONArray defines = JSONArray.fromString(value);
			for (int i = 0; i < defines.length(); i++) {
				JSONObject item = defines.getJSONObject(i);
				if (attrName.equals(item.optString("name"))) {
					found = true;
					break;
				}
			}
		}
		
		if (!found) {
			// Reports USER_PROPERTY_NOT_EXIST with the attribute name as the detail.
			throw new QuararixException(FreeQueryErrorCode.USER_PROPERTY_NOT_EXIST).setDetail(attrName);
		}
	}
}
