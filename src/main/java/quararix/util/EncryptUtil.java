/*
 * Provides static helpers for MD5 hashing, hex conversion of byte arrays, and DES and AES string
 * encryption. The DES and AES calls go straight to Bootstrap, which also supplies the encrypt and
 * decrypt ciphers. The class is also a small Swing tool: main builds the frame, and go wires one
 * button that picks a .dmp file. The file is stream-decrypted with the cipher from
 * getDecryptCipher into a sibling file with .zip appended. Two private round-trip checks run
 * sample strings through the helpers.
 */
package quararix.util;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.CipherInputStream;
import javax.crypto.NoSuchPaddingException;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.filechooser.FileFilter;

import org.apache.log4j.Logger;

import quararix.Bootstrap;

public class EncryptUtil extends JFrame{
	/**
	 * Private, so outside code uses the static helpers, and only main creates a frame instance.
	 */
	private EncryptUtil(){

	}
	
	/**
	 * Returns the 32-character lowercase hex form of the 16-byte MD5 digest of the string's bytes.
	 * Returns null for null input, or when MD5 is unavailable, in which case the error is logged.
	 */
	public static String encryptMD5(String str) {
		String result=null;
		try {  
			if(str==null){
				return null;
			}
			MessageDigest md = MessageDigest.getInstance("MD5");  
			md.update(str.getBytes());  
			byte[] bt = md.digest();  
			result = byte2hex(bt);
	    } catch (NoSuchAlgorithmException e) {  
	    	Logger.getLogger(EncryptUtil.class).error(e.getMessage(), e);
	    } 
		return result;  
	}

	public static String encryptDES(String str) {
		return Bootstrap.enDES(str);
	}

	public static String encryptAES(String str, String key, String privider) {
	  	return Bootstrap.enAES(str, key, privider);
	}
	
	public static javax.crypto.Cipher getEncryptCipher() throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException {
		return Bootstrap.getEncryptCipher();
	}
	

	public static String decryptDES(String str) {
	  	return Bootstrap.deDES(str);
	}

	public static String decryptAES(String str, String key, String privider) {
	  	return Bootstrap.doAES(str, key, privider);
	}
	
	public static javax.crypto.Cipher getDecryptCipher() throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException {
		return Bootstrap.getDecryptCipher();
	}
	
	/**
	 * Formats each byte as two lowercase hex digits. Masking with 0xFF drops sign extension, so
	 * byte -1 gives "ff" rather than "ffffffff". A single digit such as "a" for 10 is padded to
	 * "0a", and an empty array yields "".
	 */
	static public String byte2hex(byte[] b) {// 二进制转字符串   

	    StringBuilder sb = new StringBuilder();

	    String stmp="";
		for (int n = 0; n < b.length; n++) {
			stmp = Integer.toHexString(b[n] & 0XFF);
			if (stmp.length() == 1){
				sb.append('0');
			}
			sb.append(stmp);
		}
		return sb.toString();
	  }

	  static public byte[] hex2byte(String s) {// 字符串转二进制   
		  byte[] ret = new byte[s.length() / 2];

		  for (int i = 0; i < s.length();) {

			  char ch1 = s.charAt(i);
			  i++;
			  char ch2 = s.charAt(i);
			  // Expects an even-length string of hex pairs. After the first increment i points at
			  // the pair's second digit, which is odd, so i / 2 is the byte index. For example,
			  // "ff" at positions 2 and 3 gives i = 3 and index 1.
			  int x = Integer.decode("0x" + ch1 + ch2).intValue();
			  // Values above 127 wrap to a negative byte on the cast, so "ff" stores -1.
			  if (x > 127) {
				  ret[(i / 2)] = ((byte)((x | 0xFFFFFF00) & 0xFF));
			  }else {
				  ret[(i / 2)] = ((byte)x);
			  }
			  i++;
		  }
		  return ret;
	  }

	public static void main(String[] args) throws Exception {
		new EncryptUtil().go();
	}
	
