/*
 * Binds a screen-capture session: onBind enters the foreground, turns the consent result in the
 * bind intent into a MediaProjection, and mirrors the screen into an ImageReader through a virtual
 * display that lasts until unbind or until the projection stops. The returned binder runs one item
 * at a time: a ScreenEncoder thread feeds the reader's newest image as greyscale I420 into an
 * H.264 encoder and MP4 muxer, while a VoiceFacade records the audio. The voice verdict arrives on
 * the recorder thread and finishes and joins the encoder before the final response goes out, so
 * the MP4 is closed by then. Unbinding cancels the item, stops the projection and frees the
 * display.
 */
package com.veldavan.wish.evidence;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.graphics.PixelFormat;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.Image;
import android.media.ImageReader;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.veldavan.face.log.RecordService;
import com.veldavan.voice.api.IVoiceCallBack;
import com.veldavan.voice.api.VoiceFacade;
import com.veldavan.voice.api.VoiceResponse;
import com.veldavan.wish.api.WishResponse;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.HashMap;

/**
 * The screen evidence of the wish flow, bound with ACTION_INIT and the screen-capture consent's
 * result (INTENT_RESULT_CODE and its extras), the recording size (INTENT_WIDTH, INTENT_HEIGHT) and
 * the microphone settings (INTENT_AUDIO_*). It runs in the foreground with one virtual display of
 * the screen for the whole binding; per item its EvidenceProvider records the screen into an MP4
 * (H.264, FRAME_RATE frames a second) and the voice into a WAV (VoiceFacade), and answers a
 * WishResponse: in fast mode (INTENT_FAST_MODE) first msg Z7010 with the voice's verdict, then,
 * once the MP4 is final, msg Z7011.
 */
public class EvidenceService extends Service {
    /**
     * Also sets the encoder's sleep between frames: 1000 / 5 = 200 ms.
     */
    private static final int FRAME_RATE = 5;
    private static final int NOTIFICATION_ID = 7010;

    private MediaProjection projection;
    private VirtualDisplay display;
    private ImageReader reader;
    private int width;
    private int height;
    private boolean fastMode;
    private final HashMap<String, String> voiceParams = new HashMap<>();
    private final EvidenceProvider provider = new EvidenceProvider();

    @Override
    public IBinder onBind(Intent intent) {
        // Rounded down to even, e.g. 721 becomes 720, because the 4:2:0 frame halves both
        // dimensions for chroma.
        width = intent.getIntExtra("INTENT_WIDTH", 720) / 2 * 2;
        height = intent.getIntExtra("INTENT_HEIGHT", 1280) / 2 * 2;
        fastMode = intent.getBooleanExtra("INTENT_FAST_MODE", false);
        // Without this extra the voice settings stay empty and VoiceFacade uses its defaults.
        if (intent.hasExtra("INTENT_AUDIO_CHANNEL_COUNT")) {
            voiceParams.put("ext_params_channel_count", String.valueOf(intent.getIntExtra("INTENT_AUDIO_CHANNEL_COUNT", 1)));
            voiceParams.put("ext_params_bit_rate", String.valueOf(intent.getIntExtra("INTENT_AUDIO_BIT_RATE", 16)));
            voiceParams.put("ext_params_sample_rate", String.valueOf(intent.getIntExtra("INTENT_AUDIO_SAMPLE_RATE", 16000)));
            voiceParams.put("ext_params_mini_db", String.valueOf(intent.getIntExtra("INTENT_AUDIO_MINI_DB", 40)));
        }
        // Comes before getMediaProjection, which relies on the foreground state being in place.
        goForeground();
        MediaProjectionManager manager = (MediaProjectionManager) getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        // The bind intent itself is passed as the consent data, so it must carry the consent's
        // extras; a missing result code means RESULT_CANCELED and no projection.
        projection = manager.getMediaProjection(intent.getIntExtra("INTENT_RESULT_CODE", Activity.RESULT_CANCELED), intent);
        if (projection != null) {
            Handler main = new Handler(Looper.getMainLooper());
            // When the system or onUnbind stops the projection, the display and reader are freed;
            // grab then finds no reader and repeats the last frame.
            projection.registerCallback(new MediaProjection.Callback() {
                @Override
                public void onStop() {
                    releaseDisplay();
                }
            }, main);
            // Two images let acquireLatestImage drop an older one in favour of the newest.
            reader = ImageReader.newInstance(width, height, PixelFormat.RGBA_8888, 2);
            // Same size as the encoder frame, so grab can index the image by width and height;
            // callbacks run on the main thread.
            display = projection.createVirtualDisplay("dtf-wish-evidence", width, height,
                    getResources().getDisplayMetrics().densityDpi, DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR,
                    reader.getSurface(), null, main);
        } else {
            // The provider is still returned; its recordings then encode only black frames.
            RecordService.getInstance().recordEvent(4, "wishEvidence", "type", "noMediaProjection");
        }
        return provider;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Cancelled first, so the encoder thread is joined and its file dropped before the display
        // goes.
        provider.cancelRecord();
        if (projection != null) {
            projection.stop();
        }
        releaseDisplay();
        stopForeground(true);
        return false;
    }

