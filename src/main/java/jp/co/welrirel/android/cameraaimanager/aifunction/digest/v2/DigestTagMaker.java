package jp.co.welrirel.android.cameraaimanager.aifunction.digest.v2;

import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;

import java.io.File;
import java.util.ArrayList;

import jp.co.welrirel.android.cameraaimanager.AILog;
import jp.co.welrirel.android.cameraaimanager.DeviceInfo;
import jp.co.welrirel.android.cameraaimanager.aicontrol.FrameScore;
import jp.co.welrirel.android.cameraaimanager.aicontrol.HashInfo;
import jp.co.welrirel.android.cameraaimanager.aicontrol.ObjectInfoEx;
import jp.co.welrirel.android.cameraaimanager.aicontrol.ObjectList;
import jp.co.welrirel.android.cameraaimanager.aicontrol.SceneList;
import jp.co.welrirel.android.cameraaimanager.data.AIResult;
import jp.co.welrirel.android.cameraaimanager.data.FiniteList;
import jp.co.welrirel.android.cameraaimanager.definition.Definition;
import jp.co.welrirel.android.cameraaimanager.digest.v2.DigestTag;
import jp.co.welrirel.android.cameraaimanager.digest.v2.DigestTagManager;
import jp.co.welrirel.android.cameraaimanager.digest.v2.DigestTagUtil;
import jp.co.welrirel.android.cameraaimanager.digest.v2.IntentDigestService;
import jp.co.welrirel.android.cameraaimanager.digest.v2.TitleRect;
import jp.co.welrirel.android.cameraaimanager.media.JpegUtil;

/**
 * 動画中の写真生成タイミングタグ生成クラス
 * The timing acquisition class of LiveStory mode.
 */
public class DigestTagMaker {

	/** The class's tag. */
	private static final String TAG = DigestTagMaker.class.getSimpleName();

    /** The context object. */
    private Context mContext;

    /** The start time. */
    private long mStartTime;

    /** The digest tag manager object. */
    private DigestTagManager mDigestTagManager;

    /** The counter of progress. */
    private int mProgressCounter;

    /** The list of moving score. */
    private FiniteList<Integer> mMovingScoreList;

    /**
     * Constructor of the class.
     * @param context the context object.
     * @param extras the data bundle.
     */
    public DigestTagMaker(Context context, Bundle extras) {
    	// mStartTime is the zero point for every tag's time offset.
    	super();
        mStartTime = System.currentTimeMillis();
        mDigestTagManager = DigestTagManager.getInstance();
        mProgressCounter =0;
        // The moving-score average is taken over this list, created with a limit of 3.
        mMovingScoreList = new FiniteList<Integer>(3);
        mContext = context;
        mDigestTagManager.setBundle(extras);
    }

    /**
     * 補正タイトルスコア生成
     * add a title score for every picture
     * @param list Digesttagのリスト
     * @param extras 解析に必要なデータ群
     */
    private void addTitleScore(ArrayList<DigestTag> list ,Bundle extras) {
    	AILog.d(TAG, "addTitleScore() start");

    	// Title candidates are taken from the whole list, index 0 up to its size.
    	ArrayList<DigestTag> titleList = DigestTagUtil.getTitleList(list, 0, list.size());
        for (int i = 0; i < titleList.size(); i++) {
            DigestTag tag = titleList.get(i);
            // dirPath is joined to the file name with no separator, so it has to end with one.
            String path = extras.getString("dirPath") + tag.pictureFileName;
            File file = new File(path);
            Rect bitmapRect;
            bitmapRect = JpegUtil.getRect(file); // サムネイルが入っていない場合、エラーと判断する

            double score;
            if (bitmapRect != null) {
            	// The tag's picture rect is checked against the JPEG's own rect before it is used
            	// for scoring.
            	TitleRect.checkRectForJpeg(tag.pictureRect, bitmapRect);

                score = DigestTagUtil.getTitleScore(mContext, tag, tag.pictureRect, list, extras);
            } else {
                // if the file failed to be correctly generated.
                score = 20;
            }
            tag.titleScore = score;
        }
    }

    /**
     * 配列の平均値を求める
     * calculate the average number of the array
     * @param list 配列
     * @return 平均値
     */
    private int avg(ArrayList<Integer> list){
    	int count = 0;
    	int result = 0;

    	/* calculate the average */
    	try{
	    	for ( Integer i : list ){
	    		count = count + i;
	    	}
    	} catch (Exception e){
    		AILog.w(TAG, "avg()", e);
    	}
	    	// Integer division truncates, e.g. 10, 15 and 20 give 15, and 10 and 15 give 12; an
	    	// empty list gives 0.
	    	if ( list.size() > 0 ){ result = count / list.size(); }
    	return result;
    }

