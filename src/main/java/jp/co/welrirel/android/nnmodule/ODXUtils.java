/*
 * Turns a detector's flat float output into ObjectDetection results. For batch slots of 100
 * entries each, the output holds all class values first, then all scores starting at 100*batch,
 * then box data starting at 200*batch. Postprocess4DumpAll keeps every entry at or above the
 * detector threshold. PostprocessB5OV filters the split slots and the last slot separately, merges
 * overlapping split boxes, merges split boxes into last-slot boxes by size and containment, then
 * applies the final threshold and sorts. Thresholds come from the shared ODXConfig and the
 * detector's cfg.
 */
package jp.co.welrirel.android.nnmodule;

import android.graphics.RectF;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

public class ODXUtils {

    public static ObjectDetection.Result Postprocess4DumpAll(NNMDetectorSnpeSSD from, float[] output) {
        int batch = from.batch;
        // With batch 2, class values sit at 0 to 199 and scores at 200 to 399; entry i of slot 1
        // has its score at 300 + i, and slot 1's box data starts at 400 + 400 = 800.
        int base_scores = 100 * batch;
        int base_boxes = 200 * batch;

        float threshold = from.cfg.thresh;
        ObjectDetection.Result out = new ObjectDetection.Result();
        for (int b = 0; b < batch; b++) {
            for (int i = 0; i < 100; i++) {
                int index = b * 100 + base_scores + i;
                if (output[index] >= threshold) {
                    RectF box = new RectF();
                    // With a single slot the box from box2RectF is used as is; otherwise mapRect
                    // fills box from slot b's box.
                    if (b == 0 && batch == 1) {
                        //call NNMDetectorSnpeSSD.box2RectF() directly
                        box = from.box2RectF(output, b * 100 * 4 + base_boxes, i);
                    } else {
                        from.mapRect(b, box, from.box2RectF(output, b * 100 * 4 + base_boxes, i));
                    }
                    // The rounded class value serves both as labelInt and as the labelIdList
                    // index, and the slot number b becomes rect_no.
                    out.add(new ObjectDetection.Detection(Math.round(output[b * 100 + i]), from.labelIdList[Math.round(output[b * 100 + i])], output[index], box, b));
                }
            }
        }
        return out;
    }

    static ObjectDetection.Result PostprocessB5(NNMDetectorSnpeSSD from, float[] output) {
        ObjectDetection.Result out = new ObjectDetection.Result();
        out.sortByConfidence();
        return out;
    }

    public static ObjectDetection.Result PostprocessB5OV(NNMDetectorSnpeSSD from, float[] v) {
        // Order matters: split detections are merged among themselves before being compared with
        // the full list, and suppress_duplicates_split empties the list it receives.
        List<ObjectDetection.Detection> split_results = get_filtered_split_results(from, v);
        List<ObjectDetection.Detection> suppressedSplit = suppress_duplicates_split(from, split_results);
        List<ObjectDetection.Detection> full_results = get_filtered_full_results(from, v);
        List<ObjectDetection.Detection> final_results = suppress_duplicates_final(from, suppressedSplit, full_results);
        ObjectDetection.Result result = get_final_result(from, final_results);
        return result;
    }

    private static List<ObjectDetection.Detection> get_filtered_full_results(NNMDetectorSnpeSSD from, float[] v) {
        int batch = from.batch;
        List<ObjectDetection.Detection> full_results = new ArrayList<ObjectDetection.Detection>();
        float thresh = ODXConfig.getInstance().threshBatchFiltConfidence;
        int base_scores = 100 * batch;
        int base_boxes = 200 * batch;
        // Reads only the last slot, b = batch - 1; with batch 1 that is slot 0, and the split pass
        // reads nothing.
        for (int b = batch - 1; b < batch; b++) {
            for (int i = 0; i < 100; i++) {
                int index = b * 100 + base_scores + i;
                if (v[index] >= thresh) {
                    RectF box = new RectF();
                    from.mapRect(b, box, from.box2RectF(v, b * 100 * 4 + base_boxes, i));
                    // Here the label is the rounded class value plus one, so a class value of 0
                    // becomes label 1.
                    full_results.add(new ObjectDetection.Detection(Math.round(v[b * 100 + i] + 1), from.labelIdList[Math.round(v[b * 100 + i] + 1)], v[index], box, b));
                }
            }
        }
        return full_results;
    }

