/*
 * Computes square title regions for saved pictures and passes them on for digest tags.
 * onPictureSaved chooses an analysis result: for a user shutter (trigger id -1) the one given at
 * construction, otherwise the trigger's own from TriggerHolder. It then calls
 * makeTitleRectForCapture when the bundle's "camera" value is 1, and makeTitleRect otherwise. Both
 * choose a framing rectangle and take a square inside it, centered on the most-smiling face when
 * that face lies strictly inside the frame and on the frame center otherwise. The trigger id,
 * square, crop source and frame are packed into a TitleRect, which goes to
 * DigestTagMaker.addTitleRect with the constructor bundle.
 */
package jp.co.welrirel.android.cameraaimanager.aifunction.digest.v1;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Bundle;

import jp.co.welrirel.android.cameraaimanager.AILog;
import jp.co.welrirel.android.cameraaimanager.CameraData;
import jp.co.welrirel.android.cameraaimanager.DeviceInfo;
import jp.co.welrirel.android.cameraaimanager.FramingInfo;
import jp.co.welrirel.android.cameraaimanager.aicontrol.CoolViewList;
import jp.co.welrirel.android.cameraaimanager.aicontrol.ObjectInfoEx;
import jp.co.welrirel.android.cameraaimanager.aicontrol.ObjectList;
import jp.co.welrirel.android.cameraaimanager.aifunction.shutter.TriggerHolder;
import jp.co.welrirel.android.cameraaimanager.common.RectConverter;
import jp.co.welrirel.android.cameraaimanager.data.AIResult;
import jp.co.welrirel.android.cameraaimanager.digest.v1.TitleRect;

/**
 * デジダイ画像用のタイトル付けを行う.
 *
 */
public class DigestTitle {
    /** TAG. */
    private static final String TAG = DigestTitle.class.getSimpleName();

    /** コンテキスト. */
    private Context mContext;

    /** Bundle. */
    private Bundle mBundle;

    /** 保存した画像のAIResultオブジェクト. */
    private AIResult mAIResult;

    /** 追加機能のトリガー枠管理. */
    private TriggerHolder mTriggerHolder;

    /** タグ作成クラス. */
    private DigestTagMaker mDigestTagMaker;

    /**
     * コンストラクタ.
     *
     * @param context コンテキスト
     * @param bundle イベントBundle
     * @param digestTagMaker デジダイタグ生成本体
     * @param aiResult AIResult
     * @param triggerHolder TriggerHolder
     */
    public DigestTitle(Context context, Bundle bundle, DigestTagMaker digestTagMaker,
            AIResult aiResult, TriggerHolder triggerHolder) {
        mContext = context;
        mBundle = bundle;
        mAIResult = aiResult;
        mTriggerHolder = triggerHolder;
        mDigestTagMaker = digestTagMaker;
    }

    /**
     * Rectを元に正方形で切り抜くRectを取得する.
     *
     * @param source 切り抜き元画像
     * @return 切り抜き用の矩形
     */
    private RectF getCenterSquareRect(Rect source) {
        // スクエアすべく短い側の長さに合わせる
        int crop = Math.min(source.width(), source.height());
        // Example: source (0,60,640,420) is 640 × 360, so crop is 360, and the center (320,240)
        // gives (140,60,500,420). An odd crop loses one pixel through the halving, so the square
        // never exceeds the short side.
        return new RectF(source.centerX() - (crop / 2), source.centerY() - (crop / 2),
                source.centerX() + (crop / 2), source.centerY() + (crop / 2));
    }

    /**
     * ユーザーシャッタータイミングでのVGA画像における枠を計算する.
     *
     * @param sensorVgaRect 解析画像の矩形
     * @param stillWidth 静止画像の幅
     * @param stillHeight 静止画像の高さ
     * @return VGA画像における枠
     */
    private Rect getUserShutterFramingRect(Rect sensorVgaRect, int stillWidth, int stillHeight) {
        // Example: analysis image 640×480 and still size 4000×2250 give a height of 640 × 2250 /
        // 4000 = 360 → framing rect (0,60,640,420).
        Rect framingVGA;

        // 正方形とする
        if (stillWidth == stillHeight) {
            // もともと正方形の設定であったもの
            framingVGA = RectConverter.toRect(getCenterSquareRect(sensorVgaRect));
        } else {
            // 静止画像の縦横比に合わせた高さを求める
            int framingHeightVGA = sensorVgaRect.width() * stillHeight / stillWidth;
            // For a non-square still, the frame keeps the full analysis width and is centered
            // vertically; a square still instead takes the centered square of the analysis image.
            framingVGA = new Rect(0, (sensorVgaRect.height() - framingHeightVGA) / 2,
                    sensorVgaRect.width(), (sensorVgaRect.height() + framingHeightVGA) / 2);
        }

        return framingVGA;
    }

