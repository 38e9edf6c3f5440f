/*
 * Builds DigestTag records from per-frame analysis results and hands them to the shared
 * DigestTagManager. add() turns each AIResult and event bundle into a tag holding object,
 * frame-score, scene, motion and zoom fields, stores it, and from time to time starts
 * IntentDigestService with a progress action. addTitleRect attaches title-image data for a saved
 * picture to an existing tag or a new one. On debug builds finish writes debug text, and it then
 * calls evacuateCurrentData on the manager.
 */
package jp.co.welrirel.android.cameraaimanager.aifunction.digest.v1;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;

import jp.co.welrirel.android.cameraaimanager.AILog;
import jp.co.welrirel.android.cameraaimanager.CameraData;
import jp.co.welrirel.android.cameraaimanager.DeviceInfo;
import jp.co.welrirel.android.cameraaimanager.aicontrol.FrameScore;
import jp.co.welrirel.android.cameraaimanager.aicontrol.HashInfo;
import jp.co.welrirel.android.cameraaimanager.aicontrol.ObjectInfoEx;
import jp.co.welrirel.android.cameraaimanager.aicontrol.ObjectList;
import jp.co.welrirel.android.cameraaimanager.aicontrol.SceneList;
import jp.co.welrirel.android.cameraaimanager.data.AIResult;
import jp.co.welrirel.android.cameraaimanager.definition.Definition;
import jp.co.welrirel.android.cameraaimanager.digest.v1.DigestTag;
import jp.co.welrirel.android.cameraaimanager.digest.v1.DigestTagManager;
import jp.co.welrirel.android.cameraaimanager.digest.v1.IntentDigestService;
import jp.co.welrirel.android.cameraaimanager.digest.v1.TitleRect;

/**
 * タグ作成クラス.
 *
 */
public class DigestTagMaker {
    private static final String TAG = DigestTagMaker.class.getSimpleName();

    /** コンテキスト. */
    private Context mContext;

    /** 待ち受け開始時刻. */
    private long mStartTime = System.currentTimeMillis();

    /** タグ管理クラス. */
    private DigestTagManager mDigestTagManager = DigestTagManager.getInstance();

    /** イベント発行カウンタ. */
    private int mProgressCounter = 0;

    /**
     * コンストラクタ.
     *
     * @param context コンテキスト
     * @param bundle バンドル情報
     */
    public DigestTagMaker(Context context, Bundle bundle) {
        // The manager comes from getInstance(), so the bundle given here is set on that shared
        // instance.
        mContext = context;
        mDigestTagManager.setBundle(bundle);
    }

    /**
     * 現在のイベントからデジタルダイジェスト生成タグを作成する.
     *
     * @param bundle バンドル
     * @param aiResult 解析結果
     * @return デジタルダイジェスト生成タグの情報
     */
    private DigestTag createDigestTagBase(Bundle bundle, AIResult aiResult) {
        DigestTag tag = new DigestTag();
        // Milliseconds since this maker was constructed; it is set even when the other inputs are
        // missing.
        tag.time = System.currentTimeMillis() - mStartTime;

        // With a null bundle or result, the tag carries only its time.
        if (bundle == null || aiResult == null) {
            return tag;
        }

        tag.path = bundle.getString("dirPath");
        tag.fileName = bundle.getString("fileName");
        tag.contentType = 0;
        tag.rotation = bundle.getInt("rotation");

        try {
            // The setters run in this order inside one try. If one throws, fields already set
            // stay, the later setters are skipped, and the tag is still returned.
            setObjectInfo(tag, aiResult.getObjectList());
            setCoolViewInfo(tag, aiResult.getFrameScore());
            setSceneInfo(tag, aiResult.getSceneList());
            setMovingInfo(tag, aiResult.getObjectList(), aiResult.getHashInfo());
            setCameraInfo(tag);

        } catch (Exception e) {
                AILog.w(TAG, "createDigestTagBase()", e);
        }

        return tag;
    }

    /**
     * DigestTagにカメラ情報をセットする.
     * @param tag デジダイタグ本体
     */
    private void setCameraInfo(DigestTag tag) {
        tag.zoom = CameraData.getZoom();
    }

    /**
     * DigestTagにCoolView情報をセットする.
     * @param tag デジダイタグ本体
     * @param frameScore CoolView情報
     */
    private void setCoolViewInfo(DigestTag tag, FrameScore frameScore) {
        if (frameScore != null) {
            tag.frameScore = frameScore.getScore();
        }
        // coolViewRect is always cleared, even when a frame score exists.
        tag.coolViewRect = null;
    }

