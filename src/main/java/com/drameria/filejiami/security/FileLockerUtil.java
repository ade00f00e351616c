/*
 * Encrypts and decrypts files with DES under one fixed key, reading a source path and writing a
 * destination path. encryOption and decryOption check that the source exists. They send small
 * names ending in txt to a single-pass CBC route with a fixed IV, and everything else to a chunked
 * route that ciphers each piece on its own. The two routes write different formats, so a file must
 * be decrypted by the route that encrypted it, and the size tests in the two entry points line up
 * so that it is. The helpers report failure by returning false rather than throwing.
 */
package com.drameria.filejiami.security;

import com.drameria.filejiami.util.Logger;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.Key;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * DES 文件加密、解密工具
 */

public class FileLockerUtil {

    /**
     * Both CBC helpers use this same fixed IV; a different IV at decryption would garble the first
     * block.
     */
    private static byte[] iv = {1,2,3,4,5,6,7,8};//定义了的向量

    /**
     * 加密工具类：4个步骤
     * 1.KEY:
     * 2.算法：DES，初始化参数
     * 3.Cipher：加密类（编码），初始化对象
     * 4.读写文件：对byte[]的数组加密
     * doFinal(byte[])
     */

//加密密匙
    private static final String KEY = "CHANGEME";
//定义算法
    private static final String ALG = "DES";
    //文件大小，文件大小小于一定大小选用别的加密方式
    private static final long FILE_SIZE = 5 * 1024;// 5kb

    /**
     * 文件加密
     */
    public static boolean encryOption(String sourceFile,String desFile) throws Exception{
        File rawFile = new File(sourceFile);
        if (!rawFile.exists()) {
            throw new Exception("文件不存在");
        }
        boolean flag = true;
        // The suffix test has no dot and runs on the trimmed, lower-cased path, so any name ending
        // in txt, in any case, matches.
        if (sourceFile.trim().toLowerCase().endsWith("txt")){
            //如果是txt文件
            long length = rawFile.length();
            Logger.i("LENGTH:"+length);
            // Only files strictly below 5120 bytes use CBC; e.g. a 5119-byte file pads to 5120,
            // which decryOption's <= test sends back to CBC, while a 5120-byte file takes the
            // chunked route.
            if (length < FILE_SIZE){
                //文件比较小，采用另一种加密方式
                flag = encryTxtOption(sourceFile,desFile);
            }else {
                //文件比较大，用普通方式加密
                flag = encryOtherOption(sourceFile,desFile);
            }
        }else {
            flag = encryOtherOption(sourceFile,desFile);
        }
        return flag;
    }

