package com.veldavan.face.utils;

import com.veldavan.face.log.RecordService;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

/**
 * Local debug log of the requests and answers, one file per certify in the app's cache folder
 * (java.io.tmpdir on Android), written only when the protocol asks for it.
 */
public class LogUtils {

    public static boolean needLog() {
        return RecordService.NEED_FILE_LOG;
    }

    public static void save(String zimId, String action, String content) throws IOException {
        File dir = new File(System.getProperty("java.io.tmpdir"), "dtf/log");
        dir.mkdirs();
        FileWriter writer = new FileWriter(new File(dir, zimId + ".log"), true);
        try {
            writer.write(System.currentTimeMillis() + " " + action + " " + content + "\n");
        } finally {
            writer.close();
        }
    }
}