    /**
     * DigestTagに動体情報をセットする.
     * @param tag デジダイタグ本体
     * @param objectList 物体検知情報
     * @param hashInfo ハッシュ情報
     */
    private void setMovingInfo(DigestTag tag, ObjectList objectList, HashInfo hashInfo) {
        // If either input is missing, movingScore and hash are left untouched.
        if (objectList == null) {
            return;
        }
        if (hashInfo == null) {
            return;
        }

        int score;
        // Example: a moving distance of 20 and a hash distance of 40 give (int)(20 × 2.5) + 40 / 2
        // = 50 + 20 = 70. With no objects, the score is the hash distance alone.
        if (objectList.getList().size() > 0) {
            // 移動距離を2.5倍して、ハッシュ距離の半分と合算した数値にする
            score = (int)(objectList.getObject().getMovingDistance() * 2.5f)
                    + hashInfo.getDistance() / 2;
        } else {
            score = hashInfo.getDistance();
        }
        // Scores are capped at 100; no lower bound is applied.
        score = (score > 100) ? 100 : score;
        tag.movingScore = score;
        tag.hash = hashInfo.getHash();
    }

    /**
     * DigestTagに物体検知情報をセットする.
     * @param tag デジダイタグ本体
     * @param objectList 物体検知情報
     */
    private void setObjectInfo(DigestTag tag, ObjectList objectList) {

        if (objectList == null) {
            return;
        }

        int objectCount = 0;
        int faceCount = 0;
        int smileFaceCount = 0;

        for (ObjectInfoEx objectInfoEx : objectList.getList()) {

            // Only objects that report isValid() are counted or considered for the pet type.
            if (objectInfoEx.isValid()) {
                // 物体数をカウントアップ
                objectCount++;
                // 顔情報があったら顔数をカウントアップ
                if (objectInfoEx.getFaceArea() != null) {
                    faceCount++;

                    // Smiles are counted only for objects named "person" whose smile score is
                    // above the "smile" threshold, yet the smile ratio below divides by all faces.
                    if ("person".equals(objectInfoEx.getName()) &&
                            objectInfoEx.getSmileScore() >
                            Definition.sFaceThreshold.get("smile")) {
                        smileFaceCount++;
                    }
                }

                // ペット情報がなければそのペット情報を設定する
                if (tag.objectType == -1) {
                    // The first valid cat or dog label is kept; later ones are ignored once
                    // objectType is no longer -1.
                    if ("cat".equals(objectInfoEx.getName()) ||
                            "dog".equals(objectInfoEx.getName())) {
                        tag.objectType = objectInfoEx.getLabel();
                    }
                }
            }
        }

        // Example: 4 valid objects, 2 with a face area and 1 smiling person give faceBodyRatio 2 /
        // 4 = 0.5 and smileFaceRatio 1 / 2 = 0.5. Zero counts skip the divisions, which leaves the
        // ratios at the tag's existing values.
        tag.objectCount = objectCount;
        if (objectCount != 0) {
            tag.faceBodyRatio = (float) faceCount / objectCount;
            if (faceCount != 0) {
                tag.smileFaceRatio = (float) smileFaceCount / faceCount;
            }
        }
    }

    /**
     * タイトル画像に関する情報をデジダイタグにセットする.
     *
     * @param tag デジダイタグ本体
     * @param dirPath 保存先ファイルパス
     * @param fileName 保存先ファイル名(拡張子なし)
     * @param titleRect タイトル画像合成用の矩形情報
     */
    private void setPictureInfo(DigestTag tag, String dirPath, String fileName, TitleRect titleRect) {
        AILog.d(TAG, "setPictureInfo() start dirPath=" + dirPath + " fileName=" + fileName +
                " titleRect=" + titleRect);
        try {
            // With a null titleRect only the logs run; dirPath is used only for logging.
            if (titleRect != null) {
                tag.pictureFileName = fileName;
                if (titleRect.getTriggerId() == -1) {
                    // ユーザー操作によるシャッター
                    tag.shutterType = 0;
                } else {
                    // トリガーによるシャッター
                    tag.shutterType = 1;
                }

                // 合成範囲をJPEG上の矩形に変換して登録する
                tag.pictureRect = titleRect.convertToJpegRect(mContext);
            }
            AILog.d(TAG, "setPictureInfo() end pictureRect=" + tag.pictureRect);
        } catch (Exception e) {
            // A failure in convertToJpegRect is logged, and the fields set before it stay on the
            // tag.
            AILog.w(TAG, "setPictureInfo()  ", e);
        }
    }

