/*
 * Holds the whole-frame view: it has no target rect, its scale is always 1.0, and it ignores
 * detections, so it stays current until something replaces it.
 */
package jp.co.welrirel.android.cameraaimanager.aifunction.zoom;

import android.graphics.Rect;

import jp.co.welrirel.android.cameraaimanager.aicontrol.ObjectInfoEx;
import jp.co.welrirel.android.cameraaimanager.aicontrol.ObjectList;
import jp.co.welrirel.android.cameraaimanager.player.PlayInfo;

public class EntireState extends FixStateBase {
	private static final String TAG = EntireState.class.getSimpleName();

	EntireState(PlayInfo info, long guardTime) {
		super(info,guardTime);
	}

	@Override
	public Rect getTargetRect(ObjectInfoEx object) {
		return null;
	}

	@Override
	public Rect getTargetRectMargin(ObjectInfoEx object) {
		return null;
	}

	/**
	 * Ignores detections, so this state never requests a transition on its own.
	 */
	@Override
	public void onDetected(ObjectList objectList) {

	}

	@Override
	public String toString() {
		return "ENTIRE";
	}

	@Override
	public float calculateScale(Rect rect) {
		return 1.0f;
	}
}
