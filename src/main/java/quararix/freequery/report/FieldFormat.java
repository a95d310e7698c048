/*
 * Holds a field-format XML element by handing it to the XmlObject superclass constructor.
 */
package quararix.freequery.report;

import org.w3c.dom.Element;

/**
 * 字段格式
 */
public class FieldFormat extends XmlObject {

    public FieldFormat(Element elem) {
        super(elem);
    }
}
