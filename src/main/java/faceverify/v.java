package faceverify;

import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.SoundPool;

import com.veldavan.face.ToygerConfig;
import com.veldavan.face.log.RecordService;

import java.io.File;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The spoken tips: a is the player, b the sound id of each loaded tip name, c the tip that should
 * sound now (it plays as soon as it has loaded), e the ids that finished loading.
 */
public class v {
    public static SoundPool a;
    public static final Map<String, Integer> b = new HashMap<String, Integer>();
    public static String c;
    public static final Collection<Integer> e = ConcurrentHashMap.newKeySet();
    private static int stream;

    public static void a() {
        a = new SoundPool.Builder().setMaxStreams(1)
                .setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_ASSISTANCE_ACCESSIBILITY).build())
                .build();
        a.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
            @Override
            public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
                if (status != 0) {
                    return;
                }
                e.add(sampleId);
                Integer current = b.get(c);
                if (current != null && current == sampleId) {
                    a(sampleId);
                }
            }
        });
    }

    /**
     * Loads the tip name.mp3 from the asset folder dir (isFile false) or the folder dir
     * (isFile true).
     */
    public static void a(String dir, String name, boolean isFile) {
        try {
            int soundId;
            if (isFile) {
                soundId = a.load(dir + File.separator + name + ".mp3", 1);
            } else {
                AssetFileDescriptor fd = ToygerConfig.getInstance().getContext().getAssets().openFd(dir + name + ".mp3");
                soundId = a.load(fd, 1);
            }
            b.put(name, soundId);
        } catch (Exception ex) {
            RecordService.getInstance().recordException(ex);
        }
    }

    /** Whether the downloaded <cacheDir>/dtf/face-audio/name.mp3 has content. */
    public static boolean a(String name) {
        File file = new File(ToygerConfig.getInstance().getContext().getCacheDir(), "dtf/face-audio/" + name + ".mp3");
        return file.length() > 0;
    }

    public static void a(int soundId) {
        stream = a.play(soundId, 1f, 1f, 1, 0, 1f);
    }

    /** Stops the tip that is sounding. */
    public static void b() {
        if (a != null && stream != 0) {
            a.stop(stream);
            stream = 0;
        }
    }
}
