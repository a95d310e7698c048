/*
 * Records one sample of servlet-container runtime figures in table t_session: the session count,
 * three memory values, the container start time and the sample time. Hibernate maps it through the
 * annotated getters and caches rows in the read-write POJO region. The Session.delete named query
 * removes every row whose start time lies in an inclusive range. SessionStatisticsDAO.delete
 * supplies its two bounds.
 */
package quararix.freequery.repository;

import java.io.Serializable;
import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.NamedQuery;
import javax.persistence.Table;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;

@Entity
@Table(name = "t_session")
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE, region = "POJO")
@NamedQuery(name = "Session.delete", query = "delete from SessionStatistics ss where ss.startuptime >= ? and ss.startuptime <= ?")
public class SessionStatistics implements Serializable
{
	private static final long serialVersionUID = 4626141728162585332L;

    /**
     * No generator annotation is present, so the key is whatever setId received before the row is
     * saved.
     */
    private String id;

    /**
     * Servlet容器启动时间
     */
    private Date startuptime;

    /**
     * 当前时间
     */
    private Date currenttime;

    /**
     * 会话数
     */
    private int sessioncount;

    /**
     * 最大分配内存
     */
    private int maxmemory;

    /**
     * 总共分配的内存
     */
    private int totalmemory;

    /**
     * 空闲内存
     */
    private int freememory;

    @Id @Column(name = "c_id")
    public String getId() {
        return id;
    }
    public void setId(String id) {
        this.id = id;
    }
	/**
	 * Start and sample times are both non-null columns, so both setters must be called before a
	 * row is saved.
	 */
	@Column(name = "c_startuptime", nullable = false)
    public Date getStartuptime() {
        return startuptime;
    }
    public void setStartuptime(Date startuptime) {
        this.startuptime = startuptime;
    }
	@Column(name = "c_currenttime", nullable = false)
    public Date getCurrenttime() {
        return currenttime;
    }
    public void setCurrenttime(Date currenttime) {
        this.currenttime = currenttime;
    }
	@Column(name = "c_sessioncount")
    public int getSessioncount() {
        return sessioncount;
    }
    public void setSessioncount(int sessioncount) {
        this.sessioncount = sessioncount;
    }
	/**
	 * The memory figures are plain int columns; no unit or conversion is applied here.
	 */
	@Column(name = "c_maxmemory")
    public int getMaxmemory() {
        return maxmemory;
    }
    public void setMaxmemory(int maxmemory) {
        this.maxmemory = maxmemory;
    }
	@Column(name = "c_totalmemory")
    public int getTotalmemory() {
        return totalmemory;
    }
    public void setTotalmemory(int totalmemory) {
        this.totalmemory = totalmemory;
    }
	@Column(name = "c_freememory")
    public int getFreememory() {
        return freememory;
    }
    public void setFreememory(int freememory) {
        this.freememory = freememory;
    }
    
}
