/*
 * Describes a join between two tables or business views, stored in t_tablelink as the table and
 * field ids of each side plus a link type and a join expression. The table and field getters are
 * transient and load objects through FreeQueryDAOFactory on every call, while the matching setters
 * keep only the id. getExpression fills in a missing expression from the two fields and stores it,
 * and TableLinkDAO relies on this before writing. Hashing and equality rest on the id alone.
 */
package quararix.freequery.repository;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.Table;
import javax.persistence.Transient;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.Type;

import quararix.freequery.expression.Expression;
import quararix.freequery.expression.TextExpressionItem;
import quararix.freequery.metadata.BasicFieldBO;
import quararix.freequery.metadata.BusinessViewOutputFieldBO;
import quararix.freequery.util.TableLinkType;
import quararix.util.StringUtil;

/**
 * 已建表之间的关系。
 */
@Entity
@Table(name = "t_tablelink")
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE, region = "POJO")
@NamedQueries( { 
        // Matches links with the table on either side, so the caller passes the same id twice.
        // getExistLink likewise accepts either direction. The extended data-source query also
        // covers basic tables whose data source is a ResourceTreeNode child of the given id with
        // the given type.
        @NamedQuery(name = "TableLink.getByTable", query = "from TableLink t where t.srcTableId = ? or t.destTableId = ?"),
        @NamedQuery(name = "TableLink.getExistLink", query = "from TableLink t where (t.srcTableId = ? and t.destTableId = ?) or (t.srcTableId = ? and t.destTableId = ?)"),
		@NamedQuery(name = "TableLink.getByDataSource", query = "select t from TableLink t "
			+ "where t.srcTableId in (select b.id from BasicTable b where b.dataSource.id = ?) " +
			"or t.destTableId in (select b.id from BasicTable b where b.dataSource.id = ?) " +
			"or t.srcTableId in (select b.id from BusinessView b where b.dataSource.id = ?) " +
			"or t.destTableId in (select b.id from BusinessView b where b.dataSource.id = ?)"),
		@NamedQuery(name = "TableLink.getByDataSourceByPresto", query = "select t from TableLink t "
						+ "where t.srcTableId in (select b.id from BasicTable b where b.dataSource.id = ?) "
						+ "or t.destTableId in (select b.id from BasicTable b where b.dataSource.id = ?) "
						+ "or t.srcTableId in (select b.id from BusinessView b where b.dataSource.id = ?) "
						+ "or t.destTableId in (select b.id from BusinessView b where b.dataSource.id = ?) "
						+ "or t.srcTableId in (select b.id from BasicTable b where b.dataSource.id in (select b.id from ResourceTreeNode b where b.parentNode.id = ? and type= ?))"
						+ "or t.destTableId in (select b.id from BasicTable b where b.dataSource.id in (select b.id from ResourceTreeNode b where b.parentNode.id = ? and type= ?))"),
		@NamedQuery(name = "TableLink.findRefrenceFieldByFieldID", query = "from TableLink t where t.srcFieldId = ? or t.destFieldId = ?")
		})
public class TableLink implements Serializable, ITableLink {
	private static final long serialVersionUID = -6866422420386264602L;

	/** 标识字段 */
	private String id;

	/** 源实体Id */
	private String srcTableId;

	/** 源属性Id */
	private String srcFieldId;

	/** 目标实体Id */
	private String destTableId;

	/** 目标属性Id */
	private String destFieldId;

	/** 连接类型，枚举类型 */
	private TableLinkType linkType;

	/** 字段关系表达式 */
	private String expression;

	@Override
	@Id @Column(name = "c_tablelinkid")
	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	@Override
	@Column(name = "c_srctableid")
	public String getSrcTableId() {
		return srcTableId;
	}

	public void setSrcTableId(String srcTableId) {
		this.srcTableId = srcTableId;
	}

	@Override
	@Transient
	public BasicTable getSrcTable() {
		return FreeQueryDAOFactory.getBasicTableDAO().load(
				getSrcTableId());
	}

	public void setSrcTable(BasicTable srcTable) {
		// Only the id is kept; passing null throws a NullPointerException.
		this.setSrcTableId(srcTable.getId());
	}

	@Override
	@Column(name = "c_srcfieldid")
	public String getSrcFieldId() {
		return srcFieldId;
	}

	public void setSrcFieldId(String srcFieldId) {
		this.srcFieldId = srcFieldId;
	}

	@Override
	@Transient
	public BasicField getSrcField() {
		return FreeQueryDAOFactory.getBasicFieldDAO().load(
				getSrcFieldId());
	}

