/*
 * A chart open in a session, as the chart service creates and finds it by client id. It holds its
 * definition and page-theme options. From a BaseChartData it produces browser options, SVG, PNG or
 * JPG output. save, delete and the two save-as variants write it back to the repository.
 */
package quararix.chart;

import java.io.ByteArrayOutputStream;

import quararix.chart.data.BaseChartData;
import quararix.chart.define.ChartDefine;
import quararix.net.sf.json.JSONObject;

/**
 * 报表中的一个图形：定义、保存，以及按数据生成图形选项和图片。由图形服务（IChartService）按客户端ID创建。
 */
public interface IChartBO {

	/**
	 * 客户端ID，图形服务按它找到这个图形
	 */
	String getClientId();

	ChartDefine getChartDefine();

	void setChartDefine(ChartDefine chartDefine);

	/**
	 * 页面主题中的图形选项，生成选项和图片时用
	 */
	void setPageThemeChartOptions(JSONObject pageThemeChartOptions);

	/**
	 * 图形要用的数据行数；-1 表示用报表当前页的数据。调用方都传 (true, false)。
	 */
	int getChartDataRows(boolean b1, boolean b2);

	/**
	 * 浏览器端绘图用的图形选项（JSON 字符串）
	 */
	String getChartOptionsFromView(BaseChartData chartData, int width, int height);

	String getSvg(BaseChartData chartData);

	ByteArrayOutputStream getPng(BaseChartData chartData);

	ByteArrayOutputStream getPng(BaseChartData chartData, int width, int height);

	ByteArrayOutputStream getJpg(BaseChartData chartData, int width, int height);

	void save();

	void delete();

	/**
	 * 把图形另存到另一个报表下
	 */
	void saveAs(String reportId);

	/**
	 * 复制报表时把图形存到新报表下
	 */
	void saveAsInner(String reportId, boolean overwrite);
}
