/*
 * Builds a static list of feature names from an XML resource named after the engine. load starts a
 * new list, finds the resource by name, walks the document, and adds the text inside each Items
 * element with spaces and line breaks removed. getFeatureList returns the list from the last load,
 * or null if load was never called. A missing resource or a parse error leaves the list empty or
 * partly filled, and no exception is thrown.
 */
package jp.co.welrirel.android.cameraaimanager.definition;

import android.content.Context;
import android.content.res.XmlResourceParser;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import jp.co.welrirel.android.cameraaimanager.AILog;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class FeatureLoader {
    // TAG
    private static final String TAG = "FeatureLoader";

    /** Fileの接頭語. */
    private static final String FILE_PREFIX = "feature_ai_";

    /** ItemsタグのTagキー. */
    private static final String ITEMS_TAG = "Items";

    /**
     * Replaced on each load, so a list returned earlier is not changed by later loads.
     */
    private static List<String> sFeatureList;

    public static List<String> getFeatureList() {
        return sFeatureList;
    }

    public static List<String> load(Context context, String engineName) {
        sFeatureList = new ArrayList<>();
        loadSettingXml(context, engineName);
        return sFeatureList;
    }

    /**
     * Itemsタグ以下のテキストを読み込みリストに格納します。
     * @param parser パーサ
     * @throws IOException
     * @throws XmlPullParserException
     **/
    private static void loadFeatureList(XmlResourceParser parser)
            throws IOException, XmlPullParserException {
        // Starts at 1 because the parser is on the Items start tag. Each nested start tag adds one
        // and each end tag takes one away, so the loop stops on Items' own end tag. Text at any
        // depth is collected, and text made only of spaces and newlines would be stored as an
        // empty string.
        int depth = 1;

        while (depth > 0) {
            parser.nextToken();
            switch (parser.getEventType()) {
                case XmlPullParser.START_TAG:
                    depth++;
                    break;

                case XmlPullParser.END_TAG:
                    depth--;
                    break;

                case XmlPullParser.TEXT:
                    String line = parser.getText();
                    // Spaces and line breaks are removed before the text is stored.
                    sFeatureList.add(removeSpaceAndNewline(line));
                    break;

            }
        }
    }
    /**
     * FeatureのXML設定ファイルを読み込みます。
     * @param context コンテキスト
     * @param engineName 設定ファイル名に使うエンジン名
     **/
    private static void loadSettingXml(Context context, String engineName) {
        /* 設定xmlを取得 */
        String xmlName = FILE_PREFIX + engineName.toLowerCase().replace("-", "_");
        // Example: engine "A-B" gives the name "feature_ai_a_b". getIdentifier returns 0 when no
        // XML resource has that name.
        int resourceId = context.getResources().getIdentifier(xmlName,
                "xml", context.getPackageName());
        if (resourceId == 0) {
            // Returns with the freshly created empty list, so every feature flag built from it
            // stays off.
            AILog.w(TAG, "Not found Xml File " + xmlName + ". Feature cannot load.");
            AILog.errorToast(context, "AIManager: Feature Load Error");
            return;
        }

        /* 取得したxmlをParse */
        XmlResourceParser xml = context.getResources().getXml(resourceId);
        int type = 0;
        // type starts at 0, the START_DOCUMENT value, so the loop is entered. On an Items start
        // tag, loadFeatureList consumes up to the matching end tag, and nextToken then moves past
        // it.
        while (type != XmlPullParser.END_DOCUMENT) {
            try {
                type = xml.getEventType();
                if (type == XmlPullParser.START_TAG) {
                    String name = xml.getName();
                    switch (name) {
                        /* Itemsタグ以下を読み込み */
                        case ITEMS_TAG:
                            loadFeatureList(xml);
                            break;
                    }
                    xml.nextToken();

                } else {
                    xml.next();
                }
            } catch (XmlPullParserException | IOException e) {
                // Stops parsing, so names read before the error stay in the list.
                AILog.w(TAG, "Xml Parse Error. Feature cannot load.");
                break;
            }
        }
        xml.close();
    }

    /**
     * パラメータ値から空白改行の取り除き.
     * @param text 対処となる文字列
     * @return 空白改行を取り除いたテキスト
     **/
    private static String removeSpaceAndNewline(String text) {
        // Only line feeds, carriage returns and spaces are removed; tabs and other whitespace
        // stay.
        text = text.replace("\n", "");
        text = text.replace("\r", "");
        text = text.replace(" ", "");
        return text;
    }
}
