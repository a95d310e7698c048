/*
 * Extension hook over grid results: accept takes module, class, function and object id, and the
 * doFilter methods receive the data, page rows, total rows, client id and report.
 */
package quararix.freequery.extension;

import quararix.freequery.report.SimpleReportBO;

public interface ISDKGridDataFilter{
		//数据结果过滤
		public void doFilter(ISDKGridData isdkGridData);
		public int doFilterSetPageRows(int pageRow);
		public int doFilterGetAllRows(int AllRow);
		public boolean accept(String moduleName,String className,String functionName,String objectId);
		public void doFilterClientId(String clientId);
		public void doFilterSetBo(SimpleReportBO bo);
}
