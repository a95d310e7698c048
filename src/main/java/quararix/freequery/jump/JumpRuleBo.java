/*
 * Wraps a JumpRule record and forwards each property read and write to it. The record is either
 * loaded by id through the jump-rule DAO or started empty. Rule type and parent id are held only
 * on this wrapper and are used by save, which persists the record and then adds it as a resource
 * node under that parent in the catalog tree. update writes the record and then copies its id,
 * alias and description to the matching catalog element.
 */
package quararix.freequery.jump;

import quararix.freequery.repository.FreeQueryDAOFactory;
import quararix.freequery.repository.JumpRule;
import quararix.oltp.FreeQueryModule;
import quararix.util.CatalogElementType;

public class JumpRuleBo{
	private JumpRule jr;
	
	/**
	 * ruleType and parentID start null here as well, so they must be set before save is called on
	 * a loaded rule.
	 */
	public JumpRuleBo(String id){
		jr = FreeQueryDAOFactory.getJumpRuleDAO().load(id);
	}
	
	public JumpRuleBo(){
		jr = new JumpRule();
	}
	
	@Override
	public boolean equals(Object obj){
		if(!(obj instanceof JumpRuleBo))
			return false;
		if(jr.getId().equals(((JumpRuleBo)obj).getId()))
			return true;
		return false;
	}

	/**
	 * Returns the wrapped record itself, so changes made through it are seen by this wrapper and
	 * by save or update.
	 */
	public JumpRule getJumpRule(){
		return jr;
	}
	
	public String getId(){
		return jr.getId();
	}
	
	
	public void setId(String id){
		jr.setId(id);
	}
	
	public String getAlias(){
		return jr.getAlias();
	}
	
	public void setAlias(String alias){
		jr.setAlias(alias);
	}
	
	public String getName(){
		return jr.getName();
	}
	
	public void setName(String name){
		jr.setName(name);
	}
	
	public String getDesc(){
		return jr.getDesc();
	}
	
	public void setDesc(String desc){
		jr.setDesc(desc);
	}
	
	public String getMatcherDefine(){
		return jr.getMatcherDefine();
	}
	
	public void setMatcherDefine(String matcherDefine){
		jr.setMatcherDefine(matcherDefine);
	}
	
	public String getDisplay(){
		return jr.getDisplay();
	}
	
	public void setDisplay(String display){
		jr.setDisplay(display);
	}
	
	public String getAction(){
		return jr.getAction();
	}
	
	public void setAction(String action){
		jr.setAction(action);
	}
	   
	private String ruleType;
	
	public String getRuleType(){
	    return ruleType;
	}
	
    public void setRuleType(String type){
        this.ruleType = type;
    }
	
	private String parentID;
	
	public String getParentID(){
	    return parentID;
	}
    
    public void setParentID(String parentID){
        this.parentID = parentID;
    }
    
    /**
     * The record is saved before the catalog node is created, and the node receives the record
     * itself. The exact string "MACROS" selects the MACRO element type; any other value selects
     * JUMPRULE.
     */
    public void save(){
        FreeQueryDAOFactory.getJumpRuleDAO().save(jr);
        
        CatalogElementType rule = CatalogElementType.JUMPRULE;
        if (ruleType.equals("MACROS")) {
            rule = CatalogElementType.MACRO;
        }
        
		FreeQueryModule.getInstance().getCatalogTreeModule().createResourceNode(parentID, jr, rule.name());
    }
    
	/**
	 * The DAO update runs first, and only id, alias and description are then pushed to the catalog
	 * element.
	 */
	public void update(){
		FreeQueryDAOFactory.getJumpRuleDAO().update(jr);
		FreeQueryModule.getInstance().getCatalogTreeModule().updateCatalogElement(jr.getId(), jr.getAlias(), jr.getDesc());
	}
	
}
