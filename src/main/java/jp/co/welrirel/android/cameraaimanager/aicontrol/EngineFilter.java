package jp.co.welrirel.android.cameraaimanager.aicontrol;

import java.util.ArrayList;
import java.util.Arrays;

import jp.co.welrirel.android.cameraaimanager.definition.Features;

/**
 * The engines a camera mode may run, from the supported features. Still (1) runs object
 * detection and scene recognition; movie (2) adds the frame score, the composition engine with
 * FUNC_FRAMING and face analysis with FUNC_FACE_ANALYSIS. Other modes are not narrowed. The
 * result depends only on the mode, so a state's engine list and its feeder's lists agree.
 */
public class EngineFilter {
    /** Null for a mode that is not narrowed. */
    private final ArrayList<String> mAvailable;

    public EngineFilter(int mode) {
        if (mode == 1) {
            mAvailable = new ArrayList<>(Arrays.asList("OD", "SR"));
        } else if (mode == 2) {
            mAvailable = new ArrayList<>(Arrays.asList("AE", "OD", "SR"));
            if (Features.FUNC_FRAMING.isSupported()) {
                mAvailable.add("CV");
            }
            if (Features.FUNC_FACE_ANALYSIS.isSupported()) {
                mAvailable.add("FA");
            }
        } else {
            mAvailable = null;
        }
    }

    /**
     * The engines of the list that the mode may run, in the list's order. Never null.
     */
    public ArrayList<String> filter(ArrayList<String> engineList) {
        ArrayList<String> ret = new ArrayList<>(engineList);
        if (mAvailable != null) {
            ret.retainAll(mAvailable);
        }
        return ret;
    }

    @Override
    public String toString() {
        return mAvailable == null ? "[all]" : NNEngineType.toString(mAvailable);
    }
}
