/*
 * Tests how MultiLangUtils chooses a text: first the customer text from buildCustomLanConfigMap,
 * then language packs in the cache directory, then the app's string resource. Before each test,
 * the ToygerConfig singleton is cleared by reflection and the static caches of MultiLangUtils are
 * reset, so no test sees another test's packs or custom text. givePacks writes pack files the way
 * a download leaves them. Other tests fetch packs from a CloudServer, or read custom text inline,
 * from a file or from an asset.
 */
package com.veldavan.face.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.veldavan.face.ToygerConfig;
import com.veldavan.face.baseverify.R;
import com.veldavan.face.config.WishConfig;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.cloud.CloudServer;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class MultiLangUtilsTest {

    /**
     * The English text of dtf_permission_request_toast; getting it back shows the lookup fell
     * through to the string resource.
     */
    private static final String BUILT_IN = "Please allow the permission to continue the verification.";

    private Application app;

    @Before
    public void freshState() throws Exception {
        // Clearing the private static sConfig makes getInstance build a new ToygerConfig, which
        // drops any customer language or WishConfig left by an earlier test.
        Field field = ToygerConfig.class.getDeclaredField("sConfig");
        field.setAccessible(true);
        field.set(null, null);
        app = RuntimeEnvironment.getApplication();
        ToygerConfig.getInstance().setContext(app);
        // These statics cache types, loaded packs, custom text and resources; fileLan goes back to
        // DEFAULT_LAN.
        MultiLangUtils.supportTypes = null;
        MultiLangUtils.lanMap = null;
        MultiLangUtils.customLanConfigMap = null;
        MultiLangUtils.sLanguageResources = null;
        MultiLangUtils.sLanguageDefault = false;
        MultiLangUtils.fileLan = MultiLangUtils.DEFAULT_LAN;
    }

    /** Puts a pack of every type in the language, as a download leaves it. */
    private void givePacks(String lan, String faceJson) throws IOException {
        File dir = new File(app.getCacheDir() + MultiLangUtils.DOWNLOAD_LANG_PATH);
        dir.mkdirs();
        for (String type : new String[]{"GUIDE", "FACE", "DOC"}) {
            // The name is built from the type, the upper-cased language and the version; for
            // "zh-TW" the language part becomes "ZH-TW".
            File file = new File(dir, String.format(MultiLangUtils.LANG_FILE_FORMATER, type, lan.toUpperCase(), "v000001"));
            try (FileWriter writer = new FileWriter(file)) {
                // Only the FACE pack holds texts; GUIDE and DOC are empty objects, so lookups in
                // them fall through.
                writer.write("FACE".equals(type) ? faceJson : "{}");
            }
        }
    }

    @Test
    public void textComesFromTheCustomerThenThePackThenTheBuiltInString() throws Exception {
        givePacks("en", "{\"version\":\"v000001\",\"tips\":{\"title\":\"Pack title\",\"hint\":\"Pack hint\"}}");
        // Mode 0 takes the JSON inline, and an empty return means it was accepted.
        assertEquals("", MultiLangUtils.buildCustomLanConfigMap(0,
                "{\"faceConfig\":{\"title\":\"My title\"},\"docConfig\":{\"name\":\"My name\"}}"));
        int id = R.string.dtf_permission_request_toast;

        // "title" exists in both the customer text and the pack, and the customer text wins;
        // "hint" exists only in the pack; "missing" falls to the resource.
        assertEquals("My title", MultiLangUtils.getFaceLanguageValue(app, "title", id));
        assertEquals("Pack hint", MultiLangUtils.getFaceLanguageValue(app, "hint", id));
        assertEquals(BUILT_IN, MultiLangUtils.getFaceLanguageValue(app, "missing", id));
        assertEquals("My name", MultiLangUtils.getDocLanguageValue(app, id, "name"));
        assertEquals(BUILT_IN, MultiLangUtils.getGuideLanguageValue(app, id, "missing"));
        // With id -1 there is no resource to fall back on, so a missing key gives "".
        assertEquals("", MultiLangUtils.getLanguageValue(app, -1, "FACE_missing"));
        // In the wish flow the pack wins over the customer text.
        ToygerConfig.getInstance().setWishConfig(new WishConfig());
        // With a WishConfig set, the same "title" key now returns the pack's text instead of the
        // customer's.
        assertEquals("Pack title", MultiLangUtils.getFaceLanguageValue(app, "title", id));
    }

    /**
     * Once all three packs carry v000001, this returns "v000001v000001v000001", the string the
     * wait loop compares against.
     */
    private String packVersions() {
        return MultiLangUtils.getLangFileVersion(app, "en", "GUIDE") + MultiLangUtils.getLangFileVersion(app, "en", "FACE")
                + MultiLangUtils.getLangFileVersion(app, "en", "DOC");
    }

    @Test
    public void packsAreDownloadedFromTheCloudUnderTheirOwnVersion() throws Exception {
        CloudServer cloud = new CloudServer(18741, new File("stubs/cloud/records.json"));
        try {
            MultiLangUtils.versionCheckAndDownload(app);
            File dir = new File(app.getCacheDir() + MultiLangUtils.DOWNLOAD_LANG_PATH);
            // The download runs in the background; each pack is renamed to the version it names.
            for (int i = 0; i < 100 && !packVersions().equals("v000001v000001v000001"); i++) {
                // Waits at most 100 × 100 ms, that is 10 seconds, and leaves early once every
                // version matches; if they never match, the assertions below fail.
                Thread.sleep(100);
            }
            // Three entries means exactly one file per type and nothing else in the directory.
            assertEquals(3, dir.list().length);
            // This text comes from the downloaded GUIDE pack, not from the string resource.
            assertEquals("Network error", MultiLangUtils.getGuideLanguageValue(app, R.string.dtf_permission_request_toast,
                    "dialogNetworkFailedTitle"));
        } finally {
            cloud.stop();
        }
    }

    @Test
    public void anotherLanguageFallsBackToEnglishPacksAndLocalizedStrings() throws Exception {
        givePacks("en", "{\"hint\":\"Pack hint\"}");
        // Japanese is requested, but only English packs exist.
        ToygerConfig.getInstance().setCustomerLan("ja");
        assertEquals("Pack hint", MultiLangUtils.getLanguageValue(app, R.string.dtf_permission_request_toast, "FACE_hint"));
        // fileLan changing to "en" shows that the English packs were the ones loaded.
        assertEquals("en", MultiLangUtils.fileLan);
        assertEquals(BUILT_IN, MultiLangUtils.getLanguageValue(app, R.string.dtf_permission_request_toast, "FACE_none"));
        // sLanguageResources is set for the localized string fallback used by the "FACE_none"
        // lookup.
        assertTrue(MultiLangUtils.sLanguageResources != null);
    }

    @Test
    public void customerLanguageTakesOnlyKnownLanguages() {
        MultiLangUtils.customerLanguage(
                Collections.<String, Object>singletonMap("ext_params_key_languageFromApp", "zh-TW"), "test");
        assertEquals("zh-TW", ToygerConfig.getInstance().getCustomerLan());
        // An unknown language is ignored.
        MultiLangUtils.customerLanguage(
                Collections.<String, Object>singletonMap("ext_params_key_languageFromApp", "fr"), "test");
        // "fr" is not accepted, so the earlier "zh-TW" stays.
        assertEquals("zh-TW", ToygerConfig.getInstance().getCustomerLan());
    }

    @Test
    public void customTextComesInlineFromAFileOrAnAsset() throws Exception {
        File file = new File(app.getCacheDir(), "custom.json");
        try (FileWriter writer = new FileWriter(file)) {
            writer.write("{\"guideConfig\":{\"title\":\"From file\"},\"nfcConfig\":{\"read\":\"Hold\"}}");
        }
        // Mode 1 treats the argument as a file path.
        assertEquals("", MultiLangUtils.buildCustomLanConfigMap(1, file.getAbsolutePath()));
        assertEquals("From file", MultiLangUtils.getGuideLanguageValue(app, R.string.dtf_permission_request_toast, "title"));
        // nfcConfig texts are read as well, here with no resource id to fall back on.
        assertEquals("Hold", MultiLangUtils.getNFCLanguageValue(app, "read", -1));
        // The guideConfig object is also exposed through ToygerConfig.
        assertEquals("From file", ToygerConfig.getInstance().getJsonCustomGuideConfig().getString("title"));

        // Bad inline JSON keeps the current texts; a missing asset gives its error and no texts.
        assertEquals("格式非法", MultiLangUtils.buildCustomLanConfigMap(0, "{not json"));
        assertEquals("Hold", MultiLangUtils.getNFCLanguageValue(app, "read", -1));
        // Mode 2 reads an asset; a missing one returns a non-empty error and leaves the custom map
        // empty.
        assertFalse(MultiLangUtils.buildCustomLanConfigMap(2, "no_such_custom.json").isEmpty());
        assertTrue(MultiLangUtils.customLanConfigMap.isEmpty());
        // Mode 3 is not one of the modes used here and returns an error text.
        assertEquals("参数类型非法", MultiLangUtils.buildCustomLanConfigMap(3, "{}"));
        // Top-level values that are not objects are ignored.
        assertEquals("", MultiLangUtils.buildCustomLanConfigMap(0, "{\"version\":2,\"tags\":[1],\"faceConfig\":{\"title\":\"Inline\"}}"));
        // The faceConfig entry still loads even though it sits beside a number and an array.
        assertEquals("Inline", MultiLangUtils.getFaceLanguageValue(app, "title", R.string.dtf_permission_request_toast));
    }

    @Test
    public void urlLanFollowsTheLoadedPacks() throws Exception {
        // With no packs on disk, the language for URLs is "en".
        assertEquals("en", MultiLangUtils.getUrlLan(app));

        // Clearing lanMap makes the next lookup load the zh-TW packs instead of reusing the cached
        // ones.
        MultiLangUtils.lanMap = null;
        givePacks("zh-TW", "{}");
        ToygerConfig.getInstance().setCustomerLan("zh-TW");
        // For "zh-TW" the URL language is the part after the hyphen, "TW".
        assertEquals("TW", MultiLangUtils.getUrlLan(app));
    }
}
