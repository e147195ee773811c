/*
 * Loads the JSON records file once in the constructor, creates empty maps for the two configured
 * buckets and serves requests on a loopback HttpServer with a cached thread pool, so handlers can
 * run at the same time; the STS map and buckets are concurrent maps, and goneAt and gone are
 * volatile. handle sends /oss/ paths to oss, other POSTs to api, and other requests to files whose
 * canonical path lies under www; an exception thrown while handling becomes a 500 carrying the
 * exception text. api checks the form's Signature with PopNetHelper.sign and the secret that the
 * config's "apps" holds for the AccessKeyId, and drops "Security" from the action name. InitDevice
 * registers a fresh STS key that oss later requires, and VerifyDevice reads the objects uploaded
 * with that key, unseals them and compares their luma histograms with the record's reference face.
 * When goneAt names the action, gone is set, that exchange is closed unanswered, and every later
 * exchange is closed on arrival.
 */
package stubs.cloud;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alipay.face.network.PopNetHelper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;

/**
 * Stand-in for the SDK's cloud service and its object storage (outside code), on 127.0.0.1:port.
 * POST / takes PopNetHelper's signed form requests (InitDevice, VerifyDevice, OcrDevice, their
 * "Security" forms, UploadDeviceInfos); PUT/GET /oss/bucket/object store and serve objects signed
 * with the STS key that InitDevice handed out; any other GET serves a file of www/ beside the
 * records file (guide.html, lang/type/lan.json, model/file, faces/*.png). The certify records
 * come from that JSON file; every answer is computed from the request and the records.
 */
public class CloudServer {
    /** Largest luma-histogram distance (0..2) at which a face still resembles the reference. */
    static final double FACE_DISTANCE = 1.2;

    private final HttpServer server;
    private final File dir;
    private final JSONObject config;
    private final String base;
    /** STS AccessKeyId -> {secret, token}. */
    private final Map<String, String[]> sts = new ConcurrentHashMap<>();
    /** bucket -> object name -> content. */
    private final Map<String, Map<String, byte[]>> buckets = new ConcurrentHashMap<>();
    /**
     * Where the service goes away: "oss" (the object storage answers no upload) or an action name
     * (from its first request on, every request is dropped unanswered). Null: it stays.
     */
    public volatile String goneAt;
    private volatile boolean gone;
    /** The event records UploadDeviceInfos received. */
    public final List<String> uploadedLogs = Collections.synchronizedList(new ArrayList<String>());

