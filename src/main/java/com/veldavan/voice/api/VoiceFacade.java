/*
 * Captures microphone audio with AudioRecord on a background thread, writing raw 16-bit samples
 * behind a 44-byte placeholder that becomes the WAV header when recording ends. stopRecord and
 * cancelRecord only set volatile flags that the thread checks between reads. The thread then
 * releases the recorder, finishes or deletes the file, and picks the verdict from the byte count
 * and the summed squared samples. The flags are never cleared, so an instance serves one
 * recording.
 */
package com.veldavan.voice.api;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import com.veldavan.face.log.RecordService;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.HashMap;

/**
 * Records the microphone into a WAV file (16-bit PCM) on its own thread and judges it when
 * stopped: Z7006 under a second, Z7007 over a minute (the recording stops there), Z7008 when its
 * volume stays under the minimum, Z7015 when the microphone can't be had, Z7000 otherwise.
 * <p>
 * ext: ext_params_channel_count, ext_params_sample_rate, ext_params_mini_db (the volume in dB of
 * the 16-bit samples' mean square), ext_params_file_path; the samples are 16-bit whatever
 * ext_params_bit_rate says.
 */
public class VoiceFacade {
    public static final long MIN_MILLS = 1000;
    public static final long MAX_MILLS = 60000;
    private static final int DEFAULT_SAMPLE_RATE = 16000;
    private static final int DEFAULT_MIN_DB = 40;

    /**
     * Shared by every instance; only its cache directory is used.
     */
    private static Context appContext;

    private final Context context;
    private volatile boolean stopped;
    private volatile boolean cancelled;

    /** Readies the module once: recordings without a path go to the app's cache. */
    public static synchronized void install(Context context) {
        // Only the first call counts; later contexts are ignored.
        if (appContext == null) {
            appContext = context.getApplicationContext();
        }
    }

    public VoiceFacade(Context context) {
        this.context = context;
    }

