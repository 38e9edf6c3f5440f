/*
 * Common base for the manager's states. Each concrete state implements frame feeding and the
 * initialize, release, start and stop transitions, each returning a Result that names the next
 * state. The base holds public shared fields: the engine, listener, function and cluster lists and
 * the app context. registerCallbacks and unregisterCallbacks replace the client callbacks and push
 * the new value to every registered observer, so holders of a copy stay current. startClustering,
 * notifyShutterResult and onPictureSaved do nothing here, leaving states to override them.
 */
package jp.co.welrirel.android.cameraaimanager.state;

import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.media.Image;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import jp.co.welrirel.android.cameraaimanager.AILog;
import jp.co.welrirel.android.cameraaimanager.CameraAIManager;
import jp.co.welrirel.android.cameraaimanager.NullCameraAICallbacks;
import jp.co.welrirel.android.cameraaimanager.aicontrol.AIControlBase;
import jp.co.welrirel.android.cameraaimanager.aicontrol.IClusterListener;
import jp.co.welrirel.android.cameraaimanager.aicontrol.IEngineListener;
import jp.co.welrirel.android.cameraaimanager.aicontrol.NNClusterBase;
import jp.co.welrirel.android.cameraaimanager.aifunction.AIFunction;

/**
 * State Patternで言うところのConcreteState
 * 状態の遷移などは派生した状態が行う。
 */
public abstract class ManagerStateBase {

    private static final String TAG = ManagerStateBase.class.getSimpleName();
    public ArrayList< AIControlBase >  mEngineList        = new ArrayList< AIControlBase >();
    public ArrayList< IEngineListener > mEngineListenerList = new ArrayList< IEngineListener >();
    public ArrayList< AIFunction >     mAIFunctionList   = new ArrayList< AIFunction >();
    public ArrayList< NNClusterBase >  mClusterList      = new ArrayList< NNClusterBase >();
    public ArrayList< IClusterListener >  mClusterListenerList = new ArrayList< IClusterListener >();
    public Application                 mApplication      = null;
    public Context                     mContext          = null;
    public Bundle                      mBundle           = null;
    /**
     * Starts as a NullCameraAICallbacks, and unregisterCallbacks restores one, so before
     * registration and after unregistering this holds an object rather than null.
     */
    public CameraAIManager.CameraAICallbacks mCameraAICallbacks = new NullCameraAICallbacks();
    /**
     * A copy-on-write list, so the loops in registerCallbacks and unregisterCallbacks walk a
     * snapshot. An observer that registers or unregisters inside update doesn't break the loop,
     * and an observer added during a pass isn't visited in it.
     */
    public List<ICameraAICallbacksObserver> mCameraAICallbacksObserver = new CopyOnWriteArrayList<ICameraAICallbacksObserver>();

    /**
     * コンストラクタ
     */
    public ManagerStateBase() {
    }
    
    public abstract void feedBitmap(Bitmap bmp);
    
    public abstract void feedImage(Image image);
    
    /**
     * A Result pairs a code with the next state. In InitState, a successful initialize returns a
     * new IdleState, while the other transitions return the same state.
     */
    public abstract Result initialize(Application application);
    
    public abstract Result release();
    
    public abstract Result start(int mode, Bundle bundle);
    
    public abstract Result stop();

    /**
     * クラスター履歴更新開始
     */
    public void startClustering() {
        
    }
    
    @Override
    public String toString() {
        return toString( TAG );
    }
    
    /**
     * Produces "tag [ callbacks=... ]"; subclasses pass their own TAG so the log names the
     * concrete state.
     */
    public String toString( String tag ){
        
        StringBuilder str = new StringBuilder();
        
        str.append( tag );
        
        str.append( " [ " );
        str.append( "callbacks=" ).append( mCameraAICallbacks );
        str.append( " ]" );
        
        return str.toString();        
    }
    
    /**
     * アプリケーションのコンテキスト設定
     * @param context ContextWrapper
     */
    public void setContext( Context context ) {
        mContext = context;
    }
    
    /**
     * イベントリスナーの登録
     * @param callbacks リスナーオブジェクト
     */
    public void registerCallbacks( CameraAIManager.CameraAICallbacks callbacks ) {

        AILog.d( TAG, "registerListener() start callbacks=" + callbacks + " observer=" + mCameraAICallbacksObserver.size() );
        
        // The field is set first, and then observers are told in registration order, each
        // receiving the same object.
        mCameraAICallbacks = callbacks;
        for( ICameraAICallbacksObserver observer : mCameraAICallbacksObserver ){
            observer.update( mCameraAICallbacks );
        }
    }
    
    /**
     * イベントリスナーの登録解除
     */
    public void unregisterCallbacks() {
        
        AILog.d( TAG, "unregisterListener() start" );
        
        // Observers are updated too, so they switch to the null object along with this state.
        mCameraAICallbacks = new NullCameraAICallbacks();
        for( ICameraAICallbacksObserver observer : mCameraAICallbacksObserver ){
            observer.update( mCameraAICallbacks );
        }
    }
    
    
    /**
     * Observerインタフェース
     */
    public static interface ICameraAICallbacksObserver {
        
        /**
         * 更新通知
         */
        public void update( CameraAIManager.CameraAICallbacks callbacks );
    }
    
    
    /**
     * Observer登録
     * @param observer Observer
     */
    public void registerObserver( ICameraAICallbacksObserver observer ){
        
        AILog.d( TAG, "registerObserver() start observer=" + observer );
        
        // The equality check stops an observer from being added twice. It therefore gets one
        // update per change, and the single remove in unregisterObserver fully detaches it.
        if( ! mCameraAICallbacksObserver.contains(observer) ){
            mCameraAICallbacksObserver.add( observer );
        }
    }
    
    
    /**
     * Observer登録解除
     * @param observer Observer
     */
    public void unregisterObserver( ICameraAICallbacksObserver observer ){
        
        AILog.d( TAG, "unregisterObserver() start observer=" + observer );
        
        mCameraAICallbacksObserver.remove( observer );
    }
    
    
    /**
     * Observer全解除
     */
    public void unregisterAllObserver(){
        
        AILog.d( TAG, "unregisterAllObserver() start" );
        
        // The current callbacks stay as they are; only future pushes to observers stop.
        mCameraAICallbacksObserver.clear();
    }
    
    /**
     * シャッター通知
     *
     * @param successResult 成否
     * @param cameraId カメラID
     */
    public void notifyShutterResult(boolean successResult, int cameraId) {

    }

    /**
     * 画像保存完了
     *
     * @param pathString 画像ファイルパス
     * @param ContentStringString コンテンツURI
     * @param cameraId カメラID
     */
    public void onPictureSaved(String pathString, String ContentStringString, int cameraId) {

    }
}
