package faceverify;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.annotation.JSONField;
import com.veldavan.face.network.model.Meta;

/**
 * The collector's own validate content, read back so the uploaded file references can be added
 * to its meta. Same JSON keys as ValidateData; the blob is kept as it came.
 */
public class CollectedValidateData {
    @JSONField(name = "blob")
    public JSONObject blob;
    @JSONField(name = "meta")
    public Meta meta;
}
