package quararix.repository;

import java.io.Serializable;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.Collection;
import java.util.List;

/**
 * The base of the repository DAOs: each operation goes to the DAO module, with the entity class of the
 * subclass's type argument T.
 */
public abstract class AbstractDAO<T, ID extends Serializable> {

	protected final IDAOModule daoModule;

	private final Class<T> entityClass;

	/**
	 * Finds T from the nearest parameterized superclass. For "class UserDAO extends
	 * AbstractDAO<User, String>" the entity class is User. That superclass's first type argument
	 * must be a concrete class, because a type variable there fails the cast to Class. A chain
	 * with no type arguments at all reaches Object and fails with NullPointerException.
	 */
	@SuppressWarnings("unchecked")
	protected AbstractDAO(IDAOModule daoModule) {
		this.daoModule = daoModule;
		Type type = getClass().getGenericSuperclass();
		while (!(type instanceof ParameterizedType))
			type = ((Class<?>) type).getGenericSuperclass();
		this.entityClass = (Class<T>) ((ParameterizedType) type).getActualTypeArguments()[0];
	}

	public IDAOModule getDaoModule() {
		return daoModule;
	}

	public Class<T> getEntityClass() {
		return entityClass;
	}

	@SuppressWarnings("unchecked")
	public T load(ID id) {
		// Entities are addressed by the fully qualified class name of T.
		return (T) daoModule.load(entityClass.getName(), id);
	}

	@SuppressWarnings("unchecked")
	public List<T> findAll() {
		return daoModule.findAll(entityClass.getName());
	}

	@SuppressWarnings("unchecked")
	public List<T> findAllOrderByName() {
		return daoModule.findAllOrderByName(entityClass.getName());
	}

	public Serializable save(T object) {
		// Returns the identifier that the module gives for the saved object.
		return daoModule.save(object);
	}

	public void update(T object) {
		daoModule.update(object);
	}

	public void update(Collection<T> objects) {
		daoModule.updateAll(objects);
	}

	public void delete(T object) {
		daoModule.delete(object);
	}

	public void deleteById(ID id) {
		daoModule.deleteById(entityClass.getName(), id);
	}

	/**
	 * Deletes what belongs to the catalog node of that id, as the catalog tree asks a DAO registered
	 * for cascade deletes when it deletes a node: by default the entity of that id; a DAO whose
	 * entities refer to the node overrides it.
	 */
	@SuppressWarnings("unchecked")
	public void deleteByResourceId(Object resourceId) {
		// A non-Serializable id fails here with ClassCastException, since ID erases to
		// Serializable. Any other Serializable passes on unchanged, even one of another type than
		// ID.
		deleteById((ID) resourceId);
	}

	public void deleteAll(List<T> objects) {
		daoModule.deleteAll(objects);
	}

	public void flush() {
		daoModule.flush();
	}

	public void beginTransaction() {
		daoModule.beginTransaction();
	}

	@SuppressWarnings("unchecked")
	public ID getIdentifier(T object) {
		return (ID) daoModule.getIdentifier(object);
	}

	@SuppressWarnings("unchecked")
	protected List<T> findByNamedQuery(String queryName, Object... values) {
		return daoModule.findByNamedQuery(queryName, values);
	}

	@SuppressWarnings("unchecked")
	protected T findByNamedQueryUnique(String queryName, Object... values) {
		return (T) daoModule.findByNamedQueryUnique(queryName, values);
	}

	@SuppressWarnings("unchecked")
	protected List<T> findByNamedQueryLimit(String queryName, int max, Object... values) {
		return daoModule.findByNamedQueryLimit(queryName, max, values);
	}

	protected int executeNamedQuery(String queryName, Object... values) {
		return daoModule.executeNamedQuery(queryName, values);
	}
}
