package com.drameria.filejiami.util;

import android.util.Log;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MD5EncodeUtil {
	
    /**
     * 获取加密串
     */
    public static String getMd5Value(String str){
		String md5Value = "";
		try { 
			MessageDigest md = MessageDigest 
		 	.getInstance("MD5"); 
			md.update(str.getBytes()); 
			StringBuffer buf = new StringBuffer(); 
			byte[] b = md.digest(); 
			int i; 
			for (int offset = 0; offset < b.length; offset++) { 
				i = b[offset]; 
				if (i < 0) i += 256; 
				if (i < 16) buf.append("0"); 
				buf.append(Integer.toHexString(i)); 
			} 
			//32位 
			md5Value = buf.toString();
		}
		catch (NoSuchAlgorithmException e) { 
			e.printStackTrace();
		}
		return md5Value;
    }
    
	/** * 验证两个字符串是否相等 * */
	public static boolean equal(String str1, String str2) {
		String val1 = getMd5Value(str1.trim());
		String val2 = getMd5Value(str2.trim());
		Log.i("WH", str1+"/"+val1+ "---------" +str2+"/"+val2);
		return val1.equals(val2);
	}	
  
}
