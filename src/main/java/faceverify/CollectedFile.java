package faceverify;

import java.util.Map;

/**
 * One collected file or image: its id ("multipic_…", "photinusVideoFileId", …), another id it
 * is known by, its path, whether it is usable, the JPEG of an image, whether it is evidence and its
 * attributes ("uuid": how the meta info names it).
 */
public class CollectedFile {
    public String id;
    public String alias;
    public String path;
    public boolean usable;
    public byte[] jpeg;
    public boolean evidence;
    public Map<String, String> attributes;
}
