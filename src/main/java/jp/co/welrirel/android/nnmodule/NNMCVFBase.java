/*
 * Reports its type as CVF and lets processImage run the subclass's processImageImpl only while the
 * state is READY. The state is COMPUTING for the duration of the call and is restored afterwards,
 * even when the implementation throws.
 */
package jp.co.welrirel.android.nnmodule;

public abstract class NNMCVFBase extends NNMImage {

    @Override
    public NNInferrer.INFERRER_TYPE getInferrerType() {
        return NNInferrer.INFERRER_TYPE.T_CVF;
    }

    public CVF.Result processImage( int[] pixels, float angle ) {
        STATE backupState;

        // Checking and switching under the same lock means that, among callers locking this
        // object, a second concurrent call sees COMPUTING and gets IllegalStateException.
        synchronized (this) {
            backupState = state;
            if ( state == STATE.S_READY) {
                changeState(STATE.S_COMPUTING);
            } else {
                throw new IllegalStateException("procesImage");
            }
        }
        CVF.Result ret;
        try {
            ret = processImageImpl( pixels, angle );
        } finally {
            synchronized (this) {
                changeState( backupState );
            }
        }
        return ret;
    }

    /**
     * <pre>
     * 渡された画像の処理を行います。
     * 本メソッドの呼び出し前にinitが必要です。
     * </pre>
     * @param pixels 入力画像のARGB_8888形式の配列
     * @param angle 入力画像の回転情報
     * @return 処理結果
     */
    public abstract CVF.Result processImageImpl( int[] pixels, float angle );
}