    /**
     * create a digest tag
     * @param bundle 各データ
     * @param aiResult 保存済AI処理結果
     * @return DigestTagクラス
     */
    private DigestTag createDigestTagBase(Bundle bundle, AIResult aiResult){
    	DigestTag tag = new DigestTag();
        // Milliseconds since this maker was constructed.
        tag.time = System.currentTimeMillis() - mStartTime;

        // With a null bundle or AI result, the tag carries only its time.
        if(bundle != null && aiResult != null){
            tag.path = bundle.getString("dirPath");
            tag.fileName = bundle.getString("fileName");
            tag.contentType = 0;
            tag.rotation = bundle.getInt("rotation");

            /* モジュール内処理結果 */
            try{
	            setObjectInfo(tag, aiResult.getObjectList());
	            setCoolViewInfo(tag, aiResult.getFrameScore());
	            setSceneInfo(tag, aiResult.getSceneList());
	            setMovingInfo(tag, aiResult.getObjectList(), aiResult.getHashInfo());
	            setCameraInfo(tag, aiResult.getObjectList());
            } catch (Exception e){
        		AILog.w(TAG, "createDigestTagBase()", e);
            }
        }
        return tag;
    }

    /**
     * ズーム率の更新が行われた場合、ObjectListのImageInfoのズーム率を取得する
     * If the value of the zoom ratio is updated, get the zoom ratio of the ImageInfo.
     * @param tag digestタグ
     * @param list オブジェクトリスト
     */
    private void setCameraInfo(DigestTag tag, ObjectList list){
    	if ( list == null ) return;

    	// Without a zoom scale the tag's zoom is left as it was.
    	if ( list.getImageInfo().getZoomScale() == null ) return;

    	tag.zoom = list.getImageInfo().getZoomScale();
    }

    /**
     * CoolView解析結果を取得する
     * get CoolView data for a picture
     * @param tag digestタグ
     * @param frameScore CoolView解析結果
     */
    private void setCoolViewInfo(DigestTag tag, FrameScore frameScore) {

        if (frameScore != null) {
            tag.frameScore = frameScore.getScore();
        }

        // coolViewRect is always cleared, whether or not a frame score is present.
        tag.coolViewRect = null;
    }

    /**
     * モーションの情報を取得する
     * 現状HashInfoのdistanceとObjectInfoのmovingDistanceの和を元にスコア計算
     * get moving data for picture
     * @param tag digestタグ
     * @param list オブジェクトリスト
     * @param hashInfo ヒストグラム解析結果
     */
    private void setMovingInfo(DigestTag tag, ObjectList list, HashInfo hashInfo){

    	if ( list == null ) return;
    	if ( hashInfo == null ) return;

    	/* get moving score, capped at 100 */
        int score = 0;
        // With objects, e.g. distance 40 and moving distance 10 give 40/2 + 25 = 45; without
        // objects the hash distance is used as it is.
        if ( list.getList().size() > 0 ){
            score = hashInfo.getDistance() / 2 +
            		(int)(list.getObject().getMovingDistance() * 2.5F);
        } else {
            score = hashInfo.getDistance();
        }
        if (score > 100) score = 100;
        // The score is added before averaging, so the average includes the current frame.
        mMovingScoreList.add(score);
        tag.movingScore = score;
        tag.movingScoreAVG = avg(mMovingScoreList.getList());

        /* set a hash value */
        tag.hash = hashInfo.getHash();
    }

    /**
     * オブジェクトの情報を取得する
     * get info for object
     * @param tag digestタグ
     * @param list オブジェクトリスト
     */
    private void setObjectInfo(DigestTag tag, ObjectList list) {
        ObjectList objectList;
        int count = 0;
        int personCount = 0;
        int smileCount = 0;

        if (list == null) return;
        objectList = list.removeFaceOnly(); // Faceのみのオブジェクト情報を削除

        // Counts come from the list returned by removeFaceOnly, not from the list passed in.
        for (ObjectInfoEx object : objectList.getList()) {
            if (object.isValid()) {
                count++;

                if (object.getFaceArea() != null) {
                    personCount++;
                    if ("person".equals(object.getName())
                            && object.getSmileScore() > Definition.sFaceThreshold.get("smile").floatValue()) {
                        smileCount++;
                    }
                }

                // Only the first valid cat or dog sets objectType, and only while it is still -1.
                if (tag.objectType == -1) {
                    if ("cat".equals(object.getName()) || "dog".equals(object.getName())) {
                        tag.objectType = object.getLabel();
                    }
                }
            }
        }
        tag.objectCount = count;
        // Both ratios are left unchanged when their divisor is 0. E.g. 4 objects, 2 with a face, 1
        // smiling gives 0.5 and 0.5.
        if (count != 0) {
            tag.faceBodyRatio = (float) personCount / (float) count;
            if (personCount != 0) {
                tag.smileFaceRatio = (float) smileCount / (float) personCount;
            }
        }

        tag.objectList = objectList.clone(); // ObjectListの値をコピー
    }

