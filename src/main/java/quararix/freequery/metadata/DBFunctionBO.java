package quararix.freequery.metadata;

import quararix.freequery.repository.DBFunction;
import quararix.freequery.repository.FreeQueryDAOFactory;

/**
 * Holds one DBFunction; every getter and setter passes straight through to it.
 */
public class DBFunctionBO {
	private DBFunction dbFunction;
	
	public DBFunctionBO(String id){
		// If the DAO finds nothing for this id, dbFunction is whatever load returns, and each
		// accessor then calls through that value.
		dbFunction=FreeQueryDAOFactory.getDBFunctionDAO().load(id);
	}
	
	public DBFunctionBO(DBFunction dbFunction){
		this.dbFunction=dbFunction;
	}
	
	public DBFunctionBO(String id,String name,String alias,String desc,String dbType,String funcKind){
		this.dbFunction=new DBFunction();
		this.dbFunction.setId(id);
		this.dbFunction.setName(name);
		this.dbFunction.setAlias(alias);
		this.dbFunction.setDesc(desc);
		this.dbFunction.setDbtype(dbType);
		this.dbFunction.setFunckind(funcKind);
	}
	/**
	 * @return Returns the dbFunction.
	 */
	public DBFunction getDbFunction() {
		return dbFunction;
	}
	/**
	 * @return Returns the id.
	 */
	public String getId() {
		return dbFunction.getId();
	}
	/**
	 * @param id The id to set.
	 */
	public void setId(String id) {
		dbFunction.setId(id);
	}
	/**
	 * @return Returns the alias.
	 */
	public String getAlias() {
		return dbFunction.getAlias();
	}
	/**
	 * @param alias The alias to set.
	 */
	public void setAlias(String alias) {
		dbFunction.setAlias(alias);
	}
	/**
	 * @return Returns the name.
	 */
	public String getName() {
		return dbFunction.getName();
	}
	/**
	 * @param name The name to set.
	 */
	public void setName(String name) {
		this.dbFunction.setName(name);
	}
	/**
	 * @return Returns the desc.
	 */
	public String getDesc() {
		return dbFunction.getDesc();
	}
	/**
	 * @param desc The desc to set.
	 */
	public void setDesc(String desc) {
		this.dbFunction.setDesc(desc);
	}
	/**
	 * @return Returns the dbtype.
	 */
	public String getDbtype() {
		return dbFunction.getDbtype();
	}
	/**
	 * @param dbType The dbtype to set.
	 */
	public void setDbtype(String dbType) {
		this.dbFunction.setDbtype(dbType);
	}
	/**
	 * @return Returns the funckind.
	 */
	public String getFunckind() {
		return this.dbFunction.getFunckind();
	}
	/**
	 * @param funcKind The funckind to set.
	 */
	public void setFunckind(String funcKind) {
		this.dbFunction.setFunckind(funcKind);
	}
	/**
	 * @return Returns the desc.
	 */
	public String getFuncDesc() {
		// Reads and writes the same desc property as getDesc and setDesc.
		return this.dbFunction.getDesc();
	}
	/**
	 * @param funcDesc The desc to set.
	 */
	public void setFuncDesc(String funcDesc) {
		this.dbFunction.setDesc(funcDesc);
	}
	
	public void save(){
		// Saves the wrapped object, including any changes made through the setters.
		FreeQueryDAOFactory.getDBFunctionDAO().save(this.dbFunction);
	}
}
