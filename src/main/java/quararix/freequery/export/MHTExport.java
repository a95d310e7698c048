/*
 * Packs a simple report into an MHT archive, which is a MIME multipart/related message. export
 * turns request parameters into JSON options and renders the report HTML through
 * getSimpleReportHTML. It then adds the grid stylesheets and icons from the web application's
 * /vision/ folder. Unless the export is grid-only or charts are hidden, importChartFiles also adds
 * one PNG per chart per data page. prepareCompositeExport instead records resource and chart
 * entries in a caller's map and returns content-only HTML. The report service, state module and
 * user manager come from protected getters.
 */
package quararix.freequery.export;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.activation.DataHandler;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.util.ByteArrayDataSource;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.io.IOUtils;

import quararix.QuararixException;
import quararix.chart.IChartBO;
import quararix.chart.data.BaseChartData;
import quararix.freequery.FreeQueryErrorCode;
import quararix.freequery.client.simplereport.ClientReportService;
import quararix.freequery.client.simplereport.ClientReportView;
import quararix.freequery.client.simplereport.SimpleReportHTMLGenerator;
import quararix.freequery.querydata.CellData;
import quararix.freequery.querydata.GridData;
import quararix.freequery.report.SimpleReportBO;
import quararix.net.sf.json.JSONObject;
import quararix.oltp.FreeQueryModule;
import quararix.state.IStateModule;
import quararix.usermanager.IUserManagerModule;
import quararix.util.ExportType;
import quararix.util.StringUtil;

/**
 * MHT导出实现类
 * 
 */
public class MHTExport extends Export {

	@Override
	public ExportType getExportType() {
		return ExportType.MHT;
	}

	@Override
	public void export(HttpServletRequest request, OutputStream os, SimpleReportBO report) throws Exception {
		try {
			// 导出最大行数
			int maxRow = Integer.MAX_VALUE;
			// A limit is set only when result=part and maxRow is positive. Otherwise maxRow stays
			// Integer.MAX_VALUE, and the later caps of 2000 rows for HTML and 65535 for charts
			// bound the output. A non-numeric maxRow throws NumberFormatException.
			String result = request.getParameter("result");
			if ("part".equals(result)) {
				String maxRowStr = request.getParameter("maxRow");
				if (!StringUtil.isNullOrEmpty(maxRowStr) && Integer.parseInt(maxRowStr) > 0) {
					maxRow = Integer.parseInt(maxRowStr);
				}
			}
			String clientId = request.getParameter("clientId");
			String contentType = request.getParameter("contentType");
			String pageId = request.getParameter("pageId");
			JSONObject options = new JSONObject();
			options.put("title", report.getAlias());
			options.put("clientId", clientId);
			options.put("valueType", request.getParameter("valueType"));
			options.put("contentType", contentType);
			options.put("maxRow", maxRow);
			options.put("contentOnly", false);
			options.put("pageId", pageId);
			// 隐藏的参数
			Set<String> needHiddenParamIds = new HashSet<String>();
			// Comma-separated ids go into a set, so duplicates collapse: p1,p2,p1 gives {p1, p2}.
			// getSimpleReportHTML reads the set back as a JSON array.
			String rnhpids = request.getParameter("needHiddenParamIds");
			if (null != rnhpids) {
				String[] hpids = rnhpids.split(",");
				CollectionUtils.addAll(needHiddenParamIds, hpids);
			}
			options.put("needHiddenParamIds", needHiddenParamIds);
			String checkedRows = request.getParameter("checkedRows");
			options.put("checkedRows", checkedRows);

			ClientReportView view = getReportService().getQuery(clientId);

			// The show flags come from the report state stored in the session under the view's
			// client id, not from the report argument. Index 4 of those flags is the chart flag.
			SimpleReportBO simpleReportBO = (SimpleReportBO) getStateModule().getSessionAttribute(view.getClientId());
			// 取得各部分是否显示的值
			boolean[] values = ExportHelper.getShowValues(simpleReportBO);
			boolean showChart = values[4];
			boolean isGridOnly = "gridOnly".equals(contentType); // 是否只导出表格

			// A null Session is enough because the message is only built and serialized, never
			// sent.
			MimeMessage msg = new MimeMessage((Session) null);
			MimeMultipart content = new MimeMultipart("related");
			msg.setContent(content);

			MimeBodyPart part = new MimeBodyPart();
			part.setHeader("Content-Type", "text/html;charset=UTF-8");
			// Every part gets a Content-Location under this one base. This lets a reader of the
			// multipart/related archive match the page's relative references, such as
			// css/base.css, to the parts.
			part.setHeader("Content-Location", "http://localhost:8080/quararix/vision/" + "Export.html");

			String html = getSimpleReportHTML(options);
			part.setContent(html, "text/html;charset=UTF-8");
			content.addBodyPart(part);

			// 公用包
			importFile(content, "css/querygrid.css", "text/css;charset=UTF-8");
			importFile(content, "css/dropdowncontrol.css", "text/css;charset=UTF-8");
			importFile(content, "css/dragTable.css", "text/css;charset=UTF-8");
			importFile(content, "css/popupmenu.css", "text/css;charset=UTF-8");
			importFile(content, "css/base.css", "text/css;charset=UTF-8");

			importFile(content, "img/querygrid/asc.gif", "image/gif");
			importFile(content, "img/querygrid/opFilter2.gif", "image/gif");
			importFile(content, "img/querygrid/desc.gif", "image/gif");

			if (!isGridOnly && showChart) {
				importChartFiles(content, simpleReportBO, options);
			}

			// 输出MHT到流
			msg.writeTo(os);
		} catch (MessagingException e) {
			// Only MessagingException is wrapped as EXPORT_ERROR; other exceptions propagate
			// unchanged.
			throw new QuararixException(FreeQueryErrorCode.EXPORT_ERROR, e);
		}
	}

