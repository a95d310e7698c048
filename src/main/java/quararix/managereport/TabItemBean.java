/*
 * Class with key, alias and value getters, each of which returns null.
 */
package quararix.managereport;

public class TabItemBean {
    public String getKey(){
        return null;
    };
    public String getAlias(){
        return null;
    };
    public String getValue(){
        return null;
    };
}
