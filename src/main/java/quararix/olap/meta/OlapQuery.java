/*
 * Persists a saved OLAP query for a cube as a JPA entity in t_ap_query, cached read-write in the
 * POJO region. It holds identity and naming columns plus content and define texts, each stored
 * through StringClobType. It mirrors OlapDataset in its mapping style, alias fallback and
 * in-memory chart list. desc is persisted but is not in the JSONFields list.
 */
package quararix.olap.meta;

import java.util.ArrayList;
import java.util.List;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.persistence.Transient;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.Type;

import quararix.repository.IEditableResource;
import quararix.util.JSONFields;

@Entity
@Table(name="t_ap_query")
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE, region = "POJO")
@JSONFields(fields = { "cubeId", "id", "name", "alias", "content", "define"} )
public class OlapQuery implements IEditableResource{
    private String cubeId;
    // NamedSet's report lookups join to this entity by matching NamedSet.reportId to this id and
    // filtering on this cubeId.
    private String id;
    private String name;
    private String alias;
    private String desc;
    private String content;
    private String define;

	@Override
    @Id
    @Column(name="c_id")
	public String getId() {
		return id;
	}
    @Override
	public void setId(String id) {
		this.id = id;
	}
	
	@Column(name="c_cubeid")
	public String getCubeId() {
		return cubeId;
	}
	

	public void setCubeId(String cubeId) {
		this.cubeId = cubeId;
	}

    @Override
    @Column(name="c_name")
	public String getName() {
		return name;
	}

    @Override
	public void setName(String name) {
		this.name = name;
	}

    // Falls back to the name only when alias is null. With property access, saving a null alias
    // stores the name in c_alias.
    @Override
    @Column(name="c_alias")
	public String getAlias() {
		if(alias == null){
			return getName();
		}else{
			return alias;
		}
	}

    @Override
	public void setAlias(String alias) {
		this.alias = alias;
	}

	@Column(name="c_content")
	@Type(type="quararix.repository.StringClobType")
	public String getContent() {
		return content;
	}
	public void setContent(String content) {
		this.content = content;
	}
	
	@Column(name="c_define")
	@Type(type="quararix.repository.StringClobType")
	public String getDefine() {
		return define;
	}

	public void setDefine(String define) {
		this.define = define;
	}
	@Override
	@Column(name="c_desc")
	public String getDesc() {
		return desc;
	}
	@Override
	public void setDesc(String desc) {
		this.desc = desc;
	}
	// Never persisted, because @Transient sits on the getter. The getter returns the live list,
	// which starts empty, and setCharts swaps in a new one.
	List<OlapQueryChart> charts = new ArrayList<OlapQueryChart>();
    @Transient
	public List<OlapQueryChart> getCharts() {
		return charts;
	}
	public void setCharts(List<OlapQueryChart> charts) {
		this.charts = charts;
	}
    
}
