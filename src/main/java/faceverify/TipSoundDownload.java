package faceverify;

import com.veldavan.face.ToygerConfig;
import com.veldavan.face.log.RecordService;
import com.veldavan.face.utils.DownloadUtil;

import java.io.File;

/**
 * Downloads the spoken tip name from url to <cacheDir>/dtf/face-audio/name.mp3, where the screen
 * finds it the next time the tip comes.
 */
public class TipSoundDownload implements Runnable {
    private final String name;
    private final String url;

    public TipSoundDownload(String name, String url) {
        this.name = name;
        this.url = url;
    }

    @Override
    public void run() {
        File dir = new File(ToygerConfig.getInstance().getContext().getCacheDir(), "dtf/face-audio");
        boolean ok = DownloadUtil.downloadFileSync(url, dir.getAbsolutePath(), name + ".mp3", null, 1);
        RecordService.getInstance().recordEvent(2, "audioDownload", "name", name, "result", String.valueOf(ok));
    }
}
