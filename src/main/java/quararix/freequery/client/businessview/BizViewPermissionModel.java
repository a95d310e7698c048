/*
 * Holds business view permission flags: which query kinds are allowed (text, raw SQL, stored
 * procedure, Java, OLAP), whether business views may be managed, and read and write access. Every
 * flag defaults to false and changes only through its setter. The class does not check or combine
 * the flags; each one is independent, so setting write does not set read.
 */
package quararix.freequery.client.businessview;

public class BizViewPermissionModel {

    private boolean textQuery;

    private boolean rawSqlQuery;

    private boolean bizViewManager;

    private boolean procQuery;

    private boolean javaQuery;

    private boolean olapQuery;

    /**
     * Read and write are kept separately from the query-kind flags and from bizViewManager.
     */
    private boolean read;

    private boolean write;

    public boolean isBizViewManager() {
        return bizViewManager;
    }

    public void setBizViewManager(boolean bizViewManager) {
        this.bizViewManager = bizViewManager;
    }

    public boolean isRead() {
        return read;
    }

    public void setRead(boolean read) {
        this.read = read;
    }

    public boolean isTextQuery() {
        return textQuery;
    }

    public void setTextQuery(boolean textQuery) {
        this.textQuery = textQuery;
    }

    public boolean isRawSqlQuery() {
        return rawSqlQuery;
    }

    public void setRawSqlQuery(boolean rawSqlQuery) {
        this.rawSqlQuery = rawSqlQuery;
    }

    public boolean isWrite() {
        return write;
    }

    public void setWrite(boolean write) {
        this.write = write;
    }

    public boolean isProcQuery() {
        return procQuery;
    }

    public void setProcQuery(boolean procQuery) {
        this.procQuery = procQuery;
    }

    public boolean isJavaQuery() {
        return javaQuery;
    }

    public void setJavaQuery(boolean javaQuery) {
        this.javaQuery = javaQuery;
    }

    public boolean isOlapQuery() {
        return olapQuery;
    }

    public void setOlapQuery(boolean olapQuery) {
        this.olapQuery = olapQuery;
    }
}
