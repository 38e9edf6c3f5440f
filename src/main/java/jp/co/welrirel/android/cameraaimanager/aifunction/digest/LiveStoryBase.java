package jp.co.welrirel.android.cameraaimanager.aifunction.digest;

/**
 * 定義資料.
 *
 */
public interface LiveStoryBase {

    /**
     * 写真保存通知.
     *
     * @param dirPath 保存先ファイルパス
     * @param fileName 保存先ファイル名(拡張子なし)
     * @param triggerId トリガーID
     */
    void onPictureSaved(String dirPath, String fileName, int triggerId);

}
