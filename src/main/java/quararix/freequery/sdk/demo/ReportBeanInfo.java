/*
 * Exposes a Report to the shell. The constructor registers seventeen method names, each with the
 * labels the shell prompts for, and makes the Report the reflective target. Labels only name the
 * prompts, and value types come from the Report method's own signature. For example, doExport's
 * fourth value is read as a file path when that parameter is an OutputStream.
 */
package quararix.freequery.sdk.demo;

import quararix.sdk.service.simplereport.Report;

/**
 * 报表
 *  
 */
class ReportBeanInfo extends BeanInfo
{
    public ReportBeanInfo(Report report)
    {
        methodInfoList.add(new MethodInfo("getCurrentReportName", new String[] {}));
        methodInfoList.add(new MethodInfo("isReadOnly", new String[] {}));
        methodInfoList.add(new MethodInfo("getRowsPerPage", new String[] {}));
        methodInfoList.add(new MethodInfo("getState", new String[] {}));
        // toString is also resolved through getMethods, so it runs even if Report does not declare
        // it.
        methodInfoList.add(new MethodInfo("toString", new String[] {}));
        methodInfoList.add(new MethodInfo("open", new String[] { "reportId" }));
        methodInfoList.add(new MethodInfo("execute", new String[] { "rowsPagePage" }));
        methodInfoList.add(new MethodInfo("getPage", new String[] { "pageIndex" }));
        methodInfoList.add(new MethodInfo("close", new String[] {}));
        methodInfoList.add(new MethodInfo("setParamValue", new String[] { "paramId", "paramValue" }));
        methodInfoList.add(new MethodInfo("getParamStandbyValue", new String[] { "paramId" }));
        // The number of labels must equal the Report method's parameter count, since values are
        // bound by position.
        methodInfoList.add(new MethodInfo("doExport", new String[] { "type", "delimiter", "maxRow","os" }));
        methodInfoList.add(new MethodInfo("setOrderByType", new String[] { "fieldId", "orderByType" }));
        methodInfoList.add(new MethodInfo("getParameters", new String[] {}));
        methodInfoList.add(new MethodInfo("getFields", new String[] {}));
        methodInfoList.add(new MethodInfo("setFieldAggregate", new String[] { "fieldId", "aggregate" }));
        methodInfoList.add(new MethodInfo("setAutoCondition", new String[] { "fieldId", "operator", "value" }));
        
        // Makes the Report the target of every registered command.
        this.bean = report;
    }
}