    /**
     * 画像のタイトル作成用情報を作る.
     *
     * @param context コンテキスト
     * @param triggerId トリガーID
     * @param rect フレーミング枠
     * @param coolViewList CoolView情報
     * @param objectList 物体検知結果
     * @return タイトル作成用情報
     */
    public TitleRect makeTitleRect(Context context, int triggerId, Rect rect, CoolViewList coolViewList, ObjectList objectList) {
        AILog.d(TAG, "makeTitleRect() start triggerId=" + triggerId + " mFramingRectVGA=" + rect);

        // 領域内の物体だけみる
        ObjectList targetList = objectList.getTargetList();

        RectF rectSourceVGA;
        // Filled by one of the three branches below in analysis-image coordinates, while source
        // holds the crop area as a still, sensor or framing size.
        Rect mFramingRectVGA = new Rect();

        //写真枠解析後の画像サイズ
        int ianalyImageWidth = objectList.getImageInfo().getWidth();
        int ianalyImageHeight = objectList.getImageInfo().getHeight();
        float scalX;
        float scalY;

        //解析サイズの浮動小数点変換ワークエリア用
        Rect source;

        //カメラ生データ
        Rect sensor = DeviceInfo.getCameraSensorSize(context, DeviceInfo.getCameraId(
                context, 1));
        // A trigger id of -1 is a user shutter press. The framing comes from the analysis image
        // and the still size, and the crop source is the still-image size.
        if (triggerId == -1) {
            // シャッターが押下された場合
            // 静止画像のサイズを使う
            mFramingRectVGA = getUserShutterFramingRect(new Rect(0, 0, ianalyImageWidth, ianalyImageHeight), CameraData.getStillSize()
                    .getWidth(), CameraData.getStillSize().getHeight());
            AILog.d(TAG, "USER-SETTING:mFramingRectVGA=" + mFramingRectVGA + " aspect=" +
                    (float) mFramingRectVGA.width() / mFramingRectVGA.height());
            //crop rect
            source = new Rect(0, 0, CameraData.getStillSize().getWidth(), CameraData.getStillSize().getHeight());
        } else {
            // A trigger without framing also takes a copy of the whole sensor rectangle as the
            // crop source.
            if (rect == null) {
                // フレーミング枠が無い場合は解析画像全体を使う
                mFramingRectVGA = new Rect(0, 0, ianalyImageWidth, ianalyImageHeight);
                AILog.d(TAG, "NON-FRAMING:mFramingRectVGA=" + mFramingRectVGA + " aspect=" + (float) mFramingRectVGA.width() / mFramingRectVGA.height());
                //crop rect
                source = new Rect(sensor);
            }else{
                // フレーミング枠を解析画像のサイズに変換して利用する
                scalX = (float)ianalyImageWidth / (float)sensor.width();
                // Example: a 4000 × 3000 sensor and a 640 × 480 analysis image give a scale of
                // 0.16 on both axes, so a framing left of 500 becomes (int)(500 × 0.16) = 80. Each
                // side is truncated separately.
                scalY = (float)ianalyImageHeight / (float)sensor.height();
                mFramingRectVGA.right = (int)((rect.right * scalX));
                mFramingRectVGA.left = (int)((rect.left * scalX));
                mFramingRectVGA.top = (int)((rect.top * scalY));
                mFramingRectVGA.bottom = (int)((rect.bottom * scalY));
                // The crop source is the framing rectangle's size placed at the origin, not at its
                // sensor position.
                AILog.d(TAG, "FRAMING:mFramingRectVGA=" + mFramingRectVGA + " aspect=" + (float) mFramingRectVGA.width() / mFramingRectVGA.height());
                //crop rect
                source = new Rect(0, 0, rect.width(), rect.height());
            }
        }

        // 割り切れずに短辺が映像枠からはみ出してしまわないようにする
        if (mFramingRectVGA.width() == mFramingRectVGA.height()) {
            // 正方形ならそのまま使う
            rectSourceVGA = new RectF(mFramingRectVGA);
            // A square frame is used whole, with no face search.
            AILog.d(TAG, "titleRect:ORIGINAL PICTURE! mTitleRectVGA=" + rectSourceVGA);
        } else {
            // 最も笑顔度の高い物体を取得
            ObjectInfoEx maxSmileObjectInfoEx = targetList.getMaxSmileObject();

            // 顔の座標を取得し、映像枠以内におさまるように中心を決める
            if ((maxSmileObjectInfoEx != null) && (maxSmileObjectInfoEx
                    .getFaceArea() != null)) {
                // Example: frame (0,60,640,420) and a face centered at (200,150) give distances of
                // 200 left, 440 right, 90 top and 270 bottom. The smallest, 90, yields the square
                // (110,60,290,240), the largest square around the face that stays inside the
                // frame.
                Rect faceTop = maxSmileObjectInfoEx.getFaceArea();
                int faceX = faceTop.centerX();
                int faceY = faceTop.centerY();
                int whiteThin = faceX - mFramingRectVGA.left;
                int whiteThick = mFramingRectVGA.right - faceX;
                int whiteHeight = faceY - mFramingRectVGA.top;
                int whiteWidth = mFramingRectVGA.bottom - faceY;
                // A face center on or outside any frame edge makes one distance zero or negative,
                // so the frame-centered square is used instead.
                if ((whiteThin > 0) && (whiteThick > 0) && (whiteHeight > 0) &&
                        (whiteWidth > 0)) {
                    // 各枠とのりしろを比較
                    int whiteRima = Math.min(Math.min(whiteThin, whiteThick),
                            Math.min(whiteHeight, whiteWidth));
                    rectSourceVGA = new RectF(faceX - whiteRima, faceY - whiteRima, faceX
                            + whiteRima, faceY + whiteRima);
                    AILog.d(TAG, "titleRect:FACE CENTER. mTitleRectVGA=" + rectSourceVGA);
                } else {
                    rectSourceVGA = getCenterSquareRect(mFramingRectVGA);
                    AILog.d(TAG, "titleRect:PICTURE CENTER. mTitleRectVGA=" + rectSourceVGA);
                }
            } else {
                // When there is no most-smiling object, or it has no face area, the frame center
                // is used as well.
                rectSourceVGA = getCenterSquareRect(mFramingRectVGA);
                AILog.d(TAG, "titleRect:PICTURE CENTER. mTitleRectVGA=" + rectSourceVGA);
            }
        }

        // フレーミング枠の左上を原点とする座標に変換する
        rectSourceVGA.offset(-mFramingRectVGA.left, -mFramingRectVGA.top);
        // Before this, the square is shifted to be relative to the frame's top-left; in the
        // example above, (110,60,290,240) became (110,0,290,180).
        TitleRect titleRect =
                new TitleRect(triggerId,//TRIGGER ID
                        rectSourceVGA, //canvas for title at JPEG.
                        //画像における枠計算
                        source,//crop rect
                        mFramingRectVGA     //framing rect
                );

        AILog.d(TAG, "makeTitleRect() end Rect for mFramingRectVGA=" +
                rectSourceVGA + " width=" + rectSourceVGA.width() + " height=" +
                rectSourceVGA.height() + " aspect=" + rectSourceVGA.width() /
                rectSourceVGA.height());
        return titleRect;
    }


