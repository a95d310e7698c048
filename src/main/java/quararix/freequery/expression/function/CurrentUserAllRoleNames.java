/*
 * Returns the names of all roles of the current user as single-quoted, comma-separated SQL values.
 * It takes no arguments and has no MDX form.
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
 * Get current user's all role names separated by comma
 */
public class CurrentUserAllRoleNames extends Function {
    public CurrentUserAllRoleNames() {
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
        // A null role list leaves the buffer empty, giving an empty SQL part.
        List<? extends IRole> roles = userModule.getAllRolesOfUser(currUser.getId());
        if (roles != null) {
            for (IRole role : roles) {
                if (buf.length() > 0) {
                    buf.append(",");
                }
                buf.append("'");
                // Quotes in names are doubled and a null name becomes the text null, so roles
                // Sales and R'D give 'Sales','R''D'.
                buf.append(String.valueOf(role.getName()).replace("'", "''"));
                buf.append("'");
            }
        }

        String roleNames = buf.toString();
        result.add(new SQLPart(SQLPartType.SQLSTR, roleNames));
    }

	@Override
	public String getMDXValue() {
		return null;
	}
}
