/*
 * Defines the detection record and the result list that post-processing fills. Each Detection
 * carries an integer label, its text, a confidence, a RectF and the batch slot (rect_no) it came
 * from; Result collects detections alongside two timestamps that it never sets itself.
 */
package jp.co.welrirel.android.nnmodule;

import android.graphics.RectF;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class ObjectDetection {

    public static class Detection {
        public int labelInt = -1;
        public String labelStr = "NO_LABEL";
        public float confidence = 0;
        /**
         * Null after the no-argument constructor; the merge steps in ODXUtils change this RectF in
         * place.
         */
        public RectF rect;
        public int rect_no;

        Detection() {
        }

        Detection(int label, float conf, RectF r) {
            labelInt = label;
            // This constructor replaces the NO_LABEL default with null.
            labelStr = null;
            confidence = conf;
            rect = r;
        }

        Detection(int label, String labelStr, float conf, RectF r) {
            labelInt = label;
            this.labelStr = labelStr;
            confidence = conf;
            rect = r;
            this.rect_no = 0;
        }

        Detection(int label, String labelStr, float conf, RectF r, int rect_no) {
            labelInt = label;
            this.labelStr = labelStr;
            confidence = conf;
            rect = r;
            this.rect_no = rect_no;
        }
    }

    public static class Result {
        public long tsFrame;
        public long tsReport;
        private List<Detection> detections = new ArrayList<Detection>();

        public void add (Detection d) {
            detections.add(d);
        }

        public List<Detection> getDets() {
            // Returns the live list, so changes made by callers affect this result.
            return detections;
        }

        public void sortByConfidence() {
            // Sorts by descending confidence; equal scores keep their order because List.sort is
            // stable.
            detections.sort(new Comparator<Detection>() {
                public int compare(Detection l, Detection r) {
                    if (l.confidence < r.confidence) return 1;
                    else if (l.confidence == r.confidence) return 0;
                    else return -1;
                }
            });
        }
    }
}