    public void startRecord(String bizId, HashMap<String, String> ext, final IVoiceCallBack callBack) {
        // Values go through Integer.parseInt, so a non-numeric one throws out of startRecord with
        // no callback; ext itself must not be null.
        final int channels = number(ext, "ext_params_channel_count", 1);
        final int sampleRate = number(ext, "ext_params_sample_rate", DEFAULT_SAMPLE_RATE);
        final int minDb = number(ext, "ext_params_mini_db", DEFAULT_MIN_DB);
        String path = ext.get("ext_params_file_path");
        if (path == null) {
            Context base = appContext != null ? appContext : context;
            path = new File(base.getCacheDir(), "voice_" + bizId + ".wav").getAbsolutePath();
        }
        final String filePath = path;
        // Only 2 selects stereo; any other count records mono.
        int channelMask = channels == 2 ? AudioFormat.CHANNEL_IN_STEREO : AudioFormat.CHANNEL_IN_MONO;
        // At least a tenth of a second of audio: 16000 Hz mono gives 16000 * 1 * 2 / 10 = 3200
        // bytes, unless the platform minimum is larger.
        int bufferSize = Math.max(AudioRecord.getMinBufferSize(sampleRate, channelMask, AudioFormat.ENCODING_PCM_16BIT),
                sampleRate * channels * 2 / 10);
        final AudioRecord record;
        try {
            record = new AudioRecord(MediaRecorder.AudioSource.MIC, sampleRate, channelMask,
                    AudioFormat.ENCODING_PCM_16BIT, bufferSize);
            // The constructor can return an unusable recorder instead of throwing, so its state is
            // checked.
            if (record.getState() != AudioRecord.STATE_INITIALIZED) {
                record.release();
                answer(callBack, "Z7015", filePath, 0);
                return;
            }
            record.startRecording();
            if (record.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
                record.release();
                answer(callBack, "Z7015", filePath, 0);
                return;
            }
        } catch (Exception e) {
            RecordService.getInstance().recordException(e);
            answer(callBack, "Z7015", filePath, 0);
            return;
        }
        final byte[] buffer = new byte[bufferSize];
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                long byteRate = (long) sampleRate * channels * 2;
                // One second past the limit, so a recording that runs on measures over MAX_MILLS
                // and is judged Z7007: at 32000 bytes a second the cap is 1,952,000 bytes.
                long maxBytes = byteRate * MAX_MILLS / 1000 + byteRate;
                long bytes = 0;
                double squares = 0;
                try (RandomAccessFile out = new RandomAccessFile(filePath, "rw")) {
                    out.setLength(0);
                    out.write(new byte[44]);
                    while (!stopped && bytes <= maxBytes) {
                        int read = record.read(buffer, 0, buffer.length);
                        if (read < 0) {
                            break;
                        }
                        for (int k = 0; k + 1 < read; k += 2) {
                            // Little-endian sample: bytes 0x10 and 0xFF give (short) 0xFF10 =
                            // -240.
                            int sample = (short) ((buffer[k] & 0xff) | (buffer[k + 1] << 8));
                            squares += (double) sample * sample;
                        }
                        out.write(buffer, 0, read);
                        bytes += read;
                    }
                    record.stop();
                    record.release();
                    // A cancelled take gets no callback; the file is closed before deletion, and
                    // the second close by try-with-resources has no effect.
                    if (cancelled) {
                        out.close();
                        new File(filePath).delete();
                        return;
                    }
                    writeHeader(out, sampleRate, channels, bytes);
                } catch (IOException e) {
                    RecordService.getInstance().recordException(e);
                    answer(callBack, "Z7014", filePath, 0);
                    return;
                }
                // E.g. 48000 bytes at 32000 bytes a second give 1500 ms.
                long mills = bytes * 1000 / byteRate;
                // Decibels of the mean square per sample: a steady amplitude of 100 gives 10 *
                // log10(10000) = 40, which passes the default minimum of 40.
                double db = bytes < 2 || squares == 0 ? 0 : 10 * Math.log10(squares / (bytes / 2));
                // Checked in order, so a too-short take is Z7006 even when it is also quiet.
                String reason = mills < MIN_MILLS ? "Z7006" : mills > MAX_MILLS ? "Z7007" : db < minDb ? "Z7008" : "Z7000";
                RecordService.getInstance().recordEvent(2, "voiceRecord", "reason", reason,
                        "mills", String.valueOf(mills), "db", String.valueOf((int) db));
                answer(callBack, reason, filePath, mills);
            }
        }, "dtf-voice");
        thread.start();
    }

    /** Ends the recording; its verdict follows. */
    public void stopRecord() {
        // The thread sees the flag only after its current read returns, so up to one more buffer
        // is kept.
        stopped = true;
    }

    /** Ends the recording with no verdict and drops its file. */
    public void cancelRecord() {
        // cancelled is set before stopped, so a thread leaving the loop always sees it.
        cancelled = true;
        stopped = true;
    }

    private static void answer(IVoiceCallBack callBack, String reason, String path, long mills) {
        VoiceResponse response = new VoiceResponse();
        response.reason = reason;
        response.voiceContent = path;
        response.durationMills = mills;
        callBack.onVoiceResponse(response);
    }

    private static int number(HashMap<String, String> ext, String key, int otherwise) {
        String value = ext.get(key);
        return value == null ? otherwise : Integer.parseInt(value);
    }

    /**
     * RandomAccessFile writes big-endian, hence reverseBytes for the WAV's little-endian fields;
     * block align is channels * 2, e.g. 2 for mono.
     */
    private static void writeHeader(RandomAccessFile out, int sampleRate, int channels, long dataBytes) throws IOException {
        out.seek(0);
        out.writeBytes("RIFF");
        // 36 is the 44-byte header minus the 8 bytes of "RIFF" and this field.
        out.writeInt(Integer.reverseBytes((int) (36 + dataBytes)));
        out.writeBytes("WAVEfmt ");
        out.writeInt(Integer.reverseBytes(16));
        out.writeShort(Short.reverseBytes((short) 1));
        out.writeShort(Short.reverseBytes((short) channels));
        out.writeInt(Integer.reverseBytes(sampleRate));
        out.writeInt(Integer.reverseBytes(sampleRate * channels * 2));
        out.writeShort(Short.reverseBytes((short) (channels * 2)));
        out.writeShort(Short.reverseBytes((short) 16));
        out.writeBytes("data");
        out.writeInt(Integer.reverseBytes((int) dataBytes));
    }
}
