/*
 * Serves a small HTML page that, for a logged-in user, shows a product label and the build dates
 * read from a version.txt resource in the web application and on the class path. GET and POST both
 * go through doPost, which wraps the page writing between the state module's start and end request
 * calls. The end call sits in a finally block, so it runs even when writing throws. Without a
 * current user, the page carries only the not-logged-in message.
 */
package quararix.freequery;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import quararix.framework.IRequestListener;
import quararix.freequery.util.SysParams;
import quararix.oltp.FreeQueryModule;
import quararix.util.StringUtil;

public class FreeQueryVersion extends HttpServlet {

	private static final long serialVersionUID = 1L;

    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
    	// the request's user
    	IRequestListener requestListener = (IRequestListener) FreeQueryModule.getInstance().getStateModule();
    	// The request is started before writeVersion asks the same state module for the current
    	// user.
    	requestListener.doStartRequest(request);
    	try {
    		writeVersion(request, response);
    	} finally {
    		requestListener.doEndRequest(request);
    	}
    }

    private void writeVersion(HttpServletRequest request, HttpServletResponse response) throws IOException {
    	response.setContentType("text/html;charset=UTF-8");
        OutputStream out = response.getOutputStream();
        out.write("<html><body>".getBytes());

        // With no user, the body holds only the CLIENT_USER_NOT_LOGIN text, which that enum's
        // toString looks up by constant name, and the method returns early.
        if (FreeQueryModule.getInstance().getStateModule().getCurrentUser() == null) {
        	out.write(FreeQueryErrorCode.CLIENT_USER_NOT_LOGIN.toString().getBytes("UTF-8"));
            out.write("</body></html>".getBytes());
            return;
        }

        out.write(("<BR>" +  StringUtil.getLanguageValue("Quararix") + " ").getBytes("UTF-8"));
        out.write("<BR><a href='http://www.quararix.com.cn'>http://www.quararix.com.cn</a> ".getBytes());
        
        out.write("<BR>[Repository version]:  ".getBytes());
        out.write("<BR>[war building date ]:  ".getBytes());
        try{
	        // A missing resource yields null, so the read throws and the catch writes the
	        // localized not-found text instead.
	        InputStream is = request.getSession().getServletContext().getResourceAsStream("version.txt");
			byte[] bs = new byte[100];
			// One read of at most 100 bytes is written; an empty resource returns -1, which makes
			// the String constructor throw into the same catch.
			int len = is.read(bs);
			is.close();
			out.write(new String(bs,0,len).getBytes());
        }
        catch(Exception e){
            out.write( StringUtil.getLanguageValue("VersiontxtnotfoundinWEBINFmaybethedevelopmentversion").getBytes("UTF-8"));
        }
        
        out.write("<BR>[jar building date ]:  ".getBytes());
        try{
	        // Same steps as above, but the resource is looked up on the class path through this
	        // servlet's class loader.
	        InputStream is = this.getClass().getClassLoader().getResourceAsStream("version.txt");
			byte[] bs = new byte[100];
			int len = is.read(bs);
			is.close();
			out.write(new String(bs,0,len).getBytes());
        }
        catch(Exception e){
        	out.write(StringUtil.getLanguageValue("Versiontxtnotfoundinclasspathmaybethedevelopmentversion").getBytes("UTF-8"));
        }
        
        out.write("</body></html>".getBytes());
    }

    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        // GET requests take the same path as POST.
        this.doPost(request, response);
    }
    
    private String getDBVersion(Connection conn){
		PreparedStatement prep = null;
		ResultSet rs = null;
		try{
			prep = conn.prepareStatement("select c_value from t_systemconfig where c_key = '"+
											  SysParams.DATABASE_VERSION.name() + "'" );
			rs= prep.executeQuery();
			if(rs.next())
				return rs.getString(1);
			return null;
		}catch(SQLException e){
			return null;
		}finally{
			try{
				if(rs != null)
					rs.close();
			}catch(SQLException e){}
			try{
				if(prep != null)
					prep.close();
			}catch(SQLException e){}
		}
	}
    
}
