// Stand-in for the app-update downloader library's file-hash helper (library not served).
package com.azhon.appupdate.d;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class d {
    /** The file's MD5 in hex; leading zeros drop. */
    public static String a(File file) {
        try {
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            InputStream in = new FileInputStream(file);
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                md5.update(buffer, 0, n);
            }
            in.close();
            return new BigInteger(1, md5.digest()).toString(16);
        } catch (IOException | NoSuchAlgorithmException e) {
            return "";
        }
    }
}
