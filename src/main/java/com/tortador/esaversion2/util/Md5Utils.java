/*
 * Hashes a string with MD5 and returns the 16-byte digest as 32 lowercase hex characters, or null
 * if MD5 is unavailable.
 */
package com.tortador.esaversion2.util;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Md5Utils {

    public static String md5Hex(String str){

        byte[] digest = new byte[0];

        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            // getBytes() uses the platform's default charset, so the hash of non-ASCII text
            // depends on that charset.
            md.update(str.getBytes());
            digest = md.digest();

        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            return null;
        }

        StringBuffer hexString = new StringBuffer("");
        //把摘要转换成十六进制的字符串形式
        for (int i = 0; i<digest.length; i++){
            int v = digest[i];
            if (v < 0){
                v += 256;
            }
            // Padding with a zero keeps two digits per byte, for example 0x0a becomes "0a", so the
            // output is always 32 characters long.
            if (v < 16){
                hexString.append("0");
            }
            hexString.append(Integer.toHexString(v));
        }
        return hexString.toString();
    }
}