	public void go(){
		this.setTitle("DMP文件转换");
		JButton button = new JButton("转换");
		button.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e) {
				JFileChooser chooser = new JFileChooser();
				chooser.setFileFilter(new FileFilter(){
					public String getDescription() {
						return "DMP文件";
					}
					public boolean accept(File f) {
						return f.isDirectory() || f.getName().endsWith(".dmp");
					}
				});
				// Only an approved selection goes on, and cancelling does nothing.
				if(chooser.showOpenDialog(EncryptUtil.this) == JFileChooser.APPROVE_OPTION){
					File file = chooser.getSelectedFile();
					FileInputStream fis = null;
					FileOutputStream fos = null;
					CipherInputStream in = null;
					try{
						// A selected name that does not exist on disk is skipped with no output
						// file.
						if(file.exists()){
							File newFile = new File(file.getParentFile(), file.getName() + ".zip");
							fis = new FileInputStream(file);
							fos = new FileOutputStream(newFile);
							in = new CipherInputStream(fis, getDecryptCipher());                        
							byte[] buff = new byte[4096];
							int readed;
							// Copies decrypted bytes in 4096-byte chunks until the stream reports
							// no more data.
							while((readed = in.read(buff)) > 0){
								fos.write(buff, 0, readed);
							}
						}
					}
					catch(Exception ex){
						// Inside the anonymous listener this.getClass() is the listener class, so
						// the logger is named after it. The message is also shown in a dialog.
						Logger.getLogger(this.getClass()).error(ex.getMessage(),ex);
						JOptionPane.showMessageDialog(EncryptUtil.this, ex.getMessage());
					}
					finally{
						// Each stream is closed on its own and its close failure ignored, so one
						// failing close does not skip the others.
						if(fos != null){
							try {
								fos.close();
							} catch (IOException e1) {
							}
						}
						if(in != null){
							try {
								in.close();
							} catch (IOException e1) {
							}
						}
						if(fis != null){
							try {
								fis.close();
							} catch (IOException e1) {
							}
						}						
					}
				}
			}
		});
		this.getContentPane().add(button);
		this.setBounds(100, 100, 200, 100);
		this.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		this.setVisible(true);
	}
	
	/**
	 * Round-trips each sample, including null and "", through encryptDES and decryptDES. It
	 * expects null back for null and an equal string otherwise. It then checks that a fixed hex
	 * string is the encryption of "admin" and decrypts back to it.
	 */
	private static void testDES() {
		try {
			String[] ss = { "Hello abcDeF0123456789 DEs", null, "", "!@#$%^&*()_+" };
			for (String s0 : ss) {
				Logger.getLogger(EncryptUtil.class).info("加密前的字符串："+s0);
				String encryptStr = encryptDES(s0);
				Logger.getLogger(EncryptUtil.class).info("加密后的字符串："+ encryptStr);
				String s1 = decryptDES(encryptStr);
				Logger.getLogger(EncryptUtil.class).info("解密后的字符串："+s1);
				boolean isOk=false;
				if(s0==null)
					isOk=s1==null;
				else
					isOk=s0.equals(s1);
				if(isOk){
					Logger.getLogger(EncryptUtil.class).info("test ok!   \n");
				}
				else{
					System.err.println("test fail. \n");
				}
			}
			String s1 = "admin";
			String s2 = "88d4e28e766e38cc";
			Logger.getLogger(EncryptUtil.class).info(Boolean.valueOf(s2.equals(encryptDES(s1))));
			Logger.getLogger(EncryptUtil.class).info(Boolean.valueOf(s1.equals(decryptDES(s2))));
		} 
		catch (Exception e) {
			Logger.getLogger(EncryptUtil.class).error(e.getMessage(), e);
		}
	}

	/**
	 * Runs the same round trip as testDES but through the AES helpers with a fixed provider name
	 * and key, printing to the console.
	 */
	private static void testAES() {
		try {
			String provider="SunJCE";
			String[] ss = { "Hello abcDeF0123456789 DEs", null, "", "!@#$%^&*()_+" };
			String key="88b772f3-2357-4b4c-84cc-f2fca99f996e";
			for (String s0 : ss) {
				System.out.println("加密前的字符串："+s0);
				String encryptStr = encryptAES(s0,key,provider);
				System.out.println("加密后的字符串："+ encryptStr);
				String s1 = decryptAES(encryptStr,key,provider);
				System.out.println("解密后的字符串："+s1);
				boolean isOk=false;
				if(s0==null)
					isOk=s1==null;
				else
					isOk=s0.equals(s1);
				if(isOk){
					System.out.println("test ok!   \n");
				}
				else{
					System.err.println("test fail. \n");
				}
			}
		} 
		catch (Exception e) {
			e.printStackTrace();
		}
	}	
}
