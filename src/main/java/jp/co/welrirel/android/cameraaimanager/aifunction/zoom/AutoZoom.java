/*
 * Drives automatic zoom framing from detection results by holding one current zoom state and
 * replacing it whenever that state asks for a transition through the shared listener. The
 * constructor stores the movie size, rotation and feed interval in PlayerSettingInfo, then starts
 * from an InitState. Each onDetected call saves the zoom-relevant objects and forwards them to the
 * current state. changeId lets a caller force the whole-frame view, cycle to the next object, or
 * zoom to a chosen object. getPlayInfo then reports the framing the current state wants for a
 * frame.
 */
package jp.co.welrirel.android.cameraaimanager.aifunction.zoom;

import android.content.Context;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.SystemProperties;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;

import jp.co.welrirel.android.cameraaimanager.AILog;
import jp.co.welrirel.android.cameraaimanager.CameraAIManager;
import jp.co.welrirel.android.cameraaimanager.DeviceInfo;
import jp.co.welrirel.android.cameraaimanager.aicontrol.ObjectInfoEx;
import jp.co.welrirel.android.cameraaimanager.aicontrol.ObjectList;
import jp.co.welrirel.android.cameraaimanager.aicontrol.image.ImageInfo;
import jp.co.welrirel.android.cameraaimanager.aifunction.AIFunction;
import jp.co.welrirel.android.cameraaimanager.debug.DebugWindow;
import jp.co.welrirel.android.cameraaimanager.player.PlayInfo;
import jp.co.welrirel.android.cameraaimanager.player.state.ImageFeederPlay;

public class AutoZoom extends AIFunction {
	private static final String TAG = AutoZoom.class.getSimpleName();
	/**
	 * True only when the debug-window system property is set and DeviceInfo reports a debug
	 * device.
	 */
	public static final boolean DEBUG_WINDOW = SystemProperties.getBoolean("cameraai.debug.debugwindow", false)
			&& DeviceInfo.isDebug();

	/** 枠拡張割合 */
	private static final float EXPAND_RATIO = 1.5f;
	/** デフォルトフィード間隔 */
	private static final int DEFAULT_FEED_INTERVAL = 16;

	private ZoomStateBase mState;
	private Context mContext;
	private Bundle mBundle;
	private ArrayList<ObjectInfoEx> mExpandObjects = new ArrayList<ObjectInfoEx>();
	private ImageFeederPlay mImageFeeder;

	private ObjectList mObjects;
	
	public AutoZoom(CameraAIManager.CameraAICallbacks callbacks, Context context,
			Bundle bundle, ImageFeederPlay imageFeeder) {
		super(callbacks);

		mContext = context;
		mBundle = bundle;
		setPlayerSetting(mBundle);
		mState = new InitState(null, 0L);
		mImageFeeder = imageFeeder;

		mState.registerListener(mZoomStateListener);
	}

	/**
	 * The outgoing state is detached from the listener and finished before the new one is wired
	 * in. setTime runs only after the new state is current.
	 */
	private void changeState(FixStateBase state) {
		AILog.i(TAG, "changeState() state=" + state + " guardTime="
				+ state.mGuardTime + " start=" + state.mStartPlayInfo
				+ " <- " + mState);
		mState.unregisterListener();
		mState.finish();
		
		// The debug log shows the new state with its start scale, for example "BODY(2.00) <-
		// ENTIRE".
		if (DEBUG_WINDOW) {
			DebugWindow.getInstance().updateAutoZoomLogView(
					state.toString()
							+ "("
							+ String.format(Locale.US, "%.2f",
									state.mStartPlayInfo.scale) + ") <- "
							+ mState.toString());
		}

		state.registerListener(mZoomStateListener);
		mState = state;
		state.setTime();
	}

	/**
	 * Same handover as the fixed-state overload, but the debug log shows the end scale of the
	 * transition.
	 */
	private void changeState(ImmediateStateBase state) {
		AILog.i(TAG, "changeState() state=" + state + " start="
				+ state.mStartPlayInfo + " end=" + state.mEndPlayInfo
				+ " <- " + mState);
		mState.unregisterListener();
		mState.finish();

		if (DEBUG_WINDOW) {
			DebugWindow.getInstance().updateAutoZoomLogView(
					state.toString()
							+ "("
							+ String.format(Locale.US, "%.2f",
									state.mEndPlayInfo.scale) + ") <- "
							+ mState.toString());
		}

		state.registerListener(mZoomStateListener);
		mState = state;
		state.setTime();
	}

