/*
 * Holds the parameter and field lists that openQuery builds for a report; the lists are stored as
 * given, and toString prints only the parameters, one "item[i]=" entry each, with no separator
 * between items.
 */
package quararix.freequery.sdk.simplereport;

import java.util.List;

public class ReportBean {
    private List params;
    private List fields;

    List getParams() {
        return params;
    }

    void setParams(List params) {
        this.params = params;
    }

    @Override
    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append("params=\n");
        for (int i = 0; i < params.size(); i++) {
            sb.append("item[" + i + "]=" + params.get(i));
        }
        return sb.toString();
    }

    List getFields() {
        return fields;
    }

    void setFields(List fields) {
        this.fields = fields;
    }
}
