package jp.co.welrirel.android.cameraaimanager.digest.v2;

import java.util.ArrayList;

/**
 * カット情報を保持するクラス
 */
public class CutInfo {
	/** 切り出し開始時間 ms */
	public long time;
	/** 切り出し補正後の開始時間 ms */
	public long timeOffset;
	/** 再生する素材のIndex */
	public int index;
	/** 遷移時間 ms*/
	public long transitionTime;
	/** 再生スピード*/
	public float playSpeed;
	/** 切り出し元画像の幅 */
	public float width;
	/** 切り出し元画像の高さ */
	public float height;
	/** 遷移タイプ  */
	public  int transitionType;
	/** ズームアップ配列 */
	public  ArrayList<ZoomInfo> zoom;

	//コンストラクタ
	public CutInfo() {
		// playSpeed starts at 1.0, so getNeedTime returns time unchanged until a speed is set.
		time = 0;
		timeOffset = 0;
		playSpeed = 1.0F;
	}

	/**
	 * 再生 ms
	 *
	 * @return 再生スピードから算出した再生時間
	 */
	public long getNeedTime() {
		// The cast truncates toward zero. For example, time 1000 at speed 0.5 gives 500, and at
		// speed 0.333 gives 333.
		return (long) (time * playSpeed);
	}

	@Override
	public String toString(){
		return "[time=" + time + " timeOffset=" + timeOffset + " index=" + index + " playSpeed=" + playSpeed + "]";
	}
}
