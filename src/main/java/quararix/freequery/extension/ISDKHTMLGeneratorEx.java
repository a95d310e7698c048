/*
 * Extension hook that receives a ClientReportView with its grid data, plus an accept check on
 * module, class, function and object id.
 */
package quararix.freequery.extension;

import quararix.freequery.client.simplereport.ClientReportView;

public interface ISDKHTMLGeneratorEx {
	public void doHtmlGeneratorBeforeExtend(ClientReportView crv,ISDKGridData isdkGridData);
	public boolean accept(String moduleName,String className,String functionName,String objectId);
}
