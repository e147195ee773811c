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
 * The spoken tips: the player, the sound id of each loaded tip name, the tip that should sound now
 * (it plays as soon as it has loaded) and the ids that finished loading.
 */
public class TipSound {
    public static SoundPool player;
    public static final Map<String, Integer> soundIds = new HashMap<String, Integer>();
    public static String currentTip;
    public static final Collection<Integer> loadedIds = ConcurrentHashMap.newKeySet();
    private static int stream;

    public static void init() {
        player = new SoundPool.Builder().setMaxStreams(1)
                .setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_ASSISTANCE_ACCESSIBILITY).build())
                .build();
        player.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
            @Override
            public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
                if (status != 0) {
                    return;
                }
                loadedIds.add(sampleId);
                Integer current = soundIds.get(currentTip);
                if (current != null && current == sampleId) {
                    play(sampleId);
                }
            }
        });
    }

    /**
     * Loads the tip name.mp3 from the asset folder dir (isFile false) or the folder dir
     * (isFile true).
     */
    public static void load(String dir, String name, boolean isFile) {
        try {
            int soundId;
            if (isFile) {
                soundId = player.load(dir + File.separator + name + ".mp3", 1);
            } else {
                AssetFileDescriptor fd = ToygerConfig.getInstance().getContext().getAssets().openFd(dir + name + ".mp3");
                soundId = player.load(fd, 1);
            }
            soundIds.put(name, soundId);
        } catch (Exception ex) {
            RecordService.getInstance().recordException(ex);
        }
    }

    /** Whether the downloaded <cacheDir>/dtf/face-audio/name.mp3 has content. */
    public static boolean isDownloaded(String name) {
        File file = new File(ToygerConfig.getInstance().getContext().getCacheDir(), "dtf/face-audio/" + name + ".mp3");
        return file.length() > 0;
    }

    public static void play(int soundId) {
        stream = player.play(soundId, 1f, 1f, 1, 0, 1f);
    }

    /** Stops the tip that is sounding. */
    public static void stop() {
        if (player != null && stream != 0) {
            player.stop(stream);
            stream = 0;
        }
    }
}
