/*
 * Holds one analysis tag for a moment in a recording: its timestamp, detected-object data, face
 * and smile ratios, frame and movement scores, shutter details and title and scene scores. Fields
 * such as objectType, zoom, shutterType, titleScore and titleObjectId start at NO_DATA (-1), which
 * marks them as not yet filled in. shutterCause starts at SHUTTER_BY_USER. Instances are plain
 * mutable records. DigestTagManager keeps lists of them, serializes them with Gson and copies
 * selected fields into DigestTagForDebug.
 */
package jp.co.welrirel.android.cameraaimanager.digest.v2;

import android.graphics.Rect;

import java.util.Locale;

import jp.co.welrirel.android.cameraaimanager.aicontrol.ObjectList;

/**
 * ダイジェスト再生成に必要な情報を保持するクラス
 */
public class DigestTag {
	/** シャッター種別:ユーザ押下 */
	public final static int SHUTTER_BY_USER = 0;
	/** シャッター種別:AI */
	public final static int SHUTTER_BY_AI = 1;
	/** シーンタイトルスコアの上限値 */
	public final static int SCORE_MAX = 100;
	/** データが無いことを表す値 */
	public final static int NO_DATA = -1;

	/**
	 * 動画ファイルのパス
	 */
	public String path = null;
	/**
	 * 動画ファイル名
	 */
	public String fileName = null;
	/**
	 * コンテンツタイプ
	 */
	public int contentType = 0;
	/**
	 * タグ位置：タイムスタンプ
	 */
	public long time = 0;
	/**
	 * 動画の回転角
	 */
	public int rotation = 0;
	/**
	 * オブジェクト情報
	 */
	public ObjectList objectList = null;
	/**
	 * オブジェクト種別
	 */
	public int objectType = NO_DATA;
	/**
	 * スコア：笑顔度
	 */
	public float smileFaceRatio = 0;
	/**
	 * スコア：顔有無度
	 * 人が写っている割合
	 */
	public float faceBodyRatio = 0;
	/**
	 * 物量
	 */
	public int objectCount = 0;
	/**
	 * フレームスコア
	 */
	public float frameScore = 0;
	/**
	 * 最も綺麗に見える矩形
	 */
	public Rect coolViewRect = null;
	/**
	 * フレーム移動スコア:前フレームとの差分(0:動いていない)
	 */
	public int movingScore = 0;
	/**
	 * フレーム移動スコア(平均)
	 */
	public int movingScoreAVG = 0;
	/**
	 * ハッシュ値
	 */
	public int[] hash = null;
	/**
	 * ズーム値
	 */
	public float zoom = NO_DATA;
	/**
	 * シャッタータイミング
	 */
	public int shutterType = NO_DATA;
	/**
	 * シャッタータイミング時の「AI判定」原因
	 */
	public int shutterCause = SHUTTER_BY_USER;
	/**
	 * 画像ファイル名：タイトル取得時に使用
	 */
	public String pictureFileName = null;
	/**
	 * 画像の矩形
	 */
	public Rect pictureRect = null;
	/**
	 * シーンタイトルスコア(0-100)
	 */
	public double  titleScore = NO_DATA;
	/**
	 * タイトル取得時、画像使用時のみ「1」
	 */
	public int  titlePictureUsed = 0;
	/**
	 * タイトル取得時のオブジェクトID
	 */
	public int  titleObjectId = NO_DATA;
	/**
	 * シーンスコア(0-100)
	 */
	public float sceneScore = 0;
	/**
	 * シーン判定要素
	 */
	public int sceneType = 0;


	@Override
	public String toString() {
		// The labels differ from the field names: aes is frameScore, scn is sceneType and path is
		// pictureFileName. The floats use Locale.US with two decimals so the separator is always a
		// dot on any device locale; for example, smileFaceRatio 0.5f prints as 0.50.
		return "[time=" + time + " obj={" + objectType + ", "
				+ String.format(Locale.US, "%.2f", smileFaceRatio) + ", "
				+ String.format(Locale.US, "%.2f",faceBodyRatio) + ", "
				+ objectCount + "}" + " aes=" + String.format(Locale.US, "%.2f", frameScore)  + " scn=" + sceneType +
				" mov=" + movingScore + " mov_avg=" + movingScoreAVG + " shutter=" + shutterType +
				" cause=" + shutterCause + " path=" + pictureFileName + " rect=" + pictureRect + " score=" + titleScore + "]";
	}
}
