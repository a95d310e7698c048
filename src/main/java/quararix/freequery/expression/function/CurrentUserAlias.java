/*
 * Returns the current user's alias, as a quoted SQL string literal for SQL and as the bare alias
 * for MDX; it takes no arguments.
 */
package quararix.freequery.expression.function;

import quararix.freequery.metadata.SQLPart;
import quararix.freequery.util.SQLPartType;
import quararix.oltp.FreeQueryModule;
import quararix.user.IUser;

/**
 * 获得当前用户别名的函数
 */
public class CurrentUserAlias extends Function {
    public CurrentUserAlias() {
    }

    @Override
    public boolean checkParams() {
        if (params.length == 0) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void execute() {
        IUser currentUser = FreeQueryModule.getInstance()
                                           .getStateModule()
                                           .getCurrentUser();
        // The alias is wrapped in single quotes with inner quotes doubled, so Ann's becomes
        // 'Ann''s'.
        result.add(new SQLPart(SQLPartType.SQLSTR,
                "'" + escapeQuotes(currentUser.getAlias()) + "'"));
    }

    private static String escapeQuotes(String value) {
        // String.valueOf turns a null alias into the text null before quoting.
        return String.valueOf(value).replace("'", "''");
    }

    @Override
    public String getMDXValue() {
    	IUser currentUser = FreeQueryModule.getInstance()
                                           .getStateModule()
                                           .getCurrentUser();
    	// Unlike execute, the MDX value is neither quoted nor escaped.
    	return currentUser.getAlias();
    }

}
