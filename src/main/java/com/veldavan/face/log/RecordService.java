package com.veldavan.face.log;

import android.os.Build;
import android.os.Process;
import android.os.SystemClock;

import com.veldavan.face.network.BizRequestProxy;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicLong;

/**
 * The event log every part of the SDK writes to. Each event becomes one comma-separated record:
 * fifteen header fields (time, sequence, level, device and thread facts), the event name at
 * index 15, then the event's key=value pairs. Records are kept until {@link #flush(boolean)}.
 */
public class RecordService {

    /** Whether the protocol asked for a local file log of the requests (set by the loading screen). */
    public static boolean NEED_FILE_LOG = false;

    private static volatile RecordService instance;

    private final List<String> records = new ArrayList<String>();
    private final AtomicLong sequence = new AtomicLong();

    private RecordService() {
    }

    public static RecordService getInstance() {
        if (instance == null) {
            synchronized (RecordService.class) {
                if (instance == null) {
                    instance = new RecordService();
                }
            }
        }
        return instance;
    }

    /** Starts a new sequence once the log settings are known; earlier records stay. */
    public void initLogEnv() {
        sequence.set(0);
    }

    public void recordEvent(int level, String event, String... keyValues) {
        StringBuilder record = new StringBuilder();
        record.append(System.currentTimeMillis()).append(',')
                .append(sequence.incrementAndGet()).append(',')
                .append(level).append(',')
                .append("Android").append(',')
                .append(clean(Build.VERSION.RELEASE)).append(',')
                .append(Build.VERSION.SDK_INT).append(',')
                .append(clean(Build.MANUFACTURER)).append(',')
                .append(clean(Build.MODEL)).append(',')
                .append(clean(Build.SUPPORTED_ABIS.length > 0 ? Build.SUPPORTED_ABIS[0] : "")).append(',')
                .append(Process.myPid()).append(',')
                .append(Process.myTid()).append(',')
                .append(clean(Thread.currentThread().getName())).append(',')
                .append(clean(Locale.getDefault().toString())).append(',')
                .append(clean(TimeZone.getDefault().getID())).append(',')
                .append(SystemClock.elapsedRealtime()).append(',')
                .append(clean(event));
        if (keyValues != null) {
            for (int i = 0; i + 1 < keyValues.length; i += 2) {
                record.append(',').append(clean(keyValues[i])).append('=').append(clean(keyValues[i + 1]));
            }
        }
        synchronized (records) {
            records.add(record.toString());
        }
    }

    public void recordException(Throwable throwable) {
        recordEvent(4, "exception", "errMsg", getStackTraceString(throwable));
    }

    /** Hands the kept records to the log upload (UploadDeviceInfos) and clears them. */
    public void flush(boolean force) {
        List<String> taken = takeRecords();
        if (!taken.isEmpty()) {
            Map<String, Object> params = new HashMap<String, Object>();
            params.put("logs", taken);
            BizRequestProxy.getInstance().zimUploadLog(params, null);
        }
    }

    List<String> takeRecords() {
        synchronized (records) {
            List<String> taken = new ArrayList<String>(records);
            records.clear();
            return taken;
        }
    }

    public static String getStackTraceString(Throwable throwable) {
        if (throwable == null) {
            return "";
        }
        StringWriter writer = new StringWriter();
        throwable.printStackTrace(new PrintWriter(writer));
        return writer.toString();
    }

    /** Keeps a value from breaking the record's fields. */
    private static String clean(String value) {
        return value == null ? "" : value.replace(',', ';').replace('\n', ' ');
    }
}
