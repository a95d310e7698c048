/*
 * Maps a row of table t_ap_querychart as a JPA entity that links an OLAP query id to a chart id.
 * The two @Id properties together form the composite key described by OlapqueryChartKey. Rows use
 * the read-write second-level cache region POJO. The named query OlapQueryChart.getByOlapQueryId
 * lists the charts of one query and takes the query id as its single positional parameter.
 */
package quararix.olap.meta;

import java.io.Serializable;

import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.IdClass;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.Table;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;

@Entity
@Table(name="t_ap_querychart")
@IdClass(OlapqueryChartKey.class)
@Cache(usage=CacheConcurrencyStrategy.READ_WRITE, region="POJO")
@NamedQueries({
    @NamedQuery(
            name = "OlapQueryChart.getByOlapQueryId",
            query = "from OlapQueryChart oqc where oqc.olapQueryId = ?"
    )
})
public class OlapQueryChart implements Serializable{
    private static final long serialVersionUID = 1L;

	private String olapQueryId;
    private String chartId;

    public OlapQueryChart(){
    }

    public OlapQueryChart(String olapQueryId, String chartId){
        this.olapQueryId = olapQueryId;
        this.chartId = chartId;
    }

    @Id
    public String getOlapQueryId() {
        return olapQueryId;
    }

    public void setOlapQueryId(String olapQueryId) {
        this.olapQueryId = olapQueryId;
    }

    @Id
    public String getChartId() {
        return chartId;
    }

    public void setChartId(String chartId) {
        this.chartId = chartId;
    }

	@Override
	public int hashCode() {
		// Hashes chartId first: if chartId hashes to 5 and olapQueryId to 7, the result is 31*5+7
		// = 162; a null id counts as 0.
		int result = getChartId() == null ? 0 : getChartId().hashCode();
		return 31 * result + (getOlapQueryId() == null ? 0 : getOlapQueryId().hashCode());
	}
	
	@Override
	public boolean equals(Object obj) {
		if (obj instanceof OlapQueryChart) {
			OlapQueryChart o = (OlapQueryChart)obj;
			// Both ids of the argument must be non-null and match this instance's ids, so a null
			// id on the argument makes the result false.
			if (o.getChartId() != null && o.getChartId().equals(getChartId()) &&
					o.getOlapQueryId() != null && o.getOlapQueryId().equals(getOlapQueryId())
					) {
				return true;
			}
		}
		return false;
	}
}
