/*
 * Data access for PublishTheme rows keyed by String, giving one named-query lookup of the themes
 * that belong to a group id.
 */
package quararix.freequery.publish;

import java.util.List;

import quararix.oltp.FreeQueryModule;
import quararix.repository.AbstractDAO;

public class PublishThemeDAO extends AbstractDAO<PublishTheme,String>{
	
	public PublishThemeDAO() {
		super(FreeQueryModule.getInstance().getDaoModule());
	}
	
   public List<PublishTheme> getThemesByGroupId(String groupId) {
		return findByNamedQuery("PublishTheme.getThemesByGroupId",new Object[]{groupId});
	}
}
