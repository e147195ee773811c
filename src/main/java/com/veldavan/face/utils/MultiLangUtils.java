/*
 * Loads, caches and looks up the localized UI text for the verification screens. Language files
 * are fetched per type and language into the cache directory on a background thread, and named
 * DTF_type_LAN_version.json. setLanMap then flattens the chosen language's files into lanMap under
 * TYPE_key names. The getters check caller-supplied overrides in customLanConfigMap first, then
 * lanMap, then a localized string resource. State is static and shared: customerLanguage and
 * buildCustomLanConfigMap should run before the first lookup, and resetLanMap clears the caches
 * between sessions.
 */
package com.veldavan.face.utils;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;

import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.veldavan.face.ToygerConfig;
import com.veldavan.face.baseverify.R;
import com.veldavan.face.config.AndroidClientConfig;
import com.veldavan.face.config.AndroidDocConfig;
import com.veldavan.face.config.Coll;
import com.veldavan.face.log.RecordService;
import com.veldavan.face.thread.ThreadControl;
import com.veldavan.face.ui.ZimActivityLifeCircle;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class MultiLangUtils {

    /**
     * Arguments are type, upper-cased language and version, e.g. ("FACE", "ZH-CN", "v000001")
     * gives DTF_FACE_ZH-CN_v000001.json; the name parsers below rely on this layout.
     */
    public static final String LANG_FILE_FORMATER = "DTF_%s_%s_%s.json";

    public static final String DOWNLOAD_LANG_PATH = "/dtf/lang/";

    /**
     * Placeholder version for a file downloaded before its real version is known;
     * fileRenameAndGetVersion swaps it for the version read from the file.
     */
    public static final String DEFAULT_VERSION = "v000000";

    public static final String DEFAULT_LAN = "en";

    public static final String LAN_TYPE_DOC = "DOC";

    /**
     * Preference key "type_lan", e.g. "FACE_en"; true means the last download failed and preload
     * must fetch the file again.
     */
    public static final String LANG_UPDATE_KEY_FORMATER = "%s_%s";

    /**
     * Key prefixes for the four text groups; they match the leading part of the flattened lanMap
     * keys, whose first part is the type name.
     */
    public static String DOC_PREFIX = "DOC_";

    public static String FACE_PREFIX = "FACE_";

    public static String GUIDE_PREFIX = "GUIDE_";

    public static String NFC_PREFIX = "NFC_";

    /**
     * Type names from the type_list array resource, loaded once by getSupportTypes.
     */
    public static List<String> supportTypes;

    /**
     * Language of the files actually loaded into lanMap; setLanMap falls back to English when
     * files are missing.
     */
    public static String fileLan = DEFAULT_LAN;

    /**
     * Flattened text from the downloaded files, keyed as TYPE_key; null until the first lookup or
     * getUrlLan triggers setLanMap.
     */
    public static Map<String, Object> lanMap;

    /**
     * Caller overrides keyed by prefix plus key, filled by setCustomLanConfigMap and checked
     * before lanMap.
     */
    public static Map<String, Object> customLanConfigMap;

    /**
     * Resources built for the customer language when it differs from the system language; used for
     * fallback strings.
     */
    public static Resources sLanguageResources;

    /**
     * Once true, fallback strings come from the app's default resources and no localized Resources
     * is built again.
     */
    public static boolean sLanguageDefault = false;


    /**
     * Double-checked lazy load, so the resource array is read only on the first call.
     */
    public static List<String> getSupportTypes(Context context) {
        if (supportTypes == null) {
            synchronized (MultiLangUtils.class) {
                if (supportTypes == null) {
                    supportTypes = Arrays.asList(ResourceUtil.getStringArray(context, R.array.type_list));
                }
            }
        }
        return supportTypes;
    }

    public static void preload(Context context) {
        String preloadLan = ToygerConfig.getInstance().getCustomerLan();
        //预拉取文案文件
        List<String> list = getSupportTypes(context);
        for (String type : list) {
            preload(context, preloadLan, type);
        }
    }

    /**
     * Re-downloads the customer-language file when the last attempt failed or no file of any
     * version exists, and also makes sure an English file is present as the fallback.
     */
    public static void preload(Context context, String lan, String type) {
        if (LocalPreferencesUtil.getBoolean(String.format(LANG_UPDATE_KEY_FORMATER, type, lan), false)
                || !hasLocalLangFile(context, null, lan, type)) {
            // Passing DEFAULT_VERSION makes downloadLang accept any cached version and rename the
            // new file after the version stored inside it.
            downloadLang(context, DEFAULT_VERSION, lan, type);
        }

        boolean hasEn = hasLocalLangFile(context, null, DEFAULT_LAN, type);
        if (!hasEn) {
            downloadLang(context, DEFAULT_VERSION, DEFAULT_LAN, type);
        }
    }

    public static void versionCheckAndDownload(Context context) {
        String downloadLan = ToygerConfig.getInstance().getCustomerLan();
        List<String> list = getSupportTypes(context);
        for (String type : list) {
            versionCheckAndDownload(context, downloadLan, type);
        }
    }

    /**
     * Fetches the version named by the server config; downloadLang returns early when the file for
     * that exact version is already cached, so an unchanged version costs nothing.
     */
    public static void versionCheckAndDownload(Context context, String lan, String type) {
        String url;
        //识别多语言更新
        url = getProtocolVersion(type);
        downloadLang(context, url, lan, type);
        if (!DEFAULT_LAN.equals(lan)) {
            //非英文时，需同时下载英文
            downloadLang(context, url, DEFAULT_LAN, type);
        }
    }

    /**
     * Returns the language code to put in a URL, based on the language actually loaded rather than
     * the requested one.
     */
    public static String getUrlLan(Context context) {
        List<String> typeList = getSupportTypes(context);

        // Loading the map here sets fileLan before it is read below.
        if (typeList != null && typeList.size() == 3) {
            if (lanMap == null) {
                setLanMap(context);
            }
        }
        String lan = fileLan;
        String lanSystem = MobileUtil.getSystemLanguageWithoutRegion();
        String lan_Crop;
        // If the loaded language is the system language, the region-aware device language is used
        // instead.
        if (lanSystem.equals(lan)) {
            lan_Crop = MobileUtil.getLanguage(ToygerConfig.getInstance().getContext());
        } else {
            lan_Crop = lan;
            // Region codes collapse: "zh-TW" gives "TW", "zh-HK" gives "HK", "zh-CN" gives "zh"; a
            // code without a hyphen is used unchanged.
            String[] arr = lan.split("-");
            if (arr.length == 2) {
                if ("TW".equals(arr[1]) || "HK".equals(arr[1])) {
                    lan_Crop = arr[1].toUpperCase();
                } else {
                    lan_Crop = arr[0];
                }
            }
        }
        return lan_Crop;
    }

    /**
     * The client config's version wins when it is non-empty; otherwise the document config's
     * version is returned even if empty, and "" when neither config exists.
     */
    public static String getProtocolVersion(String type) {
        AndroidClientConfig androidClientConfig = ToygerConfig.getInstance().getAndroidClientConfig();
        if (androidClientConfig != null) {
            Coll coll = androidClientConfig.getColl();
            if (coll != null && !TextUtils.isEmpty(coll.multiLangVer)) {
                return coll.multiLangVer;
            }
        }
        AndroidDocConfig docConfig = ToygerConfig.getInstance().getDocConfig();
        if (docConfig != null) {
            Coll coll = docConfig.getColl();
            if (coll != null) {
                return coll.multiLangVer;
            }
        }
        return "";
    }

    public static void downloadLang(Context context, String version, String lan, String type) {
        // An empty version is treated as DEFAULT_VERSION, which also changes what hasLocalLangFile
        // treats as a match.
        final String finalVersion = StringUtil.isNullorEmpty(version) ? DEFAULT_VERSION : version;
        boolean hasLang = hasLocalLangFile(context, finalVersion, lan, type);
        if (hasLang) {
            return;
        }
        if (context == null) {
            return;
        }
        String url = ResourceUtil.getString(context, R.string.dtf_multi_lan_download_url);
        if (TextUtils.isEmpty(url)) {
            return;
        }
        // The file name keeps the version, but the URL is built only from the lower-case type and
        // the language, so the server decides which version is delivered.
        final String fileName = String.format(LANG_FILE_FORMATER, type, lan.toUpperCase(), finalVersion);
        final String langUrl = String.format(url, type.toLowerCase(), lan);
        File saveFilePath = new File(context.getCacheDir() + DOWNLOAD_LANG_PATH);
        if (!saveFilePath.exists()) {
            saveFilePath.mkdirs();
        }
        final File tempFile = new File(saveFilePath.getAbsolutePath(), fileName);

        try {
            ThreadControl.runOnMultiThread(new Runnable() {
                @Override
                public void run() {
                    // Runs on a worker thread, so the caller returns before the file exists;
                    // lookups made sooner fall through to resources.
                    boolean bResult = DownloadUtil.downloadFileSync(langUrl, context.getCacheDir() + DOWNLOAD_LANG_PATH, fileName, null, 0);
                    if (bResult) {
                        // A placeholder-named file is renamed to its real version first, then
                        // every other version of the same language and type is removed.
                        if (DEFAULT_VERSION.equals(finalVersion)) {
                            String newVersion = fileRenameAndGetVersion(tempFile);
                            if (!StringUtil.isNullorEmpty(newVersion)) {
                                deleteDeprecatedFile(context, lan, newVersion, type);
                            }
                        } else {
                            deleteDeprecatedFile(context, lan, finalVersion, type);
                        }
                        // Clears the retry flag on success; the failure branch sets it so the next
                        // preload downloads again.
                        LocalPreferencesUtil.putBoolean(String.format(LANG_UPDATE_KEY_FORMATER, type, lan), false);
                    } else {
                        //下载失败
                        LocalPreferencesUtil.putBoolean(String.format(LANG_UPDATE_KEY_FORMATER, type, lan), true);
                        RecordService.getInstance().recordEvent(4,
                                "MultiLanException", "downloadErrMsg", langUrl);
                    }
                }
            });
        } catch (Exception e) {
            // Reached only if scheduling the task throws; the same retry flag is set as for a
            // failed download.
            FileUtil.deleteFile(tempFile);
            RecordService.getInstance().recordEvent(4,
                    "MultiLanException", "DownloadErrMsg", e.getMessage());
            LocalPreferencesUtil.putBoolean(String.format(LANG_UPDATE_KEY_FORMATER, type, lan), true);

        }
    }

    /**
     * 文件重命名
     */
    public static String fileRenameAndGetVersion(File file) {
        // Reads the "version" field and renames by replacing v000000 in the full path, e.g.
        // DTF_DOC_EN_v000000.json becomes DTF_DOC_EN_v000003.json when the field holds "v000003".
        String version = "";
        try {
            JSONObject jsonObject = fileToJSON(file);
            if (jsonObject.containsKey("version")) {
                version = jsonObject.getString("version");
                File newFile = new File(file.getAbsolutePath().replace(DEFAULT_VERSION, version));

                // Returns the version only when the rename succeeds; a missing field, a failed
                // rename or bad JSON all give "".
                if(file.renameTo(newFile)){
                    return version;
                }
            }
        } catch (com.alibaba.fastjson.JSONException e) {
            return "";
        }
        return "";
    }


    /**
     * With a real version the exact file name must exist; with a null, empty or placeholder
     * version any cached file of that type and language counts.
     */
    public static boolean hasLocalLangFile(Context context, String version, String lan, String type) {
        if (context == null) {
            return false;
        }
        if (!StringUtil.isNullorEmpty(version) && !DEFAULT_VERSION.equals(version)) {
            File saveFilePath = new File(context.getCacheDir() + DOWNLOAD_LANG_PATH);
            File saveFile = new File(saveFilePath, String.format(LANG_FILE_FORMATER, type, lan.toUpperCase(), version));
            return saveFile.exists();
        } else {
            File saveFilePath = new File(context.getCacheDir() + DOWNLOAD_LANG_PATH);
            if (!saveFilePath.exists()) {
                return false;
            }
            File[] files = saveFilePath.listFiles();
            if (files != null) {
                for (File file : files) {
                    String fileName = file.getName();
                    String langName = getLangFromFileName(fileName, type);
                    // Compared with the upper-cased language because file names store it
                    // upper-cased.
                    if (langName.equals(lan.toUpperCase())) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Keeps only the given version of one language and type; files whose language part does not
     * match are left alone.
     */
    public static void deleteDeprecatedFile(Context context, String lan, String version, String type) {
        if (context == null) {
            return;
        }
        File saveFilePath = new File(context.getCacheDir(), DOWNLOAD_LANG_PATH);
        File[] files = saveFilePath.listFiles();
        if (files != null) {
            for (File file : files) {
                String fileName = file.getName();
                String verName = getVersionFromFileName(fileName);
                String lanName = getLangFromFileName(fileName, type);
                if (lan.toUpperCase().equals(lanName) && !verName.equals(version)) {
                    FileUtil.deleteFile(file);
                }
            }
        }
    }

    /**
     * Strips "DTF_type_" and takes the text before the last underscore, e.g.
     * DTF_FACE_ZH-CN_v000001.json with type FACE gives "ZH-CN"; names not containing the type give
     * "".
     */
    public static String getLangFromFileName(String fileName, String type) {
        if (!fileName.contains(type)) {
            return "";
        }
        String content = fileName.replace(String.format("DTF_%s_", type), "");
        int index = content.lastIndexOf("_");
        return index > 0 ? content.substring(0, index) : "";
    }

    /**
     * 下载文件命名规范：
     * DTF_type_lan_ver.json
     */
    public static String getVersionFromFileName(String fileName) {
        try {
            // The first step drops ".json"; because that result is a prefix of fileName, the last
            // underscore index from fileName is valid in it, so DTF_FACE_EN_v000000.json gives
            // "v000000".
            String version = fileName.substring(0, fileName.lastIndexOf("."));
            version = version.substring(fileName.lastIndexOf("_") + 1);
            return version;
        } catch (StringIndexOutOfBoundsException e) {
            RecordService.getInstance().recordEvent(4,
                    "MultiLanException", "errMsg", RecordService.getStackTraceString(e));
        }
        return "";
    }

    /**
     * Flattens one level: scalar values go under prefix_key, while an object value's entries go
     * under prefix_innerKey with the outer key dropped, e.g. {"tips":{"blink":"Blink"}} with
     * prefix FACE adds FACE_blink. lanMap must already exist.
     */
    public static void fileJSONToMap(JSONObject jsonObject, String prePrefix) {
        Set<String> set = jsonObject.keySet();
        Iterator<String> iterator = set.iterator();
        while (iterator.hasNext()) {
            String key = iterator.next();
            Object value = jsonObject.get(key);
            if (value instanceof JSONObject) {
                addJSONObject((JSONObject) value, prePrefix);
            } else {
                lanMap.put(prePrefix + "_" + key, value);
            }

        }
    }

    /**
     * Entries of deeper nested objects are stored as the object itself, not flattened further.
     */
    public static void addJSONObject(JSONObject json, String prePrefix) {
        if (lanMap != null) {
            for(Map.Entry<String,Object> entry : json.getInnerMap().entrySet()){
                lanMap.put(prePrefix + "_" + entry.getKey(),entry.getValue());
            }
        }
    }

    public static String getLangFileVersion(Context context, String lan, String type) {
        if (context == null) {
            return "";
        }
        File dir = new File(context.getCacheDir(), DOWNLOAD_LANG_PATH);
        File[] files = dir.listFiles();
        if (files != null) {
            for (File file : files) {
                String fileName = file.getName();
                String lanName = getLangFromFileName(fileName, type);
                if (lan.toUpperCase().equals(lanName)) {
                    return getVersionFromFileName(fileName);
                }
            }
        }
        return "";
    }

    /**
     * A missing or unreadable file, or a read or parse failure, yields an empty object rather than
     * null, so callers can use the result without a null check.
     */
    public static JSONObject fileToJSON(File file) {
        try {
            if (file.exists()) {
                InputStream is = new FileInputStream(file);
                String result = InputStreamUtils.input2String(is);
                JSONObject jo = JSONObject.parseObject(result);
                is.close();
                return jo;
            }
        } catch (Exception e) {
            RecordService.getInstance().recordEvent(4,
                    "MultiLanException", "errMsg", RecordService.getStackTraceString(e));
        }
        return new JSONObject();
    }

    /**
     * Fills lanMap from the cached files and records the chosen language in fileLan; the return
     * value is the last file's JSON.
     */
    public static JSONObject setLanMap(Context context) {
        if (lanMap == null) {
            synchronized (MultiLangUtils.class) {
                if (lanMap == null) {
                    lanMap = new HashMap<>();
                }
            }
        }
        JSONObject jsonObject = new JSONObject();
        String usedLan = ToygerConfig.getInstance().getCustomerLan();
        List<String> typeList = getSupportTypes(context);
        boolean hasDownLoad = true;
        // Once one type lacks a customer-language file, usedLan switches to English for that type
        // and all later ones. If a type has no file in either language, nothing is loaded.
        for (String type : typeList) {
            String version = getLangFileVersion(context, usedLan, type);
            if (StringUtil.isNullorEmpty(version)) {
                usedLan = DEFAULT_LAN;
                version = getLangFileVersion(context, usedLan, type);
            }
            if (StringUtil.isNullorEmpty(version)) {
                hasDownLoad = false;
                break;
            }
        }
        if(hasDownLoad && context != null) {
            for (String type : typeList) {
                try {
                    String version = getLangFileVersion(context, usedLan, type);
                    // The file is found again by its stored version, since the version is part of
                    // the name.
                    jsonObject = fileToJSON(new File(context.getCacheDir() + DOWNLOAD_LANG_PATH, String.format(LANG_FILE_FORMATER, type, usedLan.toUpperCase(), version)));
                    fileJSONToMap(jsonObject, type);
                } catch (JSONException e) {
                    //这里可能会JSONException，捕获下防止闪退
                }
            }
            fileLan = usedLan;
        } else {
            // Nothing is loaded in this branch, so lookups fall back to string resources while
            // fileLan reports English.
            fileLan = DEFAULT_LAN;
        }
        return jsonObject;
    }

    /**
     * Same lookup as the three-argument form, with the key and resource id arguments in the other
     * order.
     */
    public static String getLanguageValue(Context context,int stringId, String hitWishKey) {
        return getLanguageValue(context, hitWishKey, stringId);
    }

    /**
     * 获取操作指引文案
     */
    public static String getGuideLanguageValue(Context context, int stringId, String guideKey) {

        String key = GUIDE_PREFIX + guideKey;

        // Without a wish config, caller overrides are checked first; with one, overrides are
        // skipped and lanMap is used directly.
        if (ToygerConfig.getInstance().getWishConfig() == null) {
            return getCustomValue(context, key, stringId);//意愿配置为空时优先取自定义文案
        }

        return getLanguageValue(context, key, stringId);
    }

    public static String getDocLanguageValue(Context context, int stringId, String key) {
        return getDocLanguageValue(context, key, stringId);
    }

    /**
     * Document and NFC text always check caller overrides before lanMap.
     */
    public static String getDocLanguageValue(Context context, String key, int stringId) {
        return getCustomValue(context, DOC_PREFIX + key, stringId);
    }

    public static String getFaceLanguageValue(Context context, String key, int stringId) {
        String faceKey = FACE_PREFIX + key;
        if (ToygerConfig.getInstance().getWishConfig() == null) {
            return getCustomValue(context, faceKey, stringId);//意愿配置为空时优先取自定义文案
        }

        return getLanguageValue(context, faceKey, stringId);
    }

    public static String getNFCLanguageValue(Context context, String key, int stringId) {
        return getCustomValue(context, NFC_PREFIX + key, stringId);
    }

    /**
     * 优先取customLanConfigMap中的值，没有配置的key，走通用规则
     * */
    public static String getCustomValue(Context context, String key, int stringId) {
        // An override stored as a non-string value comes back as its String.valueOf text.
        if (customLanConfigMap != null && customLanConfigMap.containsKey(key)) {
            return String.valueOf(customLanConfigMap.get(key));
        }
        return getLanguageValue(context, key, stringId);
    }

    /**
     * 获取文案
     * @param context 上下文
     * @param stringId 资源文件id（兜底值）
     * @param key 文案的key
     * @return 文案
     */
    public static String getLanguageValue(Context context, String key, int stringId) {
        // An empty key skips the map and goes straight to the resource fallback.
        if (!TextUtils.isEmpty(key)) {
            if (lanMap == null) {
                setLanMap(context);
            }

            if (lanMap != null && lanMap.containsKey(key)) {
                try {
                    return lanMap.get(key).toString();
                } catch (JSONException e) {
                }
            }
        }
        // A stringId of -1 means there is no fallback resource, so a miss returns "".
        if (stringId != -1) {
            if (!sLanguageDefault) {
                if (sLanguageResources == null) {
                    String customLan = ToygerConfig.getInstance().getCustomerLan();

                    // A localized Resources is built only when the customer language differs from
                    // the system language; otherwise the default flag is set for good and the app
                    // resources already match.
                    if (customLan != null && !customLan.equals(MobileUtil.getSystemLanguageWithoutRegion())) {
                        sLanguageResources = MobileUtil.createLocalizedResource(context, ToygerConfig.getInstance().getCustomerLan());
                    } else {
                        sLanguageDefault = true;
                    }
                }
            }

            if (sLanguageDefault) {
                return ResourceUtil.getString(context, stringId);
            } else {
                // Reached when building the localized Resources returned null; a miss then yields
                // "" on every later call until resetLanMap clears the cache.
                if (sLanguageResources == null) {
                    return "";
                } else {
                    return sLanguageResources.getString(stringId);
                }
            }
        } else {
            return "";
        }
    }


    /**
     * Builds the OCR field labels from the DOC language file's "docField" object, with any caller
     * overrides from DOC_identifyResultInfo laid over it.
     */
    public static org.json.JSONObject getOcrResultLabel(Context context) {
        org.json.JSONObject jsonObject = new org.json.JSONObject();
        if(context == null){
            return jsonObject;
        }
        try {
            InputStream is;
            // English is read from the packaged asset named with the placeholder version; other
            // languages come from the cached download.
            if(DEFAULT_LAN.equals(fileLan)) {
                String fileName = String.format(LANG_FILE_FORMATER, LAN_TYPE_DOC, DEFAULT_LAN.toUpperCase(), DEFAULT_VERSION);
                is = context.getAssets().open(fileName);
            }else {
                String version = getLangFileVersion(context, fileLan, LAN_TYPE_DOC);
                File file = new File(context.getCacheDir() + DOWNLOAD_LANG_PATH, String.format(LANG_FILE_FORMATER, LAN_TYPE_DOC, fileLan.toUpperCase(), version));
                is = new FileInputStream(file);

            }
            String result = InputStreamUtils.input2String(is);
            jsonObject = new org.json.JSONObject(result);
        } catch (Throwable e) {
        }
        org.json.JSONObject docField;
        try {
            docField = jsonObject.getJSONObject("docField");
        } catch (Throwable e) {
            docField = new org.json.JSONObject();
        }
        if(customLanConfigMap != null && customLanConfigMap.get(DOC_PREFIX + "identifyResultInfo") != null){
            Object identifyResultInfo = customLanConfigMap.get(DOC_PREFIX + "identifyResultInfo");
            if(identifyResultInfo instanceof JSONObject){
                // Caller entries are written after the file's, so they replace labels with the
                // same key.
                for(Map.Entry<String, Object> entrySet : ((JSONObject) identifyResultInfo).entrySet()){
                    try {
                        docField.put(entrySet.getKey(), entrySet.getValue());
                    } catch (Throwable e) {
                    }
                }
            }
        }
        try {
            jsonObject.put("docField", docField);
        } catch (Throwable e) {
        }
        return jsonObject;
    }

    /**
     * Does nothing while a verification screen exists, so an active screen keeps its text.
     * sLanguageDefault and fileLan keep their values.
     */
    public static void resetLanMap() {
        if (ZimActivityLifeCircle.getInstance().hasVerifyActivity()) {
            return;
        }

        lanMap = null;
        sLanguageResources = null;
        customLanConfigMap = null;
    }

    /**
     * 根据调用方传入的配置设定语言。
     *
     * @param zimInitConfig zim任务配置
     */
    public static void customerLanguage(Map<String, Object> zimInitConfig, String caller) {
        String LANGUAGE_APP = "ext_params_key_languageFromApp";
        if (zimInitConfig != null && zimInitConfig.containsKey(LANGUAGE_APP)) {
            Object appLanguage = zimInitConfig.get(LANGUAGE_APP);
            if (appLanguage instanceof String) {
                String languageCode = (String) appLanguage;
                if (!TextUtils.isEmpty(languageCode)) {
                    boolean acceptConfig = false;
                    if ("en".equals(languageCode)
                            || "in".equals(languageCode)
                            || "ja".equals(languageCode)
                            || "ko".equals(languageCode)
                            || "zh-CN".equals(languageCode)
                            || "zh-HK".equals(languageCode)
                            || "zh-TW".equals(languageCode)) {
                        acceptConfig = true;
                    }

                    RecordService.getInstance().recordEvent(4,
                            "zimLan", "status", "init", "caller", caller == null ? "NONE" : caller, "acceptConfig", acceptConfig ? "1" : "0",
                            "value", languageCode);

                    if (acceptConfig) {
                        ToygerConfig.getInstance().setCustomerLan(languageCode);
                    }
                }
            }
        }
    }


    /**
     * 获取自定义的语言配置
     * */
    public static String buildCustomLanConfigMap(int type, String content) {
        RecordService.getInstance().recordEvent(2,
                "customContent", "type", "text");

        // Starts as an empty object, so a type 2 failure still replaces the overrides, now with an
        // empty map.
        final JSONObject jsonObject = new JSONObject();
        JSONObject jOb = jsonObject;

        StringBuilder buildr = new StringBuilder();

        if (type == 0) {
            try {
                jOb = JSONObject.parseObject(content);
            } catch (Throwable e) {
                buildr.append("格式非法");
                // Setting null makes bad JSON text leave the existing overrides unchanged.
                jOb = null;
            }
        } else if (2 == type) {
                try {
                    InputStream is = ToygerConfig.getInstance().getContext().getAssets().open(content);
                    String json = InputStreamUtils.input2String(is);
                    jOb = JSONObject.parseObject(json);
                } catch (Throwable e) {
                    buildr.append(RecordService.getStackTraceString(e));
                    RecordService.getInstance().recordException(e);
                }

        } else if(1 == type) {
            try {
                // fileToJSON handles its own errors, so a missing file clears the overrides
                // instead of reporting an error.
                jOb = fileToJSON(new File(content));
            } catch (Throwable e) {
                buildr.append(RecordService.getStackTraceString(e));
                RecordService.getInstance().recordException(e);
            }
        } else {
            buildr.append("参数类型非法");
            return buildr.toString();
        }

        if (jOb != null) {
            setCustomLanConfigMap(jOb);
        }

        // The returned text is empty when the content loaded without error; otherwise it holds the
        // error text.
        return buildr.toString();
    }

    /**
     * 设置自定义的语言配置
     * */
    public static void setCustomLanConfigMap(JSONObject json) {
        // Replaces the map before the null check, so a null argument clears every override.
        customLanConfigMap = new HashMap<>();

        if (json == null) {
            return;
        }

        Set<String> set = json.keySet();
        for (String key : set) {
            // A top-level value that is not an object (a number, array or null) is ignored.
            if (!(json.get(key) instanceof JSONObject)) {
                continue;
            }
            JSONObject sonJOb = json.getJSONObject(key);
            // Only the four section names are read; other top-level object keys are ignored. The
            // guide section is also passed whole to ToygerConfig.
            if ("guideConfig".equals(key)) {
                ToygerConfig.getInstance().setJsonCustomGuideConfig(sonJOb);
                Set<String> sonSet = sonJOb.getInnerMap().keySet();
                for (String sonKey : sonSet) {
                    // Keys get the same prefix the getters add, e.g. guideConfig.title becomes
                    // GUIDE_title, which getGuideLanguageValue(..., "title") looks up.
                    customLanConfigMap.put(GUIDE_PREFIX + sonKey, sonJOb.get(sonKey));
                }
            } else if ("faceConfig".equals(key)) {
                Set<String> sonSet = sonJOb.getInnerMap().keySet();
                for (String sonKey : sonSet) {
                    customLanConfigMap.put(FACE_PREFIX + sonKey, sonJOb.get(sonKey));
                }
            } else if ("docConfig".equals(key)) {
                Set<String> sonSet = sonJOb.getInnerMap().keySet();
                for (String sonKey : sonSet) {
                    customLanConfigMap.put(DOC_PREFIX + sonKey, sonJOb.get(sonKey));
                }
            } else if ("nfcConfig".equals(key)) {
                Set<String> sonSet = sonJOb.getInnerMap().keySet();
                for (String sonKey : sonSet) {
                    customLanConfigMap.put(NFC_PREFIX + sonKey, sonJOb.get(sonKey));
                }
            }

        }
    }
}
