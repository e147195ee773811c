package faceverify;

import java.util.Map;

/**
 * One collected file or image: c its id ("multipic_…", "photinusVideoFileId", …), d another id
 * it is known by, e its path, f whether it is usable, g the JPEG of an image, i whether it is
 * evidence, j its attributes ("uuid": how the meta info names it).
 */
public class h {
    public String c;
    public String d;
    public String e;
    public boolean f;
    public byte[] g;
    public boolean i;
    public Map<String, String> j;
}
