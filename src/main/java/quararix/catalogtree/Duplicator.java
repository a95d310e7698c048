/*
 * Base for per-type resource copiers used by the catalog tree. A subclass's accept picks the
 * source nodes it handles, and its duplicate performs the copy and returns the new element id.
 * Resources without internal links can go through duplicateSimpleResource. That method loads the
 * source through the type's DAO, clones its bean properties with the new identity fields, saves
 * the clone, and then asks the catalog tree module for the matching tree node. The
 * catalogTreeModule given at construction supplies the DAOs and every tree operation.
 */
package quararix.catalogtree;

import java.beans.BeanInfo;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.lang.reflect.Method;

import javax.persistence.Transient;

import quararix.QuararixException;
import quararix.repository.AbstractDAO;
import quararix.util.CommonErrorCode;
import quararix.util.StringUtil;

/**
 * 远程资源的复制类的抽象类。
 */
public abstract class Duplicator {
	
	/**
	 * 继承的子类若需要进行必要的初始化，则在构造方法中进行。
	 * @param catalogTreeModule 必须
	 */
	protected Duplicator(ICatalogTreeModule catalogTreeModule) {
		this.catalogTreeModule = catalogTreeModule;
	}

	/**
	 * 配置本类能否对该类型进行复制。
	 * @param srcElement 原节点
	 * @return 是否对该类型进行复制。
	 */
	public abstract boolean accept(ICatalogElement srcElement);
	
	/**
	 * 复制对应资源。<br>
	 * 继承的子类，都应依据复制对应类型的资源的形态，请求duplicateSimpleResource()或自行实现。<br>
	 * 若选用duplicateSimpleResource()，则必须是没有内部的关联需要处理时才能进行。<br>
	 * 当目标节点已经存在同名的资源时，应抛出SmartbiException的异常并设置其error code为COMMON_DUPLICATE_NAME。<br>
	 * @param toElement 复制的目标父节点。
	 * @param srcElement 源资源节点。
	 * @param id 复制的新资源的Id。
	 * @param name 复制的新资源的名称。
	 * @param alias 复制的新资源的别名。
	 * 
	 */
	public abstract String duplicate(ICatalogElement toElement, ICatalogElement srcElement, String id, String name, String alias);

	/**
	 * Reflection copy that builds the result with the no-arg constructor and walks the JavaBean
	 * properties; any failure, such as a class with no accessible no-arg constructor, is wrapped
	 * as UNKOWN_ERROR.
	 */
	protected static <T> T cloneProperties(T obj, String id, String name, String alias, String desc) {
		try {
			@SuppressWarnings("unchecked")
			Class<T> clz = (Class<T>) obj.getClass();
			BeanInfo beanInfo = Introspector.getBeanInfo(clz);
			PropertyDescriptor[] pds = beanInfo.getPropertyDescriptors();
			T newObj = clz.newInstance();
			for (PropertyDescriptor pd : pds) {
				Method readMethod = pd.getReadMethod();
				Method writeMethod = pd.getWriteMethod();
				// Read-only properties such as class, and write-only ones, are skipped.
				if (readMethod == null || writeMethod == null)
					continue;
				// Properties whose getter carries @Transient keep the new instance's default
				// value.
				if (readMethod.getAnnotation(Transient.class) != null)
					continue;
				if (pd.getName().equals("id")) {
					writeMethod.invoke(newObj, new Object[] {id});
					continue;
				}
				if (pd.getName().equals("name")) {
					writeMethod.invoke(newObj, new Object[] {name});
					continue;
				}
				if (pd.getName().equals("alias")) {
					writeMethod.invoke(newObj, new Object[] {alias});
					continue;
				}
				if (pd.getName().equals("desc")) {
					writeMethod.invoke(newObj, new Object[] {desc});
					continue;
				}
				// Every other property gets the source getter's return value passed straight to
				// the setter, with no deep copy here.
				Object value = readMethod.invoke(obj, new Object[] {});
				writeMethod.invoke(newObj, new Object[] {value});
			}
			return newObj;
		} catch (Exception e) {
			throw new QuararixException(CommonErrorCode.UNKOWN_ERROR, e);
		}
	}
	
	
	protected String duplicateSimpleResource(ICatalogElement toElement, ICatalogElement srcElement, String id, String name, String alias, String desc) {
		// The DAO is chosen by the source node's type; if the new id already exists there,
		// DUPLICATE_NAME is thrown with the new name as detail.
		AbstractDAO dao = catalogTreeModule.getDAO(srcElement.getType());
		if (dao.load(id) != null)
			throw new QuararixException(CommonErrorCode.DUPLICATE_NAME).setDetail(name);
		Object src = dao.load(srcElement.getId());
		Object obj = cloneProperties(src, id, name, alias, desc);
		dao.save(obj);
		
		try{
			return catalogTreeModule.duplicateCatalogElement(toElement, srcElement, id, name, alias, desc).getId();
		}catch (QuararixException e){
			// A duplicate-folder error is rethrown with the same code and a localized detail
			// giving the source's full path, then the original detail as target directory; other
			// errors pass through unchanged.
			if (e.getErrorCode().name().equals("CATALOG_DUPLICATE_FOLDER")){ 
				throw new QuararixException(e.getErrorCode()).setDetail("\n" + StringUtil.getLanguageValue("Sourceresource") +":\n\t"+ catalogTreeModule.getCatalogElementFullPath(srcElement.getId()) + "\n\n" +
																		StringUtil.getLanguageValue("Targetdirectory")+":" + e.getDetail());
			}else 
				throw e;
		}		
	}
	
	public void duplicateChildElements(ICatalogElement toElement, ICatalogElement srcElement){
		catalogTreeModule.duplicateChildElements(toElement, srcElement);
	}
	
	protected ICatalogTreeModule catalogTreeModule;
}
