package example;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;

import com.veldavan.face.network.model.NetworkEnv;
import com.veldavan.face.ui.FaceLoadingActivity;
import com.veldavan.face.ui.widget.ToygerWebView;
import com.veldavan.face.verify.DTFaceFacade;
import com.veldavan.face.verify.IVerifyResultCallBack;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import stubs.cloud.CloudServer;

/**
 * An example host app under Robolectric (the device): it starts the cloud stand-in on a free
 * loopback port, starts a verification through DTFaceFacade and plays the user, printing each
 * screen reached and the result code.
 * <p>
 * Arguments: a certifyId of stubs/cloud/records.json (or any other) and the user's choices, comma
 * separated, taken in turn as the screens ask: on the guide page agree | close | back, for the
 * permissions grant | refuse, in a message box ok | cancel (when none is left: agree, grant, ok);
 * from the app settings the user comes straight back. "offline" leaves the stand-in off, "nocamera" gives the device no front camera.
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
        NetworkEnv env = new NetworkEnv();
        env.appKey = "demo-app-key";
        env.appSecret = "demo-app-secret";
        CloudServer cloud = offline ? null : new CloudServer(freePort(), new File("stubs/cloud/records.json"));
        env.safHost = offline ? "http://127.0.0.1:" + freePort() : cloud.getBase();
        lines.add("cloud stand-in: " + (offline ? "not running at " : "") + env.safHost);
        try {
            play(certifyId, env, camera, todo, lines);
        } finally {
            if (cloud != null) {
                cloud.stop();
            }
        }
        return lines;
    }

    private static void play(String certifyId, NetworkEnv env, boolean camera, Deque<String> todo, List<String> lines) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // the device: a front camera (unless "nocamera") and free storage
        if (camera) {
            Camera.CameraInfo front = new Camera.CameraInfo();
            front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
            ShadowCamera.addCameraInfo(0, front);
        }
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 100000, 60000, 60000);

        final String[] code = new String[1];
        Map<String, Object> extras = new HashMap<>();
        extras.put("networkEnv", env);
        DTFaceFacade.verify(app, certifyId, extras, new IVerifyResultCallBack() {
            @Override
            public void sendResAndExit(String resultCode, String msg) {
                code[0] = resultCode;
            }
        });
        Intent intent = shadowOf(app).getNextStartedActivity();
        FaceLoadingActivity activity = Robolectric.buildActivity(FaceLoadingActivity.class, intent).setup().get();
        lines.add("screen: loading (" + certifyId + ")");

        String guideUrl = null;
        AlertDialog box = null;
        ShadowActivity.PermissionsRequest asked = null;
        long end = System.currentTimeMillis() + 20000;
        while (code[0] == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            ToygerWebView web = find(activity.getWindow().getDecorView());
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
            Intent started = shadowOf(activity).getNextStartedActivity();
            if (dialog != null && dialog != box && dialog.isShowing()) {
                box = dialog;
                String choice = next(todo, "ok");
                lines.add("screen: message box \"" + shadowOf(dialog).getTitle() + "\" -> " + choice);
                dialog.getButton("ok".equals(choice) ? DialogInterface.BUTTON_POSITIVE : DialogInterface.BUTTON_NEGATIVE).performClick();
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
        lines.add("result: " + code[0]);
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

    private static ToygerWebView find(View view) {
        if (view instanceof ToygerWebView) {
            return (ToygerWebView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ToygerWebView web = find(((ViewGroup) view).getChildAt(i));
                if (web != null) {
                    return web;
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
