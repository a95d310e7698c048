/*
 * Returns the ids of all roles of the current user as single-quoted, comma-separated values for
 * SQL, for example 'r1','r2'. It takes no arguments and has no MDX form.
 */
package quararix.freequery.expression.function;

import java.util.List;

import quararix.freequery.metadata.SQLPart;
import quararix.freequery.util.SQLPartType;
import quararix.oltp.FreeQueryModule;
import quararix.user.IRole;
import quararix.user.IUser;
import quararix.usermanager.IUserManagerModule;

/*
 * Get current user's all role ids separated by comma
 */
public class CurrentUserAllRoleIDs extends Function {
    public CurrentUserAllRoleIDs() {
    }

    @Override
    public boolean checkParams() {
        return this.params.length == 0;
    }

    @Override
    public void execute() {
    	IUserManagerModule userModule = FreeQueryModule.getInstance().getUserManagerModule();
    	IUser currUser = userModule.getCurrentUser();

        StringBuilder buf = new StringBuilder();
        List<? extends IRole> roles = userModule.getAllRolesOfUser(currUser.getId());
        // A null role list leaves the buffer empty, so the SQL part is an empty string.
        if (roles != null) {
            for (IRole role : roles) {
                // A comma goes before every role except the first, which is recognised by the
                // buffer still being empty.
                if (buf.length() > 0) {
                    buf.append(",");
                }
                buf.append("'");
                buf.append(role.getId());
                buf.append("'");
            }
        }

        String roleIds = buf.toString();
        result.add(new SQLPart(SQLPartType.SQLSTR, roleIds));
    }

	@Override
	public String getMDXValue() {
		return null;
	}
}