	private void setPlayerSetting(Bundle bundle) {
		// Missing keys read as 0 for size and rotation. The feed interval falls back to 16.
		PlayerSettingInfo.setMovieInfo(bundle.getInt("movieWidth"),
				bundle.getInt("movieHeight"), bundle.getInt("rotation"));
		PlayerSettingInfo.setFeedInterval(bundle.getInt("feedInterval", DEFAULT_FEED_INTERVAL));
	}

	public boolean changeId(int id) {
		return changeIdInner(id);
	}

	/**
	 * Returns false when the target object can't be found or the -2 search throws, and true
	 * otherwise. Object targets are reached through a ZoomingState that ends in a BodyState with a
	 * 3000 ms guard time.
	 */
	public boolean changeIdInner(int id) {
		switch (id) {
		case -1: // 全体表示
			changeState(new EntireState(mState.getPlayInfoEntire(id),0));
			break;
		// Picks the smallest id above the current state's id, or wraps to the smallest id overall.
		// With ids {3, 5, 9}, current 5 gives 9 and current 9 gives 3.
		case -2: // 次のオブジェクトへ自動切替
		    int nextId = AutoZoomUtil.TARGET_NONE;
			// With no detected objects the state is left as is, and the method still returns true.
			if (!(mObjects.getList().size() > 0))
				break;

			ArrayList<Integer> idList = new ArrayList<Integer>();
			ArrayList<Integer> idOverList = new ArrayList<Integer>();

			try {
				for (int i = 0; i < mObjects.getList().size(); i++) {
				    ObjectInfoEx obj = mObjects.getList().get(i);
				    if (obj.getId() > mState.getId()) {
				       idOverList.add(obj.getId()); 
				    }
					idList.add(obj.getId());
				}
				
				if (idOverList.size() == 0) {
				    nextId = Collections.min(idList);
				} else {
				    nextId = Collections.min(idOverList);
				}

				ObjectInfoEx objInfo = mObjects.getObjectInfoByObjectId(nextId);

				PlayInfo target = mState.getPlayInfoEntire(nextId);
				changeState(new ZoomingState(target, new BodyState(objInfo,
						3000L), -1));
			} catch (Exception e) {
				return false;
			}

			break;
		default:
			// Arbitrary ids must be in the latest detected list, otherwise nothing changes.
			ObjectInfoEx obj = mObjects.getObjectInfoByObjectId(id);
			if (obj == null) {
				return false;
			}
			PlayInfo target = mState.getPlayInfoEntire(id);
			changeState(new ZoomingState(target, new BodyState(obj,
					3000L), -1));
			break;
		}
		return true;
	}

	@Override
	public void finish() {
		AILog.d(TAG, "finish() start");
		mState.unregisterListener();
		mState.finish();

		boolean debugWindow = SystemProperties.getBoolean("cameraai.debug.debugwindow", false);
		// The property is read again here, so the window is cleared only on a debug device with
		// the property set.
		if (DeviceInfo.isDebug() && debugWindow) {
			DebugWindow.getInstance().clearDebugWindow();
		}
	}

	public int getId(){
		return mState.getId();
	}

	/**
	 * Takes the current state's PlayInfo for this frame and attaches the latest object list. The
	 * center is replaced by the center of the display rect computed for the frame size.
	 */
	public PlayInfo getPlayInfo(ImageInfo frameImage){
		PlayInfo info = mState.getPlayInfo(frameImage).cloneWithoutObjectList();
		
		info.objectList = mObjects;
		
		// For a 1920x1080 frame at scale 2, this is a 960x540 window around the state's center,
		// fitted against the frame.
		Rect rc = AutoZoomUtil.getDisplayRect(info, frameImage.getWidth(), frameImage.getHeight());
		info.centerX = rc.centerX();
		info.centerY = rc.centerY();
		
		return info;
	}

	/**
	 * Routes each transition a state requests into the matching changeState overload.
	 * Target-change notices are ignored.
	 */
	private ZoomStateBase.ZoomStateListener mZoomStateListener = new ZoomStateBase.ZoomStateListener() {
		@Override
		public void onStateChanged(FixStateBase state) {
			changeState(state);
		}

		@Override
		public void onStateChanged(ImmediateStateBase state) {
			changeState(state);
		}

		@Override
		public void onTargetChanged(ObjectInfoEx info) {
		}
	};

	@Override
	public void onDetected(ObjectList objectList) {
		AILog.d(TAG, "onDetected() start:" + objectList);
		// Stored so that changeId and getPlayInfo use the same zoom-relevant list that the state
		// sees.
		mObjects = objectList.getZoomObjectList();
		mState.onDetected(mObjects);

		AILog.v(TAG, "onDetected() end");
	}
}
