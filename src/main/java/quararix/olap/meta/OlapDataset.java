/*
 * Persists a cube-scoped dataset definition as a JPA entity in t_ap_dataset, cached read-write in
 * the POJO region: name, alias, description and a configs text stored through StringClobType.
 * Annotations on the getters mean Hibernate uses property access. A list of charts is kept in
 * memory only.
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
@Table(name="t_ap_dataset")
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE, region = "POJO")
@JSONFields(fields = { "cubeId", "id", "name", "alias", "desc", "configs"} )
public class OlapDataset implements IEditableResource{
    private String cubeId;
    private String id;
    private String name;
    private String alias;
    private String desc;
    private String configs;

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

    // Returns the name when alias is null. An empty alias is returned as it is. Because Hibernate
    // reads through this getter, saving an entity with a null alias writes the name into c_alias.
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

	@Column(name="c_configs")
	@Type(type="quararix.repository.StringClobType")
	public String getConfigs() {
		return configs;
	}
	public void setConfigs(String configs) {
		this.configs = configs;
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
	// Package-private, and @Transient on its getter, so charts are never persisted. The getter
	// hands out the live list, which starts empty, and setCharts replaces it outright.
	List<OlapQueryChart> charts = new ArrayList<OlapQueryChart>();
    @Transient
	public List<OlapQueryChart> getCharts() {
		return charts;
	}
	public void setCharts(List<OlapQueryChart> charts) {
		this.charts = charts;
	}
    
}
