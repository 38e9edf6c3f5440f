/*
 * Carries a classification outcome: a list of labelled confidences, an optional feature embedding
 * and an integer status that starts at 0. Each ImageClass pairs an integer label and a string
 * label with a confidence.
 */
package jp.co.welrirel.android.nnmodule;

import java.util.ArrayList;
import java.util.List;

public class ImageClassification {
    public static class Result {
        private List<ImageClass> imageClassList;
        private float[] featureEmbedding;
        private int wa_status;

        public Result() {
            imageClassList = new ArrayList<>();
            wa_status = 0;
        }

        public void add(ImageClass ic) {
            imageClassList.add(ic);
        }

        /**
         * Keeps the array reference and replaces any earlier one; getFE returns null until this is
         * called.
         */
        public void addFE(float[] fea) {
            featureEmbedding = fea;
        }

        public float[] getFE() {
            return featureEmbedding;
        }

        public List<ImageClass> getImageClassList() {
            return imageClassList;
        }

        public void setWa_status(int status) {
            wa_status = status;
        }

        public int getWa_status() {
            return wa_status;
        }
    }

    public static class ImageClass {
        public int labelInt;
        public String labelStr;
        public float confidence;

        /**
         * Defaults are -1, NO_LABEL and a confidence of 0.
         */
        ImageClass() {
            labelInt = -1;
            labelStr = "NO_LABEL";
            confidence = 0.0f;
        }

        ImageClass(int li, String ls, float conf) {
            labelInt = li;
            labelStr = ls;
            confidence = conf;
        }
    }
}
