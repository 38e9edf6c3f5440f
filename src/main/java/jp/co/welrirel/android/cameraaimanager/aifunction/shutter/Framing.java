/*
 * Computes framing for the most recent shutter trigger when a cool-view result arrives.
 * onCoolViewFound looks up that trigger in the TriggerHolder and lets the CoolViewList pick a box
 * against the trigger's target objects. It converts the box to sensor coordinates and, only when a
 * box was chosen, reads a tilt correction from AISensorManager. The FramingInfo and the cool-view
 * list are stored under the trigger ID, and the FramingInfo goes to the callbacks. Sensor
 * listening starts in the constructor and stops in finish.
 */
package jp.co.welrirel.android.cameraaimanager.aifunction.shutter;

import android.content.Context;
import android.graphics.Rect;

import java.util.ArrayList;

import jp.co.welrirel.android.cameraaimanager.AILog;
import jp.co.welrirel.android.cameraaimanager.CameraAIManager;
import jp.co.welrirel.android.cameraaimanager.FramingInfo;
import jp.co.welrirel.android.cameraaimanager.Trigger;
import jp.co.welrirel.android.cameraaimanager.aicontrol.CoolViewList;
import jp.co.welrirel.android.cameraaimanager.aicontrol.ObjectInfoEx;
import jp.co.welrirel.android.cameraaimanager.aicontrol.ObjectList;
import jp.co.welrirel.android.cameraaimanager.aifunction.AIFunction;
import jp.co.welrirel.android.cameraaimanager.common.RectConverter;
import jp.co.welrirel.android.nnengine.EngineResult;

/**
 * クールビュー/ホット通知に関する画角、補正情報の算出を担うクラス
 *
 */
public class Framing extends AIFunction {
    private static final String TAG = Framing.class.getSimpleName();
    /** TriggerHolder **/
    private TriggerHolder mTriggerHolder;
    /** AISensorManager **/
    public AISensorManager mAISensorManager;
    /**コンテキスト*/
    private Context mContext;

    /**
     * コンストラクタ
     *
     * @param cameraAICallbacks カメラAIマネージャ通知コールバック
     * @param context コンテキスト
     * @param triggerHolder トリガーホルダクラス
     */
    public Framing(CameraAIManager.CameraAICallbacks cameraAICallbacks, Context context, TriggerHolder triggerHolder) {
        super(cameraAICallbacks);
        mContext = context;
        mTriggerHolder = triggerHolder;
        mAISensorManager = new AISensorManager(mContext);
        // Listening begins at construction, so finish must be called to unregister the sensor
        // listener.
        mAISensorManager.startListening();
    }

    /**
     * 終了処理
     */
    @Override
    public void finish() {
        mAISensorManager.stopListening();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onCoolViewFound(CoolViewList coolViewList) {
        AILog.d(TAG, "onCoolViewFound() start:" + coolViewList);
        int shutterTriggerId = mTriggerHolder.getLastShutterTriggerId();
        // Requires the holder to already contain a trigger for the last shutter ID, because that
        // trigger's AIResult supplies the target objects.
        Trigger trigger = mTriggerHolder.getTrigger(shutterTriggerId);

        ObjectList targetList = trigger.getAIResult().getObjectList().getTargetList();
        ArrayList<ObjectInfoEx> list = targetList.getList();
        AILog.d(TAG, "targetList=" + list.size());

        EngineResult.DetectionBox coolView = coolViewList.select(list);

        Rect framingRect = null;
        float correctionAngle = 0.0F;
        if (coolView != null) {
            AILog.d(TAG, "coolView is not null");
            // The chosen box is converted from preview to sensor coordinates, with the image info
            // rect passed as the reference frame.
            Rect coolViewRect = RectConverter.previewToSensor(mContext, RectConverter.toRect(coolView.rect), coolViewList.getImageInfo().getRect());
            framingRect = coolViewRect;
            correctionAngle = mAISensorManager.getCorrectionAngle();
        } else {
            AILog.d(TAG, "coolView is null");
        }

        // With no box, FramingInfo carries a null rect and angle 0, but it is still stored and
        // sent.
        FramingInfo framingInfo = new FramingInfo(shutterTriggerId, framingRect, correctionAngle);
        mTriggerHolder.addFramingInfo(shutterTriggerId, framingInfo);
        mTriggerHolder.addCoolView(shutterTriggerId, coolViewList);
        // Milliseconds elapsed since the trigger was judged; this value is only logged.
        long timeLag = System.currentTimeMillis() - trigger.getJudgeTime();
        AILog.d(TAG, "notifyFramingInfo() framingInfo=" + framingInfo + " timeLag=" + timeLag);
        mCameraAICallbacks.notifyFramingInfo(framingInfo);
        AILog.d(TAG, "onCoolViewFound() end");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String toString() {
        return TAG;
    }
}
