/*
 * Final Handler subclass whose three constructors only pass their arguments to Handler's; it adds
 * no behaviour.
 */
package jp.co.welrirel.android.cameraaimanager;

import android.os.Handler;
import android.os.Looper;

/**
 * Handlerクラスの静的ハンドラクラス
 */
public final class StaticHandler extends Handler {

  public StaticHandler() {
  }

  public StaticHandler(Looper looper) {
    super(looper);
  }

  public StaticHandler(Looper looper, Handler.Callback callback) {
    super(looper, callback);
  }

}