	public void setSrcField(BasicField srcField) {
		this.setSrcFieldId(srcField.getId());
	}

	@Override
	@Column(name = "c_desttableid")
	public String getDestTableId() {
		return destTableId;
	}

	public void setDestTableId(String destTableId) {
		this.destTableId = destTableId;
	}

	@Override
	@Transient
	public BasicTable getDestTable() {
		return FreeQueryDAOFactory.getBasicTableDAO().load(
				getDestTableId());
	}

	public void setDestTable(BasicTable destTable) {
		this.setDestTableId(destTable.getId());
	}

	@Override
	@Column(name = "c_destfieldid")
	public String getDestFieldId() {
		return destFieldId;
	}

	public void setDestFieldId(String destFieldId) {
		this.destFieldId = destFieldId;
	}

	@Override
	@Transient
	public BasicField getDestField() {
		return FreeQueryDAOFactory.getBasicFieldDAO().load(
				getDestFieldId());
	}

	public void setDestField(BasicField destField) {
		this.setDestFieldId(destField.getId());
	}

	@Override
	@Column(name = "c_linktype")
	@Type(type = "org.hibernate.type.EnumType", parameters = { @org.hibernate.annotations.Parameter(name = "enumClass", value = "quararix.freequery.util.TableLinkType"), @org.hibernate.annotations.Parameter(name = "type", value = "12") })
	public TableLinkType getLinkType() {
		return linkType;
	}

	public void setLinkType(TableLinkType linkType) {
		this.linkType = linkType;
	}

	/**
	 * 得到表达式；为空时由源字段和目标字段生成并保存
	 */
	@Override
	@Column(name = "c_expression")
	@Type(type = "quararix.repository.StringClobType")
	public String getExpression() {
		// A stored non-empty expression is returned as is. Otherwise the text is built as source
		// field, " = ", destination field.
		if (!StringUtil.isNullOrEmpty(expression)) {
			return expression;
		} else {
			Expression rtn = new Expression("", null);
			BasicField srcField = getSrcField();
			// When the source field loads as null, its id is treated as a business view output
			// field, so links to business views still get an expression.
			if (srcField != null) {
				rtn.addExpressionItem(new BasicFieldBO(srcField));
			} else {
				rtn.addExpressionItem(new BusinessViewOutputFieldBO(
						getSrcFieldId()));
			}
			rtn.addExpressionItem(new TextExpressionItem(" = "));
			BasicField destField = getDestField();
			if (destField != null) {
				rtn.addExpressionItem(new BasicFieldBO(destField));
			} else {
				rtn.addExpressionItem(new BusinessViewOutputFieldBO(
						getDestFieldId()));
			}
			// Example: with no stored expression, a found source field and a null destination
			// field, the text comes from BasicFieldBO(source), " = " and
			// BusinessViewOutputFieldBO(destFieldId) through getExpressionText.
			String txt = rtn.getExpressionText();
			// Storing the generated text lets later calls skip the loads. Because Hibernate reads
			// mapped values through this getter, this text is also what gets persisted.
			this.setExpression(txt);
			return txt;
		}
	}

	/**
	 * 设置表达式
	 */
	public void setExpression(String expression) {
		this.expression = expression;
	}

	@Override
	public int hashCode() {
		// Hash and equality use only the id. Two links with a null id both hash to 0 and are
		// equal, and links with different ids differ whatever their other fields hold.
		String id = getId();
		return id == null ? 0 : id.hashCode();
	}

	@Override
	public boolean equals(Object l) {
		// Any object that is not a TableLink, including null, is unequal.
		if (l != null && l instanceof TableLink) {
			String id = this.getId();
			String nid = ((TableLink) l).getId();
			return id == null ? nid == null : id.equals(nid);
		}
		return false;
	}

	@Override
	public String toString() {
		String type = null;
		// Maps each link type to a symbol; for example, a LeftJoin from table A field x to table B
		// field y prints "A.x<--B.y". Building the string loads both tables and both fields.
		switch (this.getLinkType()) {
		case FullJoin:
			type = "<->";
			break;
		case DefaultJoin:
			type = "=";
			break;
		case InnerJoin:
			type = "==";
			break;
		case LeftJoin:
			type = "<--";
			break;
		case RightJoin:
			type = "-->";
			break;
		}
		return this.getSrcTable().getName() + "." + this.getSrcField().getName() + type + this.getDestTable().getName() + "." + this.getDestField().getName();
	}
	
}
