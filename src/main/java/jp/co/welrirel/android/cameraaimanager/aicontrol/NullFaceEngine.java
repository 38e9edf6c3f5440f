package jp.co.welrirel.android.cameraaimanager.aicontrol;

/**
 * <div lang="ja">
 * 何もしないエンジン
 * </div>
 *
 * <div lang="en">
 * do nothing engine
 * </div>
 */
public class NullFaceEngine implements IFaceEngine {

  /**
   * <div lang="ja">
   * ログ出力用タグ
   * </div>
   *
   * <div lang="en">
   * Tags for log output
   * </div>
   *
   */
  private static final String TAG = NullFaceEngine.class.getSimpleName();

  /**
   * <div lang="ja">
   * クラス名を返す。
   * </div>
   *
   * <div lang="en">
   * Returns the class name.
   * </div>
   *
   * @return <div lang="ja">ログ出力用タグ</div>
   *         <div lang="en">Tag for log output</div>
   */
  @Override
  public String toString() {
    // Returns the simple class name so log lines that print this engine identify it. The class
    // adds nothing else of its own.
    return TAG;
  }
}
