/*
 * Tracks device tilt from the accelerometer and offers it as a small horizon correction.
 * startListening registers this object for accelerometer events, and each event recomputes mAngle
 * through setAngle. getCorrectionAngle returns that angle only while listening and only when its
 * magnitude is at most 5 degrees. stopListening unregisters the listener and drops the
 * SensorManager.
 */
package jp.co.welrirel.android.cameraaimanager.aifunction.shutter;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import jp.co.welrirel.android.cameraaimanager.AILog;

/**
 *
 * センサー情報の取得を行うクラス
 *
 */
public class AISensorManager implements SensorEventListener {
    private static final String TAG = AISensorManager.class.getSimpleName();

    /** 自動補正を行う角度 */
    private static final float CORRECT_ANGLE_THRESHOLD = 5.0f;
    private static final float NOT_CORRECT_ANGLE = 0;
    /** SensorManager **/
    private SensorManager mSensorManager;
    /**角度情報*/
    private float mAngle;
    /** コンテキスト情報 */
    private Context mContext;
    /** センサー情報受信状態 */
    private boolean mListening;

    /**
     * コンストラクタ
     * @param context
     */
    public AISensorManager(Context context) {
        mContext = context;
        mListening = false;
    }

    /**
     * ピッチ角度設定
     *
     * @param in_x 傾き角度の絶対値
     * @param in_y in_y (= valueX * valueY)
     */
    private void setAngle(float in_x, float in_y) {
        // Turns the 0 to 90 degree angle into a signed deviation from the nearest axis, with the
        // sign taken from the product of x and y. Example: x=9.8 and y=0.5 give about 2.9 degrees
        // with a positive product, so mAngle is 2.9. Swapping x and y gives about 87.1, so mAngle
        // is -(90-87.1) = -2.9.
        if (in_y > 0 && in_x < 45) {
            mAngle = in_x;
        }
        if (in_y > 0 && in_x > 45) {
            mAngle = -(90 - in_x);
        }
        if (in_y < 0 && in_x < 45) {
            mAngle = -in_x;
        }
        if (in_y < 0 && in_x > 45) {
            mAngle = 90 - in_x;
        }
        /* 補正しない */
        if (in_y == 0 || in_x == 0 || in_x == 45) {
            mAngle = NOT_CORRECT_ANGLE;
        }
    }

    /**
     * 補正角度を算出する
     *
     * @return 補正角度(水平以外の場合は0)
     */
    public float getCorrectionAngle() {
        float correctionAngle = 0;
        if (!mListening) {
            AILog.d(TAG, "Not Listening");
            return correctionAngle;
        } else if (Math.abs(mAngle) <= CORRECT_ANGLE_THRESHOLD) {
            correctionAngle = mAngle;
            AILog.d(TAG, "SensorManager getCorrectionAngle : " + correctionAngle);
        } else {
            AILog.d(TAG, "Not HorizontalCorrection");
        }

        return correctionAngle;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onSensorChanged(SensorEvent event) {
        switch (event.sensor.getType()) {
        case Sensor.TYPE_ACCELEROMETER:
            try {
                float valueX = event.values[0];
                float valueY = event.values[1];
                // Float division does not throw when valueX is 0. y/0 gives 90 degrees and 0/0
                // gives NaN, and in both cases the zero product makes setAngle store 0.
                setAngle((float) Math.abs(Math.toDegrees(Math.atan(valueY / valueX))), valueX * valueY);
            } catch (Exception e) {
                AILog.w(TAG, "onSensorChanged()", e);
            }
            break;
        default:
            break;
        }
    }

    /**
     * センサーイベントの監視で初期化を行う
     */
    public void startListening() {
        // The angle is reset on every call, even when already listening, so an old reading is not
        // returned before the next event.
        mAngle = 0;
        if (mListening) {
            AILog.d(TAG, "Listening");
            return;
        }
        mSensorManager = (SensorManager) mContext.getSystemService(Context.SENSOR_SERVICE);
        if (mSensorManager == null) {
            AILog.d(TAG, "mSensorManager null");
            return;
        }
        Sensor accelerometer = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        mSensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_UI);
        mListening = true;
        AILog.d(TAG, "registerListener");
    }

    /**
     * センサーイベントの監視を停止し終了処理を行う
     */
    public void stopListening() {
        if (mSensorManager != null && mListening) {
            mSensorManager.unregisterListener(this);
            mListening = false;
            mSensorManager = null;
        }
    }

}
