/*
 * Downloads one file over HTTP into a folder and checks it against an expected MD5, on the calling
 * thread. downloadFileSync runs the tries: each calls download, which streams the response body
 * into the file, then fileMd5 hashes what was written so it can be compared.
 */
package com.veldavan.face.utils;

import android.text.TextUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;

public class DownloadUtil {

    /**
     * GETs url into dirPath/fileName. The file must have the given md5 when one is given; a
     * failed try is repeated retryCount more times. True when the file is there; a failed
     * download leaves no file behind.
     */
    public static boolean downloadFileSync(String url, String dirPath, String fileName, String md5, int retryCount) {
        File dir = new File(dirPath);
        dir.mkdirs();
        File file = new File(dir, fileName);
        // With retryCount 1 the loop runs for i=0 and i=1, so two tries in all; a negative count
        // makes no try and returns false.
        for (int i = 0; i <= retryCount; i++) {
            // A null or empty md5 skips the check. fileMd5 gives null when the file can't be read,
            // which never matches, so that try counts as failed.
            if (download(url, file) && (TextUtils.isEmpty(md5) || md5.equalsIgnoreCase(fileMd5(file)))) {
                return true;
            }
            // Removes a partial or mismatched file before the next try, so the final false leaves
            // nothing behind.
            file.delete();
        }
        return false;
    }

    private static boolean download(String url, File file) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(20000);
            // Any status but 200 fails before the file is opened.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return false;
            }
            // FileOutputStream truncates the file, so bytes from an earlier try never mix in.
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                }
            }
            return true;
        } catch (Exception e) {
            return false;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private static String fileMd5(File file) {
        try (InputStream in = new java.io.FileInputStream(file)) {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                digest.update(buffer, 0, n);
            }
            // %032x keeps leading zeros, so a digest whose first byte is 0x0a still gives 32 hex
            // digits starting "0a".
            return String.format("%032x", new BigInteger(1, digest.digest()));
        } catch (Exception e) {
            return null;
        }
    }
}