	/*
	 * 组装导出内容
	 */
	public String prepareCompositeExport(Map<String, String> fileSourceInfo, String clientId,
			Set<String> hiddenParamIdSet, String pageId) {
		// Resource paths are added with empty content; only the chart entries below receive
		// generated content.
		fileSourceInfo.put("css/querygrid.css", "");
		fileSourceInfo.put("css/dropdowncontrol.css", "");
		fileSourceInfo.put("css/dragTable.css", "");
		fileSourceInfo.put("css/popupmenu.css", "");
		fileSourceInfo.put("css/base.css", "");

		fileSourceInfo.put("img/querygrid/OrderBy.gif", "");
		fileSourceInfo.put("img/querygrid/opProps.gif", "");
		fileSourceInfo.put("img/querygrid/opFilter.gif", "");
		fileSourceInfo.put("img/querygrid/opFormula.gif", "");

		// No maxRow is set, so getSimpleReportHTML reads 0 and uses its 2000-row cap. contentOnly
		// asks the generator for the report content without a full HTML page.
		JSONObject options = new JSONObject();
		options.put("clientId", clientId);
		options.put("needHiddenParamIds", hiddenParamIdSet);
		options.put("contentOnly", true);
		options.put("pageId", pageId);

		ClientReportView view = getReportService().getQuery(clientId);

		SimpleReportBO simpleReportBO = (SimpleReportBO) getStateModule().getSessionAttribute(view.getClientId());
		// 取得各部分是否显示的值
		boolean[] values = ExportHelper.getShowValues(simpleReportBO);
		boolean showChart = values[4];
		boolean isGridOnly = "gridOnly".equals(options.optString("contentType")); // 是否只导出表格

		// 取得报表的图形
		List<IChartBO> charts = simpleReportBO.getCharts();
		if (!isGridOnly && showChart && charts != null && charts.size() > 0) {
			int totalPages = simpleReportBO.getTotalPages();
			// Page 0 is visited even when the report has fewer than one page. The loop stops at
			// the first page whose cleaned grid has no rows.
			for (int pageIndex = 0; pageIndex < totalPages || (totalPages < 1 && pageIndex == 0); pageIndex++) {
				GridData gridData = simpleReportBO.getGridData(pageIndex).toClean();
				if (gridData.getData() == null || gridData.getData().size() == 0)
					break;
				BaseChartData chartData = simpleReportBO.getChartData(gridData);
				for (IChartBO chart : charts) {
					String chartId = chart.getChartDefine().getId();
					// Keys follow the chartId_pageIndex.png pattern that importChartFiles also
					// uses, so chart c1 on page 2 gives c1_2.png. The stored value is the chart's
					// SVG text.
					String fileName = chartId + "_" + pageIndex + ".png";
					String fileContent = null;
					try {
						fileContent = chart.getSvg(chartData);
					} catch (Exception e) {
						throw new QuararixException(FreeQueryErrorCode.EXPORT_ERROR, e);
					}
					fileSourceInfo.put(fileName, fileContent);
				}
			}
		}

		return getSimpleReportHTML(options);
	}