    /**
     * pictureに関する情報を取得する
     * get info for picture
     * @param tag digestタグ
     * @param dirPath 写真を保存したフォルダまでのパス
     * @param fileName 写真のファイル名
     * @param shutterCause 写真のシャッターの種類
     * @param titleRect タイトル候補の矩形
     */
    private void setPictureInfo(DigestTag tag, String dirPath, String fileName, int shutterCause, TitleRect titleRect) {
		AILog.d(TAG, "setPictureInfo() start dirPath=" + dirPath + " fileName=" + fileName + " cause=" + shutterCause + " titleRect=" + titleRect);
        try{
	        // A null titleRect leaves the tag unchanged.
	        if (titleRect != null) {
	            tag.pictureFileName = fileName;
	            // A trigger id of -1 gives shutter type 0; any other id gives 1.
	            if (titleRect.getTriggerId() == -1) {
	                tag.shutterType = 0;
	            } else {
	                tag.shutterType = 1;
	            }
	            tag.shutterCause = shutterCause;
	            tag.pictureRect = titleRect.convertToJpegRect(mContext);
	            tag.titleObjectId = titleRect.getObjectId();
	        }
        	AILog.d(TAG, "setPictureInfo() end pictureRect=" + tag.pictureRect);
        } catch (Exception e){
    		AILog.w(TAG, "setPictureInfo()  " , e);
        }
    }

    /**
     * Sceneに関する情報を取得する
     * get scene info for pictures
     * @param tag digestタグ
     * @param list シーンリスト
     */
    private void setSceneInfo(DigestTag tag, SceneList list) {
        if (list == null) {
            return;
        }

        tag.sceneType = list.getScene();
        tag.sceneScore = list.getConfidence();
    }

    /**
     * ダイジェストタグを追加する
     * @param extras 解析に必要なデータ群
     * @param aiResult 処理中データ
     *
     * @return プログレス
     */
    public int add(Bundle extras, AIResult aiResult) {
    	AILog.d(TAG, "add() start bundle=" + extras);

        DigestTag tag = createDigestTagBase(extras, aiResult);
        mDigestTagManager.add(tag, extras);

        int progress = mDigestTagManager.getCurrentProgress();

        // The progress service is started only on every 9th add, and not at all once progress is
        // 100.
        if (progress != 100 && mProgressCounter == 0) {
            Intent intent = new Intent(mContext, IntentDigestService.class);
            if (extras != null) {
                intent.putExtra("fileName", extras.getString("fileName"));
            } else {
            	AILog.w(TAG, "bundle is null.");
            }
            intent.setAction("jp.co.welrirel.android.cameraaimanager.action.DIGEST_CALC_PROGRESS");
            try {
                mContext.startService(intent);
            } catch (Exception e) {
            	AILog.w(TAG,"add()",e);
            }
        }

        // The counter cycles through 0 to 8; the first add always sees 0.
        mProgressCounter = (mProgressCounter + 1) % 9;
        AILog.d(TAG, "add() end progress=" + progress);
        return progress;
    }

    /**
     * set the picture info of the saved photo to a digest tag.
     * @param dirPath the folder directory path of the photo
     * @param fileName the file name of the photo
     * @param triggerId the trigger id
     * @param cause the shutter cause
     * @param lag the lag
     * @param bundle the data bundle
     * @param aiResult the AI result object
     * @param titleRect the rect of the photo
     */
    public void addTitleRect(String dirPath, String fileName, int triggerId, int cause, long lag, Bundle bundle, AIResult aiResult, TitleRect titleRect){
    	AILog.d(TAG, "addTitleRect() start " +
    			"dirPath=" + dirPath +
    			" fileName=" + fileName +
    			" triggerId=" + triggerId +
    			" cause=" + cause +
    			" lag=" + lag);

        ArrayList<DigestTag> digestList = mDigestTagManager.getCurrentList();
        DigestTag holder = null;

        // For any camera value other than 1, the picture info goes to the second-to-last tag once
        // two or more exist.
        if (bundle.getInt("camera") != 1) {
        	// 背面カメラの場合
        	if (digestList != null && digestList.size() == 0) {
                // 1件もない場合
                holder = createDigestTagBase(bundle, aiResult);
                mDigestTagManager.add(holder, bundle);
            } else {
                if(digestList.size() == 1){
                    holder = digestList.get(digestList.size()-1);
                }else{
                    holder = digestList.get(digestList.size()-2);
                }
            }
        } else {
        	// 前面カメラの場合
	        if (digestList != null && digestList.size() == 0) {
	            // 1件もない場合
	            holder = createDigestTagBase(bundle, aiResult);
	            mDigestTagManager.add(holder, bundle);
	        } else {
	            // For camera 1 the picture info always goes to the newest tag.
	            holder = digestList.get(digestList.size()-1);
	        }
        }

        setPictureInfo(holder, dirPath, fileName, cause, titleRect);
    }

    /**
     * Finishes the session by scoring title candidates and then evacuating the current data.
     */
    public void finish(Context context, Bundle extras){
    	AILog.d(TAG, "finish() start bundle=" + extras);

	    // Title scores are set on the current list before it is evacuated, so this has to come
	    // first.
	    addTitleScore(mDigestTagManager.getCurrentList(), extras);

    	if ( DeviceInfo.isDebug() ) mDigestTagManager.saveForDebug(context);
    	mDigestTagManager.evacuateCurrentData();
    }

}