    /**
     * 画像のタイトル作成用情報を作る.
     *
     *
     * @param bundle バンドル
     * @param triggerId トリガーID
     * @param objectList 物体検知結果
     * @return タイトル作成用情報
     */
    public TitleRect makeTitleRectForCapture(Bundle bundle, int triggerId,ObjectList objectList) {
        // Takes the movie size from the bundle as the crop source and the object list's image-info
        // rectangle as the frame; neither trigger framing nor the sensor size is involved.
        AILog.d(TAG, "makeTitleRectForCapture() start triggerId=" + objectList);

        // 領域内の物体だけみる
        ObjectList targetList = objectList.getTargetList();

        RectF rectSourceVGA;
        Rect partialRect = new Rect();

        // Bundle.getInt returns 0 for a missing key, so a bundle without the movie size gives an
        // empty source.
        Rect source         = new Rect(0,0,bundle.getInt("movieWidth") ,bundle.getInt("movieHeight"));
        Rect framingRect    = objectList.getImageInfo().getRect();

        partialRect = framingRect;
        AILog.d(TAG, "USER-SETTING:mFramingRectVGA=" + partialRect + " aspect=" + (float) partialRect.width() / partialRect.height());

        // 割り切れずに短辺が映像枠からはみ出してしまわないようにする
        if (partialRect.width() == partialRect.height()) {
            // 正方形ならそのまま使う
            rectSourceVGA = new RectF(partialRect);
            AILog.d(TAG, "titleRect:ORIGINAL PICTURE! mTitleRectVGA=" + rectSourceVGA);
        } else {
            // 最も笑顔度の高い物体を取得
            ObjectInfoEx maxSmileObjectInfoEx = targetList.getMaxSmileObject();

            // 顔の座標を取得し、映像枠以内におさまるように中心を決める
            if ((maxSmileObjectInfoEx != null) && (maxSmileObjectInfoEx
                    .getFaceArea() != null)) {
                // Builds the same face-centered square as makeTitleRect, measured against
                // partialRect.
                Rect faceTop = maxSmileObjectInfoEx.getFaceArea();
                int faceX = faceTop.centerX();
                int faceY = faceTop.centerY();
                int whiteThin = faceX - partialRect.left;
                int whiteThick = partialRect.right - faceX;
                int whiteHeight = faceY - partialRect.top;
                int whiteWidth = partialRect.bottom - faceY;
                if ((whiteThin > 0) && (whiteThick > 0) && (whiteHeight > 0) &&
                        (whiteWidth > 0)) {
                    // 各枠とのりしろを比較
                    int whiteRima = Math.min(Math.min(whiteThin, whiteThick),
                            Math.min(whiteHeight, whiteWidth));
                    rectSourceVGA = new RectF(faceX - whiteRima, faceY - whiteRima, faceX
                            + whiteRima, faceY + whiteRima);
                    AILog.d(TAG, "titleRect:FACE CENTER. mTitleRectVGA=" + rectSourceVGA);
                } else {
                    rectSourceVGA = getCenterSquareRect(partialRect);
                    AILog.d(TAG, "titleRect:PICTURE CENTER. mTitleRectVGA=" + rectSourceVGA);
                }
            } else {
                rectSourceVGA = getCenterSquareRect(partialRect);
                AILog.d(TAG, "titleRect:PICTURE CENTER. mTitleRectVGA=" + rectSourceVGA);
            }
        }

        // Unlike makeTitleRect, no offset is applied, so the square stays in the coordinates of
        // the image-info rectangle.
        TitleRect titleRect =
                new TitleRect(triggerId,//TRIGGER ID
                        rectSourceVGA, //canvas for title at JPEG.
                        //画像における枠計算
                        source,//crop rect
                        partialRect     //framing rect
                );

        AILog.d(TAG, "makeTitleRect() end Rect for mFramingRectVGA=" +
                rectSourceVGA + " width=" + rectSourceVGA.width() + " height=" +
                rectSourceVGA.height() + " aspect=" + rectSourceVGA.width() /
                rectSourceVGA.height());
        return titleRect;
    }