    /**
     * DigestTagにシーン情報をセットする.
     * @param tag デジダイタグ本体
     * @param sceneList シーン情報
     */
    private void setSceneInfo(DigestTag tag, SceneList sceneList) {
        if (sceneList != null) {
            tag.sceneType = sceneList.getScene();
            tag.sceneScore = sceneList.getConfidence();
        }
    }

    /**
     * 解析結果からデジダイ生成タグを作成して追加する.
     *
     * @param bundle 情報
     * @param aiResult 解析結果
     * @return デジダイ生成進捗度
     */
    public int add(Bundle bundle, AIResult aiResult) {
        AILog.d(TAG, "add() start bundle=" + bundle);

        // デジダイ生成タグの作成
        DigestTag tag = createDigestTagBase(bundle, aiResult);

        // The tag is stored before the progress is read, so the progress includes this frame.
        mDigestTagManager.add(tag, bundle);

        // 進捗度を取得する
        int progress = mDigestTagManager.getCurrentProgress();

        // 完了前であれば、カウンタが一巡するごとに進捗を通知する
        if ((progress != 100) && (mProgressCounter == 0)) {
            // Example: the counter starts at 0, so calls 1, 10, 19 and so on start the progress
            // service, as long as progress is not 100.
            Intent progressIntent = new Intent(mContext, IntentDigestService.class);
            if (bundle != null) {
                progressIntent.putExtra("fileName",
                        bundle.getString("fileName"));
            } else {
                AILog.w(TAG,"bundle is null.");
            }
            progressIntent.setAction("jp.co.welrirel.android.cameraaimanager.action.DIGEST_CALC_PROGRESS");

            try {
                // A failed startService is logged, and add() still returns the progress.
                mContext.startService(progressIntent);
            } catch (Exception e) {
                AILog.w(TAG, "add()", e);
            }
        }
        // The counter advances on every call, including calls that sent nothing, so the cycle
        // stays at 9 calls.
        mProgressCounter = (mProgressCounter + 1) % 9;

        AILog.d(TAG, "add() end progress=" + progress);
        return progress;
    }

    /**
     * 指定画像に対してタイトル重畳用の情報を付与する.
     *
     * @param dirPath 保存先ファイルパス
     * @param fileName 保存先ファイル名(拡張子なし)
     * @param triggerId トリガーID
     * @param bundle バンドル情報
     * @param aiResult 解析結果
     * @param titleRect タイトル画像合成用の矩形情報
     */
    public void addTitleRect(String dirPath, String fileName, int triggerId,
                             Bundle bundle, AIResult aiResult, TitleRect titleRect) {
        AILog.d(TAG, "addTitleRect() start dirPath=" + dirPath + " fileName=" + fileName +
                " triggerId=" + triggerId);

        ArrayList<DigestTag> currentList = mDigestTagManager.getCurrentList();

        DigestTag info;

        // An empty list gets a new tag built from the given bundle and result. Otherwise no tag is
        // made and bundle and aiResult go unused: with one tag that tag is chosen, and with five
        // tags index 3 (the one before the last) is chosen.
        if (currentList != null && currentList.size() == 0) {
            // リストが空のためタグを作成して追加する
            info = createDigestTagBase(bundle, aiResult);
            mDigestTagManager.add(info, bundle);
        } else {
            // 既存のタグを使用する
            info = currentList.get((currentList.size() == 1) ?
                    currentList.size() - 1 : currentList.size() - 2);
        }

        // The chosen tag is filled through setPictureInfo; no further add call is made for it.
        setPictureInfo(info, dirPath, fileName, titleRect);
    }

    /**
     * 待ち受け開始からデジダイ生成が終了する.
     *
     * @param context コンテキスト
     * @param bundle バンドル
     */
    public void finish(Context context, Bundle bundle) {
        AILog.d(TAG, "finish() start bundle=" + bundle);

        // The debug text is saved before evacuateCurrentData is called.
        if (DeviceInfo.isDebug()) {
            // デバッグテキストを生成
            mDigestTagManager.saveForDebug(context);
        }

        // 結果を保存
        mDigestTagManager.evacuateCurrentData();
    }
}
