package quararix.chart.define;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.persistence.Transient;

import org.hibernate.annotations.NamedQueries;
import org.hibernate.annotations.NamedQuery;
import org.hibernate.annotations.Type;

import quararix.net.sf.json.JSONObject;
import quararix.util.StringUtil;

/**
 * A chart of a resource (a report) as the repository keeps it (t_chart): its id, the id of the
 * resource it belongs to, its type and its definition, a JSON object (chartType, chart, chartex,
 * chartDatas.fieldList, colors, ...).
 */
@Entity
@Table(name = "t_chart")
@NamedQueries({
	// The single parameter is the resource id. Results come in id order, which the id lists and
	// the export keep.
	@NamedQuery(name = "ChartDefine.getByResId", query = "from ChartDefine c where c.resId = ? order by c.id")
})
public class ChartDefine implements Serializable {
	private static final long serialVersionUID = 1L;

	private String id;
	private String resId;
	private String chartType;
	private String chartDefine;

	// The mapping annotations sit on the getters, so Hibernate reads and writes through these
	// accessors.
	@Id
	@Column(name = "c_id")
	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	@Column(name = "c_resid")
	public String getResId() {
		return resId;
	}

	public void setResId(String resId) {
		this.resId = resId;
	}

	@Column(name = "c_charttype")
	public String getChartType() {
		return chartType;
	}

	public void setChartType(String chartType) {
		this.chartType = chartType;
	}

	/**
	 * The definition as JSON text.
	 */
	@Column(name = "c_define")
	@Type(type = "quararix.repository.StringClobType")
	public String getChartDefine() {
		return chartDefine;
	}

	public void setChartDefine(String chartDefine) {
		this.chartDefine = chartDefine;
	}

	/**
	 * The definition parsed; an empty object when there is none.
	 */
	@Transient
	public JSONObject getChartDefineJSONObject() {
		// Null or empty text gives a new empty object. Otherwise the text is parsed on each call,
		// and edits to the result reach the stored text only through setChartDefine.
		if (StringUtil.isNullOrEmpty(chartDefine))
			return new JSONObject();
		return JSONObject.fromString(chartDefine);
	}

	/**
	 * A copy of this definition under another id and resource.
	 */
	public ChartDefine copy(String newId, String newResId) {
		// Takes type and definition text as they are; only id and resource change.
		ChartDefine copy = new ChartDefine();
		copy.setId(newId);
		copy.setResId(newResId);
		copy.setChartType(chartType);
		copy.setChartDefine(chartDefine);
		return copy;
	}
}