    /**
     * 画像保存結果コールバック.
     * <P>AIResult からデジダイ用情報を取得し DigestTagMaker に伝達する。</P>
     *
     * @param dirPath 保存先ファイルパス
     * @param fileName 保存先ファイル名(拡張子なし)
     * @param triggerId トリガーID
     */
    public void onPictureSaved(String dirPath, String fileName, int triggerId) {
        AILog.d(TAG, "onPictureSaved() start  dirPath=" + dirPath + " fileName=" +
                fileName + " triggerId=" + triggerId);

        AIResult aiResult = mAIResult;
        CoolViewList   coolView = null;
        Rect framingRect = null;

        TitleRect mTitleRectVGA = null;

        // A user shutter (-1) keeps the AIResult given at construction and passes no framing rect
        // or CoolView data.
        if (triggerId != -1) {
            // For a trigger, the holder must have an entry for this id; its AIResult replaces the
            // one given at construction.
            aiResult = mTriggerHolder.getTrigger(triggerId).getAIResult();
            // フレーミング枠非保持の場合もある
            FramingInfo info = mTriggerHolder.getFramingInfo(triggerId);
            if (info != null) {
                framingRect = info.getFramingRect();
            }
            // タイトル画像合成のため各値の保持が必要
            coolView = mTriggerHolder.getCoolView(triggerId);
        }

        ObjectList objectList = aiResult.getObjectList();
        // Without an object list no title data is made and addTitleRect is not called, so no tag
        // receives picture info.
        if (objectList == null) {
            // 解析結果に情報がない場合を除外する
            AILog.w(TAG,"ObjectList is null");
            return;
        }

        //カメラモードを確認し、mFramingRectVGAの算出方法を変える
        int cameraMode = mBundle.getInt("camera");
        AILog.d(TAG,"cameraMode="+cameraMode);
        // Camera mode 1 takes the capture path, which uses neither framingRect nor coolView.
        if(cameraMode==1){
            mTitleRectVGA = makeTitleRectForCapture(
                    mBundle
                    ,triggerId
                    , objectList);
        }else{
            mTitleRectVGA = makeTitleRect(
                    mContext
                    , triggerId
                    , framingRect
                    , coolView
                    , objectList);
        }
        // The constructor bundle is passed along, so an empty tag list gets a tag built from this
        // bundle and the chosen result.
        mDigestTagMaker.addTitleRect(dirPath, fileName, triggerId, mBundle, aiResult, mTitleRectVGA);
    }

    @Override
    public String toString() {
        // Returns the simple class name.
        return TAG;
    }

}