    /**
     * 文件加密
     * 实现普通文件加密
     */
    public static boolean encryOtherOption(String sourceFile,String desFile){
        boolean flag = true;
        BufferedInputStream bis = null;
        BufferedOutputStream bos = null;
        try {
            byte[] buffer = new byte[1024];
            int len;
            //源文件
            bis = new BufferedInputStream(new FileInputStream(new File
                    (sourceFile)), 8192);
            //目标文件
            bos = new BufferedOutputStream(new FileOutputStream
                    (new File(desFile)), 8192);
            // Each read is finished with its own doFinal, so every chunk is a standalone
            // ciphertext; e.g. with full reads a 2500-byte file goes in as 1024, 1024 and 452
            // bytes and comes out as 1032, 1032 and 456, 2520 in all.
            while( (len = bis.read(buffer)) != -1){
                //写操作
                //1.获取Key(算法)
                Key key = getKey(KEY.getBytes(), ALG);
                //2.创建一个加密器
                Cipher cipher = Cipher.getInstance("DES");
                //3.初始化加密器
                cipher.init(Cipher.ENCRYPT_MODE, key);
                byte[] encrypt = cipher.doFinal(buffer, 0, len);
                //4.写到目标文件，连同填充（每块多出1至8个字节）
                bos.write(encrypt);
            }
        }catch (Exception e){
            e.printStackTrace();
            // Any failure, such as a missing file or a cipher error, becomes false; bytes already
            // written stay in desFile because bos is still closed below.
            flag = false;
        }finally {
            if (bis != null){
                try {
                    bis.close();
                } catch (IOException e) {
                }
            }
            if (bos != null){
                try {
                    bos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return flag;
    }

    /**
     * TXT文件加密
     */
    public static boolean encryTxtOption(String sourceFile,String desFile){
        boolean flag = true;
        BufferedInputStream bis = null;
        BufferedOutputStream bos = null;
        try {
            bis = new BufferedInputStream(new FileInputStream(new File
                    (sourceFile)), 8192);
            bos = new BufferedOutputStream(new FileOutputStream
                    (new File(desFile)), 8192);
            //服务于CBC模式，加密、解密需要同一个秘钥，密匙一样，算法一样
            IvParameterSpec iv1 = new IvParameterSpec(iv);
            SecretKeySpec key = new SecretKeySpec(KEY.getBytes(), ALG);
            Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
            // The whole file is held in one array and enciphered with a single doFinal, so memory
            // use grows with file size.
            byte[] rBuffer=new byte[bis.available()];
            bis.read(rBuffer);
            cipher.init(Cipher.ENCRYPT_MODE, key,iv1); //这时的加密解密工具已经有了IV向量
            // The output length is the input rounded up to the next multiple of 8, always adding 1
            // to 8 bytes; e.g. 100 bytes become 104.
            byte[] raw = cipher.doFinal(rBuffer);
            bos.write(raw); //文件流写入字节数组
        }catch (Exception e){
            e.printStackTrace();
            flag = false;
        }finally {
            if (bis != null){
                try {
                    bis.close();
                } catch (IOException e) {
                }
            }
            if (bos != null){
                try {
                    bos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return flag;
    }

    /**
     * 文件解密：
     * 1.选中文件（判断类型）
     * 2.KEY,拿到密匙
     * 3，Cipher解密类
     * 4.读写文件，doFinal()
     */
    public static boolean decryOption(String sourceFile,String desFile) throws Exception{
        File file = new File(sourceFile);
        if (!file.exists()){
            throw new Exception("文件不存在");
        }
        boolean flag = true;
        // Routing uses the encrypted file's own name, so a CBC-encrypted txt file is decrypted by
        // the right route only if that name still ends in txt.
        if (sourceFile.trim().toLowerCase().endsWith("txt")) {
            //如果是txt文件
            long length = file.length();
            Logger.i("LENGTH:"+length);
            // Chunked output of a txt source is at least 5160 bytes, since 5120 input bytes make
            // five 1032-byte pieces, so it never passes this test and goes to decryOtherOption.
            if (length <= FILE_SIZE){
                //文件比较小（CBC加密后最多5120字节），采用另一种解密方式
                flag = decryTxtOption(sourceFile,desFile);
            }else {
                //文件比较大，用普通方式解密
                flag = decryOtherOption(sourceFile,desFile);
            }
        }else {
            //用普通方式解密
            flag = decryOtherOption(sourceFile,desFile);
        }
        return flag;
    }

    /**
     * 解密普通文件
     */
    public static boolean decryOtherOption(String sourceFile,String desFile){
        boolean flag = true;
        BufferedInputStream bis = null;
        BufferedOutputStream bos = null;
        try {
            byte[] buffer = new byte[1024 + 8];//加密时每1024字节的块带8字节填充
            int len;
            //源文件
            bis = new BufferedInputStream(new FileInputStream(new File
                    (sourceFile)), 8192);
            //目标文件
            bos = new BufferedOutputStream(new FileOutputStream
                    (new File(desFile)), 8192);
            // Each read must cover exactly one piece written by encryOtherOption: 1032 bytes for
            // every full chunk, with a shorter final piece, e.g. 456 bytes for a 452-byte tail.
            while( (len = bis.read(buffer)) != -1){
                //写操作
                //1.获取Key(算法)
                Key key = getKey(KEY.getBytes(), ALG);
                //2.创建一个解密器，加密类和解密类一样
                Cipher cipher = Cipher.getInstance("DES");
                //3.初始化解密器
                cipher.init(Cipher.DECRYPT_MODE, key);
                byte[] decrypt = cipher.doFinal(buffer, 0, len);
                //4.写到目标文件
                bos.write(decrypt);
            }
        }catch (Exception e){
            e.printStackTrace();
            flag = false;
        }finally {
            if (bis != null){
                try {
                    bis.close();
                } catch (IOException e) {
                }
            }
            if (bos != null){
                try {
                    bos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return flag;
    }

    /**
     * 解密txt文件
     */
    public static boolean decryTxtOption(String sourceFile,String desFile){
        boolean flag = true;
        BufferedInputStream bis = null;
        BufferedOutputStream bos = null;
        try {
            //源文件
            bis = new BufferedInputStream(new FileInputStream(new File
                    (sourceFile)), 8192);
            //目标文件
            bos = new BufferedOutputStream(new FileOutputStream
                    (new File(desFile)), 8192);
            IvParameterSpec iv1 = new IvParameterSpec(iv);
            SecretKeySpec key = new SecretKeySpec(KEY.getBytes(), ALG);
            Cipher cipher=Cipher.getInstance("DES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, key,iv1); //这时的加密解密工具已经有了IV向量
            // The whole encrypted file is read at once; with the wrong key or IV, or a length that
            // is not a multiple of 8, doFinal throws and the method returns false.
            byte[] rBuffer=new byte[bis.available()];//存放加密文件字节数
            bis.read(rBuffer);//读取加密文件
            byte[] raw = cipher.doFinal(rBuffer);//调用doFinal方法解密
            bos.write(raw);//将解密后的文件写入流中
        }catch (Exception e){
            e.printStackTrace();
            flag = false;
        }finally {
            if (bis != null){
                try {
                    bis.close();
                } catch (IOException e) {
                }
            }
            if (bos != null){
                try {
                    bos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return flag;
    }

    /**
     * 按算法生成对应长度的密匙，不支持的算法返回null
     */
    public static Key getKey(byte[] secretKey,String algorithm){
        byte[] key = null;
        SecretKeySpec secretKeySpec = null;
        // The key length is 8 bytes for DES, 24 for DESede and 16 for AES.
        if (algorithm.equals("DES") || algorithm.equals("DESede") || algorithm.equals("AES")){
            if (algorithm.equals("DES")){
                key = new byte[8];
            }else {
                if (algorithm.equals("DESede")){
                    key = new byte[24];
                }else {
                    key =new byte[16];
                }
            }
            //对密匙进行遍历
            for (int i = 0, j = 0; i < key.length; i++, j++) {
                if (j > secretKey.length-1){
                    j = 0;
                }
                key[i] = secretKey[j];
            }
            secretKeySpec = new SecretKeySpec(key, algorithm);
        }
        return secretKeySpec;
    }
}
