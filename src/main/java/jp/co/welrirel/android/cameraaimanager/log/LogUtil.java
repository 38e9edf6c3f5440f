/*
 * Formats camera AI results, triggers, sensor readings and camera settings into separator-joined
 * text fields, and appends finished lines to a private app file. Each toString helper yields a
 * fixed number of fields and pads with empty fields when its input is null or short, so every row
 * written by ManagerLogger keeps the same columns whatever was detected. connectString, connectInt
 * and connectFloat are the shared joiners the other helpers build on. Numbers use Locale.US, so
 * decimals always use a dot whatever the device language.
 */
package jp.co.welrirel.android.cameraaimanager.log;

import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.SensorEvent;
import android.util.Size;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import jp.co.welrirel.android.cameraaimanager.CameraData;
import jp.co.welrirel.android.cameraaimanager.Trigger;
import jp.co.welrirel.android.cameraaimanager.aicontrol.FrameScore;
import jp.co.welrirel.android.cameraaimanager.aicontrol.ObjectInfoEx;
import jp.co.welrirel.android.cameraaimanager.aicontrol.ObjectList;
import jp.co.welrirel.android.cameraaimanager.aicontrol.SceneList;
import jp.co.welrirel.android.cameraaimanager.data.StatisticalData;
import jp.co.welrirel.android.nnengine.EngineResult;

import facedetect.FaceResult;

public class LogUtil {
    private static final String TAG = "LogUtil";
    private static final String FILE_NAME_HEADER = "aimanager_";
    private static final String FILE_NAME_FOOTER = ".txt";

    /**
     * Builds the version, then the average to two decimals, then four labelled fields for each
     * failed test: batCounter with no decimals, max, average and recognition rate. An empty list
     * appends a single OK field instead, e.g. version v1, ave 0.5 and sep ',' give 'v1,0.50,OK'.
     */
    public static String aiTestToString(String version, ArrayList<AiAutoTest.TestNG> results, float ave, String sep) {
        String ret = version + sep + String.format(Locale.US, "%.2f", ave);
        if (results.size() > 0) {
            for (AiAutoTest.TestNG result : results) {
                ret += sep + "NGnumber:" + String.format(Locale.US, "%.0f",
                        result.batCounter) + sep + "MAX:"
                        + String.format(Locale.US, "%.2f", result.maxValue) + sep
                        + "AVE:" + String.format(Locale.US, "%.2f", result.average) + sep
                        + "RECR:" + String.format(Locale.US, "%.2f", result.recognitonRate);
            }
        } else {
            ret += sep + "OK";
        }

        return ret;
    }

    public static String booleanToString(boolean value) {
        return value ? "1" : "0";
    }

    /**
     * Joins the values formatted to two decimals, e.g. (',', 1.5f, 2.25f) gives '1.50,2.25'. A
     * null or empty array yields null, not an empty string.
     */
    public static String connectFloat(String sep, float... values) {
        String ret = null;
        if (values != null) {
            if (values.length > 0) {
                ret = String.format(Locale.US, "%.2f", values[0]);
            }

            for (int i = 1; i < values.length; i++) {
                ret += sep + String.format(Locale.US, "%.2f", values[i]);
            }
        }

        return ret;
    }

    /**
     * Same joining as connectFloat but with plain int text; no values gives null.
     */
    public static String connectInt(String sep, int... values) {
        String ret = null;
        if (values != null) {
            if (values.length > 0) {
                ret = String.valueOf(values[0]);
            }

            for (int i = 1; i < values.length; i++) {
                ret += sep + values[i];
            }
        }

        return ret;
    }

    /**
     * A null entry becomes an empty field, so (',', 'a', null, 'c') gives 'a,,c' and n nulls give
     * n-1 separators. The other helpers rely on this to pad missing data to a fixed column count.
     * With no values the result is null.
     */
    public static String connectString(String sep, String... values) {
        String ret = null;
        if (values != null) {
            if (values.length > 0) {
                if (values[0] != null) {
                    ret = values[0];

                } else {
                    ret = "";
                }
            }

            for (int i = 1; i < values.length; i++) {
                if (values[i] != null) {
                    ret += sep + values[i];

                } else {
                    ret += sep;
                }
            }
        }

        return ret;
    }

