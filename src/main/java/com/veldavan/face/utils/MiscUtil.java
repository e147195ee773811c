package com.veldavan.face.utils;

import android.content.Context;
import android.util.Base64;

import com.alibaba.fastjson.JSON;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Small conversions used across the SDK.
 */
public class MiscUtil {

    /** Null when the text is not JSON of that shape. */
    public static <T> T json2Object(String json, Class<T> clazz) {
        try {
            return JSON.parseObject(json, clazz);
        } catch (Exception e) {
            return null;
        }
    }

    public static String object2Json(Object object) {
        return JSON.toJSONString(object);
    }

    public static String base64Encode(byte[] content) {
        return Base64.encodeToString(content, Base64.NO_WRAP);
    }

    /** The UTF-8 bytes of the text, base64-encoded. */
    public static String base64Encode(String content) {
        return base64Encode(content.getBytes(StandardCharsets.UTF_8));
    }

    /** OSS object name of an upload: prefix "P", name "face" and type "jpeg" give "P_face.jpeg". */
    public static String genOssFileName(String prefix, String name, String type) {
        return prefix + "_" + name + "." + type;
    }

    /** The whole file, or null when the path is null or the file can't be read. */
    public static byte[] readFileContent(String path) {
        if (path == null) {
            return null;
        }
        try {
            return Files.readAllBytes(new File(path).toPath());
        } catch (Exception e) {
            return null;
        }
    }

    /** Lower-case hex MD5 of the file, or null when it can't be read. */
    public static String getFileMd5(String path) {
        byte[] content = readFileContent(path);
        if (content == null) {
            return null;
        }
        try {
            StringBuilder md5 = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(content)) {
                md5.append(String.format("%02x", b));
            }
            return md5.toString();
        } catch (NoSuchAlgorithmException e) {
            return null;
        }
    }

    /** An asset as UTF-8 text, or null when it is missing. */
    public static String readAssetsFile(Context context, String fileName) {
        try {
            return InputStreamUtils.input2String(context.getAssets().open(fileName));
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Where "lib" + name + ".so" is mapped in this process, or null: a library that failed to load
     * (loadError) may already be loaded, e.g. by another class loader.
     */
    public static String getLoadedSoPath(String name, Throwable loadError) {
        try {
            for (String line : Files.readAllLines(new File("/proc/self/maps").toPath())) {
                int index = line.indexOf('/');
                if (index >= 0 && line.endsWith("/lib" + name + ".so")) {
                    return line.substring(index);
                }
            }
        } catch (Exception e) {
        }
        return null;
    }
}
