/*
 * Resolves a template keyword to text. execute trims and lower-cases the formula and tests it
 * against keyword prefixes in a fixed order. It returns values from the current user, their
 * departments, the clock, a user property or the current report's parameters. setCurrentReport
 * must be called before the report-name and parameter keywords, which read the stored report. Text
 * matching no keyword comes back trimmed and lower-cased.
 */
package quararix.freequery.export;

import java.lang.reflect.InvocationTargetException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;

import quararix.QuararixException;
import quararix.freequery.FreeQueryErrorCode;
import quararix.freequery.expression.function.GetUserProperty;
import quararix.freequery.report.ReportParameterBO;
import quararix.freequery.report.SimpleReportBO;
import quararix.oltp.FreeQueryModule;
import quararix.param.IParameter;
import quararix.user.IDepartment;
import quararix.user.IUser;
import quararix.usermanager.IUserManagerModule;
import quararix.util.CommonUtil;
import quararix.util.StringUtil;

public class TemplateFunction {
	    
	    /**
	     * This field stays null until setCurrentReport is called; currentreportname and
	     * getparamvalue dereference it.
	     */
	    SimpleReportBO report;
	    
	    public void setCurrentReport(SimpleReportBO report){
	        this.report =report;
	    }

		public String execute(String formula) {
		    IUser currentUser = FreeQueryModule.getInstance().getStateModule().getCurrentUser();
		    String oldFormula = formula;
			// Matching uses startsWith on the lower-cased text, so any trailing text is ignored:
			// CurrentUserName() matches currentusername. The original text is kept for extracting
			// case-sensitive arguments.
			formula = formula.trim().toLowerCase();
			
			if(formula.startsWith("currentuserid")) {
				return currentUser.getId();
			} else if (formula.startsWith("currentuseralias")) {
				return currentUser.getAlias();
			} else if (formula.startsWith("currentusername")) {
				return currentUser.getName();
			} else if (formula.startsWith("currentreportname")) {
			    // The name falls back from alias to name, then to the localized ${Newreport} text
			    // for the user's locale when both are null or empty.
			    String reportName = report.getAlias();
			    if (!StringUtil.isNullOrEmpty(reportName)) {
                    return reportName;
                }
			    reportName = report.getName();
                if (!StringUtil.isNullOrEmpty(reportName)) {
                    return reportName;
                }
                HttpServletRequest request = FreeQueryModule.getInstance().getStateModule().getRequest();
                Locale locale = CommonUtil.getInstance().getUserLocale(request);
                reportName = StringUtil.replaceLanguage("${Newreport}", locale);
                return reportName;
            } else if (formula.startsWith("currentusergroupname")) {
				   IUserManagerModule userManagerModule = FreeQueryModule.getInstance().getUserManagerModule();
		            // Returns the name of the first department in the user's full department list,
		            // or null when the user has none.
		            List<? extends IDepartment> groups = userManagerModule.getAllDepartmentsOfUser(currentUser.getId());
			      if(groups!=null && groups.size()>=1)
			      {
			    		return groups.get(0).getName();
			      }
			      return null;
			}else if (formula.startsWith("getuserproperty")) {
			    // The argument is taken from between the parentheses, minus one character on each
			    // side, so a quoted name is expected. getUserProperty('dept') has ( at 15 and ) at
			    // 22, giving substring(17, 21) = dept.
			    int start = formula.indexOf("(");
			    int end = formula.indexOf(")");
			    String propName = oldFormula.substring(start + 2, end - 1);
			    GetUserProperty fn = new GetUserProperty();
			    fn.setPropName(propName);
			    // Any failure while evaluating the property yields null rather than an exception.
			    try {
			        fn.execute();
			        return fn.getResult().getSqlStr();
			    } catch (Exception e) {
			        return null;
                }
			} else if (formula.startsWith("currentuserdepartments")) {
			    List<? extends IDepartment> departmentList = FreeQueryModule.getInstance().getUserManagerModule().getDepartmentsOfUser(currentUser.getId());
			    String ids = "";
			    // Joins department ids with commas: d1 and d2 give d1,d2. An empty list gives an
			    // empty string.
			    for (int i = 0; i < departmentList.size(); i++) {
			        ids = "".equals(ids)? departmentList.get(i).getId() : ids + "," +departmentList.get(i).getId();
			    }
			    return ids;
			} else if (formula.startsWith("currentuserdefaultdepartmentid")) {
				IDepartment department = FreeQueryModule.getInstance().getUserManagerModule().getDefaultDepartment(currentUser.getId());
				if(department != null){
					return department.getId();
				}
				return null;
			} else if (formula.startsWith("currentuserdefaultdepartmentname")) {
			    IDepartment department = FreeQueryModule.getInstance().getUserManagerModule().getDefaultDepartment(currentUser.getId());
			    if(department != null){
			    	return department.getName();
			    }
			    return null;
			} else if (formula.startsWith("currentuserdefaultdepartmentalias")) {
			    IDepartment department = FreeQueryModule.getInstance().getUserManagerModule().getDefaultDepartment(currentUser.getId());
			    if(department != null){
			    	return department.getAlias();
			    }
			    return null;
			} else if (formula.startsWith("currenttime")) {
			    // Month and day are not zero-padded, and the result ends with a space. currentdate
			    // uses the same format without the time.
			    SimpleDateFormat sm = new SimpleDateFormat("yyyy-M-d HH:mm:ss ");
			    return sm.format(Calendar.getInstance().getTime());
			} else if (formula.startsWith("currentdate")) {
			    SimpleDateFormat sm = new SimpleDateFormat("yyyy-M-d ");
			    return sm.format(Calendar.getInstance().getTime());
			} else if (formula.startsWith("getparamvalue")) {
			    int start = formula.indexOf("(");
                int end = formula.indexOf(")");
                // Uses the same quote-stripping extraction as getuserproperty.
                String paramName = oldFormula.substring(start + 2, end - 1);
                String pid = paramName;
                ReportParameterBO param = report.getParamById(pid);
            // A name that contains a dot and resolves by id is read from that parameter; any other
            // name is matched against parameter aliases.
            if (paramName.indexOf(".") >= 0 && param != null) {
                        // APPARAM. parameters are read reflectively from the bound entry in the
                        // parameter panel, display value first and then current value. Any
                        // reflection failure becomes REPORT_PARAM_NOT_EXIST.
                        if (param.getId().startsWith("APPARAM.")) {
                            // 取得绑定的参数
                            IParameter apParam = report.getParameterPanel().getParams().get(param.getId());
                            String value = null;
                            try {
                                value = (String) apParam.getClass().getMethod("getCurrentDisplayValue").invoke(apParam);
                            
                                if (StringUtil.isNullOrEmpty(value)) {
                                    value = (String) apParam.getClass().getMethod("getCurrentValue").invoke(apParam);
                                }
                                return value;
                            } catch (IllegalArgumentException e) {
                                throw new QuararixException(FreeQueryErrorCode.REPORT_PARAM_NOT_EXIST, e);
                            } catch (SecurityException e) {
                                throw new QuararixException(FreeQueryErrorCode.REPORT_PARAM_NOT_EXIST, e);
                            } catch (IllegalAccessException e) {
                                throw new QuararixException(FreeQueryErrorCode.REPORT_PARAM_NOT_EXIST, e);
                            } catch (InvocationTargetException e) {
                                throw new QuararixException(FreeQueryErrorCode.REPORT_PARAM_NOT_EXIST, e);
                            } catch (NoSuchMethodException e) {
                                throw new QuararixException(FreeQueryErrorCode.REPORT_PARAM_NOT_EXIST, e);
                            }
                        } else {
                            // The display value is preferred; an empty one falls back to the raw
                            // value.
                            String displayValue = param.getDisplayValue();
                            if (StringUtil.isNullOrEmpty(displayValue)) {
                                return report.getParamById(pid).getValue();
                            }
                            return displayValue;
                        }
                    }else {
                        List<ReportParameterBO> reportParams = report.getAllParams();
                        String displayValue = null;
                        // The first parameter whose alias equals the name wins, with its display
                        // value preferred over its raw value. The result is null when no alias
                        // matches.
                        for (ReportParameterBO temp : reportParams) {
                            if (temp.getAlias().equals(paramName)) {
                                displayValue = temp.getDisplayValue();
                                if (StringUtil.isNullOrEmpty(displayValue)) {
                                    displayValue = temp.getValue();
                                }
                                break;
                            }
                        }
                        return displayValue;
                    }
                }
                
			// Unknown keywords come back trimmed and lower-cased, not as the original text.
			return formula;
	    }
}
