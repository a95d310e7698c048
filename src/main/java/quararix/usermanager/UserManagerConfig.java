/*
 * Holds user-manager settings filled through setters: the default encryption type, class names for
 * validation and for user synchronization, two display switches that are parsed from text, and a
 * servlet context held as a plain Object.
 */
package quararix.usermanager;

/**
 * 类描述：权限管理相关的配置项
 * 
 * 
 * 
 */
public class UserManagerConfig {
    private String defaultEncryptType;
    private String validationClass;
    private boolean showFunctionManager;
    private Object servletContext;
    /**
     * Starts true, unlike showFunctionManager, which starts false until its setter runs.
     */
    private boolean showMyPasswordModifyBtn = true;
    private String userSynchronizationClass;

    public String getDefaultEncryptType() {
        return defaultEncryptType;
    }
    public void setDefaultEncryptType(String defaultEncryptType) {
        this.defaultEncryptType = defaultEncryptType;
    }
    
    public String getValidationClass() {
        return validationClass;
    }
    public void setValidationClass(String validationClass) {
        this.validationClass = validationClass;
    }
    public boolean getShowFunctionManager(){
    	return this.showFunctionManager;
    }
    
    public void setShowFunctionManager(String showFunctionManager){
    	// Only "true" in any letter case enables it; null or any other text turns it off.
    	this.showFunctionManager = "true".equalsIgnoreCase(showFunctionManager);
    }
    
    public boolean getShowMypasswordModifyBtn() {
        return showMyPasswordModifyBtn;
    }
    
    public void setShowMypasswordModifyBtn(String showMyPasswordModifyBtn) {
        // Same parsing as setShowFunctionManager, so passing null hides the button even though it
        // starts shown.
        this.showMyPasswordModifyBtn = "true".equalsIgnoreCase(showMyPasswordModifyBtn);
    }

    public String getUserSynchronizationClass() {
        return userSynchronizationClass;
    }
    public void setUserSynchronizationClass(String userSynchronizationClass) {
        this.userSynchronizationClass = userSynchronizationClass;
    }
    
    public Object getServletContext() {
        return servletContext;
    }

    public void setServletContext(Object servletContext) {
        this.servletContext = servletContext;
    }
}
