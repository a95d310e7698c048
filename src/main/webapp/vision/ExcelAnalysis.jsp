<%@ page contentType="text/html; charset=UTF-8" %><%!
	/** The value as a JavaScript string (null as null), safe inside the script element. */
	private static String js(Object value) {
		if (value == null)
			return "null";
		StringBuilder sb = new StringBuilder("\"");
		for (char c : value.toString().toCharArray()) {
			if (c == '"' || c == '\\' || c == '<' || c == '>' || c < ' ')
				sb.append(String.format("\\u%04x", (int) c));
			else
				sb.append(c);
		}
		return sb.append('"').toString();
	}
%><%-- ExcelAnalysisServlet's answer: opens Excel on the report's data (read from its url) and a pivot table of it --%>
<html>
<head>
<meta http-equiv="Content-Type" content="text/html; charset=UTF-8">
<script type="text/javascript">
var reportAlias = <%= js(request.getAttribute("reportAlias")) %>;
var errorMsg = <%= js(request.getAttribute("ErrorMsg")) %>;
var range = <%= js(request.getAttribute("range")) %>;
var url = <%= js(request.getAttribute("url")) %>;
var rowField = <%= js(request.getAttribute("rowField")) %>;
var colField = <%= js(request.getAttribute("colField")) %>;
var dataField = <%= js(request.getAttribute("dataField")) %>;

function analyse() {
	if (errorMsg != null) {
		parent.alert(errorMsg);
		return;
	}
	try {
		var excel = new ActiveXObject("Excel.Application");
		var book = excel.Workbooks.Add();
		var data = book.Worksheets(1);
		// the report's data: the table the url answers, from the first cell
		var query = data.QueryTables.Add("URL;" + url, data.Range("A1"));
		query.WebSelectionType = 2; // xlAllTables
		query.WebFormatting = 3; // xlWebFormattingNone
		query.Refresh(false);
		if (rowField != null) {
			// the pivot table of the data's range (header row and rows)
			var cache = book.PivotCaches().Add(1, data.Name + "!R1C1:" + range); // xlDatabase
			var pivot = cache.CreatePivotTable(book.Worksheets.Add().Range("A3"), reportAlias);
			pivot.PivotFields(rowField).Orientation = 1; // xlRowField
			if (colField != null)
				pivot.PivotFields(colField).Orientation = 2; // xlColumnField
			pivot.AddDataField(pivot.PivotFields(dataField));
		}
		excel.Visible = true;
	} catch (e) {
		parent.alert(e.message);
	}
}
</script>
</head>
<body onload="analyse()">
</body>
</html>
