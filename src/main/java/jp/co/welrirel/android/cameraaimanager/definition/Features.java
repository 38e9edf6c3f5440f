package jp.co.welrirel.android.cameraaimanager.definition;

import java.util.List;

/**
 * Each flag lives in its enum constant, so the flags are process-wide state shared by every
 * caller.
 */
public enum Features {

    ENGINE_NPU_ENABLE                   (), // NPU機能 有効化
    ENGINE_DSP_ENABLE                   (), // DSP機能 有効化
    ENGINE_ODX_ENABLE                   (), // 被写体検出強化 有効化

    FUNC_AUTO_SCENE                     (), // オート撮影
    FUNC_AUTO_SCENE_NON_FRAME           (), // オート撮影（枠なし）
    FUNC_AUTO_SCENE_NON_DETECTION       (), // オート撮影（検出なし）
    FUNC_MOTION_BLUR_SUPPRESSION_STILL  (), // 静止画ブレ抑制
    FUNC_MOTION_BLUR_SUPPRESSION_MOVIE  (), // 動画ブレ抑制
    FUNC_LIVE_SHUTTER                   (), // リアルタイムフォーカスアシスト
    FUNC_LIVE_SNAPSHOT                  (), // リアルタイムフォーカスアシスト-スナップショット
    FUNC_FRAMING                        (), // フレーミング機能

    // 以下、各技術項目
    // LIVE STORY用AI-enable
    FUNC_LIVE_STORY                     (), // 顔画像のダイジェスト生成 有効化
    FUNC_LIVE_STORY_LITE                (), // 顔画像のダイジェスト生成 有効化(LITE)
    FUNC_LIVE_STORY_ONLY_FACE           (), // 顔画像のダイジェスト生成 有効化(顔検出のみ)

    // LIVE STORY PRO用AI-enable
    FUNC_LIVE_STORY_PRO                 (), // ハイライト動画の自動生成 有効化
    FUNC_LIVE_STORY_PRO_LITE            (), // ハイライト動画の自動生成 有効化(LITE)
    FUNC_LIVE_STORY_PRO_4K_INPUT        (), // ハイライト動画の自動生成 有効化(4K入力)

    FUNC_USE_QCOM_SMILE_AND_FACE        (), // QFaceDetector(笑顔・顔)を利用する
    FUNC_USE_QCOM_FACE                  (), // QFaceDetector(顔のみ）を利用する
    FUNC_FACE_ANALYSIS                  (), // 顔解析を利用する

    FUNC_SCENARIO_IN_MP4                (); // 動画にscenarioを仕込んで出力する 有効化


    /**
     * Every flag starts false until setList turns it on.
     */
    private boolean mIsSupported = false;   // True:使用可能 False:使用不可


    /**
     * 全ての有効な機能フラグをfalseにリセットします.
     **/
    public static void reset() {
        // setList only turns flags on, so call this first to drop flags from an earlier list.
        for (Features feature: Features.values()) {
            feature.setSupported(false);
        }
    }

    /**
     * 引数のリストから機能フラグをtrueに変更します.
     * @param list 機能フラグの名前のリスト
     **/
    public static void setList(List<String> list) {
        // valueOf is case-sensitive and needs an exact constant name. An unknown name throws
        // IllegalArgumentException and a null name throws NullPointerException. Flags set before
        // the failing entry stay on.
        for (String featureName : list) {
            Features currentFeaturo = valueOf(featureName);
            currentFeaturo.setSupported(true);
        }
    }

    /**
     * 機能フラグが立っているかどうかを取得します.
     * @return true：有効 false：無効
     **/
    public boolean isSupported() {
        return mIsSupported;
    }

    /**
     * 機能フラグを操作します.
     * @param isSupported true：有効 false：無効
     **/
    public void setSupported(boolean isSupported) {
        this.mIsSupported = isSupported;
    }


}
