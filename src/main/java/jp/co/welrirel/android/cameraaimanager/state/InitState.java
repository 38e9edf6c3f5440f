/*
 * Starting state of the manager. It ignores frames and, on initialize, loads the feature list and
 * definitions, then returns a Result naming a new IdleState as the next state. release, start and
 * stop return Results that keep this state, with code 1 for release and 2 for start and stop.
 */
package jp.co.welrirel.android.cameraaimanager.state;

import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.media.Image;
import android.os.Bundle;
import android.os.SystemProperties;

import jp.co.welrirel.android.cameraaimanager.AILog;
import jp.co.welrirel.android.cameraaimanager.DeviceInfo;
import jp.co.welrirel.android.cameraaimanager.definition.DefinitionParser;
import jp.co.welrirel.android.cameraaimanager.definition.FeatureLoader;
import jp.co.welrirel.android.cameraaimanager.definition.Features;

/**
 * 初期状態
 */
public class InitState extends ManagerStateBase {
    
    
    private static final String TAG = InitState.class.getSimpleName();
    
    
    /**
     * コンストラクタ
     * @param context  コンテキスト
     */
    public InitState( Context context ){
        // Must be non-null by the time initialize runs; otherwise initialize returns without
        // loading anything.
        mContext = context;
    }
    
    
    @Override
    public void feedBitmap(Bitmap image) {
        // Frames that arrive before initialization are dropped.
        return;
    }
    
    
    @Override
    public void feedImage(Image image) {
        return;
    }
    
    
    @Override
    public Result initialize(Application application) {
        AILog.d( TAG, "initialize() start" );
        
        Result result;
        
        if( mContext == null ){
            // Code 4 with this state kept, so initialize can be called again once setContext has
            // supplied a context.
            return new Result( 4, this );
        }else{
            mApplication = application;
            // Features and definitions are loaded before the IdleState is built.
            readFeature( mContext );
            result = new Result( 1, new IdleState( mContext, mApplication));
        }
        
        AILog.d( TAG, "initialize() end ret=" + result );
        
        return result;
    }
    
    
    @Override
    public Result release() {
        AILog.d( TAG, "release() start" );
        
        Result result = new Result( 1, this );
        
        AILog.d( TAG, "release() end ret=" + result );
        
        return result;
    }
    
    
    @Override
    public Result start( int mode, Bundle bundle ) {
        AILog.d( TAG, "start() start mode=" + mode );
        
        Result result = new Result( 2, this );
        
        AILog.d( TAG, "start() end ret=" + result );
        
        return result;
    }
    
    
    @Override
    public Result stop() {
        AILog.d( TAG, "stop() start" );
        
        Result result = new Result( 2, this );
        
        AILog.d( TAG, "stop() end ret=" + result );
        
        return result;
    }
    
    
    @Override
    public String toString(){
        return toString( TAG );
    }
    
    
    private void readFeature( Context context ){
        try{
            // Loads the feature set for this device's product name.
            Features.setList( FeatureLoader.load(context, DeviceInfo.getProduct()) );

            if( DeviceInfo.isDebug() ){
                // On debug builds, a non-empty cameraai.debug.product property loads that
                // product's feature set in place of the device's. Features.reset runs between the
                // two loads.
                final String product = SystemProperties.get( "cameraai.debug.product", "" );
                if (!product.isEmpty()) {
                    AILog.d( TAG, "Feature type is " + product );
                    Features.reset();
                    Features.setList( FeatureLoader.load(context, product) );
                }
            }

            // Logs each supported feature, showing which set took effect.
            for( final Features feature : Features.values() ) {
                if( feature.isSupported() ) {
                    AILog.d( TAG, "Feature : " + feature.name() );
                }
            }
        }catch( Exception e ){
            // A feature-load failure is only logged; initialize still moves to IdleState with
            // whatever features were set.
            AILog.w( TAG, "readFeature()", e );
        }

        // Read after the features, which choose the object thresholds. This is outside the try,
        // so an exception here leaves initialize instead of being logged.
        DefinitionParser.readDefinition( context );
    }
}
