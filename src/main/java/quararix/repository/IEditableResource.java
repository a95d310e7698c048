/*
 * Extends the read-only resource view with setters, so its id, name, alias and description can
 * change.
 */
package quararix.repository;

/**
 *可编辑的资源
 *
 */
public interface IEditableResource extends IResource {

    String getId();
    
    void setId(String id);
    
    String getName();
    
    void setName(String name);

    String getAlias();
    
    void setAlias(String alias);

    String getDesc();
    
    void setDesc(String desc);
}
