/*
 * Holds an Excel template and its definition as byte arrays in memory, while storing both as
 * Base64 text in t_exceltemplate; the entity is linked lazily to its business view through
 * c_viewid. The byte-array properties are transient, and Hibernate reads and writes the two Base64
 * properties instead. Their getters encode and their setters decode on every call, so the arrays
 * are the only state and the text is always derived from them.
 */
package quararix.freequery.repository;

import java.io.Serializable;
import java.util.Base64;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.persistence.Transient;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.Type;

/**
 * 业务视图的Excel模板：模板文件与其定义XML，以Base64文本存于 c_exceltemplate 与 c_exceldefine
 */
@Entity
@Table(name = "t_exceltemplate")
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE, region = "POJO")
public class ExcelTemplate implements Serializable {
	private static final long serialVersionUID = 7426871904436210551L;

	private String id;
	private BusinessView view;
	private byte[] excelTemplate;
	private byte[] excelDefine;

	@Id
	@Column(name = "c_templateid")
	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "c_viewid")
	public BusinessView getView() {
		return view;
	}

	public void setView(BusinessView view) {
		this.view = view;
	}

	@Transient
	public byte[] getExcelTemplate() {
		return excelTemplate;
	}

	public void setExcelTemplate(byte[] excelTemplate) {
		this.excelTemplate = excelTemplate;
	}

	@Transient
	public byte[] getExcelDefine() {
		return excelDefine;
	}

	public void setExcelDefine(byte[] excelDefine) {
		this.excelDefine = excelDefine;
	}

	/**
	 * Encoded afresh on each read: for example, the bytes 1, 2, 3 give "AQID". A null array stays
	 * null and is saved as a null column.
	 */
	@Column(name = "c_exceltemplate")
	@Type(type = "quararix.repository.StringClobType")
	public String getExcelTemplateBase64() {
		return encode(excelTemplate);
	}

	public void setExcelTemplateBase64(String excelTemplateBase64) {
		this.excelTemplate = decode(excelTemplateBase64);
	}

	@Column(name = "c_exceldefine")
	@Type(type = "quararix.repository.StringClobType")
	public String getExcelDefineBase64() {
		return encode(excelDefine);
	}

	public void setExcelDefineBase64(String excelDefineBase64) {
		this.excelDefine = decode(excelDefineBase64);
	}

	private static String encode(byte[] bytes) {
		return bytes == null ? null : Base64.getEncoder().encodeToString(bytes);
	}

	/**
	 * The MIME decoder also accepts stored text that is broken into lines, which the plain decoder
	 * would reject; null stays null.
	 */
	private static byte[] decode(String text) {
		return text == null ? null : Base64.getMimeDecoder().decode(text);
	}
}
