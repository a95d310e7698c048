/*
 * Command-line tool that gathers source files under a base folder by suffix. It writes randomly
 * chosen top-level class or function blocks, up to a configured line count, into separate back-end
 * and front-end text files, plus a file holding the total line count. Settings come from a
 * properties file loaded in the static initializer. main then fixes the output paths, scans into
 * the shared static file lists and starts two threads: one writes the code documents from copies
 * of the lists, and one counts lines from the lists themselves into the shared totalRecords
 * counter.
 */
package quararix.util;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Random;
import java.util.Set;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;

public class GenerateCode2Word4CopyRight {
	// 根文件
	private static final File ROOT_FILE = new File(GenerateCode2Word4CopyRight.class.getResource("/").getPath()).getParentFile().getParentFile();
	// 系统目录分隔符
	private static final String fileSeparator = System.getProperty("file.separator");
	// the folder scanned, where the documents are written: the first argument, else the setting
	// quararix.copyright.root, else two folders above the web root
	private static File baseDir = new File(System.getProperty("quararix.copyright.root", ROOT_FILE.getParentFile().getParentFile().getPath()));
	// 执行完成后后端代码Word地址
	private static File BACK_END_DOC;
	// 执行完成后前端代码Word地址
	private static File FRONT_END_DOC;
	// 执行完成后行数记录文档地址
	private static File RECORD_DOC;
	// 正式产品所有路径
	private  static Set<String> CORE_CODE_PATH = new HashSet<String>(); 
	// 后端文件后缀
	private  static Set<String> BACK_END_SUFFIX = new HashSet<String>(); 
	// 前端文件后缀
	private  static Set<String> FRONT_END_SUFFIX = new HashSet<String>(); 
	// 后端文件资源
	private static List<File> backEndFiles = new ArrayList<File>();
	// 前端文件资源
	private static List<File> frontEndFiles = new ArrayList<File>();
	// 输出总行数限制
	private static int rowLimit;
	// 根据正式产品path是否进行查找
	private static boolean isAssign;
	// 行计数器
	private static int totalRecords;
	
	static{
		// 加载生成配置文件
		Properties pros = null;
		InputStream inputStream = null;
		try {
			pros = new Properties();
			// The name has no leading "/", so it resolves against the package of AESCryption; any
			// failure is swallowed, leaving empty suffix sets and rowLimit 0, so nothing is
			// collected or written.
			inputStream = AESCryption.class.getResourceAsStream("quararixGenerateCode.properties");
			pros.load(inputStream);
			for(Map.Entry<Object, Object> item : pros.entrySet()){
				if("corePath".equals(item.getKey())){
					CORE_CODE_PATH.addAll(Arrays.asList(((String)item.getValue()).split(",")));
				}else if("backEndSuffix".equals(item.getKey())){
					// backEndSuffix holds one suffix and is not split, while corePath and
					// frontEndSuffix are comma lists.
					BACK_END_SUFFIX.add((String)item.getValue());
				}else if("frontEndSuffix".equals(item.getKey())){
					FRONT_END_SUFFIX.addAll(Arrays.asList(((String)item.getValue()).split(",")));
				}else if("rowLimit".equals(item.getKey())){
					rowLimit = Integer.parseInt((String)item.getValue());
				}else if("assign".equals(item.getKey())){
					// The flag is inverted: "0" turns on scanning only the core paths, while any
					// other value or a missing key scans the whole base folder.
					isAssign = "0".equals((String)item.getValue()) ? true : false;
				}
			}
		}catch (Exception e) {
		}finally{
			IOUtils.closeQuietly(inputStream);
		}
	}
	
	public static void main(String[] args) {
		long start = System.currentTimeMillis();
		// A first argument replaces the base folder before any output path is built from it.
		if (args.length > 0)
			baseDir = new File(args[0]);
		BACK_END_DOC = new File(baseDir, "QuararixBackEnd.doc");
		FRONT_END_DOC = new File(baseDir, "QuararixFrontEnd.doc");
		RECORD_DOC = new File(baseDir, "QuararixRecords.doc");
		
		// 扫描资源文件
		if(isAssign){
			for(String path : CORE_CODE_PATH){
				// Each core path is appended to the absolute base path as plain text, so it needs
				// its own leading separator, e.g. "/src/main".
				scanFiles(new File(baseDir.getAbsolutePath() + path));
			}
		}else{
			scanFiles(baseDir);
		}
		
		System.out.println("back-end files:" + backEndFiles.size() + ";front-end files:" + frontEndFiles.size());
		// 启动写线程
		Thread writeLine = new Thread(){
			public void run() {
				// 写入后端Word
				storeDoc(new ArrayList<File>(backEndFiles),BACK_END_DOC);
				// 写入前端Word
				storeDoc(new ArrayList<File>(frontEndFiles),FRONT_END_DOC);
			};
		};
		// storeDoc draws from copies of the lists, so the records count every file
		writeLine.start();
		
		// 启动写线程
		Thread writeRecords = new Thread(){
			public void run() {
				// 记录写入行数
				storeRecords(backEndFiles);
				// 记录写入行数
				storeRecords(frontEndFiles);
			};
		};
		writeRecords.start();
		// The threads are not joined, so the printed time covers only the scan.
		long end = System.currentTimeMillis();
		System.out.println("done!!:"+(end - start));
	}
	
