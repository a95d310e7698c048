/*
 * Report bean with six String getters, each returning null here, so callers must handle null for
 * every field.
 */
package quararix.managereport;

public class ManageReportBean {
    public String getClientId(){
        return null;
    };
    public String getAlias(){
        return null;
    };
    public String getId(){
        return null;
    };
    public String getDesc(){
        return null;
    };
    public String getName(){
        return null;
    };
    public String getMapTable(){
        return null;
    };
}
