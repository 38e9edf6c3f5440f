/*
 * Holds one frame's zoom-playback result: the target ID, how much of the image the target fills,
 * its display centre in whole-image coordinates, the selected object and the live object list. The
 * object is built once through the constructor, and its public fields stay mutable afterwards.
 * cloneWithoutObjectList gives a copy that leaves out the live list. equals and hashCode use all
 * six fields, so two instances match only when every field matches.
 */
package jp.co.welrirel.android.cameraaimanager.player;

import java.util.Locale;
import java.util.Objects;

import jp.co.welrirel.android.cameraaimanager.aicontrol.ObjectInfoEx;
import jp.co.welrirel.android.cameraaimanager.aicontrol.ObjectList;

/**
 * スクロールに必要な情報を持つクラス.
 */
public class PlayInfo {

    /** 対象ごとのID **/
    public int id;
    /** 画像サイズに対する対象の占有率 **/
    public float scale;
    /** 画像全体に対する対象の表示中心座標 X座標 **/
    public float centerX;
    /** 画像全体に対する対象の表示中心座標 Y座標 **/
    public float centerY;
    /** 選択されている対象の情報 **/
    public ObjectInfoEx targetObject;
    /** Aiエンジンが取得したリアルタイムな対象物一覧 **/
    public ObjectList objectList;

    /**
     * コンストラクタ.
     *
     * @param id          対象ごとのID
     * @param scale       画像サイズに対する対象の占有率
     * @param x           画像全体に対する対象の表示中心座標 X座標
     * @param y           画像全体に対する対象の表示中心座標 Y座標
     * @param object      選択されている対象の情報
     * @param objectList  Aiエンジンが取得したリアルタイムな対象物一覧
     */
    public PlayInfo(int id, float scale, float x, float y, ObjectInfoEx object, ObjectList objectList) {
        // References are stored as passed, so targetObject and objectList stay shared with the
        // caller until cloneWithoutObjectList is used.
        this.id = id;
        this.scale = scale;
        this.centerX = x;
        this.centerY = y;
        this.targetObject = object;
        this.objectList = objectList;
    }

    /**
     * Aiエンジンが取得したリアルタイムな対象物一覧を除いたコピーを作成する.
     */
    public PlayInfo cloneWithoutObjectList() {
        // The null check avoids calling clone() on a missing target. The copy always has a null
        // objectList, so it equals the original only if the original's list is also null.
        if (targetObject != null) {
            return new PlayInfo(id, scale, centerX, centerY, targetObject.clone(), null);
        } else {
            return new PlayInfo(id, scale, centerX, centerY, null, null);
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;
        PlayInfo playInfo = (PlayInfo) o;
        if (id != playInfo.id)
            return false;
        // Float.compare treats NaN as equal to NaN and tells 0.0f apart from -0.0f, unlike ==.
        // This keeps equals consistent with hashCode, which boxes the same floats.
        if (Float.compare(playInfo.scale, scale) != 0)
            return false;
        if (Float.compare(playInfo.centerX, centerX) != 0)
            return false;
        if (Float.compare(playInfo.centerY, centerY) != 0)
            return false;
        if (!Objects.equals(targetObject, playInfo.targetObject))
            return false;
        return Objects.equals(objectList, playInfo.objectList);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, scale, centerX, centerY, targetObject, objectList);
    }

    @Override
    public String toString() {
        // targetObject is left out of the string. Locale.US keeps '.' as the decimal separator on
        // any device locale, and %.2f rounds, so scale 0.456f prints as "0.46".
        return "[id=" + id +
                " scale=" + String.format(Locale.US, "%.2f", scale) +
                " x=" + centerX +
                " y=" + centerY +
                " objectList=" + objectList +
                "]";
    }
}
