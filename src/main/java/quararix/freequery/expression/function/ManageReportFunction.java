/*
 * Turns a report-management function call into a quoted SQL string literal. execute() loads an
 * executor class named by the MANAGEREPORT_EXECUTOR system property and passes it the concrete
 * subclass name and each parameter's SQL text. The returned value is appended to result as an
 * SQLSTR part.
 */
package quararix.freequery.expression.function;

import quararix.QuararixException;
import quararix.freequery.FreeQueryErrorCode;
import quararix.freequery.metadata.SQLPart;
import quararix.freequery.util.SQLPartType;
import quararix.util.StringUtil;

public abstract class ManageReportFunction extends Function{
	
	public static final String REPORT_EXECUTOR = "REPORT_EXECUTOR";
	
	private IReportExecutor getReportExecutor() {
		String className = System.getProperties().getProperty("MANAGEREPORT_EXECUTOR");
		try {
			return (IReportExecutor) Class.forName(className).newInstance();
		} catch (Exception e) {
			log.error(e);
			throw new QuararixException(FreeQueryErrorCode.FUNCTION_CANNOT_INIT,e).setDetail(StringUtil.getLanguageValue("Initializationfunction")+"\""+className+"\""+StringUtil.getLanguageValue("Error")+".");
		}
	}

	public void execute() {
		IReportExecutor reportExecutor = getReportExecutor();
		if(reportExecutor==null)
			return;
		String[] args = new String[params.length];
		for (int i = 0; i < params.length; i++) {
			args[i] = params[i].getSqlStr();
		}
		String value = reportExecutor.execute(this.getClass().getName(), args);
		// Single quotes are doubled inside the literal, so O'Brien becomes 'O''Brien'; a null
		// value becomes the text 'null' through String.valueOf.
		result.add(new SQLPart(SQLPartType.SQLSTR,"'"+String.valueOf(value).replace("'", "''")+"'"));
	}

	public String getMDXValue() {
		return null;
	}

}
