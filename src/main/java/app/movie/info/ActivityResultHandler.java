package app.movie.info;

import android.content.Intent;

/**
 * Activityのコールバック・ハンドラ
 *
 */
public class ActivityResultHandler {

    /**
     * コールバック・メソッド
     * @param resultCode 戻り値
     */
    public void onResult(final int resultCode, final Intent data){
        // 基底クラスでは常に NullPointerException を送出する
        throw null;
    };
}