	/**
	 * 添加一个文件
	 * 
	 * @param content
	 * @param fileName
	 * @param contentType
	 * @throws MessagingException
	 * @throws IOException
	 */
	protected void importFile(MimeMultipart content, String fileName, String contentType)
			throws MessagingException, IOException {
		MimeBodyPart part = new MimeBodyPart();
		part.setHeader("Content-Type", contentType);
		part.setHeader("Content-Location", "http://localhost:8080/quararix/vision/" + fileName);
		// The resource is read from the servlet context at /vision/ plus the name, the same
		// relative path used in its Content-Location.
		InputStream is = getStateModule().getSession().getServletContext().getResourceAsStream("/vision/" + fileName);
		// CSS中的制表符替换为4个空格
		if (is != null && fileName.endsWith("css")) {
			String css = IOUtils.toString(is);
			css = css.replaceAll("\t", "    ");
			is = new ByteArrayInputStream(css.getBytes());
		}
		if (is == null)
			throw new IllegalArgumentException("Stream is null " + fileName);
		part.setDataHandler(new DataHandler(new ByteArrayDataSource(is, contentType)));
		content.addBodyPart(part);
	}

	/**
	 * 添加生成图表的文件
	 * 
	 * @param content
	 * @param simpleReportBO
	 * @param options
	 * @throws Exception
	 */
	protected void importChartFiles(MimeMultipart content, SimpleReportBO simpleReportBO, JSONObject options)
			throws Exception {
		List<IChartBO> charts = simpleReportBO.getCharts();
		if (charts != null && charts.size() > 0) {
			// optInt gives 0 when maxRow is absent, which means no caller limit. The user's query
			// limit is capped at 65535 first.
			int maxRow = options.optInt("maxRow"); // 从前台传过来的maxRow
			int queryMaxRow = Math.min(65535, getUserManagerModule().getCurrentUserQueryMaxRow());
			// 如果导出时设置了导出的最大行数, 则该导出的最大行数必须不能超过从前台传过来的maxRow
			if (maxRow != 0)
				queryMaxRow = Math.min(queryMaxRow, maxRow);
			int rowsCount = 0;
			boolean isLastPage = false;
			int rowsPerPage = simpleReportBO.getRowsPerPage();
			String contentType = "image/png";
			int totalPages = simpleReportBO.getTotalPages();
			for (int pageIndex = 0; pageIndex < totalPages || (totalPages < 1 && pageIndex == 0); pageIndex++) {
				GridData gridData = simpleReportBO.getGridData(pageIndex).toClean();
				List<List<CellData>> data = gridData.getData();
				if (data == null || data.size() <= 0)
					break;

				// A page shorter than rowsPerPage is taken as the last one, so the loop ends after
				// its charts.
				if (data.size() < rowsPerPage)
					isLastPage = true;

				// 最后一页数据取到最大行数与所在页的交点, 其他页均取全部数据
				if (rowsCount + data.size() > queryMaxRow) {
					// Rows are dropped from the end of this page until the running total fits.
					// With rowsPerPage 100 and a limit of 250, pages 0 and 1 add 100 rows each.
					// Page 2 is then cut from 100 rows to 50, the total reaches 250, and the loop
					// stops.
					while (rowsCount + data.size() > queryMaxRow && data.size() > 0) {
						data.remove(data.size() - 1);
					}
				}

				rowsCount += data.size();

				for (IChartBO chart : charts) {
					// Chart data is built from the page's grid for each chart. A null PNG stream
					// skips that chart without an error.
					BaseChartData chartData = simpleReportBO.getChartData(gridData);
					String chartId = chart.getChartDefine().getId();
					String fileName = chartId + "_" + pageIndex + ".png";
					// 取得PNG
					ByteArrayOutputStream baos = chart.getPng(chartData);
					if (baos != null) {
						InputStream is = new ByteArrayInputStream(baos.toByteArray());
						MimeBodyPart part = new MimeBodyPart();
						part.setHeader("Content-Type", contentType);
						part.setHeader("Content-Location", "http://localhost:8080/quararix/vision/" + fileName);
						part.setDataHandler(new DataHandler(new ByteArrayDataSource(is, contentType)));
						content.addBodyPart(part);
					}
				}

				if (rowsCount >= queryMaxRow || isLastPage)
					break;
			}
		}
	}

