/*
 * Embeddable composite key for OlapQueryChart, mapped to the columns c_olapqueryid and c_chartid.
 * JPA matches its properties by name to the entity's @Id properties, so renaming a property on one
 * side requires the same rename on the other.
 */
package quararix.olap.meta;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Embeddable;

@Embeddable
public class OlapqueryChartKey implements Serializable{
    private static final long serialVersionUID = 1L;

	private String olapQueryId;
    private String chartId; 

    public OlapqueryChartKey(){
    }

    public OlapqueryChartKey(String olapQueryId, String chartId){
        this.olapQueryId = olapQueryId;
        this.chartId = chartId;
    }

    @Column(name="c_olapqueryid")
    public String getOlapQueryId() {
        return olapQueryId;
    }

    public void setOlapQueryId(String olapQueryId) {
        this.olapQueryId = olapQueryId;
    }

    @Column(name="c_chartid")
    public String getChartId() {
        return chartId;
    }

    public void setChartId(String chartId) {
        this.chartId = chartId;
    }

	@Override
	public int hashCode() {
		// Hashes olapQueryId first: hashes 7 and 5 give 31*7+5 = 222, with a null id counting as
		// 0.
		return 31 * (getOlapQueryId() == null ? 0 : getOlapQueryId().hashCode())
				+ (getChartId() == null ? 0 : getChartId().hashCode());
	}
	
	@Override
	public boolean equals(Object obj) {
		if (obj instanceof OlapqueryChartKey) {
			OlapqueryChartKey o = (OlapqueryChartKey)obj;
			// A null id on the argument makes the keys unequal.
			if (o.getChartId() != null && o.getChartId().equals(getChartId()) &&
					o.getOlapQueryId() != null && o.getOlapQueryId().equals(getOlapQueryId())
					) {
				return true;
			}
		}
		return false;
	}
}
