/*
 * Static helpers for files: create a File along with its parent directories, write or truncate
 * text, and delete files, directory trees or paths. The private constructor keeps the class from
 * being instantiated, and clearFile is appendFile with null content.
 */
package quararix.logs;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;

import org.apache.commons.io.FileUtils;

import quararix.util.StringUtil;

public final class FileUtil {

    private FileUtil() {
    }

    /**
     * Creates missing parent directories but not the file itself; the caller opens it later.
     */
    public static File createFile(String parent, String fileName) {
        File file = new File(parent, fileName);
        file.getParentFile().mkdirs();
        return file;
    }

    public static void appendFile(File file, String content, String encoding) throws IOException {
        if (file == null) {
            return;
        }
        // Null content selects truncate mode: the stream opens without append and nothing is
        // written, leaving an empty file, which is how clearFile works.
        boolean append = content != null;
        FileOutputStream fos = new FileOutputStream(file, append);
        OutputStreamWriter osw = null;
        // A null or empty encoding uses the platform default charset.
        if (StringUtil.isNullOrEmpty(encoding)) {
            osw = new OutputStreamWriter(fos);
        } else {
            osw = new OutputStreamWriter(fos, encoding);
        }
        PrintWriter pw = new PrintWriter(osw);
        if (append) {
            pw.println(content);
        } else {
            pw.write("");
        }
        // Closing pw already closes osw and fos, so the later closes repeat it.
        pw.close();
        osw.close();
        fos.close();
    }

    public static void appendFile(File file, String content) throws IOException {
        appendFile(file, content, null);
    }

    public static void clearFile(File file) throws IOException {
        appendFile(file, null);
    }

    public static void deleteFile(File file) {
        if (file != null) {
            file.delete();
            file = null;
        }
    }

    /**
     * Deletes depth first, children before their directory, and stops at the first failed delete,
     * returning false with part of the tree already removed.
     */
    public static boolean deleteDir(File dir) {
        if (dir == null) {
            return false;
        }
        if (dir.isDirectory()) {
            File[] children = dir.listFiles();
            for (File child : children) {
                boolean success = deleteDir(child);
                if (!success) {
                    return false;
                }
            }
        }
        return dir.delete();
    }

    /**
     * true 存在
     */
    public static boolean exists(String filePath) {
        // Null or blank paths give false, and any exception from the existence check also gives
        // false.
        if (filePath != null && filePath.trim().length() != 0) {
            File f = new File(filePath);
            try {
                return f.exists();
            } catch (Exception e) {
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * Deletes a file or a whole directory tree through commons-io forceDelete; an IOException is
     * swallowed, so the caller learns nothing of a failure.
     */
    public static void clearAndReturn(String path){
        if(path != null && !path.isEmpty()){
            try{
                if (exists(path)) {
                    FileUtils.forceDelete(new File(path));
                }
            }catch(IOException e){

            }
        }
    }
}
