/*
 * Hibernate entity for t_filter that holds a named filter expression tied to a theme and a data
 * source, with a filter type and an apply type. Mapping annotations sit on the getters, so
 * Hibernate reads and writes through them. Four named queries, run by FilterDAO, select by theme,
 * by theme and apply type, by theme with either of two apply types, or by data source. Every query
 * orders results by type, alias and name. Instances are cached read-write in the POJO region.
 * JSONFields exports eight properties and leaves out dataSourceId and themeId.
 */
package quararix.freequery.repository;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.NamedQueries;
import org.hibernate.annotations.NamedQuery;
import org.hibernate.annotations.Parameter;
import org.hibernate.annotations.Type;

import quararix.freequery.util.FilterApplyType;
import quararix.freequery.util.FilterType;
import quararix.repository.IEditableResource;
import quararix.repository.IObjectPoolNotifier;
import quararix.util.JSONFields;

@Entity
@Table(name="t_filter")
@Cache(usage= CacheConcurrencyStrategy.READ_WRITE, region="POJO")
@NamedQueries({
    // Positional parameters are bound in the order the DAO passes them. Filter.getHiddenByTheme
    // takes the theme first, then two apply types.
    @NamedQuery(name="Filter.getByThemeId",
            query="from Filter f where f.themeId = ? order by f.type, f.alias, f.name"),
    @NamedQuery(name="Filter.getByThemeAndApplyType",
            query="from Filter f where f.themeId = ? and f.applyType = ? order by f.type, f.alias, f.name"),
    @NamedQuery(name="Filter.getHiddenByTheme",
            query="from Filter f where f.themeId = ? and (f.applyType = ? or f.applyType = ?) order by f.type, f.alias, f.name"),
    @NamedQuery(name="Filter.getByDSId",
            query="from Filter f where f.dataSourceId = ? order by f.type, f.alias, f.name"),
})
@JSONFields(fields={"id", "name", "alias", "desc", "type","expression","applyType","extended"})
public class Filter implements IEditableResource, IObjectPoolNotifier, Serializable
{
    // A fixed serialVersionUID keeps earlier serialized instances readable after compatible field
    // changes.
    private static final long serialVersionUID = 4153700831473995407L;
    
    private String id;
    private String name;
    private String alias;
    private String desc;
    private String expression;
    private String dataSourceId;
    private FilterType type;
    private String themeId;
    private FilterApplyType applyType;
    private String extended;

    // Placing @Id on this getter makes c_filterid the primary key and puts the whole entity on
    // property access.
    @Override
    @Id
    @Column(name="c_filterid")
    public String getId()
    {
        return id;
    }

    public void setId(String id)
    {
        this.id = id;
    }
    
    // The name is required by the column mapping, and it is also the fallback value for the alias.
    @Column(name="c_filtername", nullable=false)
    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }
    
    @Override
    @Column(name="c_filteralias")
    public String getAlias()
    {
        // Because Hibernate reads through this getter, saving a filter with no alias writes its
        // name into c_filteralias. Callers therefore never see a null alias unless the name is
        // also null.
        if (alias == null) return getName();
        return alias;
    }

    public void setAlias(String alias)
    {
        this.alias = alias;
    }

    @Override
    @Column(name="c_filterdesc")
    public String getDesc()
    {
        return desc;
    }

    public void setDesc(String desc)
    {
        this.desc = desc;
    }

    // Mapped through the custom StringClobType rather than a plain string column.
    @Column(name="c_filterexp")
    @Type(type = "quararix.repository.StringClobType")
    public String getExpression()
    {
        return expression;
    }

    public void setExpression(String expression)
    {
        this.expression = expression;
    }

    @Column(name="c_datasrcid")
    public String getDataSourceId()
    {
        return dataSourceId;
    }

    public void setDataSourceId(String dataSourceId)
    {
        this.dataSourceId = dataSourceId;
    }
    
    @Column(name="c_themeid")
    public String getThemeId()
    {
        return themeId;
    }

    public void setThemeId(String themeId)
    {
        this.themeId = themeId;
    }

    // Stored through Hibernate's EnumType for FilterType, configured by the type parameter.
    // applyType below uses the same mapping for FilterApplyType.
    @Column(name="c_type")
    @Type(type="org.hibernate.type.EnumType",
            parameters = {@Parameter(name="enumClass", value="quararix.freequery.util.FilterType"),
              @Parameter(name="type", value="12")})
    public FilterType getType()
    {
        return type;
    }

    public void setType(FilterType type)
    {
        this.type = type;
    }
    
    @Column(name="c_applytype")
    @Type(type="org.hibernate.type.EnumType",
            parameters = {@Parameter(name="enumClass", value="quararix.freequery.util.FilterApplyType"),
              @Parameter(name="type", value="12")})
    public FilterApplyType getApplyType()
    {
        return applyType;
    }

    public void setApplyType(FilterApplyType applyType)
    {
        this.applyType = applyType;
    }

    // Shares the expression's StringClobType mapping and is one of the JSON-exported properties.
    @Column(name="c_extended")
    @Type(type = "quararix.repository.StringClobType")
    public String getExtended()
    {
        return extended;
    }

    public void setExtended(String extended)
    {
        this.extended = extended;
    }
}
