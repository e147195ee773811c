package example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.media.projection.MediaProjectionManager;
import android.os.Binder;
import android.os.Environment;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.veldavan.face.ToygerConfig;
import com.veldavan.face.ToygerResponse;
import com.veldavan.face.camera.CameraSurfaceView;

import com.veldavan.face.network.model.NetworkEnv;
import com.veldavan.face.ui.AuthDegradeActivity;
import com.veldavan.face.ui.FaceLoadingActivity;
import com.veldavan.face.ui.ToygerActivity;
import com.veldavan.face.ui.widget.ToygerWebView;
import com.veldavan.face.verify.DTFaceFacade;
import com.veldavan.face.verify.IVerifyResultCallBack;
import com.veldavan.face.verify.R;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowStatFs;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Proxy;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import stubs.cloud.CloudServer;

/**
 * An example host app under Robolectric (the device): it starts the cloud stand-in on the loopback
 * port that the language-pack URL names, starts a verification through DTFaceFacade and plays the
 * user, printing each screen reached and the result code.
 * <p>
 * Arguments: a certifyId of stubs/cloud/records.json (or any other) and the user's choices, comma
 * separated, taken in turn as the screens ask: on the guide page agree | close | back, for the
 * permissions grant | refuse, in a message box ok | cancel (when none is left: agree, grant, ok);
 * from the app settings the user comes straight back. "offline" leaves the stand-in off, "nocamera" gives the device no front camera.
 * <p>
 * On the face screen the camera shows, 4 frames a second, the scene the arguments name: "alice"
 * (the default: the reference face of stubs/cloud/www/faces/alice.png), "bruno" (a different face),
 * "empty" or "dark"; "camgone" takes the camera away before the face screen opens. Once capture
 * runs, the next choice may be close (the close button), back or pause (the app leaves the
 * foreground and comes back). On the sign-in page: done | fail | leave (back). "ossgone" or "verifygone"
 * makes the stand-in go away at the first upload or at VerifyDevice. "video" and "images" turn on
 * the host's capture switches (a recording of the capture, two extra images); "audio" turns the
 * spoken tips on and the user steps into view once the spoken "no face" tip has come.
 * On the wish screen the user holds the record button for each item and answers the
 * screen-capture consent (see WishUser).
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleHost {

    public static void main(String[] args) {
        String[] words = String.join(" ", args).trim().split("\\s+");
        System.setProperty("start.certifyId", words[0]);
        System.setProperty("start.choices", words.length > 1 ? words[1] : "");
        Result result = JUnitCore.runClasses(ExampleHost.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        for (String line : run(System.getProperty("start.certifyId"), System.getProperty("start.choices", ""))) {
            System.out.println(line);
        }
    }

    /** Plays one verification; the transcript's last line is "result: <code>". */
    public static List<String> run(String certifyId, String choices) throws Exception {
        List<String> lines = new ArrayList<>();
        Deque<String> todo = new ArrayDeque<>(Arrays.asList(choices.isEmpty() ? new String[0] : choices.split(",")));
        boolean offline = todo.remove("offline");
        boolean camera = !todo.remove("nocamera");
        String scene = "alice";
        for (String other : new String[]{"bruno", "empty", "dark"}) {
            if (todo.remove(other)) {
                scene = other;
            }
        }
        todo.remove("alice");
        NetworkEnv env = new NetworkEnv();
        env.appKey = "demo-app-key";
        env.appSecret = "demo-app-secret";
        // the stand-in listens where the program's own language-pack URL points
        int port = new URL(RuntimeEnvironment.getApplication().getString(R.string.dtf_multi_lan_download_url)).getPort();
        CloudServer cloud = offline ? null : new CloudServer(port, new File("stubs/cloud/records.json"));
        if (cloud != null && todo.remove("ossgone")) {
            cloud.goneAt = "oss";
        }
        if (cloud != null && todo.remove("verifygone")) {
            cloud.goneAt = "VerifyDevice";
        }
        env.safHost = offline ? "http://127.0.0.1:" + freePort() : cloud.getBase();
        lines.add("cloud stand-in: " + (offline ? "not running at " : "") + env.safHost);
        try {
            play(certifyId, env, camera, scene, todo, lines);
            List<String> uploaded = new ArrayList<>();
            for (String name : cloud == null ? new ArrayList<String>() : cloud.names("face-main")) {
                if (name.startsWith(certifyId + "/")) {
                    uploaded.add(name.substring(certifyId.length() + 1));
                }
            }
            if (!uploaded.isEmpty()) {
                lines.add(lines.size() - 1, "uploaded: " + uploaded);
            }
        } finally {
            if (cloud != null) {
                cloud.stop();
            }
        }
        return lines;
    }

    private static void play(String certifyId, NetworkEnv env, boolean camera, String scene, Deque<String> todo, List<String> lines) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // the device: a front camera (unless "nocamera") and free storage
        if (camera) {
            Camera.CameraInfo front = new Camera.CameraInfo();
            front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
            front.orientation = 270;
            ShadowCamera.addCameraInfo(0, front);
        }
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 100000, 60000, 60000);
        // each run starts on a device that has granted nothing yet
        shadowOf(app).denyPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);

        final String[] code = new String[1];
        // the face image an earlier run in this process left in the response is not this run's
        ToygerResponse.getInstance().bitmap = null;
        Map<String, Object> extras = new HashMap<>();
        extras.put("networkEnv", env);
        DTFaceFacade.verify(app, certifyId, extras, new IVerifyResultCallBack() {
            @Override
            public void sendResAndExit(String resultCode, String msg) {
                code[0] = resultCode;
            }
        });
        // this host is not the maker's own app ("ant"): a sign-in page may stand for the face result (Z5146)
        ToygerConfig.getInstance().setProduct("example");
        // the host's own capture switches: a recording of the capture, extra images
        ToygerConfig.getInstance().setClientOpenVideo(todo.remove("video"));
        ToygerConfig.getInstance().setOptionalImageCount(todo.remove("images") ? 2 : 0);
        Intent intent = shadowOf(app).getNextStartedActivity();
        FaceLoadingActivity activity = Robolectric.buildActivity(FaceLoadingActivity.class, intent).setup().get();
        lines.add("screen: loading (" + certifyId + ")");

        String guideUrl = null;
        AlertDialog box = null;
        ShadowActivity.PermissionsRequest asked = null;
        boolean camgone = todo.remove("camgone");
        boolean audio = todo.remove("audio");
        // where the SDK (its context is the first one it was given) keeps the spoken tips
        File spoken = new File(ToygerConfig.getInstance().getContext().getCacheDir(), "dtf/face-audio");
        int shownFrames = 0;
        byte[] frame = scene(scene);
        WishUser wish = new WishUser(frame);
        ShadowAudioRecord.setSource(wish);
        System.setProperty("robolectric.bindRealServices", "true");
        ActivityController<ToygerActivity> face = null;
        ActivityController<AuthDegradeActivity> signIn = null;
        String tip = "";
        long end = System.currentTimeMillis() + 120000;
        while (code[0] == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            ToygerWebView web = find(activity.getWindow().getDecorView(), ToygerWebView.class);
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
            Intent started = shadowOf(activity).getNextStartedActivity();
            if (dialog != null && dialog != box && dialog.isShowing()) {
                box = dialog;
                String choice = next(todo, "ok");
                View button = dialog.getButton("ok".equals(choice) ? DialogInterface.BUTTON_POSITIVE : DialogInterface.BUTTON_NEGATIVE);
                if (button == null || button.getVisibility() != View.VISIBLE) {
                    // the box has one button only
                    choice = "ok".equals(choice) ? "cancel" : "ok";
                    button = dialog.getButton("ok".equals(choice) ? DialogInterface.BUTTON_POSITIVE : DialogInterface.BUTTON_NEGATIVE);
                }
                lines.add("screen: message box \"" + shadowOf(dialog).getTitle() + "\" -> " + choice);
                button.performClick();
            } else if (started != null && started.getComponent() != null && ToygerActivity.class.getName().equals(started.getComponent().getClassName())) {
                if (camgone) {
                    ShadowCamera.clearCameraInfo();
                }
                face = Robolectric.buildActivity(ToygerActivity.class, started).setup();
                lines.add("screen: face (camera shows " + (camgone ? "nothing: no camera" : scene) + ")");
                if (audio) {
                    face.get().findViewById(R.id.dtf_face_audio).performClick();
                    lines.add("face screen: spoken tips on");
                }
            } else if (face != null && wish.consent(face.get(), started, todo, lines)) {
                shadowOf(Looper.getMainLooper()).idle();
            } else if (started != null && started.getComponent() != null && AuthDegradeActivity.class.getName().equals(started.getComponent().getClassName())) {
                signIn = Robolectric.buildActivity(AuthDegradeActivity.class, started).setup();
                String url = started.getStringExtra("alipay_auth_url");
                String choice = next(todo, "done");
                lines.add("screen: sign-in page " + url + " -> " + choice);
                if ("leave".equals(choice)) {
                    signIn.get().onBackPressed();
                } else {
                    signIn(signIn.get(), url, choice);
                }
                shadowOf(Looper.getMainLooper()).idle();
                shadowOf(face.get()).receiveResult(started, shadowOf(signIn.get()).getResultCode(), shadowOf(signIn.get()).getResultIntent());
            } else if (face != null && !face.get().isFinishing()) {
                TextView tips = face.get().findViewById(R.id.dtf_face_tips);
                if (tips != null && !tip.equals(tips.getText().toString())) {
                    tip = tips.getText().toString();
                    if (!tip.isEmpty()) {
                        lines.add("tip: " + tip);
                    }
                }
                String action = todo.peek();
                if (!tip.isEmpty() && ("close".equals(action) || "back".equals(action) || "pause".equals(action))) {
                    lines.add("face screen: " + todo.poll());
                    if ("close".equals(action)) {
                        face.get().findViewById(R.id.dtf_face_close).performClick();
                    } else if ("back".equals(action)) {
                        face.get().onBackPressed();
                    } else {
                        face.pause().resume();
                    }
                }
                byte[] shown = wish.frame(face.get(), todo, lines);
                if (audio && shownFrames++ < 60 && !new File(spoken, "dtf_integrity.mp3").exists()) {
                    // the user steps into view once the spoken "no face" tip has come
                    shown = scene("empty");
                    Thread.sleep(100);
                }
                show(face.get(), shown);
                // while an item is recorded the clock keeps pace with the microphone
                Thread.sleep(wish.holding() ? 250 : 5);
            } else if (request != null && request != asked) {
                asked = request;
                String choice = next(todo, "grant");
                lines.add("permissions asked: " + Arrays.toString(request.requestedPermissions) + " -> " + choice);
                int[] results = new int[request.requestedPermissions.length];
                Arrays.fill(results, "grant".equals(choice) ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
                if ("grant".equals(choice)) {
                    shadowOf(app).grantPermissions(request.requestedPermissions);
                }
                activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
            } else if (web != null && web.getVisibility() == View.VISIBLE && shadowOf(web).getLastLoadedUrl() != null
                    && !shadowOf(web).getLastLoadedUrl().equals(guideUrl)) {
                guideUrl = shadowOf(web).getLastLoadedUrl();
                String choice = next(todo, "agree");
                lines.add("screen: guide page " + guideUrl + " -> " + choice);
                if ("back".equals(choice)) {
                    activity.onBackPressed();
                } else {
                    press(web, guideUrl, choice);
                }
            } else if (started != null && Settings.ACTION_APPLICATION_DETAILS_SETTINGS.equals(started.getAction())) {
                lines.add("screen: app settings -> back");
                activity.onWindowFocusChanged(true);
            } else if (started != null) {
                lines.add("screen started: " + started);
            } else {
                Thread.sleep(20);
            }
        }
        if (ToygerResponse.getInstance().bitmap != null) {
            lines.add("face image: " + ToygerResponse.getInstance().bitmap.length + " bytes of JPEG");
        }
        lines.add("result: " + code[0]);
        if (audio && spoken.list() != null) {
            lines.add(lines.size() - 1, "spoken tips fetched: " + Arrays.toString(spoken.list()));
        }
        File packs = new File(activity.getCacheDir(), "dtf/lang");
        if (packs.list() != null) {
            lines.add(lines.size() - 1, "language packs fetched: " + new TreeSet<>(Arrays.asList(packs.list())));
        }
        if (face != null) {
            face.destroy();
        }
    }

    /**
     * The camera's NV21 frame (640x480, turned as a front camera in portrait gives it): the face
     * image (alice.png or bruno.png) filling most of the picture in front of a dark wall, the
     * wall alone ("empty"), or the alice picture in dim light ("dark").
     */
    public static byte[] scene(String scene) throws Exception {
        BufferedImage upright = new BufferedImage(480, 640, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = upright.createGraphics();
        g.setColor(new Color(20, 20, 20));
        g.fillRect(0, 0, 480, 640);
        if (!"empty".equals(scene)) {
            BufferedImage face = ImageIO.read(new File("stubs/cloud/www/faces/" + ("bruno".equals(scene) ? "bruno" : "alice") + ".png"));
            g.drawImage(face, 48, 64, 384, 512, null);
        }
        g.dispose();
        byte[] nv21 = new byte[640 * 480 * 3 / 2];
        Arrays.fill(nv21, (byte) 128);
        for (int y = 0; y < 640; y++) {
            for (int x = 0; x < 480; x++) {
                int rgb = upright.getRGB(x, y);
                int luma = (299 * ((rgb >> 16) & 255) + 587 * ((rgb >> 8) & 255) + 114 * (rgb & 255)) / 1000;
                // the sensor's picture is the upright one turned a quarter clockwise
                nv21[x * 640 + 639 - y] = (byte) ("dark".equals(scene) ? luma / 4 : luma);
            }
        }
        return nv21;
    }

    /** The face screen's camera shows the frame; a quarter second goes by. */
    public static void show(ToygerActivity face, byte[] frame) {
        CameraSurfaceView view = find(face.getWindow().getDecorView(), CameraSurfaceView.class);
        if (view != null && view.getCamera() != null) {
            shadowOf(view.getCamera()).invokePreviewCallback(frame);
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
    }

    /** Presses the sign-in page's button of that id: dtfAuth.finish(errCode, responseData). */
    private static void signIn(AuthDegradeActivity page, String url, String buttonId) throws Exception {
        String html;
        try (InputStream in = new URL(url).openStream()) {
            html = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        Matcher m = Pattern.compile("id=\"" + buttonId + "\" onclick=\"" + AuthDegradeActivity.JS_BRIDGE + "\\.finish\\('(\\w*)', '([^']*)'\\)\"").matcher(html);
        if (!m.find()) {
            throw new IllegalStateException("the sign-in page has no button " + buttonId);
        }
        WebView web = find(page.getWindow().getDecorView(), WebView.class);
        AuthDegradeActivity.AuthBridge bridge = (AuthDegradeActivity.AuthBridge) shadowOf(web).getJavascriptInterface(AuthDegradeActivity.JS_BRIDGE);
        bridge.finish(m.group(1), m.group(2));
    }

    /**
     * The user of the wish screen and the device's microphone and screen-capture consent. For each
     * item the user holds the record button while speaking (the camera sees the lips move, the
     * microphone gives a tone) for 1.5 s; the choice taken at each hold may change that: "short"
     * (0.5 s), "silent" (the microphone hears nothing), "leave" (the face leaves the frame for
     * 0.5 s meanwhile) or "hold" (the default). The consent to record the screen: "allow" (the
     * default) or "deny".
     */
    static final class WishUser implements ShadowAudioRecord.AudioRecordSource {
        private final byte[] face;
        private final byte[] speaking;
        private final byte[] empty;
        private volatile boolean loud;
        private String item = "";
        private boolean ready = true;
        private AlertDialog seen;
        private String act;
        private int held = -1;
        private int frames;

        WishUser(byte[] face) throws Exception {
            this.face = face;
            seen = ShadowAlertDialog.getLatestAlertDialog();
            speaking = face.clone();
            // the mouth: the centre of the face region
            for (int y = 180; y < 300; y++) {
                for (int x = 240; x < 400; x++) {
                    speaking[y * 640 + x] = (byte) Math.min(255, (face[y * 640 + x] & 0xff) + 40);
                }
            }
            empty = scene("empty");
        }

        boolean holding() {
            return held >= 0;
        }

        /** The frame the camera sees now; holds and lets go of the record button as the user. */
        byte[] frame(Activity screen, Deque<String> todo, List<String> lines) {
            TextView read = screen.findViewById(R.id.read_text);
            View button = screen.findViewById(R.id.recording_btn);
            if (read == null || button == null) {
                return face;
            }
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            if (dialog != seen) {
                seen = dialog;
                lines.add("wish box: " + shadowOf(dialog).getMessage());
                ready = true;
            }
            if (!item.equals(read.getText().toString())) {
                item = read.getText().toString();
                lines.add("wish item: " + item);
                ready = true;
            }
            frames++;
            if (held >= 0) {
                held++;
                if (held * 250 >= ("short".equals(act) ? 500 : 1500)) {
                    touch(button, MotionEvent.ACTION_UP);
                    lines.add("wish: let go after " + held * 250 + " ms");
                    held = -1;
                    loud = false;
                } else if ("leave".equals(act) && held >= 2 && held < 4) {
                    return empty;
                }
            } else if (ready && button.isEnabled() && (dialog == null || !dialog.isShowing())) {
                String choice = todo.peek();
                act = Arrays.asList("hold", "short", "silent", "leave").contains(choice) ? todo.poll() : "hold";
                touch(button, MotionEvent.ACTION_DOWN);
                if (screen.findViewById(R.id.voice_view).getVisibility() == View.VISIBLE) {
                    lines.add("wish: hold (" + act + ")");
                    held = 0;
                    ready = false;
                    loud = !"silent".equals(act);
                } else {
                    touch(button, MotionEvent.ACTION_UP);
                }
            }
            return frames % 2 == 0 ? face : speaking;
        }

        /** Answers the screen-capture consent the screen asked for, if it did. */
        boolean consent(Activity screen, Intent asked, Deque<String> todo, List<String> lines) throws Exception {
            MediaProjectionManager manager = (MediaProjectionManager) screen.getSystemService(Context.MEDIA_PROJECTION_SERVICE);
            if (asked == null || !manager.createScreenCaptureIntent().filterEquals(asked)) {
                return false;
            }
            String choice = "allow".equals(todo.peek()) || "deny".equals(todo.peek()) ? todo.poll() : "allow";
            lines.add("screen: screen-capture consent -> " + choice);
            if ("allow".equals(choice)) {
                // the system's token of the projection granted
                Class<?> type = Class.forName("android.media.projection.IMediaProjection");
                final Object projection = Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, method, args) ->
                        method.getReturnType() == boolean.class ? Boolean.TRUE : method.getReturnType() == int.class ? 0 : null);
                Binder token = new Binder() {
                    @Override
                    public IInterface queryLocalInterface(String descriptor) {
                        return (IInterface) projection;
                    }
                };
                Intent data = new Intent().putExtra("android.media.projection.extra.EXTRA_MEDIA_PROJECTION", (IBinder) token);
                shadowOf(screen).receiveResult(asked, Activity.RESULT_OK, data);
            } else {
                shadowOf(screen).receiveResult(asked, Activity.RESULT_CANCELED, null);
            }
            return true;
        }

        /** The microphone: in real time, a tone while the user speaks, else silence. */
        @Override
        public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
            try {
                Thread.sleep(size / 32);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            for (int k = 0; k + 1 < size; k += 2) {
                int sample = loud ? (int) (3000 * Math.sin(k * Math.PI / 32)) : 0;
                data[offset + k] = (byte) sample;
                data[offset + k + 1] = (byte) (sample >> 8);
            }
            return size;
        }

        private static void touch(View button, int action) {
            long now = SystemClock.uptimeMillis();
            MotionEvent event = MotionEvent.obtain(now, now, action, 10, 10, 0);
            button.dispatchTouchEvent(event);
            event.recycle();
        }
    }

    /** Presses the page's button of that id: calls the bridge method its onclick names. */
    private static void press(ToygerWebView web, String url, String buttonId) throws Exception {
        String page;
        try (InputStream in = new URL(url).openStream()) {
            page = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        Matcher m = Pattern.compile("id=\"" + buttonId + "\" onclick=\"(?:window\\.)?" + ToygerWebView.JS_BRIDGE + "\\.(\\w+)\\(\\)\"").matcher(page);
        if (!m.find()) {
            throw new IllegalStateException("the guide page has no button " + buttonId + " calling " + ToygerWebView.JS_BRIDGE);
        }
        Object bridge = shadowOf(web).getJavascriptInterface(ToygerWebView.JS_BRIDGE);
        bridge.getClass().getMethod(m.group(1)).invoke(bridge);
    }

    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static String next(Deque<String> todo, String otherwise) {
        return todo.isEmpty() ? otherwise : todo.poll();
    }

    private static int freePort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }
}
