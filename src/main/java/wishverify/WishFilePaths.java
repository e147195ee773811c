package wishverify;

import java.io.File;

/**
 * Names the recording of one item: dir/wish_[wish]_[item].[ext].
 */
public class WishFilePaths {
    public static String build(String dir, int wishIndex, int itemIndex, String ext) {
        return dir + File.separator + "wish_" + wishIndex + "_" + itemIndex + "." + ext;
    }
}
