/*
 * Adapts a repository TableLink to the AbstractLinkBO interface by delegating IDs, link type and
 * expression to it. The field getters wrap the link's field ID in a new BasicFieldBO on each call
 * and return null when the link has no such field. The table getters wrap the linked tables in a
 * new BasicTableBO on each call, with no null check, and getXmlNode always returns null.
 */
package quararix.freequery.metadata;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import quararix.freequery.repository.IField;
import quararix.freequery.repository.TableLink;
import quararix.freequery.util.TableLinkType;

public class TableLinkBO extends AbstractLinkBO {

    /**
     * 表连接关联关系
     */
    private TableLink tableLink;

    /**
     * 构造
     *
     * @param tableLink
     *            表连接
     */
    public TableLinkBO(TableLink tableLink) {
        // The wrapped link is kept as given and read on every getter call, so changes to it show
        // through this object.
        this.tableLink = tableLink;
    }

    /**
     * {@inheritDoc}
     */
    public String getSrcTableId() {
        return tableLink.getSrcTableId();
    }

    /**
     * {@inheritDoc}
     */
    public String getDestTableId() {
        return tableLink.getDestTableId();
    }

    /**
     * {@inheritDoc}
     */
    public BasicFieldBO getSrcField() {
        IField tmp = tableLink.getSrcField();
        if (tmp == null) {
            return null;
        }
        // Only the field ID is carried over; other properties of the repository field are not
        // copied into the returned object.
        return new BasicFieldBO(tmp.getId());
    }

    /**
     * {@inheritDoc}
     */
    public String getSrcFieldId() {
        return tableLink.getSrcFieldId();
    }

    /**
     * {@inheritDoc}
     */
    public BasicFieldBO getDestField() {
        IField tmp = tableLink.getDestField();
        if (tmp == null) {
            return null;
        }
        return new BasicFieldBO(tmp.getId());
    }

    /**
     * {@inheritDoc}
     */
    public String getDestFieldId() {
        return tableLink.getDestFieldId();
    }

    /**
     * {@inheritDoc}
     */
    public BasicTableBO getSrcTable() {
        return new BasicTableBO(tableLink.getSrcTable());
    }

    /**
     * {@inheritDoc}
     */
    public BasicTableBO getDestTable() {
        return new BasicTableBO(tableLink.getDestTable());
    }

    /**
     * {@inheritDoc}
     */
    public Element getXmlNode(Document doc) {
        // Always null, so a caller building XML gets no node for this link.
        return null;
    }

    /**
     * {@inheritDoc}
     */
    public TableLinkType getLinkType() {
        return tableLink.getLinkType();
    }

    /**
     * {@inheritDoc}
     */
    public String getId() {
        return tableLink.getId();
    }

    /**
     * {@inheritDoc}
     */
    public String getExpression() {
        return tableLink.getExpression();
    }
}
