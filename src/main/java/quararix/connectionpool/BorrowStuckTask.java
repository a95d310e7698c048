/*
 * Timer task that reflectively runs exportThreadDumpInfo on a class loaded by name, captures its
 * output in memory and logs it as a warning, at most once a minute for all instances.
 */
package quararix.connectionpool;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.util.TimerTask;

import org.apache.log4j.Logger;

public class BorrowStuckTask extends TimerTask {

	private static long threaDumpTime = 0;
	
	public void run() {
		try {
			long current = System.currentTimeMillis();
			//防止1分钟产生两次
			if(current - threaDumpTime > 60* 1000) {
				// The time is stored before the export runs, so a failed export still blocks
				// another try for a minute.
				threaDumpTime = current;
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				Class ExportLog = Class.forName("quararix.freequery.migrate.ExportLog");
				Method method = ExportLog.getMethod("exportThreadDumpInfo", OutputStream.class);
				method.invoke(ExportLog.newInstance(), out);
				Logger.getLogger(getClass()).warn(out.toString("UTF-8"));
			}
		}catch (Throwable t){
			Logger.getLogger(getClass()).error(t.getMessage(),t);
		}
	}


}
