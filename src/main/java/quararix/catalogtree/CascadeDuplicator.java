package quararix.catalogtree;

/**
 * 维护资源之间的级联关系的抽象类。
 */
public abstract class CascadeDuplicator {

	/**
	 * 继承的子类若需要进行必要的初始化，则在构造方法中进行。
	 * @param catalogTreeModule 必须。
	 */
	protected CascadeDuplicator(ICatalogTreeModule catalogTreeModule) {
		// Kept for subclasses' duplicate implementations; the field is private, so they must hold
		// their own reference if they need it.
		this.catalogTreeModule = catalogTreeModule;
	}

	/**
	 * 在模块初始化时，由特定模块进行实现，覆盖本方法，负责将dstElement中所有直接的子孙节点都请求catalogTreeModule.duplicateCatalogElement()生成出来，
	 * 并负责自行维护资源之间的级联的关系。<br>
	 * 继承的子类，都应在自身的资源复制完成后，调用本方法。<br>
	 * 值得注意的是：在本方法中，绝对不能调用catalogTreeModule.copyAndPaste()方法。<br>
	 * 如果在自行维护资源之间的级联的关系时，如果碰到重名的资源，则必须抛出名称重复的的错误(errorCode=COMMON_DUPLICATE_NAME)
	 * @param toElement 复制的目标父节点。
	 * @param srcElement 源节点。
	 * @param id 复制的新资源的Id。
	 * @param name 复制的新资源的名称。
	 * @param alias 复制的新资源的别名。
	 * @param desc 复制的新资源的说明。
	 */
	public abstract void duplicate(ICatalogElement toElement, ICatalogElement srcElement, String id, String name, String alias, String desc);

	private ICatalogTreeModule catalogTreeModule;

}