    public static String cvfToString(Float frameScore, List<EngineResult.DetectionBox> coolViewList,
                                     Float correctionAngle, String sep) {
        // Always three fields: frame score, the score of the first detection box only, and
        // correction angle. Any missing input or an empty list gives three empty fields.
        if ((correctionAngle == null) || (frameScore == null) || (coolViewList == null)) {
            return connectString(sep, null, null, null);
        }

        if (coolViewList.size() == 0) {
            return connectString(sep, null, null, null);
        }

        return connectString(sep,
                String.format(Locale.US, "%.2f", frameScore),
                String.format(Locale.US, "%.2f", coolViewList.get(0).score),
                String.format(Locale.US, "%.2f", correctionAngle));
    }

    /**
     * Always emits three face blocks of ten fields each. A list shorter than three, or a null
     * list, makes the call throw, and the catch substitutes the ten empty fields, so the row width
     * never changes.
     */
    public static String faceListToString(ArrayList<FaceResult> faceList, String sep) {
        String ret = null;
        String empty = null;
        final int maxFaceLog = 3;
        empty = connectString(sep, null, null, null, null, null, null, null, null, null, null);

        for (int i = 0; i < maxFaceLog; i++) {
            try {
                if (ret == null) {
                    ret = faceToString(faceList.get(i), sep);
                } else {
                    ret += sep + faceToString(faceList.get(i), sep);
                }
            } catch (Exception e) {
                if (ret == null) {
                    ret = empty;
                } else {
                    ret += sep + empty;
                }
            }

        }

        return ret;
    }

    private static String faceToString(FaceResult face, String sep) {
        String ret = null;

        // Fields are name, five values to two decimals, then the box as left, top, right, bottom.
        // Right and bottom are position plus width and height, truncated to int.
        ret = face.getName()
                + sep + connectFloat(sep, face.getScore(),
                        face.getEulerX(), face.getEulerY(), face.getEulerZ(),
                        face.getSmileScore())
                + sep + connectInt(sep, (int) face.getPosition().x, (int) face.getPosition().y,
                        (int) (face.getPosition().x + face.getWidth()),
                        (int) (face.getPosition().y + face.getHeight()));

        return ret;
    }

    /**
     * Appends logStr plus a newline to aimanager_<sdFolder>.txt in the app's private files
     * directory, creating the file if needed. An IOException is caught and ignored, so that line
     * is dropped without notice.
     */
    public static void fileOutput(Context context, String sdFolder, String logStr) {
        String fileName = FILE_NAME_HEADER + sdFolder + FILE_NAME_FOOTER;
        try {
            FileOutputStream outStream = context.openFileOutput(fileName,
                    Context.MODE_APPEND);
            PrintWriter pw = new PrintWriter(new OutputStreamWriter(outStream,"UTF-8"));

            pw.append(logStr + '\n');

            pw.close();
        } catch (IOException e) {
        }
    }

    /**
     * Returns false when the file is missing or its first line is absent or empty. Other read
     * errors leave the result true.
     */
    private static boolean isExitFile(Context context, String sdFolder) {
        boolean isExit = true;
        InputStream inStream = null;
        String fileName = FILE_NAME_HEADER + sdFolder + FILE_NAME_FOOTER;

        try {
            inStream = context.openFileInput(fileName);

            BufferedReader br = new BufferedReader(
                    new InputStreamReader(inStream,"UTF-8"));

            String line = br.readLine();
            if (line == null) {
                isExit = false;

            } else if (line.isEmpty()) {
                isExit = false;
            }

            inStream.close();
        } catch (FileNotFoundException e) {
          isExit = false;
        } catch (IOException e) {
          e.printStackTrace();
        }

        return isExit;
    }

    /**
     * Writes five object blocks of seventeen fields each, and the empty template's seventeen nulls
     * match objectToString. The list is cloned before sorting with ObjectIdComparator, so the
     * shared ObjectList keeps its order. Indexes past the list size throw into the catch and
     * become empty blocks.
     */
    public static String objectListToString(ObjectList objectList, String sep) {
        final int maxObjLog = 5;
        String ret = null;
        String empty = null;

        empty = connectString(sep, null, null, null, null, null, null, null, null, null, null,
                null, null, null, null, null, null, null);

        if (objectList != null) {
            ArrayList<ObjectInfoEx> objList = objectList.clone().getList();
            Collections.sort(objList, new ObjectList.ObjectIdComparator());
            for (int i = 0; i < maxObjLog; i++) {
                try {
                    if (ret == null) {
                        ret = objectToString(objList.get(i), sep);
                    } else {
                        ret += sep + objectToString(objList.get(i), sep);
                    }
                } catch (Exception e) {
                    if (ret == null) {
                        ret = empty;
                    } else {
                        ret += sep + empty;
                    }
                }

            }

        } else {
            // A null list still yields five empty blocks, so the columns line up.
            ret = connectString(sep, empty, empty, empty, empty, empty);
        }

        return ret;
    }