    private static List<ObjectDetection.Detection> get_filtered_split_results(NNMDetectorSnpeSSD from, float[] v) {
        int batch = from.batch;
        List<ObjectDetection.Detection> split_results = new ArrayList<ObjectDetection.Detection>();
        float thresh = ODXConfig.getInstance().threshSplitConfidence;
        int base_scores = 100 * batch;
        int base_boxes = 200 * batch;
        // Slots 0 to batch - 2; with batch 3 that is slots 0 and 1.
        for (int b = 0; b < batch - 1; b++) {
            for (int i = 0; i < 100; i++) {
                int index = b * 100 + base_scores + i;
                if (v[index] >= thresh) {
                    RectF box = new RectF();
                    from.mapRect(b, box, from.box2RectF(v, b * 100 * 4 + base_boxes, i));
                    split_results.add(new ObjectDetection.Detection(Math.round(v[b * 100 + i] + 1), from.labelIdList[Math.round(v[b * 100 + i] + 1)], v[index], box, b));
                }
            }
        }
        return split_results;
    }

    private static ObjectDetection.Result get_final_result(NNMDetectorSnpeSSD from, List<ObjectDetection.Detection> dets) {
        ObjectDetection.Result result = new ObjectDetection.Result();
        //final result
        float threshold = from.cfg.thresh;
        for (ObjectDetection.Detection res : dets) {
            // Applied after merging, so a detection whose confidence was raised by a merged
            // partner can pass even when its own score would not have.
            if (res.confidence >= threshold) {
                result.add(res);
            }
        }
        result.sortByConfidence();
        return result;
    }

    private static float get_iou(RectF src, RectF ref) {
        float sarea = (src.right-src.left)*(src.bottom-src.top);
        float rarea = (ref.right-ref.left)*(ref.bottom-ref.top);

        RectF overlap = new RectF(src);
        // intersect shrinks overlap in place and returns false when the boxes do not overlap,
        // which yields 0.
        if(!overlap.intersect(ref)) {
            return 0.f;
        }
        float narea = (overlap.right-overlap.left)*(overlap.bottom-overlap.top);
        // For two 2x2 squares offset by 1 horizontally: the overlap is 1x2 = 2, the union is 4 + 4
        // - 2 = 6, and the IoU is 0.333.
        return narea/(sarea+rarea-narea);
    }

