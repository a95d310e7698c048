/*
 * Maps a session monitoring configuration row of t_sessionconfig to an entity with a string id, an
 * integer sampling interval and a server text column read through StringClobType, cached
 * read-write in the POJO region.
 */
package quararix.freequery.repository;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.Type;

/**
 * 会话监控配置：采样间隔与被监控的服务器列表(JSON数组)
 */
@Entity
@Table(name = "t_sessionconfig")
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE, region = "POJO")
public class SessionConfig implements Serializable {
	private static final long serialVersionUID = -1860713929473413024L;

	private String id;
	/**
	 * A primitive int, so a new entity holds 0 until set; no unit or range is checked here.
	 */
	private int sampleinterval;
	private String server;

	@Id
	@Column(name = "c_id")
	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	@Column(name = "c_sampleinterval")
	public int getSampleinterval() {
		return sampleinterval;
	}

	public void setSampleinterval(int sampleinterval) {
		this.sampleinterval = sampleinterval;
	}

	@Column(name = "c_server")
	@Type(type = "quararix.repository.StringClobType")
	public String getServer() {
		return server;
	}

	public void setServer(String server) {
		this.server = server;
	}
}