    /**
     * Fields are id, label, name, then confidence and historical weight to two decimals, the area
     * rect, and a 1/0 flag for whether a face area exists. Smile score and two Euler angles
     * follow, then the face rect, which is four empty fields when absent.
     */
    private static String objectToString(ObjectInfoEx object, String sep) {
        String ret = null;

        ret = connectInt(sep, object.getId(), object.getLabel()) + sep +
                  object.getName() + sep +
                  String.format(Locale.US, "%.2f", object.getConfidence()) + sep +
                  String.format(Locale.US, "%.2f", object.getHistoricalWeight()) +
                  sep + rectToString(object.getArea(), sep);

        String faceDetected = (object.getFaceArea() != null) ? "1"
                : "0";

        ret += sep + faceDetected + sep
            + connectFloat(sep, object.getSmileScore(), object.getEulerY(),
                    object.getEulerZ())
                + sep + rectToString(object.getFaceArea(), sep);

        return ret;
    }

    /**
     * A null point gives just the separator, i.e. two empty fields, the same width as x and y.
     */
    public static String pointToString(Point point, String sep) {
        String ret = sep;

        if (point != null) {
            ret = point.x + sep + point.y;
        }

        return ret;
    }

    public static String rectToString(Rect rect, String sep) {
        if (rect != null) {
            return connectInt(sep, rect.left, rect.top, rect.right, rect.bottom);
        }

        return connectString(sep, null, null, null, null);
    }

    /**
     * A null list is replaced by six zeros. The first entry is printed as a truncated integer and
     * the rest to two decimals, e.g. {3, 0.5} gives '3,0.50'.
     */
    public static String sceneListToString(SceneList sceneList, String sep) {
        String ret = null;
        float[] scenesScore = null;

        if (sceneList == null) {
            scenesScore = new float[] {
                0, 0, 0, 0, 0, 0
            };
        } else {
            scenesScore = sceneList.getArray();
        }

        ret = String.valueOf((int) scenesScore[0]);
        for (int i = 1; i < scenesScore.length; i++) {
            ret += sep + String.format(Locale.US, "%.2f", scenesScore[i]);
        }

        return ret;
    }

    /**
     * Four fields: frame score, elements 1 and 2 of the statistics' last data, and an always-empty
     * fourth field. statisticalData must be non-null whenever frameScore is.
     */
    public static String scoreToString(FrameScore frameScore, StatisticalData statisticalData, String sep) {
        if (frameScore == null) {
            return connectString(sep, null, null, null, null);
        }

        String ave = String.format(Locale.US, "%.2f", statisticalData.getLastData()[1]);
        String sd = String.format(Locale.US, "%.2f", statisticalData.getLastData()[2]);

        return connectString(sep,
                String.format(Locale.US, "%.2f", frameScore.getScore()),
                ave, sd,
                null);
    }

    /**
     * Only the first three sensor values are logged; null gives three empty fields.
     */
    public static String sensorEventToString(SensorEvent event, String sep) {
        if (event != null) {
            float[] values = new float[] { event.values[0], event.values[1], event.values[2] };
            return connectFloat(sep, values);

        }

        return connectString(sep, null, null, null);
    }

    /**
     * Ten fields read from CameraData: two fixed -1 values, still size width and height, preview
     * rotation, and two empty point fields. Shutter speed and ISO follow, then the exposure value
     * to two decimals.
     */
    public static String settingInfoToString(Context context, String sep) {
        return connectString(sep,
                    connectInt(sep, -1, -1),
                    sizeToString(CameraData.getStillSize(), sep),
                    String.valueOf(CameraData.getPreviewRotation()),
                    pointToString(null, sep),
                    CameraData.getShutterSpeed(), CameraData.getIso(),
                    String.format(Locale.US, "%.2f", CameraData.getExposureValue(context)));
    }

    public static String sizeToString(Size size, String sep) {
        String ret = sep;

        if (size != null) {
            ret = size.getWidth() + sep + size.getHeight();
        }

        return ret;
    }

    /**
     * Four fields: shutter flag as 1/0, focus point x and y, and cause. Null gives four empty
     * fields.
     */
    public static String triggerToString(Trigger trigger, String sep) {
        if (trigger == null) {
            return connectString(sep, null, null, null, null);
        }

        return connectString(sep,
                booleanToString(trigger.getShutter()),
                pointToString(trigger.getFocusPoint(), sep),
                String.valueOf(trigger.getCause()));
    }
}
