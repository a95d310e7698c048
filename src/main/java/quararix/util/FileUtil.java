/*
 * Static file helpers: creating parent directories, appending or truncating text, deleting files
 * or directory trees, and an existence check that treats blank paths as absent.
 */
package quararix.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;

import org.apache.commons.io.FileUtils;

/**
 * 文件工具类
 */
public final class FileUtil {	
	
	private FileUtil(){}	
	
	/**
	 * 创建文件
	 * @param parent
	 * @param fileName
	 * @return
	 */
	public static File createFile(String parent, String fileName){
    	// Only the parent directories are created, not the file itself.
    	File file = new File(parent, fileName);
	    file.getParentFile().mkdirs();
		return file;
	}
	
	/**
	 * 追加文件内容
	 * @param file
	 * @param content 如果为null，则清空文件内容
	 * @throws IOException
	 */
	public static void appendFile(File file, String content, String encoding) throws IOException{
		if(file == null){
			return;
		}
		// Null content opens the file without append, which truncates it to empty. Otherwise the
		// text is added, followed by a line separator.
		boolean append = (content != null);
    	FileOutputStream fos = new FileOutputStream(file, append);  
		OutputStreamWriter osw = null;
		// A null or empty encoding falls back to the platform default charset.
		if(StringUtil.isNullOrEmpty(encoding)){
			osw = new OutputStreamWriter(fos);
		}
		else{
			osw = new OutputStreamWriter(fos, encoding);
		}
		PrintWriter pw=new PrintWriter(osw);
	    if(append){
	    	pw.println(content);
	    }
	    else{
	    	pw.write("");
	    }
	    pw.close();
		osw.close();
		fos.close();
	}
	
	/**
	 * 追加文件内容
	 * @param file
	 * @param content 如果为null，则清空文件内容
	 * @throws IOException
	 */
	public static void appendFile(File file, String content) throws IOException{
		appendFile(file, content, null);
	}
	
	/**
	 * 清空文件内容
	 * @param file
	 * @throws IOException
	 */
	public static void clearFile(File file) throws IOException{
		appendFile(file, null);
	}
	
	/**
	 * 删除文件或目录(如果是空目录)
	 * @param file
	 */
	public static void deleteFile(File file){
		if(file != null){
			// The delete result is ignored, and a directory is removed only if it is empty.
			file.delete();
			file = null;
		}
	}
	
    /**
     * 递归删除目录
     * @param dir
     * @return
     */
    public static boolean deleteDir(File dir) {
    	if(dir == null){
    		return false;
    	}
        // Deletes children depth-first and returns false at the first failure. Whatever was
        // removed before that stays removed.
        if (dir.isDirectory()) {
            File[] children = dir.listFiles();
            for (File child : children) {
                boolean success = deleteDir(child);
                if (!success) {
                    return false;
                }
            }
        }

        // 目录此时为空，可以删除
        return dir.delete();
    }
      
    /**
     * 判断文件是否存在
     * 如果有异常发生返回false
     * @param filePath
     * @return
     */
    public static boolean exists(String filePath) {
    	//参数不合法，认为不存在该文件
    	if (filePath == null || filePath.trim().length() == 0) {
    		return false;
    	}
    	
    	File f = new File(filePath);
    	try {
    		return f.exists();
    	} catch (Exception e) {
    		return false;
    	}
    }

	/**
	 * 删除文件，忽略删除时的异常
	 * @param path 删除的文件路径
	 */
	public static void clearAndReturn(String path) {
		// Null or empty paths are ignored. An existing file or directory tree is removed with
		// FileUtils.forceDelete, and any IOException is swallowed.
		if (path == null || path.isEmpty()) {
			return;
		}
		try {
			if (exists(path)) {
				FileUtils.forceDelete(new File(path));
			}
		} catch (IOException e) {
		}
	}
}
