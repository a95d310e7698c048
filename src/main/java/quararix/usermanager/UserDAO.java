/*
 * Runs the User named queries, plus one count query, through a single shared instance. That
 * instance is created when the class loads, using the DAO module of UserManagerModule. The lookups
 * by name and alias return one user, the searches return lists with built-in accounts left out,
 * and getByExtendedValue matches users via their attribute rows.
 */
package quararix.usermanager;

import java.util.List;

import org.hibernate.Query;

import quararix.repository.AbstractDAO;
import quararix.user.IUser;

/**
 * 用户数据访问对象，对外提供存取用户相关信息的方法
 * 
 */
public class UserDAO extends AbstractDAO<User, String> {

	private static UserDAO instance = new UserDAO();

	/**
	 * 获取单例
	 */
	public static UserDAO getInstance() {
		return instance;
	}

	UserDAO() {
		super(UserManagerModule.getInstance().getDaoModule());
	}

	/**
	 * 通过用户名查找用户
	 * 
	 * @param userName
	 *            用户名
	 * @return User对象
	 */
	public User getByName(String userName) {
		return this.findByNamedQueryUnique("User.getByName", new Object[] { userName });
	}

	/**
	 * 通过别名查找用户
	 * 
	 * @param userAlias
	 *            用户别名
	 * @return User对象
	 */
	public User getByAlias(String userAlias) {
		return this.findByNamedQueryUnique("User.getByAlias", new Object[] { userAlias });
	}

	/**
	 * 获取数据库中用户的数目(排除系统用户)
	 * 
	 * @return 用户数
	 */
	@SuppressWarnings("unchecked")
	public int getUsersCount() {
		// Counts users whose id is not one of the listed built-in ids, and reads the single result
		// row as a Number before converting it to int.
		Query query = (Query) this.daoModule
				.createQuery("select count(*) from User user where user.id <> 'ADMIN' and user.id <> 'SCHEDULEADMIN' and user.id <> 'SERVICE' and user.id <> 'SERVICE'");

		return ((Number) query.list().get(0)).intValue();
	}

	/**
	 * 查询包括输入字段的所有用户。(排除默认用户)
	 * 
	 * @param userName
	 *            用户输入的查询字段
	 */

	@SuppressWarnings("unchecked")
	public List<User> likeName(String userName) {
		return this.findByNamedQuery("User.likeName",
				new Object[] { "%" + userName + "%", "%" + userName + "%", "SERVICE", "SCHEDULEADMIN" });
	}

	@SuppressWarnings("unchecked")
	public List<User> searchAllByCondition(String cond){
		// The condition is bound unchanged to name, alias and id, so any wildcards must already be
		// in it.
		return this.findByNamedQuery("User.searchAllByCondition", new Object[]{cond, cond, cond, "SERVICE", "SCHEDULEADMIN"});
	}
	
	@SuppressWarnings("unchecked")
	public List<? extends IUser> getByExtendedValue(String key, String value) {
		// Every user holding the attribute value is returned.
		return (List<? extends IUser>)this.findByNamedQuery("User.getByExtendedValue", new Object[]{key, value});
	}
}
