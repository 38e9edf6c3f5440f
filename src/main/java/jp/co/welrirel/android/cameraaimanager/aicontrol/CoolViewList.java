package jp.co.welrirel.android.cameraaimanager.aicontrol;

import android.graphics.RectF;

import java.util.ArrayList;
import java.util.List;

import jp.co.welrirel.android.cameraaimanager.aicontrol.image.ImageInfo;
import jp.co.welrirel.android.nnengine.EngineResult;

/**
 * The composition engine's result for one frame: the frame score of the 4:3 view and the boxes
 * worth framing, best score first.
 */
public class CoolViewList {
    private final List<EngineResult.DetectionBox> mList;
    private final float mFrameScore;
    private final ImageInfo mImageInfo;
    private final long mTimestamp;

    /**
     * With toPreview, each box's rect is turned in place from the engine's normalised coordinates
     * into pixels of the frame that imageInfo describes, as object detections are.
     */
    public CoolViewList(List<EngineResult.DetectionBox> detections, float frameScore,
                        ImageInfo imageInfo, long timestamp, boolean toPreview) {
        mList = (detections != null) ? detections : new ArrayList<EngineResult.DetectionBox>();
        mFrameScore = frameScore;
        mImageInfo = imageInfo;
        mTimestamp = timestamp;
        if (toPreview) {
            for (EngineResult.DetectionBox box : mList) {
                box.rect = imageInfo.convertFromNNEngineToRectF(box.rect);
            }
        }
    }

    public List<EngineResult.DetectionBox> getList() {
        return mList;
    }

    public float getFrameScore() {
        return mFrameScore;
    }

    public ImageInfo getImageInfo() {
        return mImageInfo;
    }

    /**
     * The best box that holds the whole area of every target, or null when none does.
     */
    public EngineResult.DetectionBox select(ArrayList<ObjectInfoEx> targets) {
        for (EngineResult.DetectionBox box : mList) {
            boolean holdsAll = true;
            for (ObjectInfoEx target : targets) {
                holdsAll &= box.rect.contains(new RectF(target.getArea()));
            }
            if (holdsAll) {
                return box;
            }
        }
        return null;
    }

    @Override
    public String toString() {
        return "[list=" + mList.size() + " frameScore=" + mFrameScore + " image=" + mImageInfo
                + " timestamp=" + mTimestamp + "]";
    }
}