    public CloudServer(int port, File recordsFile) throws IOException {
        dir = recordsFile.getAbsoluteFile().getParentFile();
        config = JSON.parseObject(new String(Files.readAllBytes(recordsFile.toPath()), "UTF-8"));
        buckets.put(config.getString("bucket"), new ConcurrentHashMap<String, byte[]>());
        buckets.put(config.getString("backupBucket"), new ConcurrentHashMap<String, byte[]>());
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", exchange -> {
            if (gone) {
                exchange.close();
                return;
            }
            try {
                handle(exchange);
            } catch (Exception e) {
                reply(exchange, 500, e.toString().getBytes("UTF-8"));
            }
        });
        server.start();
    }

    /** Starts the stand-in: java stubs.cloud.CloudServer port recordsFile. */
    public static void main(String[] args) throws IOException {
        CloudServer cloud = new CloudServer(Integer.parseInt(args[0]), new File(args[1]));
        System.out.println("cloud stand-in on " + cloud.base);
    }

    public String getBase() {
        return base;
    }

    public void stop() {
        server.stop(0);
    }

    /** The names of the objects stored in the bucket. */
    public List<String> names(String bucket) {
        List<String> names = new ArrayList<>(buckets.get(bucket).keySet());
        Collections.sort(names);
        return names;
    }

    /** The stored object, or null. */
    public byte[] object(String bucket, String name) {
        Map<String, byte[]> objects = buckets.get(bucket);
        return objects == null ? null : objects.get(name);
    }

    private void handle(HttpExchange exchange) throws Exception {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        byte[] body = readAll(exchange.getRequestBody());
        if (path.startsWith("/oss/")) {
            oss(exchange, method, path.substring(4), body);
        } else if ("POST".equals(method)) {
            api(exchange, new String(body, "UTF-8"));
        } else {
            File file = new File(dir, "www" + path).getCanonicalFile();
            if (file.getPath().startsWith(new File(dir, "www").getCanonicalPath()) && file.isFile()) {
                reply(exchange, 200, Files.readAllBytes(file.toPath()));
            } else {
                reply(exchange, 404, "not found".getBytes("UTF-8"));
            }
        }
    }

    private void oss(HttpExchange exchange, String method, String resource, byte[] body) throws Exception {
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        String token = exchange.getRequestHeaders().getFirst("x-oss-security-token");
        String[] key = authorization == null || !authorization.startsWith("OSS ") ? null
                : sts.get(authorization.substring(4, authorization.lastIndexOf(':')));
        String signature = authorization == null ? "" : authorization.substring(authorization.lastIndexOf(':') + 1);
        if (key == null || !key[1].equals(token) || !hmac(key[0], method + "\n" + resource + "\n" + token).equals(signature)) {
            reply(exchange, 403, "SignatureDoesNotMatch".getBytes("UTF-8"));
            return;
        }
        int slash = resource.indexOf('/', 1);
        Map<String, byte[]> objects = slash < 0 ? null : buckets.get(resource.substring(1, slash));
        if (objects == null) {
            reply(exchange, 404, "NoSuchBucket".getBytes("UTF-8"));
        } else if ("PUT".equals(method) && "oss".equals(goneAt)) {
            exchange.close();
        } else if ("PUT".equals(method)) {
            objects.put(resource.substring(slash + 1), body);
            reply(exchange, 200, new byte[0]);
        } else if (objects.containsKey(resource.substring(slash + 1))) {
            reply(exchange, 200, objects.get(resource.substring(slash + 1)));
        } else {
            reply(exchange, 404, "NoSuchKey".getBytes("UTF-8"));
        }
    }

    private void api(HttpExchange exchange, String form) throws Exception {
        Map<String, String> fields = new HashMap<>();
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            fields.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        String signature = fields.remove("Signature");
        String secret = config.getJSONObject("apps").getString(fields.get("AccessKeyId"));
        if (secret == null || !PopNetHelper.sign(fields, secret).equals(signature)) {
            answer(exchange, 403, status("InvalidSignature", "the request signature does not match"));
            return;
        }
        String action = fields.get("Action").replace("Security", "");
        if (action.equals(goneAt)) {
            gone = true;
            exchange.close();
            return;
        }
        if ("UploadDeviceInfos".equals(action)) {
            uploadedLogs.addAll(JSON.parseArray(fields.get("UploadInfos"), String.class));
            answer(exchange, 200, status("200", "OK"));
            return;
        }
        String certifyId = fields.get("CertifyId");
        JSONObject record = config.getJSONObject("records").getJSONObject(certifyId);
        if (record == null) {
            answer(exchange, 200, status("400", "unknown CertifyId " + certifyId));
        } else if (record.getBooleanValue("closed")) {
            answer(exchange, 200, status("2003", "the certify is closed"));
        } else if ("InitDevice".equals(action)) {
            answer(exchange, 200, initDevice(certifyId, record));
        } else if ("VerifyDevice".equals(action)) {
            answer(exchange, 200, verifyDevice(certifyId, record, fields));
        } else if ("OcrDevice".equals(action)) {
            answer(exchange, 200, ocrDevice(certifyId, record, fields));
        } else {
            answer(exchange, 200, status("400", "unknown Action " + action));
        }
    }

    private JSONObject initDevice(String certifyId, JSONObject record) throws Exception {
        String keyId = "STS." + UUID.randomUUID();
        String[] key = {UUID.randomUUID().toString(), UUID.randomUUID().toString()};
        sts.put(keyId, key);
        String flow = record.getString("flow");
        JSONObject result = new JSONObject();
        result.put("RetCodeSub", "OK");
        result.put("RetMessageSub", "OK");
        result.put("AccessKeyId", keyId);
        result.put("AccessKeySecret", key[0]);
        result.put("SecurityToken", key[1]);
        result.put("BucketName", config.getString("bucket"));
        result.put("FileName", certifyId + "/");
        result.put("OssEndPoint", base + "/oss");
        result.put("BackupOssEndPoint", base + "/oss");
        result.put("BackupBucketName", config.getString("backupBucket"));
        if (flow.startsWith("wish")) {
            String wish = "{\"recognizeType\":\"readMode\",\"recognizeTypeName\":\"Read aloud\",\"content\":[";
            String first = "{\"answerType\":\"read\",\"question\":\"I, " + record.getString("name")
                    + ", agree to this contract.\",\"answerTitle\":\"Please read aloud within %时间% seconds\",\"time\":10}";
            String second = "{\"answerType\":\"read\",\"question\":\"I have read it myself.\",\"answerTitle\":\"Please read aloud within %时间% seconds\",\"time\":10}";
            // one wish of two items, or ("split") two wishes of one item each
            result.put("WishContent", "[" + wish + first + (record.getBooleanValue("split") ? "]}," + wish : ",") + second + "]}]");
            // audio mode or screen evidence; the voice: 16 kHz mono 16-bit, speech from 40 dB, 2 to 60 s for all items
            result.put("ControlConfig", "{\"screenEvidence\":" + "wish-screen".equals(flow) + ",\"voiceConfig\":{\"coll\":"
                    + "{\"channelNum\":1,\"sampleBit\":16,\"sampleFreq\":16000,\"minDb\":40,\"minTime\":2,\"maxTime\":60}}}");
        }
        JSONObject protocol = protocol(certifyId, record);
        if (record.getBooleanValue("chameleon")) {
            // chameleon frames go to the protocol's own OSS config
            JSONObject dt = new JSONObject();
            dt.put("OssEndPoint", base + "/oss");
            dt.put("AccessKeyId", keyId);
            dt.put("AccessKeySecret", key[0]);
            dt.put("SecurityToken", key[1]);
            dt.put("BucketName", config.getString("bucket"));
            dt.put("FileNamePrefix", certifyId + "/");
            dt.put("chameleonFileNamePrefix", certifyId + "/");
            protocol.getJSONObject("protocolContent").put("dtOSSConfig", dt);
            protocol.getJSONObject("protocolContent").getJSONObject("androidClientConfig")
                    .put("upload", JSON.parseObject("{\"encryptionDegrade\":false,\"chameleonFrameEnable\":true}"));
        }
        result.put("Protocol", protocol.toJSONString());
        result.put("ExtParams", "{}");
        JSONObject answer = status("200", "OK");
        answer.put("ResultObject", result);
        return answer;
    }

    /** The fastjson form of com.veldavan.face.config.Protocol for this record. */
    private JSONObject protocol(String certifyId, JSONObject record) throws Exception {
        String flow = record.getString("flow");
        JSONObject content = new JSONObject();
        content.put("token", certifyId);
        content.put("type", flow);
        if (!"nfc".equals(flow)) {
            JSONObject client = new JSONObject();
            client.put("token", certifyId);
            client.put("navi", JSON.parseObject("{\"enable\":true,\"needRareCharUi\":false}"));
            client.getJSONObject("navi").put("url", base + "/guide.html");
            client.put("coll", JSON.parseObject("{\"retry\":3,\"time\":20,\"captureFrameLimit\":1,\"multiLangVer\":\"v000001\"}"));
            client.put("sceneEnv", JSON.parseObject("{\"sysTime\":\"" + System.currentTimeMillis() + "\"}"));
            JSONObject algorithm = new JSONObject();
            for (String type : new String[]{"face", "quality", "mouth"}) {
                JSONObject model = new JSONObject();
                model.put("name", type + ".model");
                model.put("url", base + "/model/" + type + ".model");
                model.put("md5", md5(new File(dir, "www/model/" + type + ".model")));
                algorithm.put(type + "Model", Collections.singletonList(model));
            }
            if (record.getBooleanValue("audio")) {
                // the spoken tip for "no face", fetched by the face screen when the user turns tips on
                client.put("suitable", JSON.parseObject("{}"));
                client.getJSONObject("suitable").put("dtf_integrity", base + "/audio/dtf_integrity.mp3");
            }
            if (record.getBooleanValue("photinus")) {
                algorithm.put("liveness_combination", Collections.singletonList("PhotinusLiveness"));
            }
            client.put("algorithm", algorithm);
            if ("ocr".equals(flow)) {
                client.put("sdkActionList", JSON.parseArray("[{\"actionName\":\"ocr\"}]"));
            }
            content.put("androidClientConfig", client);
        }
        if ("nfc".equals(flow) || "nfc".equals(record.getString("next"))) {
            content.put("docConfig", JSON.parseObject("{\"coll\":{\"opType\":\"NFC\",\"multiLangVer\":\"v000001\"}}"));
        }
        JSONObject protocol = new JSONObject();
        protocol.put("protocolContent", content);
        return protocol;
    }

    /**
     * A document read (NFC) passes when its certNo is the record's number; a face passes when
     * CertifyData names a face object uploaded under this certify that resembles the reference.
     */
    private JSONObject verifyDevice(String certifyId, JSONObject record, Map<String, String> fields) throws Exception {
        JSONObject certifyData = parseObject(fields.get("CertifyData"));
        JSONObject ext = parseObject(fields.get("ExtInfo"));
        String bucket = ext == null || ext.getString("finalBucket") == null || ext.getString("finalBucket").isEmpty()
                ? config.getString("bucket") : ext.getString("finalBucket");
        JSONObject inline = parseObject(fields.get("base64Info"));
        if (inline != null) {
            for (String name : inline.keySet()) {
                buckets.get(config.getString("bucket")).put(name, Base64.getDecoder().decode(inline.getString(name)));
            }
        }
        String failure;
        if (certifyData == null) {
            failure = "CertifyData is not a JSON object";
        } else if (!certifyData.containsKey("content")) {
            failure = record.getString("number").equals(certifyData.getString("certNo")) ? null : "the document does not match";
        } else {
            failure = "CertifyData names no face";
            JSONObject data = parseObject(certifyData.getString("content"));
            JSONArray elems = data == null || data.getJSONObject("blob") == null ? null : data.getJSONObject("blob").getJSONArray("blobElem");
            for (int i = 0; elems != null && i < elems.size(); i++) {
                String name = elems.getJSONObject(i).getString("content");
                if ("face".equals(elems.getJSONObject(i).getString("type")) && name != null) {
                    byte[] face = name.startsWith(certifyId + "/") ? unseal(object(bucket, name)) : null;
                    failure = face == null ? "the face " + name + " was not uploaded under " + certifyId + "/"
                            : lumaDistance(face, Files.readAllBytes(new File(dir, "www/" + record.getString("face")).toPath())) > FACE_DISTANCE
                            ? "the face does not match" : null;
                }
            }
        }
        if (failure == null && record.getString("flow").startsWith("wish")) {
            failure = missingRecording(parseObject(certifyData.getString("content")), record.getString("flow"));
        }
        JSONObject result = new JSONObject();
        if (failure != null) {
            result.put("RetCodeSub", "Z5121");
            result.put("RetMessageSub", failure);
            result.put("ProductRetCode", "2");
            result.put("ValidationRetCode", "2");
        } else if (record.getBooleanValue("signIn")) {
            result.put("RetCodeSub", "Z5146");
            result.put("RetMessageSub", "sign in to finish");
            result.put("ExtParams", "{\"certifyUrl\":\"" + base + "/signin.html?certifyId=" + certifyId + "\"}");
        } else {
            result.put("RetCodeSub", "Z5120");
            result.put("RetMessageSub", "passed");
            result.put("ProductRetCode", "1");
            result.put("ValidationRetCode", "1");
        }
        JSONObject answer = status("200", "OK");
        answer.put("ResultObject", result);
        return answer;
    }

    /**
     * A wish verification names its voice recordings (and, with screen evidence, its screen
     * recordings) in meta.collectInfo as "/bucket/object"; each must have been uploaded (the SDK
     * sends the screen recordings alongside the request: they get 5 seconds).
     */
    private String missingRecording(JSONObject data, String flow) throws InterruptedException {
        JSONObject collect = data.getJSONObject("meta") == null ? null : data.getJSONObject("meta").getJSONObject("collectInfo");
        for (String kind : new String[]{"voiceAudioFileIds", "screenVideoFileIds"}) {
            JSONArray names = collect == null ? null : collect.getJSONArray(kind);
            if ((names == null || names.isEmpty()) && ("voiceAudioFileIds".equals(kind) || "wish-screen".equals(flow))) {
                return "no " + kind + " named";
            }
            for (int i = 0; names != null && i < names.size(); i++) {
                String[] parts = names.getString(i).split("/", 3);
                for (int wait = 0; "screenVideoFileIds".equals(kind) && parts.length == 3 && object(parts[1], parts[2]) == null && wait < 100; wait++) {
                    Thread.sleep(50);
                }
                if (parts.length < 3 || object(parts[1], parts[2]) == null) {
                    return "the recording " + names.getString(i) + " was not uploaded";
                }
            }
        }
        return null;
    }

    /** The record's identity when a document image was given inline or uploaded. */
    private JSONObject ocrDevice(String certifyId, JSONObject record, Map<String, String> fields) {
        String name = fields.get("FileName");
        JSONObject inline = parseObject(fields.get("base64Info"));
        boolean image = inline != null && inline.getString(name) != null && !inline.getString(name).isEmpty()
                || name != null && object(config.getString("bucket"), name) != null;
        if (!image) {
            return status("400", "no document image");
        }
        JSONObject result = new JSONObject();
        result.put("RetCodeSub", "OK");
        result.put("RetMessageSub", "OK");
        result.put("OcrInfo", JSON.parseObject("{}"));
        result.getJSONObject("OcrInfo").put("certName", record.getString("name"));
        result.getJSONObject("OcrInfo").put("certNo", record.getString("number"));
        JSONObject answer = status("200", "OK");
        answer.put("ResultObject", result);
        return answer;
    }

    /**
     * A face image as uploaded: as it is, or sealed by the SDK (2-byte length, the AES key wrapped
     * with the service's RSA public key, 12-byte IV, AES-GCM data), opened with the private key
     * bid-log-key-private.pem beside the records file.
     */
    private byte[] unseal(byte[] image) throws Exception {
        if (image == null || image.length < 2) {
            return image;
        }
        String pem = new String(Files.readAllBytes(new File(dir, "bid-log-key-private.pem").toPath()), "UTF-8");
        byte[] der = Base64.getMimeDecoder().decode(pem.replaceAll("-----[A-Z ]+-----", ""));
        Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        rsa.init(Cipher.DECRYPT_MODE, KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(der)));
        int wrapped = (image[0] & 0xFF) << 8 | (image[1] & 0xFF);
        try {
            byte[] key = rsa.doFinal(image, 2, wrapped);
            Cipher aes = Cipher.getInstance("AES/GCM/NoPadding");
            aes.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, image, 2 + wrapped, 12));
            return aes.doFinal(image, 2 + wrapped + 12, image.length - 2 - wrapped - 12);
        } catch (Exception notSealed) {
            return image;
        }
    }

    /** L1 distance (0..2) of the two images' normalised 16-bin luma histograms; 2 when one is no image. */
    static double lumaDistance(byte[] a, byte[] b) throws IOException {
        double[] ha = histogram(a);
        double[] hb = histogram(b);
        if (ha == null || hb == null) {
            return 2;
        }
        double distance = 0;
        for (int i = 0; i < ha.length; i++) {
            distance += Math.abs(ha[i] - hb[i]);
        }
        return distance;
    }

    private static double[] histogram(byte[] image) throws IOException {
        BufferedImage picture = ImageIO.read(new ByteArrayInputStream(image));
        if (picture == null) {
            return null;
        }
        double[] bins = new double[16];
        double pixels = picture.getWidth() * picture.getHeight();
        for (int y = 0; y < picture.getHeight(); y++) {
            for (int x = 0; x < picture.getWidth(); x++) {
                int rgb = picture.getRGB(x, y);
                int luma = (299 * ((rgb >> 16) & 255) + 587 * ((rgb >> 8) & 255) + 114 * (rgb & 255)) / 1000;
                bins[luma / 16] += 1 / pixels;
            }
        }
        return bins;
    }

    private static String md5(File file) throws Exception {
        return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(Files.readAllBytes(file.toPath()))));
    }

    private static JSONObject parseObject(String text) {
        try {
            return JSON.parseObject(text);
        } catch (Exception e) {
            return null;
        }
    }

    private static JSONObject status(String code, String message) {
        JSONObject answer = new JSONObject();
        answer.put("Code", code);
        answer.put("Message", message);
        return answer;
    }

    private static String hmac(String secret, String text) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(secret.getBytes("UTF-8"), "HmacSHA256"));
        return Base64.getEncoder().encodeToString(mac.doFinal(text.getBytes("UTF-8")));
    }

    private static void answer(HttpExchange exchange, int status, JSONObject answer) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        reply(exchange, status, answer.toJSONString().getBytes("UTF-8"));
    }

    private static void reply(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            bytes.write(buffer, 0, n);
        }
        return bytes.toByteArray();
    }
}