	/**
	 * 递归扫描目录，按后缀收集前后端源文件
	 * @param rootFile
	 */
	private static void scanFiles(File rootFile){
		// listFiles gives null for a path that is missing or not a directory, which makes the loop
		// throw NullPointerException, e.g. for a wrong core path.
		File[] files = rootFile.listFiles();
		for(File f : files){
			if(ignoreFile(f)){
				continue;
			}else if(f.isDirectory()){
				scanFiles(f);
			}else{
				// A file is added once per matching suffix and can land in both lists.
				for(String suffix : BACK_END_SUFFIX){
					if(f.getName().endsWith(suffix)){
						backEndFiles.add(f);
					}
				}
				for(String suffix : FRONT_END_SUFFIX){
					if(f.getName().endsWith(suffix)){
						frontEndFiles.add(f);
					}
				}
			}
		}
	}
	
	private static boolean ignoreFile(File f){
		// Directories are tested too, so a match skips a whole subtree; any name containing "test"
		// in any case is skipped, e.g. "LatestUtil.java".
		if(f.getName().endsWith(".git") || f.getName().toLowerCase().indexOf("test") > -1){
			return true;
		}
		// 指定正式产品集合中的文件,不写入word
		if(!isAssign && CORE_CODE_PATH.contains(f.getPath())){
			return true;
		}
		return false;
	}
	
	/**
	 * 将源文件中的java对象体或脚本函数输出到目标文档
	 * @param sourceFiles
	 * @param targetDoc
	 */
	private static void storeDoc(List<File> sourceFiles,File targetDoc){
		FileOutputStream fo = null;
		OutputStreamWriter osw = null;
		BufferedWriter bw = null;
		try {
			// 删除对应的Word文档
			targetDoc.delete();
			if (!targetDoc.exists()) {
				targetDoc.createNewFile();
			}
			fo = new FileOutputStream(targetDoc);
			osw = new OutputStreamWriter(fo);
			bw = new BufferedWriter(osw);
			
			File randomFile = null;
			// i counts copied lines and is checked only between files, so the last block can run
			// past rowLimit; the loop also stops once the list is empty.
			for(int i = 0;i < rowLimit && sourceFiles.size() > 0;){
				BufferedReader br = null;
				try {
					int randomIndex = new Random().nextInt(sourceFiles.size());
					// 0 is raised to 1 and 1 is then subtracted, so for more than one file the
					// position falls in 0..size-2, e.g. size 3 gives 0 (from 0 or 1) or 1 (from
					// 2); with one file it is 0.
					randomIndex = randomIndex == 0 ? 1 : randomIndex;
					randomFile = sourceFiles.get(randomIndex - 1);
					sourceFiles.remove(randomIndex - 1);
					br = new BufferedReader(new FileReader(randomFile));
					String line = br.readLine();
					boolean meetBody = false;
					StringBuffer sb = new StringBuffer();
					sb.append(randomFile.getName()).append(":").append("\r\n");
					// Copying starts at a line that begins at column zero with "public" and
					// contains "class", or begins with "function" or "var ", and stops after the
					// first later line that starts with "}", so only the first such block of each
					// file is kept, headed by the file name.
					while (true) {
						if (line != null) {
							// 输出public class xxx或者function xx()或者var xx
							if ((line.startsWith("public") && line.indexOf("class") > -1)
									|| line.startsWith("function") || line.startsWith("var ")
									// 或者已经读取到了java对象体
									|| meetBody) {
								meetBody = true;
								sb.append(line + "\r\n");
								i++;
								}
							// 未扫描到java对象的结束标志行，继续读取
							if (!meetBody || !line.startsWith("}")){
								line = br.readLine();
								continue;
							}
						}
						// Reaching the end of the file inside a block still writes what was
						// collected.
						if(meetBody){
							// 输出
							bw.write(sb.toString());
						}
						meetBody = false;
						break;
					}
				}finally{
					if(br != null){
						br.close();
					}
				}
			}
			
			bw.flush();
		} catch (Exception e) {
			Logger.getLogger(GenerateCode2Word4CopyRight.class).error(e.getMessage(),e);
		} finally {
			if (bw != null) {
				try {
					bw.close();
				} catch (IOException e) {
					Logger.getLogger(GenerateCode2Word4CopyRight.class).error(e.getMessage(),e);
				}
			}
		}
	}
	/**
	 * 记录源文件的总行数
	 * @param sourceFiles
	 */
	private static void storeRecords(List<File> sourceFiles){
		FileOutputStream fo = null;
		OutputStreamWriter osw = null;
		BufferedWriter bw = null;
		try {
			// 删除对应的Word文档
			RECORD_DOC.delete();
			if (!RECORD_DOC.exists()) {
				RECORD_DOC.createNewFile();
			}
			fo = new FileOutputStream(RECORD_DOC);
			osw = new OutputStreamWriter(fo);
			bw = new BufferedWriter(osw);
			
			for(File sourceFile : sourceFiles){
				BufferedReader br = null;
				try {
					br = new BufferedReader(new FileReader(sourceFile));
					String line = br.readLine();
					while (line != null) {
						// Every line is counted, blank ones included.
						totalRecords ++;
						line = br.readLine();
					};
				}finally{
					if(br != null){
						br.close();
					}
				}
			}
			StringBuffer sb = new StringBuffer();
			sb.append(totalRecords).append("\r\n");
			// 输出
			bw.write(sb.toString());
			bw.flush();
		} catch (Exception e) {
			Logger.getLogger(GenerateCode2Word4CopyRight.class).error(e.getMessage(),e);
		} finally {
			if (bw != null) {
				try {
					bw.close();
				} catch (IOException e) {
					Logger.getLogger(GenerateCode2Word4CopyRight.class).error(e.getMessage(),e);
				}
			}
		}
	}
}
