/*
 * Builds inference engine configurations from descriptions packaged as app assets and registers
 * them with the NNEngine singleton. Each prepare method looks up the engine in nne/defaults.xml,
 * where an engine element carries type and options attributes and contains content elements,
 * through readAttribute and findAssetElement. Before that lookup, findAssetElement reads the
 * engine's id file through readModelId and listModelIds and follows an "@ref:" id to another
 * engine entry. For some types, ResizeOptions turns the options string into preprocessing settings
 * set on the config before it is passed to addEngine. Each prepare method logs and returns null
 * when lookup, type check or registration fails, so a non-null result has already been added to
 * NNEngine.
 */
package jp.co.welrirel.android.nnengine;

import android.content.Context;
import android.content.res.AssetManager;
import android.util.Xml;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;

import jp.co.welrirel.android.nnmodule.Logger;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class EngineFactory {
    private static final String logTag = "m";

    /**
     * Accepts null so finally blocks can call it even when opening the asset failed; a failed
     * close is printed rather than thrown, so it never replaces the method's own result.
     */
    private static void closeQuietly(InputStream in) {
        if (in == null)
            return;
        try {
            in.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Shared view of the runtime enums, so a caller can read the integer code without knowing
     * which enum it holds.
     */
    public interface RuntimeTarget {
        int getValue();
    }

    public enum TfRuntime implements RuntimeTarget {
        TFRT_CPU(0),
        TFRT_GPU(1),
        TFRT_NNAPI(2),
        ;

        private final int value;

        TfRuntime(int value) {
            this.value = value;
        }

        @Override
        public int getValue() {
            return value;
        }
    }

    /**
     * Codes are not contiguous: 4 is skipped and SRT_AIP_DCVS carries 105, so from SRT_AIP on
     * ordinal() differs from getValue() (SRT_AIP is ordinal 4 but value 5); always pass
     * getValue().
     */
    public enum SnpeRuntime implements RuntimeTarget {
        SRT_CPU		(0),
        SRT_GPU		(1),
        SRT_DSP		(2),
        SRT_GPU16	(3),
        SRT_AIP		(5),
        SRT_AIP_DCVS(105),
        ;

        private final int value;

        SnpeRuntime(int value) {
            this.value = value;
        }

        @Override
        public int getValue() {
            return value;
        }
    }

    /**
     * ResizeOptions can select only PPRM_STRETCH, PPRM_STRETCH_HQ, PPRM_STRETCH_B5 and
     * PPRM_STRETCH_B5OV from an options string; no other constant is reachable that way.
     */
    public enum ResizeMode {
        PPRM_STRETCH,
        PPRM_CROP_INNER,
        PPRM_PAD_OUTER,
        PPRM_PAD_OUTER2,
        PPRM_STRETCH_HQ,
        PPRM_STRETCH_B4,
        PPRM_STRETCH_B5,
        PPRM_STRETCH_B5OV,
        PPRM_THROUGH,
    }

    /**
     * SPP_DEFAULT and SPP_BALANCED both carry 0, so getValue2 cannot tell them apart; compare the
     * constants themselves when that difference matters.
     */
    public enum PerformancePreset {
        SPP_DEFAULT(0),
        SPP_BALANCED(0),
        SPP_HIGH_PERFORMANCE(1),
        SPP_POWER_SAVER(2),
        SPP_SYSTEM_SETTINGS(3),
        SPP_SUSTAINED_HIGH_PERFORMANCE(4),
        SPP_BURST(5),
        SPP_LOW_POWER_SAVER(6),
        SPP_HIGH_POWER_SAVER(7),
        SPP_LOW_BALANCED(8),
        ;

        private final int value;

        PerformancePreset(int value) {
            this.value = value;
        }

        public int getValue2() {
            return this.value;
        }
    }

    public static class AssetElement {
        public String engine;
        public String type;
        public String name;
        public boolean obfuscated;
        public int length;
        public String options;

        public AssetElement(String engine, String type, String name, boolean obfuscated, int length, String options) {
            this.engine = engine;
            this.type = type;
            this.name = name;
            this.obfuscated = obfuscated;
            this.length = length;
            this.options = options;
        }

        /**
         * The engine is the resolved one, so for a referring engine the referenced engine's folder
         * is used; engine "det" and name "m.dlc" give "nne/det/m.dlc".
         */
        public String assetPath() {
            return "nne/" + engine + "/" + name;
        }

        @Override
        public String toString() {
            return "NNEAssetElement{" +
                    "engine='" + engine + '\'' +
                    ", type='" + type + '\'' +
                    ", name='" + name + '\'' +
                    ", obfuscated=" + obfuscated +
                    ", length=" + length +
                    ", options='" + options + '\'' +
                    '}';
        }
    }

    private static String readAttribute(Context context, String engine, String name) {
        InputStream inputStream = null;
        try {
            XmlPullParser xmlPullParser = Xml.newPullParser();
            // With namespace processing off, getAttributeValue(null, ...) matches the plain
            // attribute names used in the file.
            xmlPullParser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);

            AssetManager assetManager = context.getAssets();
            inputStream = assetManager.open("nne/defaults.xml");

            // A null encoding lets the parser take the encoding from the XML declaration.
            xmlPullParser.setInput(inputStream, null);

            int eventType = xmlPullParser.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                if (eventType == XmlPullParser.START_TAG && xmlPullParser.getName().equals("engine")) {
                    if (xmlPullParser.getAttributeValue(null, "name").equals(engine)) {
                        // Returning from inside try still runs the finally block, so the stream is
                        // closed on success as well.
                        return xmlPullParser.getAttributeValue(null, name);
                    }
                }
                eventType = xmlPullParser.next();
            }
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            closeQuietly(inputStream);
        }
        // Reached both when no engine matched and after a caught parse or I/O exception.
        Logger.e(logTag, "Cannot find info for: " + engine);
        return null;
    }

    /**
     * Returns the first content child of the resolved engine whose type equals find ("dlc", "lbl",
     * "pb" or "tflite" at the call sites). Returns null with a log line when the id list does not
     * hold exactly one entry, the engine is absent, no matching content appears before the
     * engine's end tag, or opening or parsing fails.
     */
    private static AssetElement findAssetElement(Context context, String engine, String find) {
        InputStream inputStream = null;
        try {
            List<String> modelIdList = listModelIds(context, engine);
            // A bracketed list such as "[a,b]" yields two ids and is rejected; a missing id file
            // still yields the single id "na" and passes.
            if (modelIdList.size() != 1) {
                Logger.e(logTag, "Numbers of ModelIds must be 1");
                return null;
            }
            String modelId = modelIdList.get(0);

            String overrideOptions = null;
            // For the id "@ref:base", substring(5) removes the five-character prefix and the
            // lookup moves to engine "base"; the referring engine's own options attribute is kept
            // as an override, while type and contents come from "base".
            if (modelId.startsWith("@ref:")) {
                overrideOptions = readAttribute(context, engine, "options");
                engine = modelId.substring(5);
            }

            XmlPullParser xmlPullParser = Xml.newPullParser();
            xmlPullParser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);

            AssetManager assetManager = context.getAssets();
            inputStream = assetManager.open("nne/defaults.xml");

            xmlPullParser.setInput(inputStream, null);

            // Distinguishes breaking on the matching start tag from running into END_DOCUMENT.
            boolean engine_found = false;

            int eventType = xmlPullParser.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                if (eventType == XmlPullParser.START_TAG && xmlPullParser.getName().equals("engine")) {
                    if (xmlPullParser.getAttributeValue(null, "name").equals(engine)) {
                        engine_found = true;
                        break;
                    }
                }
                eventType = xmlPullParser.next();
            }
            if (engine_found) {
                // The parser is still on the engine start tag here, so its attributes must be read
                // before next() moves on.
                String type = xmlPullParser.getAttributeValue(null, "type");

                // Options from the referring engine win; when it has none, readAttribute returned
                // null and the resolved engine's options are used.
                if (overrideOptions == null)
                    overrideOptions = xmlPullParser.getAttributeValue(null, "options");

                // Steps past the engine start tag so the loop below sees only what follows it.
                eventType = xmlPullParser.next();
                while (eventType != XmlPullParser.END_DOCUMENT) {
                    if (eventType == XmlPullParser.START_TAG && xmlPullParser.getName().equals("content")) {
                        if (xmlPullParser.getAttributeValue(null, "type").equals(find)) {
                            // For <content type="dlc" name="m.dlc" ob="true" len="1024"/> this
                            // gives name "m.dlc", flag true and length 1024; the flag is true only
                            // for the exact text "true", and a non-numeric len throws
                            // NumberFormatException, which none of the catches handle.
                            AssetElement el = new AssetElement(
                                    engine,
                                    type,
                                    xmlPullParser.getAttributeValue(null, "name"),
                                    xmlPullParser.getAttributeValue(null, "ob").equals("true"),
                                    Integer.parseInt(xmlPullParser.getAttributeValue(null, "len")),
                                    overrideOptions);
                            return el;
                        }
                    } else if (eventType == XmlPullParser.END_TAG && xmlPullParser.getName().equals("engine")) {
                        Logger.e(logTag, "type:" + find + " not found in " + engine);
                        return null;
                    }
                    eventType = xmlPullParser.next();
                }
            }
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            closeQuietly(inputStream);
        }
        Logger.e(logTag, "Cannot find info for: " + engine + ":" + find);
        return null;
    }

    /**
     * Parses colon-separated key!value records; "rt!0255:ir!hq:sp!cvfae" gives rangeType 1,
     * resizing enabled with PPRM_STRETCH_HQ, and cvfAeMode true. Unknown keys are skipped
     * silently, while malformed records and unknown values are logged and ignored.
     */
    private static class ResizeOptions {
        private ResizeMode resizeMode;
        private boolean resizeEnabled;
        private int rangeType = 0;      // 0:11 1:0255
        private boolean cvfAeMode;

        ResizeOptions(String options) {
            // Null or empty options keep the defaults: resizing off, resizeMode null, rangeType 0,
            // cvfAeMode false.
            if (options == null || options.length() == 0)
                return;

            String[] records = options.split(":");

            for (String s : records) {
                String[] p = s.split("!");
                // "ir" or "ir!" splits into one part and "ir!hq!x" into three, so each is logged
                // and skipped.
                if (p.length != 2) {
                    Logger.e(logTag, "Invalid record : " + s);
                    continue;
                }
                String target = p[0];
                String value = p[1];
                switch (target) {
                    // rt (range)
                    // Exclusive fields: rt=[11,0255]
                    // Default:leave unchanged
                    case "rt":
                        switch (value) {
                            case "0255":
                                rangeType = 1;
                                break;
                            case "11":
                                rangeType = 0;
                                break;
                            default:
                                Logger.e(logTag, "Undefined range type param : " + value);
                                break;
                        }
                        break;

                    // ir (imageResize)
                    // Exclusive fields: ir=[st,hq,b5,B5ov]
                    case "ir":
                        // Enabled first and cleared on an unknown value, so "ir!hq:ir!zz" ends
                        // with resizing off while resizeMode still holds PPRM_STRETCH_HQ; the last
                        // ir record decides.
                        this.resizeEnabled = true;
                        switch (value) {
                            case "st":
                                resizeMode = ResizeMode.PPRM_STRETCH;
                                break;
                            case "hq":
                                resizeMode = ResizeMode.PPRM_STRETCH_HQ;
                                break;
                            case "b5":
                                resizeMode = ResizeMode.PPRM_STRETCH_B5;
                                break;
                            // String cases are case-sensitive, so "b5ov" is rejected while "B5ov"
                            // is accepted.
                            case "B5ov":
                                resizeMode = ResizeMode.PPRM_STRETCH_B5OV;
                                break;
                            default:
                                Logger.e(logTag, "Undefined resizer param : " + value);
                                this.resizeEnabled = false;
                                break;
                        }
                        break;

                    // sp (special)
                    case "sp":
                        switch (value) {
                            case "cvfae":
                                this.cvfAeMode = true;
                                break;
                            default:
                                Logger.e(logTag, "Undefined special mode param : " + value);
                                break;
                        }
                        break;

                    // others
                    default:
                        // Being the loop body's last statement, continue here acts the same as
                        // break.
                        continue;
                }
            }
        }

        ResizeMode getResizeMode() { return resizeMode; }
        boolean isCvfAe() { return cvfAeMode; }
        boolean isResizeEnabled() { return resizeEnabled; }
    }

    /**
     * Makes one read of at most 80 bytes and decodes it as UTF-8 without trimming, so a trailing
     * newline stays part of the id and longer content is cut off.
     */
    public static String readModelId(Context context, String engine) {
        // Returns "na" when the id file is missing or empty.
        String modelId = "na";
        String idPath = "nne/" + engine + "/id";
        AssetManager assetManager = context.getAssets();

        InputStream inputStream = null;
        try {
            inputStream = assetManager.open(idPath);
            byte[] buffer = new byte[80];
            // read returns -1 at end of stream, and then "na" is kept.
            int l = inputStream.read(buffer);
            if (l > 0) {
                modelId = new String(buffer,0,l, "UTF-8");
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            closeQuietly(inputStream);
        }

        return modelId;
    }

    /**
     * An id not starting with "[" is returned as the only element; "[a,b]" becomes "a" and "b"
     * with no trimming, so "[a, b]" gives "a" and " b". "[]" gives one empty string, and a "["
     * without a closing "]" gives an empty list.
     */
    public static List<String> listModelIds(Context context, String engine) {
        List<String> modelIdList = new ArrayList<String>();
        String modelId = readModelId(context, engine);
        if (!modelId.startsWith("[")) {
            // 非連結ID
            modelIdList.add(modelId);
            return modelIdList;
        }
        else if (!modelId.endsWith("]")) {
            // 形式エラー
            Logger.e(logTag, "Unexpected modelId string : " + modelId);
            return modelIdList;
        }

        modelId = modelId.substring(1, modelId.length() - 1);

        String[] modelIdElementArray = modelId.split(",");
        for (String f : modelIdElementArray) {
            Logger.d(logTag, "f : '" + f + "'");
            modelIdList.add(f);
        }

        return modelIdList;
    }

    /**
     * Needs the resolved engine's type to be SnpeFrameScore, plus a dlc content; if addEngine
     * rejects the config, null is returned instead of an unregistered config.
     */
    public static InferrerConfig prepareFrameScore(Context context, String engine, SnpeRuntime runtime, PerformancePreset perfProfile) {
        AssetElement m = findAssetElement(context, engine, "dlc");
        if (m == null || !m.type.equals("SnpeFrameScore")) {
            Logger.e(logTag, "prepareAE: type mismatch: " + (m == null ? null : m.type));
            return null;
        }

        FrameScoreSnpeConfig nnee = new FrameScoreSnpeConfig(m, runtime, perfProfile);
        if (!NNEngine.getInstance().addEngine(nnee)) {
            Logger.e(logTag, "prepareAE: Invalid state");
            return null;
        }
        return nnee;
    }

    /**
     * Reads no assets; the config is returned only when ClusterManager accepts it, otherwise null.
     */
    public static ClusterConfig createCaptureConfig(float frameScoreThreshold, int similarityBreakDeg, int shootDelay) {
        ClusterConfig cConfig = null;

        AgglomerativeClusterConfig config = new AgglomerativeClusterConfig(frameScoreThreshold, similarityBreakDeg, shootDelay);
        if (ClusterManager.getInstance().setClusterConfig(config))
            cConfig = config;

        return cConfig;
    }

    /**
     * Every failure is gathered into error so one "prepareCVF:" line is logged and null returned.
     * Only SnpeCVFv2 is built: SnpeCVF gets its own message and any other type, or a missing dlc
     * content, is a type mismatch. The options select the resize mode and auto exposure before the
     * config goes to addEngine.
     */
    public static InferrerConfig prepareCvf(Context context, String engine, int threads, float frameScoreThreshold, boolean enableOrientationChecker, SnpeRuntime runtime, PerformancePreset perfProfile) {
        AssetElement m;
        InferrerConfig nnec = null;
        String error = null;
        m = findAssetElement(context, engine, "dlc");
        if (m == null) {
            Logger.e(logTag, "getFileInfo: null");
        }
        if (m != null && m.type.equals("SnpeCVF")) {
            error = "SnpeCVF is no longer supported!";
        } else if (m != null && m.type.equals("SnpeCVFv2")) {
            ResizeOptions ro = new ResizeOptions(m.options);
            McvfSnpeConfig config = new McvfSnpeConfig(m, threads, frameScoreThreshold, enableOrientationChecker, runtime, perfProfile);

            if (ro.isResizeEnabled())
                config.setPreProcessResizeMode(ro.getResizeMode());
            if (ro.isCvfAe())
                config.enableAutoExposure();

            if (!NNEngine.getInstance().addEngine(config)) {
                error = "Invalid state";
            } else {
                nnec = config;
            }
        } else {
            error = "type mismatch: " + (m == null ? null : m.type);
        }
        if (error != null) {
            Logger.e(logTag, "prepareCVF: " + error);
            return null;
        }

        return nnec;
    }

    /**
     * The modelId argument is passed unchanged to the config; the lookup itself uses the engine's
     * id file.
     */
    public static InferrerConfig prepareFaceAnalysis(Context context, String engine, String modelId, SnpeRuntime runtime, PerformancePreset perfProfile) {
        AssetElement m = findAssetElement(context, engine, "dlc");
        if (m == null || !m.type.equals("SnpeFaceAnalysis")) {
            Logger.e(logTag, "prepareFaceAnalysis: type mismatch: " + (m == null ? null : m.type));
            return null;
        }

        FaceAnalysisSnpeConfig config = new FaceAnalysisSnpeConfig(m, modelId, runtime, perfProfile);
        if (!NNEngine.getInstance().addEngine(config)) {
            Logger.e(logTag, "prepareFaceAnalysis: Invalid state");
            return null;
        }
        return config;
    }

    /**
     * Branches on the type read from the named engine. SnpeDetector needs dlc and lbl contents and
     * applies the resize mode from the model's options. TfDetector is built through reflection by
     * class name and a (AssetElement, AssetElement, float) constructor; any reflection exception
     * is printed and ends in null.
     */
    public static InferrerConfig prepareDetector(Context context, String engine, float threshold, SnpeRuntime runtime, PerformancePreset perfProfile) {
        // Type comes from readAttribute, which does not follow "@ref:" ids, while the contents
        // come from findAssetElement, which does.
        String type = readAttribute(context, engine, "type");

        if ("SnpeDetector".equals(type)) {
            AssetElement model = findAssetElement(context, engine, "dlc");
            AssetElement label = findAssetElement(context, engine, "lbl");
            if (model == null || label == null) {
                Logger.e(logTag, "prepareOD: content mismatch: " + engine + ":" + type);
                return null;
            }
            ResizeOptions ro = new ResizeOptions(model.options);

            SsdDetectorConfig config = new SsdDetectorConfig(model, label, threshold, runtime, perfProfile);

            if (ro.isResizeEnabled())
                config.setPreProcessResizeMode(ro.getResizeMode());

            if (!NNEngine.getInstance().addEngine(config)) {
                Logger.e(logTag, "prepareOD: Invalid state");
                return null;
            }
            return config;
        } else if ("TfDetector".equals(type)) {
            try {
                // Found by name at run time, so when that class is not packaged,
                // ClassNotFoundException is caught and null is returned.
                Class<?> c = Class.forName("jp.co.welrirel.android.nnengine.NNEngineConfigTfDetector");
                Constructor<?> constructor = c.getConstructor(AssetElement.class, AssetElement.class, float.class);

                AssetElement model = findAssetElement(context, engine, "pb");
                AssetElement label = findAssetElement(context, engine, "lbl");
                if (model == null && label == null) {
                    Logger.e(logTag, "prepareOD: content mismatch: " + engine + ":" + type);
                    return null;
                }
                InferrerConfig config = (InferrerConfig) constructor.newInstance(model, label, threshold);

                if (!NNEngine.getInstance().addEngine(config)) {
                    Logger.e(logTag, "prepareOD: Invalid state");
                    return null;
                }
                return config;
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (InstantiationException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            }
        } else {
            Logger.e(logTag, "prepareOD: type mismatch: " + type);
        }
        return null;
    }

    /**
     * Same shape as prepareDetector: SnpeClassifier needs dlc and lbl contents, while
     * TfliteClassifier uses a tflite content and a reflectively found (AssetElement, AssetElement)
     * constructor, and reflection failures end in null.
     */
    public static InferrerConfig prepareClassifier(Context context, String engine, SnpeRuntime runtime, PerformancePreset perfProfile) {
        String type = readAttribute(context, engine, "type");

        if ("SnpeClassifier".equals(type)) {
            AssetElement model = findAssetElement(context, engine, "dlc");
            AssetElement label = findAssetElement(context, engine, "lbl");
            if (model == null || label == null) {
                Logger.e(logTag, "prepareSR: type mismatch: " + (model == null ? null : model.type));
                return null;
            }
            ClassifierSnpeConfig config = new ClassifierSnpeConfig(model, label, runtime, perfProfile);
            if (!NNEngine.getInstance().addEngine(config)) {
                Logger.e(logTag, "prepareSR: Invalid state");
                return null;
            }
            return config;
        } else if ("TfliteClassifier".equals(type)) {
            try {
                Class<?> c = Class.forName("jp.co.welrirel.android.nnengine.NNEngineConfigTfliteClassifier");
                Constructor<?> constructor = c.getConstructor(AssetElement.class, AssetElement.class);

                AssetElement model = findAssetElement(context, engine, "tflite");
                AssetElement label = findAssetElement(context, engine, "lbl");
                if (model == null && label == null) {
                    Logger.e(logTag, "prepareSR: content mismatch: " + engine + ":" + type);
                    return null;
                }
                InferrerConfig config = (InferrerConfig) constructor.newInstance(model, label);

                if (!NNEngine.getInstance().addEngine(config)) {
                    Logger.e(logTag, "prepareSR: Invalid state");
                    return null;
                }
                return config;
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (InstantiationException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            }
        } else {
            Logger.e(logTag, "prepareSR: type mismatch: " + type);
        }
        return null;
    }
}