	/**
	 * 取得报表的内容
	 * 
	 * @param options
	 * @return
	 */
	protected String getSimpleReportHTML(JSONObject options) {
		// Absent keys read as empty strings, false or 0 through the opt getters, so callers may
		// omit any of them.
		String clientId = options.optString("clientId");
		String valueType = options.optString("valueType");
		String contentType = options.optString("contentType");
		String pageId = options.optString("pageId");
		boolean contentOnly = options.optBoolean("contentOnly");
		// 隐藏的参数
		Set<String> hiddenParamIds = ExportHelper.arrayToSet(options.optJSONArray("needHiddenParamIds"));

		String checkedRows = options.optString("checkedRows");
		// 构造报表生成器
		int maxRow = options.optInt("maxRow");
		// The cap is 2000 rows or the user's limit if lower, then a non-zero maxRow if lower
		// still. A user limit of 5000 with maxRow 300 gives 300, while maxRow 0 gives 2000.
		int queryMaxRow = Math.min(2000, getUserManagerModule().getCurrentUserQueryMaxRow());
		if (maxRow != 0)
			queryMaxRow = Math.min(queryMaxRow, maxRow);

		ClientReportView view = getReportService().getQuery(clientId);
		SimpleReportHTMLGenerator gen = new SimpleReportHTMLGenerator();
		if (hiddenParamIds != null && hiddenParamIds.size() > 0)
			gen.setHiddenParamIdSet(hiddenParamIds);
		gen.setCheckedRows(checkedRows);

		// 是否不生成完整的HTML, 只生成内容HTML
		gen.setContentOnly(contentOnly);

		gen.setMaxQueryRows(queryMaxRow);
		// 内容
		gen.setContentType(contentType);

		gen.setValueType(valueType);

		// The page theme is looked up in the session under pageTheme_ plus the page id. Without a
		// theme, the grid style is set to an empty string.
		if (!StringUtil.isNullOrEmpty(pageId)) {
			String gridStyle = "";
			JSONObject pageThemeObj = (JSONObject) FreeQueryModule.getInstance().getStateModule()
					.getSessionAttribute("pageTheme_" + pageId);
			if (null != pageThemeObj) {
				gridStyle = pageThemeObj.optString("grid");
			}
			gen.setGridStyle(gridStyle);
		}

		boolean isGridOnly = "gridOnly".equals(contentType); // 是否只导出表格
		String html = null;
		// Grid-only output raises the report's page size to the row cap so that page 0 holds every
		// exported row. The finally block restores the page size read from the view even if
		// generation fails. Other content types pass page -1 instead.
		if (isGridOnly) {
			SimpleReportBO report = getReportService().getReportObject(clientId);
			int rowsPerPage = view.getRowsPerPage();
			try {
				report.setRowsPerPage(queryMaxRow);
				report.setRowsPerPageToViewState(queryMaxRow);
				html = gen.generate(view, 0);
			} finally {
				report.setRowsPerPage(rowsPerPage);
				report.setRowsPerPageToViewState(rowsPerPage);
			}
		} else
			html = gen.generate(view, -1);

		// 删除一些与导出无关的元素
		html = html.replaceAll("<DIV>\\s*<input.*?</DIV>", "");

		// Before this return, the regex has removed each attribute-less upper-case DIV whose
		// content starts with an input element. Because . does not match newlines, only such DIVs
		// written on one line are removed.
		return html;
	}

	protected ClientReportService getReportService() {
		return ClientReportService.getInstance();
	}

	protected IStateModule getStateModule() {
		return FreeQueryModule.getInstance().getStateModule();
	}

	protected IUserManagerModule getUserManagerModule() {
		return FreeQueryModule.getInstance().getUserManagerModule();
	}

	@Override
	public String getContentType() {
		return getExportType().getContentType();
	}

	@Override
	public String getExtension() {
		return getExportType().getExtension();
	}

}