    private static List<ObjectDetection.Detection> suppress_duplicates_final(final NNMDetectorSnpeSSD from, final List<ObjectDetection.Detection> split_list, List<ObjectDetection.Detection> full_list) {
        List<ObjectDetection.Detection> final_list = new ArrayList<ObjectDetection.Detection>();
        List<ObjectDetection.Detection> split_list_filt = new ArrayList<ObjectDetection.Detection>();
        // 各クラスの閾値の設定
        for(ObjectDetection.Detection det: split_list){
            // Edges are scaled by 100 before the square root: a 0.2 by 0.2 box gives sqrt(20*20) =
            // 20, so with label 1 it passes the split limit 25 and the full limit 15.
            double sizeex1 = (det.rect.bottom - det.rect.top) * 100 * ((det.rect.right - det.rect.left) * 100);
            if (Math.sqrt(sizeex1) <= ODXConfig.getInstance().size_th_s[det.labelInt]) {
                split_list_filt.add(det);
            }
        }

        for( ObjectDetection.Detection det: full_list){
            double sizeex1 = (det.rect.bottom - det.rect.top) * 100 * ((det.rect.right - det.rect.left) * 100);
            if(Math.sqrt(sizeex1)>ODXConfig.getInstance().size_th_f[det.labelInt]){
                final_list.add(det);
            }
        }

        // final_list grows as unmatched split detections are appended, so later split detections
        // are also compared against earlier ones.
        for(ObjectDetection.Detection det: split_list_filt){
            // 全画像の検出に含まれなければ追加
            boolean match = false;
            for(ObjectDetection.Detection det1: final_list){
                // The first same-label containing box ends the search and the split detection is
                // dropped; only when it is more confident and the container is smaller than
                // size_th_s does the container grow to the union of both boxes and take the higher
                // confidence.
                if(det1.labelInt==det.labelInt && from.RectAlmostContains(det1.rect, det.rect)){
                    match = true;
                    double size_ex = (det1.rect.bottom - det1.rect.top) * 100 * ((det1.rect.right - det1.rect.left) * 100);
                    if(det.confidence > det1.confidence && Math.sqrt(size_ex)<ODXConfig.getInstance().size_th_s[det1.labelInt]){
                        if(det1.rect.left >det.rect.left){
                            det1.rect.left = det.rect.left;
                        }
                        if(det1.rect.right <det.rect.right) {
                            det1.rect.right = det.rect.right;
                        }
                        if(det1.rect.top >det.rect.top) {
                            det1.rect.top = det.rect.top;
                        }
                        if(det1.rect.bottom <det.rect.bottom){
                            det1.rect.bottom = det.rect.bottom;
                        }
                        if(det1.confidence<det.confidence){
                            det1.confidence = det.confidence;
                        }
                    }
                }
                if (match){
                    break;
                }
            }
            if(!match){
               final_list.add(det);
            }
        }
        return final_list;
    }

    private static List<ObjectDetection.Detection> suppress_duplicates_split(final NNMDetectorSnpeSSD from, List<ObjectDetection.Detection> to_be_suppressed) {
        List<ObjectDetection.Detection> suppressed = new ArrayList<ObjectDetection.Detection>();
        float IOU_THREASHOLD = ODXConfig.getInstance().IOU_SUPPRESS;


        DetectionComparator comp = new DetectionComparator();
        // Sorts the caller's list in place, most confident first, so each pass takes the strongest
        // remaining detection as the anchor.
        to_be_suppressed.sort(comp.reversed());
        while (to_be_suppressed.size()>0) {
            // Removing from the front and through the iterator drains the list, so it is empty on
            // return.
            ObjectDetection.Detection det = to_be_suppressed.remove(0);
            Iterator<ObjectDetection.Detection> itr = to_be_suppressed.iterator();

            while(itr.hasNext()) {
                ObjectDetection.Detection det2 = itr.next();
                if (det.labelInt == det2.labelInt) {
                    // The anchor's rect grows with each box it absorbs, so later candidates are
                    // compared against the enlarged union.
                    if (get_iou(det.rect, det2.rect) >= IOU_THREASHOLD) {
                        // Overlapping boxes from the same slot stay separate; only boxes from
                        // different slots are merged.
                        if(det.rect_no != det2.rect_no) {
                            if (det.rect.left > det2.rect.left) {
                                det.rect.left = det2.rect.left;
                            }
                            if (det.rect.right < det2.rect.right) {
                                det.rect.right = det2.rect.right;
                            }
                            if (det.rect.top > det2.rect.top) {
                                det.rect.top = det2.rect.top;
                            }
                            if (det.rect.bottom < det2.rect.bottom) {
                                det.rect.bottom = det2.rect.bottom;
                            }
                            if (det.confidence < det2.confidence) {
                                det.confidence = det2.confidence;
                            }
                            itr.remove();
                        }
                    }
                }
            }
            suppressed.add(det);

        }
        return suppressed;
    }

    private static class DetectionComparator implements Comparator<ObjectDetection.Detection>
    {
        /**
         * Ascending by confidence; callers reverse it to put the highest first.
         */
        public int compare(ObjectDetection.Detection left, ObjectDetection.Detection right) {
            return Float.compare(left.confidence, right.confidence);
        }
    }
}