    /**
     * The null checks make repeat calls do nothing; it runs from both the projection callback and
     * onUnbind.
     */
    private void releaseDisplay() {
        if (display != null) {
            display.release();
            display = null;
        }
        if (reader != null) {
            reader.close();
            reader = null;
        }
    }

    /** A projection may run only in a foreground service of the mediaProjection type. */
    private void goForeground() {
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notifications = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            notifications.createNotificationChannel(new NotificationChannel("dtf_wish_evidence", "Screen recording",
                    NotificationManager.IMPORTANCE_LOW));
            builder = new Notification.Builder(this, "dtf_wish_evidence");
        } else {
            builder = new Notification.Builder(this);
        }
        Notification notification = builder.setSmallIcon(android.R.drawable.presence_video_online)
                .setContentTitle("Screen recording").build();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION);
        } else {
            startForeground(NOTIFICATION_ID, notification);
        }
    }

    /** What the wish screen holds of the bound service. */
    public class EvidenceProvider extends Binder {
        /**
         * Called without a null check, so it must be set before an item's verdict arrives.
         */
        private IVoiceCallBack voiceCallBack;
        private VoiceFacade voice;
        private ScreenEncoder encoder;

        public void setVoiceCallBack(IVoiceCallBack voiceCallBack) {
            this.voiceCallBack = voiceCallBack;
        }

        public synchronized void startRecord(final String videoPath, String audioPath) {
            final ScreenEncoder screen = new ScreenEncoder(videoPath);
            encoder = screen;
            screen.start();
            // A copy, so the item's file path stays out of the shared settings.
            HashMap<String, String> params = new HashMap<>(voiceParams);
            params.put("ext_params_file_path", audioPath);
            voice = new VoiceFacade(EvidenceService.this);
            voice.startRecord("evidence", params, new IVoiceCallBack() {
                @Override
                public void onVoiceResponse(VoiceResponse response) {
                    // Fast mode sends an early Z7010 before waiting on the encoder; the Z7011
                    // response always follows.
                    if (fastMode) {
                        voiceCallBack.onVoiceResponse(wishResponse(response, videoPath, "Z7010"));
                    }
                    // Blocks this recorder thread until the encoder has ended the stream and
                    // released the MP4 muxer.
                    screen.finish();
                    voiceCallBack.onVoiceResponse(wishResponse(response, videoPath, "Z7011"));
                }
            });
        }

        /** Ends the item; its responses follow. */
        public synchronized void stopRecord() {
            // Only the voice is stopped; the encoder stops from the voice callback. Clearing voice
            // makes a second call do nothing.
            if (voice != null) {
                voice.stopRecord();
                voice = null;
            }
        }

        /** Ends the item with no response and drops its files. */
        public synchronized void cancelRecord() {
            // A cancelled voice answers nothing, so the encoder is finished and its MP4 deleted
            // here; VoiceFacade deletes the WAV.
            if (voice != null) {
                voice.cancelRecord();
                voice = null;
            }
            if (encoder != null) {
                encoder.finish();
                new File(encoder.path).delete();
                encoder = null;
            }
        }
    }

    /**
     * msg tells the phase: Z7010 for the early answer, Z7011 for the final one.
     */
    private static WishResponse wishResponse(VoiceResponse voice, String videoPath, String msg) {
        WishResponse response = new WishResponse();
        response.reason = voice.reason;
        response.voiceContent = voice.voiceContent;
        response.durationMills = voice.durationMills;
        response.evidenceContent = videoPath;
        response.msg = msg;
        return response;
    }

    /**
     * Encodes the virtual display's latest frame FRAME_RATE times a second (a blank one until the
     * screen has drawn) into an MP4.
     */
    private class ScreenEncoder extends Thread {
        /**
         * Kept so cancelRecord can delete the file.
         */
        final String path;
        private volatile boolean stopping;

        ScreenEncoder(String path) {
            super("dtf-wish-screen");
            this.path = path;
        }

        /**
         * If the wait is interrupted, the interrupt flag is restored and the thread may still be
         * running.
         */
        void finish() {
            stopping = true;
            try {
                join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }

        @Override
        public void run() {
            MediaCodec codec = null;
            MediaMuxer muxer = null;
            try {
                MediaFormat format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, width, height);
                format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible);
                // Two bits a second per pixel: 720 x 1280 gives 1,843,200 bits a second.
                format.setInteger(MediaFormat.KEY_BIT_RATE, width * height * 2);
                format.setInteger(MediaFormat.KEY_FRAME_RATE, FRAME_RATE);
                format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);
                codec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_VIDEO_AVC);
                codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
                codec.start();
                muxer = new MediaMuxer(path, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
                // I420 layout: width*height luma bytes, then two quarter-size chroma planes; 720 x
                // 1280 gives 1,382,400 bytes.
                byte[] frame = new byte[width * height * 3 / 2];
                // Chroma is set to the neutral 128 once and never written again, so the video is
                // greyscale; luma starts at 0, black.
                Arrays.fill(frame, width * height, frame.length, (byte) 128);
                int track = -1;
                long frames = 0;
                boolean ended = false;
                MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
                while (!ended) {
                    // Read once per pass so the same value decides the end-of-stream flag and the
                    // drain wait.
                    boolean last = stopping;
                    // Waits up to 10 ms; with no free buffer this pass queues no frame and the
                    // count stays.
                    int in = codec.dequeueInputBuffer(10000);
                    if (in >= 0) {
                        grab(frame);
                        ByteBuffer input = codec.getInputBuffer(in);
                        input.clear();
                        input.put(frame, 0, Math.min(frame.length, input.remaining()));
                        // Timestamps follow the frame count, not the clock: frame 7 gets 7 *
                        // 1000000 / 5 = 1,400,000 µs.
                        codec.queueInputBuffer(in, 0, input.position(), frames * 1000000 / FRAME_RATE,
                                last ? MediaCodec.BUFFER_FLAG_END_OF_STREAM : 0);
                        frames++;
                    }
                    int out;
                    // Normal passes drain without waiting; the last pass waits 10 ms per dequeue
                    // so the end-of-stream buffer can arrive.
                    while ((out = codec.dequeueOutputBuffer(info, last ? 10000 : 0)) != MediaCodec.INFO_TRY_AGAIN_LATER) {
                        // The muxer starts once the output format is known; earlier samples have
                        // no track and are dropped.
                        if (out == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                            track = muxer.addTrack(codec.getOutputFormat());
                            muxer.start();
                        } else if (out >= 0) {
                            // Codec-config buffers are skipped since the track's format already
                            // carries them.
                            if (track >= 0 && info.size > 0 && (info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0) {
                                muxer.writeSampleData(track, codec.getOutputBuffer(out), info);
                            }
                            codec.releaseOutputBuffer(out, false);
                            if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                                ended = true;
                                break;
                            }
                        }
                    }
                    // The last pass ends the loop even if the end-of-stream output has not come
                    // out yet.
                    if (last) {
                        ended = true;
                    } else {
                        // Each pass takes 200 ms plus the grab and encode time.
                        Thread.sleep(1000 / FRAME_RATE);
                    }
                }
                // Stopping a muxer that never started would throw.
                if (track >= 0) {
                    muxer.stop();
                }
            } catch (Exception e) {
                RecordService.getInstance().recordException(e);
            } finally {
                if (codec != null) {
                    codec.release();
                }
                if (muxer != null) {
                    muxer.release();
                }
            }
        }

        /** The screen's latest frame as I420 (its luma from the RGB), if one came. */
        private void grab(byte[] frame) {
            // Read once into a local because releaseDisplay on the main thread can null the field.
            ImageReader source = reader;
            Image image = source == null ? null : source.acquireLatestImage();
            // No new image leaves the previous luma in place, repeating the last frame.
            if (image == null) {
                return;
            }
            Image.Plane plane = image.getPlanes()[0];
            ByteBuffer pixels = plane.getBuffer();
            int stride = plane.getRowStride();
            // Row stride can exceed width times pixel stride because of padding, so rows are
            // addressed by stride.
            int pixel = plane.getPixelStride();
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    int at = y * stride + x * pixel;
                    int r = pixels.get(at) & 0xff, g = pixels.get(at + 1) & 0xff, b = pixels.get(at + 2) & 0xff;
                    // Studio-range BT.601 luma from RGBA bytes at offsets 0 to 2; + binds tighter
                    // than >>, so white (255, 255, 255) gives 56228 >> 8 = 219, plus 16 = 235, and
                    // black gives 16.
                    frame[y * width + x] = (byte) ((66 * r + 129 * g + 25 * b + 128 >> 8) + 16);
                }
            }
            // Closing returns the image to the reader, which holds only two.
            image.close();
        }
    }
}
