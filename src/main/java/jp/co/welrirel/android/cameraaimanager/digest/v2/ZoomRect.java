/*
 * Builds the crop rectangles for one digest cut. makeDisplayRect reads the movie size and rotation
 * from a Bundle and derives the rotated digest area. For each ZoomInfo of the cut it finds the
 * digest tag and subject object, sizes a rectangle, then places it. Sizing runs through
 * makeBaseRect (a fixed aspect or a percentage of the digest area) and makeZoomRect, which
 * dispatches by type to fixed, adaptive or M102/M105 scaling. Each of these scales a rectangle
 * anchored at the origin, so only setPosition decides where it lands: on the body, the face or the
 * center, shifted for the M types, then fitted into the digest area. The subject id is carried
 * from one entry to the next, and a null from sizing or placing makes the whole result null.
 */
package jp.co.welrirel.android.cameraaimanager.digest.v2;

import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Bundle;

import java.util.ArrayList;

import jp.co.welrirel.android.cameraai.scenario.v2.Content;
import jp.co.welrirel.android.cameraai.scenario.v2.DisplayRect;
import jp.co.welrirel.android.cameraaimanager.AILog;
import jp.co.welrirel.android.cameraaimanager.aicontrol.ObjectInfoEx;
import jp.co.welrirel.android.cameraaimanager.aicontrol.ObjectList;
import jp.co.welrirel.android.cameraaimanager.aicontrol.image.ImageInfo;
import jp.co.welrirel.android.cameraaimanager.common.RectConverter;

/**
 * ズーム矩形生成処理です。
 */
public class ZoomRect {

    /**
     * Target aspect ratios (width / height) used by makeBaseRect to fit the largest rectangle of
     * that shape inside the digest area.
     */
    private final static float ASPECT_16_9            = (16f / 9f);
    private final static float ASPECT_4_3             = (4f / 3f);
    private final static float ASPECT_CINEMA_SCOPE    = (2.35f);
    private final static float ASPECT_9_16            = (9f / 16f);

    //　ズーム率定数
    private  final static double MAX_ZOOM_SCALE = 0.25;
    // 静止画サイズ定数
    private static final int RECT_SQUARE       = -1;
    /**
     * Negative markers carried in CutInfo width and height. makeBaseRect picks a shape only when
     * both axes hold the same marker; -1 on a single axis is handled separately in its percentage
     * branch.
     */
    private static final int RECT_CINEMA_SCOPE = -2;
    private static final int RECT_16_9         = -3;
    private static final int RECT_4_3         = -4;

    private static final String TAG = "ZoomRect";

    /**
     * Means no subject has been chosen yet, so getTargetObject selects one by zoom type.
     */
    private static final int OBJECT_ID_NONE = -1; //<! 未決定

    /**
     * 表示回転角度から算出した角度を取得する。（ダイジェストデータ用）
     * @param rotate (単位は[degree])
     * @return　算出角度 (単位は[degree])
     */
    private static int getDegree(int rotate){
        // Maps 0→90, 90→0, 180→270 and 270→180, the same as (90 - rotate) mod 360. Any other value
        // gives 0. The result is passed to ObjectInfoEx.convert.
        int degree = 0;
        switch(rotate){
            case 0:
                degree = 90;
                break;
            case 90:
                degree = 0;
                break;
            case 180:
                degree = 270;
                break;
            case 270:
                degree = 180;
                break;
        }
        return degree;
    }

    /**
     * 表示回転角から算出したダイジェスト矩形を取得する。
     * @param mWidth ムービーの幅
     * @param mHeight ムービーの高さ
     * @param rotate 表示角度　(単位は[degree])
     * @return　ダイジェスト拡大表示の矩形
     */
    private static Rect getDigestRect(int mWidth, int mHeight, int rotate) {
        Rect digestRect;

        // At 90 or 270 the movie size is kept; otherwise width and height swap. For example, a
        // 1920x1080 movie at rotation 0 gives a 1080x1920 digest rectangle.
        if (rotate == 90 || rotate == 270) {
            digestRect = new Rect(0, 0, mWidth, mHeight);
        } else {
            digestRect = new Rect(0, 0, mHeight, mWidth);
        }

        return digestRect;
    }

    /**
     * ズーム対象のオブジェクト情報を取得する
     */
    private static ObjectInfoEx getTargetObject(ObjectList objectList, ZoomInfo zoomInfo, int prevObjectId) {
        // Returns null when the list is empty and no earlier subject id was found.
        ObjectInfoEx targetObject = null;

        //1つ前のZoomInfoで使った対象を持っている場合は
        //同一対象を共有する
        if (prevObjectId != OBJECT_ID_NONE) {
            // Reusing the previous entry's subject keeps consecutive zooms on the same object. If
            // that id is absent from this tag, the lookup gives null and the type-based choice
            // below runs instead.
            targetObject = objectList.getObjectInfoByObjectId(prevObjectId);
        }

        //対象が取得できなかった場合→ズーム種別に応じて対象を取得する
        if (targetObject == null) {
            int zoomTarget = ZoomInfo.getZoomTarget(zoomInfo.type);
            // Only a non-empty list is searched. Body types take the highest historical-weight
            // object, face types take the highest-weight face object, and all other types take the
            // list's default object.
            if (objectList != null && objectList.getList().size() > 0) {
                switch (zoomTarget) {
                    case ZoomInfo.ZOOM_TARGET_BODY:
                        targetObject = objectList.getMaxHistoricalWeightObject();
                        break;
                    case ZoomInfo.ZOOM_TARGET_FACE:
                        targetObject= objectList.getMaxHistoricalWeightFaceObject();
                        break;
                    default:
                        targetObject = objectList.getObject();
                        break;
                }
            }
        }

        return targetObject;
    }

    /**
     * 動画サイズから矩形を作成して返却する。<br/>
     * 正方形指定の場合は最大の正方形、
     * 16:9/4:3/シネスコサイズ指定の場合はダイジェスト矩形に収まる最大の矩形が返される。
     */
    private static RectF makeBaseRect(Rect digestRect, float width, float height) {
        // Every branch yields a rectangle whose left and top are 0, since the digest rectangle
        // also starts at the origin. Placement is left to setPosition.
        RectF baseRect = null;

        if (width == RECT_SQUARE && height == RECT_SQUARE) { //正方形指定の場合
            // For a 1080x1920 digest area the square is 1080x1080.
            float size = Math.min(digestRect.width(), digestRect.height());        //短い方の辺を基準にする
            baseRect = new RectF(0, 0, size, size);
        } else if (width == RECT_16_9 && height == RECT_16_9) { //16:9指定の場合
            //ダイジェスト領域から16:9の画像が収まるよう辺の長さを決定する
            float size = digestRect.width();
            // A narrower area than the target aspect fixes the width; otherwise the height is
            // fixed. For example, 1080x1920 (aspect 0.5625 < 1.78) gives 1080x607.5, while
            // 1920x1080 (aspect 1.78, not smaller) gives 1920x1080.
            float AspectOfDigestArea = (float) digestRect.width() / (float)digestRect.height();
            if (AspectOfDigestArea < ASPECT_16_9) {
                size = digestRect.width();
                baseRect = new RectF(0, 0, size, size / ASPECT_16_9);
            } else {
                size = digestRect.height();
                baseRect = new RectF(0, 0, size * ASPECT_16_9, size);
            }
        } else if (width == RECT_4_3 && height == RECT_4_3) { //4:3指定の場合
            //ダイジェスト領域から4:3の画像が収まるよう辺の長さを決定する
            float size = digestRect.width();
            // Same rule with 4:3. For example, 1080x1920 gives 1080x810.
            float AspectOfDigestArea = (float) digestRect.width() / (float)digestRect.height();
            if (AspectOfDigestArea < ASPECT_4_3) {
                size = digestRect.width();
                baseRect = new RectF(0, 0, size, size / ASPECT_4_3);
            } else {
                size = digestRect.height();
                baseRect = new RectF(0, 0, size * ASPECT_4_3, size);
            }
        } else if (width == RECT_CINEMA_SCOPE && height == RECT_CINEMA_SCOPE) { //シネスコサイズ指定の場合
            //ダイジェスト領域からシネスコサイズの画像が収まるよう辺の長さを決定する
            float size = digestRect.width();
            // Same rule with 2.35:1. For example, 1080x1920 gives 1080x about 459.6.
            float AspectOfDigestArea = (float) digestRect.width() / (float) digestRect.height();
            if (AspectOfDigestArea < ASPECT_CINEMA_SCOPE) {
                size = digestRect.width();
                baseRect = new RectF(0, 0, size, size / ASPECT_CINEMA_SCOPE);
            } else {
                size = digestRect.height();
                baseRect = new RectF(0, 0, size * ASPECT_CINEMA_SCOPE, size);
            }
        } else { //その他の指定の場合
            //横幅と高さをそのままの割合で拡大
            Matrix matrix = new Matrix();
            matrix.postScale(width / 100f, height / 100f);
            baseRect = new RectF();
            matrix.mapRect(baseRect, RectConverter.toRectF(digestRect));
            // When only one axis holds -1, that axis's extent is replaced by the other axis's
            // scaled extent, so the result is a square sized by the percentage axis.
            if (width == -1) {
                baseRect.left = baseRect.top;
                baseRect.right = baseRect.bottom;
            } else if (height == -1) {
                baseRect.top = baseRect.left;
                baseRect.bottom = baseRect.right;
            }
        }

        return baseRect;
    }


    /**
     * ズーム表現を作成して返却する。
     *
     * @param anchorTag  引数content開始時刻相当の digest tag
     * @param content    当該 content
     * @param digestTags digest tag 一覧
     * @param cutInfo    当該カット情報
     * @param args       引数群
     * @return ズーム矩形
     */
    public static ArrayList<DisplayRect> makeDisplayRect(
            DigestTag anchorTag,
            Content content,
            ArrayList<DigestTag> digestTags,
            CutInfo cutInfo,
            Bundle args) {

        AILog.d(TAG, "makeDisplayRect() start content=" + content);

        ArrayList<DisplayRect> displayRectList = new ArrayList<DisplayRect>();

        // The movie rectangle stays in unrotated movie size and is used to convert object
        // coordinates. The digest rectangle is the rotated area that the zoom rectangles must fit
        // in.
        Rect movieRect = new Rect(
                0, 0,
                args.getInt("movieWidth"),
                args.getInt("movieHeight"));

        Rect digestRect = getDigestRect(
                args.getInt("movieWidth"),
                args.getInt("movieHeight"),
                args.getInt("rotation"));

        AILog.d(TAG, "movieRect=" + movieRect + " digestRec=" + digestRect);

        //ズーム情報取得
        ArrayList<ZoomInfo> zoomInfoList = cutInfo.zoom;

        // With no zoom list, the empty list is returned rather than null. Null is returned only
        // when sizing or placing an entry fails.
        if (zoomInfoList != null) {
            // Carries the subject chosen for one entry into the next, through getTargetObject.
            int prevObjectId = OBJECT_ID_NONE;
            for (ZoomInfo zoomInfo : zoomInfoList) {
                //1つ1つのズーム情報単位でズーム矩形を算出する
                AILog.d(TAG, "zoom=" + zoomInfo);

                //位置決定のためズーム情報が示すDigestTagを取得する
                DigestTag targetDigestTag = null;
                // A normal time is an offset from the content's start position. TIME_BEST_TAG uses
                // the anchor tag instead.
                if (zoomInfo.time != ZoomInfo.TIME_BEST_TAG) {
                    targetDigestTag = DigestTagUtil.getTagByTime(digestTags, content.startPosition + zoomInfo.time);
                } else {
                    targetDigestTag = anchorTag;
                }

                //対象オブジェクト情報（プレビューイメージサイズからムービーイメージサイズに変換済）を取得する
                ObjectInfoEx targetObject = null;
                // Without objects in the tag, the target stays null. makeZoomRect then falls back
                // to fixed scaling, and setPosition falls back to the digest center.
                if (targetDigestTag.objectList != null && targetDigestTag.objectList.getList().size() > 0) {
                    //対象オブジェクトの取得
                    targetObject = getTargetObject(targetDigestTag.objectList, zoomInfo, prevObjectId).clone();
                    prevObjectId = targetObject.getId();
                    //プレビューイメージサイズからムービーイメージサイズに変換
                    int degree = getDegree(args.getInt("rotation"));
                    targetObject.convert(movieRect.width(), movieRect.height(), degree);
                }

                //ズーム矩形の生成
                RectF baseRect = makeBaseRect(digestRect, cutInfo.width, cutInfo.height);
                RectF zoomRect = makeZoomRect(baseRect, digestRect, zoomInfo, targetObject);
                if (zoomRect != null) {
                    // 対象に応じた位置に配置する
                    Rect rect = setPosition(zoomRect, digestRect, zoomInfo, targetObject);
                    if (rect != null) {
                        // Entries are appended in zoom-list order, one per ZoomInfo.
                        DisplayRect dispRect = new DisplayRect(rect, -1);
                        displayRectList.add(dispRect);
                    } else {
                        AILog.w(TAG, "setPosition() failed!");
                        // One failed entry discards all rectangles already built and stops the
                        // loop, so callers get null rather than a partial list.
                        displayRectList = null;
                        break;
                    }
                } else {
                    AILog.w(TAG, "makeZoomRect() failed!");
                    displayRectList = null;
                    break;
                }
            }
        }

        return displayRectList;
    }

    /**
     * 補助矩形を作成する
     *
     * @param target     ズーム対象オブジェクト
     * @param digestRect ダイジェスト矩形
     * @param type       ズームの種類
     * @return 補助ベース矩形
     */
    private static Rect makeTargetRect(ObjectInfoEx target, Rect digestRect, int type) {
        // Widens the subject rectangle toward a reference rectangle. Object types use the digest
        // area as reference around the body; face types use the body around the face-first area. L
        // moves two thirds of the way, M one third, and S keeps the subject rectangle as is
        // (factor 0).
        Rect baseRect;
        Rect targetRect;
        float magOutOnly = 0f;
        switch (type) {
            case ZoomInfo.TYPE_ADAPTIVE_OBJECT_L:
                baseRect  = digestRect;
                targetRect = target.getArea(ImageInfo.CameraType.MOVIE_CAMERA);
                magOutOnly = 2f / 3f;
                break;
            case ZoomInfo.TYPE_ADAPTIVE_OBJECT_M:
                baseRect  = digestRect;
                targetRect = target.getArea(ImageInfo.CameraType.MOVIE_CAMERA);
                magOutOnly = 1f / 3f;
                break;
            case ZoomInfo.TYPE_ADAPTIVE_OBJECT_S:
                baseRect  = digestRect;
                targetRect = target.getArea(ImageInfo.CameraType.MOVIE_CAMERA);
                break;
            case ZoomInfo.TYPE_ADAPTIVE_FACE_L:
                baseRect  = target.getArea(ImageInfo.CameraType.MOVIE_CAMERA);
                targetRect = target.getAreaFaceFirst(ImageInfo.CameraType.MOVIE_CAMERA);
                magOutOnly = 2f / 3f;
                break;
            case ZoomInfo.TYPE_ADAPTIVE_FACE_M:
                baseRect  = target.getArea(ImageInfo.CameraType.MOVIE_CAMERA);
                targetRect = target.getAreaFaceFirst(ImageInfo.CameraType.MOVIE_CAMERA);
                magOutOnly = 1f / 3f;
                break;
            case ZoomInfo.TYPE_ADAPTIVE_FACE_S:
                baseRect  = target.getArea(ImageInfo.CameraType.MOVIE_CAMERA);
                targetRect = target.getAreaFaceFirst(ImageInfo.CameraType.MOVIE_CAMERA);
                break;
            default:
                baseRect = null;
                targetRect = null;
                break;
        }

        // 対象矩形をベース矩形側へ係数分だけ広げる
        int l = targetRect.left - (int) ((float) (targetRect.left - baseRect.left) * magOutOnly);
        int t = targetRect.top - (int) ((float) (targetRect.top - baseRect.top) * magOutOnly);
        int r = targetRect.right + (int) ((float) (baseRect.right - targetRect.right) * magOutOnly);
        int b = targetRect.bottom + (int) ((float) (baseRect.bottom - targetRect.bottom) * magOutOnly);

        return new Rect(l, t, r, b);
    }


    /**
     * ズーム矩形を作成して返却する。<br/>
     *
     * @param base       ベース矩形
     * @param digestRect ダイジェスト矩形
     * @param zoomInfo   ズーム情報
     * @param target     ズーム対象オブジェクト
     * @return ズーム矩形
     */
    private static RectF makeZoomRect(
            RectF base,
            Rect digestRect,
            ZoomInfo zoomInfo,
            ObjectInfoEx target) {

        AILog.d(TAG, "makeZoomRect() start base=" + base + " digestRect=" + digestRect + " zoomInfo=" + zoomInfo + " targetObject=" + target);

        // ズーム矩形
        RectF zoomRect = null;

        RectF targetBase;
        // ズームの種類に応じ処理を変更
        switch(zoomInfo.type) {
            case ZoomInfo.TYPE_FIXED_CENTER:
            case ZoomInfo.TYPE_FIXED_OBJECT:
            case ZoomInfo.TYPE_FIXED_FACE:
                // Fixed types ignore the target here. The target only affects placement in
                // setPosition.
                zoomRect = makeZoomRectFixed(base, zoomInfo.value);
                break;
            case ZoomInfo.TYPE_ADAPTIVE_OBJECT_L:
            case ZoomInfo.TYPE_ADAPTIVE_OBJECT_M:
            case ZoomInfo.TYPE_ADAPTIVE_OBJECT_S:
            case ZoomInfo.TYPE_ADAPTIVE_FACE_L:
            case ZoomInfo.TYPE_ADAPTIVE_FACE_M:
            case ZoomInfo.TYPE_ADAPTIVE_FACE_S:
                // Without a target, every adaptive and M102/M105 type falls back to fixed scaling
                // by value.
                if (target != null) {
                    Rect targetRect = makeTargetRect(target, digestRect, zoomInfo.type);
                    zoomRect = makeZoomRectAdaptive(base, targetRect);
                } else {
                    zoomRect = makeZoomRectFixed(base, zoomInfo.value);
                }
                break;
            case ZoomInfo.TYPE_M102H:
                if (target != null) {
                    // The M types size the rectangle from the face-first area's center and their
                    // reference line. value is only used in the fallback.
                    zoomRect = makeZoomRectM102H(
                            base,
                            target.getAreaFaceFirst(ImageInfo.CameraType.MOVIE_CAMERA),
                            zoomInfo.value);
                } else {
                    zoomRect = makeZoomRectFixed(base, zoomInfo.value);
                }
                break;
            case ZoomInfo.TYPE_M102V:
                if (target != null) {
                    zoomRect = makeZoomRectM102V(
                            base,
                            target.getAreaFaceFirst(ImageInfo.CameraType.MOVIE_CAMERA),
                            zoomInfo.value);
                } else {
                    zoomRect = makeZoomRectFixed(base, zoomInfo.value);
                }
                break;
            case ZoomInfo.TYPE_M105H:
                if (target != null) {
                    zoomRect = makeZoomRectM105H(
                            base,
                            target.getAreaFaceFirst(ImageInfo.CameraType.MOVIE_CAMERA),
                            zoomInfo.value);
                } else {
                    zoomRect = makeZoomRectFixed(base, zoomInfo.value);
                }
                break;
            case ZoomInfo.TYPE_M105V:
                if (target != null) {
                    zoomRect = makeZoomRectM105V(
                            base,
                            target.getAreaFaceFirst(ImageInfo.CameraType.MOVIE_CAMERA),
                            zoomInfo.value);
                } else {
                    zoomRect = makeZoomRectFixed(base, zoomInfo.value);
                }
                break;
            default:
                break;
        }

        AILog.d(TAG, "makeZoomRect() end zoomRect=" + zoomRect);
        return zoomRect;
    }

    /**
     * Shrinks the base uniformly until the larger of the target's width ratio and height ratio is
     * met, so the target still fits in both directions. If the target is larger than the base, the
     * base is returned unchanged.
     */
    public static RectF makeZoomRectAdaptive(RectF base, Rect target) {

        AILog.d(TAG, "makeZoomRectAdaptive() start base=" + base + " objectRect=" + target);

        // For example, a 1080x607.5 base and a 540x200 target give ratios 0.5 and about 0.33. The
        // zoom is 0.5 and the result is 540x303.75.
        final float wr = (float) target.width() / base.width();
        final float hr = (float) target.height() / base.height();

        float zoom = Math.max(wr, hr);

        Matrix matrix = new Matrix();
        RectF rect = new RectF();

        // Scaling about the origin keeps left and top at 0.
        if (zoom <= 1.0f) {
            matrix.postScale(zoom, zoom);
            matrix.mapRect(rect, base);
        } else {
            rect = new RectF(base);
        }

        AILog.d(TAG, "makeZoomRectAdaptive() end rect=" + rect);
        return rect;
    }

    /**
     * 固定サイズのズーム矩形作成処理。
     *
     * @param base      ベース矩形
     * @param zoomScale ズーム率[%]
     * @return ズーム矩形
     */
    private static RectF makeZoomRectFixed(RectF base, int zoomScale) {

        AILog.d(TAG, "makeZoomRectFixed() start base=" + base + " zoomScale=" + zoomScale);

        Matrix matrix = new Matrix();
        RectF rect = new RectF();

        // value is a percentage of magnification. 200 gives a scale of 0.5 (half-size crop), 100
        // keeps the base, and 50 doubles it.
        float scale = 100f / (float)zoomScale;           ///<! ズーム率
        matrix.postScale(scale, scale);
        matrix.mapRect(rect, base);

        AILog.d(TAG, "makeZoomRectFixed() end rect=" + rect);
        return rect;
    }

    /**
     * ワイプズーム(H102)のズーム矩形作成処理。
     *
     * @param base      ベース矩形
     * @param target    ズーム対象矩形
     * @param zoomScale ズーム率[%]
     * @return ズーム矩形
     */
    private static RectF makeZoomRectM102H(RectF base, Rect target, int zoomScale) {

        AILog.d(TAG, "makeZoomRectM102H() start base=" + base + " objectRect=" + target + " zoomScale=" + zoomScale);

        ///< 画面サイズで定められる係数
        final float W102H_COEF = 0.275f;
        // The reference line sits at 27.5% of the base width. setPosition later shifts the
        // rectangle so its base point lies at this fraction.
        float xCut = base.width() * W102H_COEF;    ///< 基準線の位置

        float scale; ///< ズーム率

        int basePointX = (int)xCut;
        // With the base at the origin, the scale is the largest that keeps the rectangle inside
        // the base once the subject sits on the line. Right of the line, the right edges meet;
        // otherwise the left edges meet. For example, with width 1080 the line is 297: a center of
        // 540 gives 540/783 ≈ 0.69, and 100 gives 100/297 ≈ 0.34.
        if (target.centerX() > basePointX) {
            scale = (base.right - target.centerX()) / (base.right - basePointX);
        } else {
            scale = (target.centerX()) / (basePointX - base.left);
        }

        AILog.d(TAG, "baseLine x=" + basePointX + " scale=" + scale);

        Matrix matrix = new Matrix();
        RectF rect = new RectF();
        // Map rect
        if (scale < MAX_ZOOM_SCALE) {
            AILog.w(TAG, "makeZoomRectM102H() scale over!! scale=" + scale);
            rect = null;
        } else {
            matrix.postScale(scale, scale);
            matrix.mapRect(rect, base);
        }

        AILog.d(TAG, "makeZoomRectM102H() end rect=" + rect);
        return rect;
    }

    /**
     * ワイプズーム(V102)のズーム矩形作成処理。
     *
     * @param base      ベース矩形
     * @param target    ズーム対象矩形
     * @param zoomScale ズーム率[%]
     * @return ズーム矩形
     */
    private static RectF makeZoomRectM102V(RectF base, Rect target, int zoomScale) {

        AILog.d(TAG, "makeZoomRectM102V() start base=" + base + " objectRect=" + target + " zoomScale=" + zoomScale);

        ///< 画面サイズで定められる係数
        final float W102V_COEF = 0.725f;
        // Vertical form of the same rule, with the line at 72.5% of the base height, measured from
        // the top.
        float xCut = base.height() * W102V_COEF;    ///< 基準線の位置

        float scale; ///< ズーム率

        int basePointY = (int)xCut;
        if (target.centerY() > basePointY) {
            // Below the line, the bottom edges meet; at or above it, the top edges meet. A scale
            // under 0.25 gives null.
            scale = (base.bottom - target.centerY()) / (base.bottom - basePointY);
        } else {
            scale = (target.centerY()) / (basePointY - base.top);
        }

        AILog.d(TAG, "baseLine y=" + basePointY + " scale=" + scale);

        Matrix matrix = new Matrix();
        RectF rect = new RectF();
        // Map rect
        if (scale < MAX_ZOOM_SCALE) {
            AILog.w(TAG, "makeZoomRectM102V() scale over!! scale=" + scale);
            rect = null;
        } else {
            matrix.postScale(scale, scale);
            matrix.mapRect(rect, base);
        }

        AILog.d(TAG, "makeZoomRectM102V() end rect=" + rect);
        return rect;
    }

    /**
     * CatchUp(H105)のズーム矩形作成処理。
     *
     * @param base      ベース矩形
     * @param target    ズーム対象矩形
     * @param zoomScale ズーム率[%]
     * @return ズーム矩形
     */
    private static RectF makeZoomRectM105H(RectF base, Rect target, int zoomScale) {

        AILog.d(TAG, "makeZoomRectM105H() start base=" + base + " objectRect=" + target + " zoomScale=" + zoomScale);

        ///< 画面サイズで定められる係数
        final float W105H_COEF = 0.75f;
        // Same rule as M102H, with the line at 75% of the base width.
        float xCut = base.width() * W105H_COEF;    ///< 基準線の位置

        float scale; ///< ズーム率

        int basePointX = (int)xCut;
        if (target.centerX() > basePointX) {
            scale = (base.right - target.centerX()) / (base.right - basePointX);
        } else {
            scale = (target.centerX()) / (basePointX - base.left);
        }

        AILog.d(TAG, "baseLine x=" + basePointX + " scale=" + scale);

        Matrix matrix = new Matrix();
        RectF rect = new RectF();
        // Map rect
        if (scale < MAX_ZOOM_SCALE) {
            AILog.w(TAG, "makeZoomRectM105H() scale over!! scale=" + scale);
            rect = null;
        } else {
            matrix.postScale(scale, scale);
            matrix.mapRect(rect, base);
        }

        AILog.d(TAG, "makeZoomRectM105H() end rect=" + rect);
        return rect;
    }

    /**
     * CatchUp(V105)のズーム矩形作成処理。
     *
     * @param base      ベース矩形
     * @param target    ズーム対象矩形
     * @param zoomScale ズーム率[%]
     * @return ズーム矩形
     */
    private static RectF makeZoomRectM105V(RectF base, Rect target, int zoomScale) {

        AILog.d(TAG, "makeZoomRectM105V() start base=" + base + " objectRect=" + target + " zoomScale=" + zoomScale);

        ///< 画面サイズで定められる係数
        final float W105V_COEF = 0.25f;
        // Same rule as M102V, with the line at 25% of the base height.
        float xCut = base.height() * W105V_COEF;    ///< 基準線の位置

        float scale; ///< ズーム率

        int basePointY = (int)xCut;
        if (target.centerY() > basePointY) {
            scale = (base.bottom - target.centerY()) / (base.bottom - basePointY);
        } else {
            scale = (target.centerY()) / (basePointY - base.top);
        }

        AILog.d(TAG, "baseLine y=" + basePointY + " scale=" + scale);

        Matrix matrix = new Matrix();
        RectF rect = new RectF();
        // Map rect
        if (scale < MAX_ZOOM_SCALE) {
            AILog.w(TAG, "makeZoomRectM105V() scale over!! scale=" + scale);
            rect = null;
        } else {
            matrix.postScale(scale, scale);
            matrix.mapRect(rect, base);
        }

        AILog.d(TAG, "makeZoomRectM105V() end rect=" + rect);
        return rect;
    }

    /**
     * 構図を生成して、適切な位置をセットした後、矩形を返す。
     *
     * @param rect        ズーム矩形
     * @param digestRect  ダイジェスト矩形
     * @param zoomInfo    ズーム情報
     * @param targetObect 対象オブジェクト
     * @return 構図位置付きの矩形
     */
    private static Rect setPosition(
            RectF      rect,
            Rect       digestRect,
            ZoomInfo   zoomInfo,
            ObjectInfoEx targetObect) {

        AILog.d(TAG, "setPosition() start zoomRect=" + rect + " digestRect=" + digestRect + " zoomInfo=" + zoomInfo + " targetObject=" + targetObect);

        //ダイジェスト矩形の中心の取得
        int imageCenterX = digestRect.centerX();
        int imageCenterY = digestRect.centerY();
        //対象の矩形の取得
        Rect bodyRect = null;
        Rect faceRect = null;
        if (targetObect != null) {
            bodyRect = targetObect.getArea(ImageInfo.CameraType.MOVIE_CAMERA);
            faceRect = targetObect.getFaceArea(ImageInfo.CameraType.MOVIE_CAMERA);
        }

        // 基準位置を算出[px]
        int basePointX;
        int basePointY;

        // The chosen point becomes the rectangle's center. For the M types, the later shift moves
        // that center.
        switch(zoomInfo.type) {
            case ZoomInfo.TYPE_FIXED_OBJECT:
            case ZoomInfo.TYPE_ADAPTIVE_OBJECT_L:
            case ZoomInfo.TYPE_ADAPTIVE_OBJECT_M:
            case ZoomInfo.TYPE_ADAPTIVE_OBJECT_S:
            case ZoomInfo.TYPE_M102H:
            case ZoomInfo.TYPE_M102V:
            case ZoomInfo.TYPE_M105H:
            case ZoomInfo.TYPE_M105V:
                if (bodyRect != null) {
                    if (faceRect != null) {
                        //ズーム後の矩形サイズが胴体に収まる場合：胴体の位置
                        //ズーム後の矩形サイズが胴体に収まらない場合：頭部の位置
                        if (rect.width() >= bodyRect.width()) {
                            basePointX = bodyRect.centerX();
                            AILog.d(TAG, "basePointX=BODY");
                        } else {
                            basePointX = faceRect.centerX();
                            AILog.d(TAG, "basePointX=FACE");
                        }
                        if (rect.height() >= bodyRect.height()) {
                            basePointY = bodyRect.centerY();
                            AILog.d(TAG, "basePointY=BODY");
                        } else {
                            basePointY = faceRect.centerY();
                            AILog.d(TAG, "basePointY=FACE");
                        }
                    } else {
                        // Without a face, x always follows the body center, and y keeps the body's
                        // top in view when the rectangle is shorter than the body.
                        basePointX = bodyRect.centerX();
                        AILog.d(TAG, "basePointX=BODY");
                        if (rect.height() >= bodyRect.height()) {
                            basePointY = bodyRect.centerY();
                            AILog.d(TAG, "basePointY=BODY");
                        } else {
                            // Aligns the rectangle's top with the body's top. For example, a body
                            // from 100 to 700 (center 400) and a rectangle 300 high give 400 - 150
                            // = 250, so the rectangle spans 100 to 400.
                            basePointY = bodyRect.centerY() - (int)((bodyRect.height()-rect.height())/2f);
                            AILog.d(TAG, "basePointY=BODY-TOP");
                        }
                    }
                //対象が見つからない場合：ダイジェスト矩形の中央の位置
                } else {
                    basePointX = imageCenterX;
                    AILog.d(TAG, "basePointX=CENTER");
                    basePointY = imageCenterY;
                    AILog.d(TAG, "basePointY=CENTER");
                }

                // 基準位置を移動[px]
                switch(zoomInfo.type) {
                    //種別ごとの基準線の位置に合わせて基準位置をずらす
                    case ZoomInfo.TYPE_M102H:
                        // Moves the rectangle's center so the base point ends up at 27.5% of its
                        // width from the left, matching makeZoomRectM102H. For example, with a
                        // width of 600 the shift is 300 - 165 = +135.
                        basePointX += (int)(rect.width()/2f) - (int)(rect.width() * 0.275f);
                        break;
                    case ZoomInfo.TYPE_M102V:
                        // Places the base point 72.5% of the height from the rectangle's top.
                        basePointY += (int)(rect.height()/2f) - (int)(rect.height() * 0.725f);
                        break;
                    case ZoomInfo.TYPE_M105H:
                        // Places the base point 75% of the width from the rectangle's left.
                        basePointX += (int)(rect.width()/2f) - (int)(rect.width() * 0.75f);
                        break;
                    case ZoomInfo.TYPE_M105V:
                        // Places the base point 25% of the height from the rectangle's top.
                        basePointY += (int)(rect.height()/2f) - (int)(rect.height() * 0.25f);
                        break;
                }
                break;
            case ZoomInfo.TYPE_FIXED_FACE:
            case ZoomInfo.TYPE_ADAPTIVE_FACE_L:
            case ZoomInfo.TYPE_ADAPTIVE_FACE_M:
            case ZoomInfo.TYPE_ADAPTIVE_FACE_S:
                //顔が見つかる場合：顔の中心の位置
                if (faceRect != null) {
                    basePointX = faceRect.centerX();
                    AILog.d(TAG, "basePointX=FACE");
                    basePointY = faceRect.centerY();
                    AILog.d(TAG, "basePointY=FACE");
                //顔が無く体が見つかる場合：胴体の位置
                } else if (bodyRect != null) {
                    basePointX = bodyRect.centerX();
                    AILog.d(TAG, "basePointX=BODY");
                    if (rect.height() >= bodyRect.height()) {
                        basePointY = bodyRect.centerY();
                        AILog.d(TAG, "basePointY=BODY");
                    } else {
                        basePointY = bodyRect.centerY() - (int)((bodyRect.height()-rect.height())/2f);
                        AILog.d(TAG, "basePointY=BODY-TOP");
                    }
                //対象が見つからない場合：ダイジェスト矩形の中央の位置
                } else {
                    basePointX = imageCenterX;
                    AILog.d(TAG, "basePointX=CENTER");
                    basePointY = imageCenterY;
                    AILog.d(TAG, "basePointY=CENTER");
                }
                break;
            // Fixed-center and any other type always use the digest center, whatever the subject.
            case ZoomInfo.TYPE_FIXED_CENTER:
            default:
                basePointX = imageCenterX;
                AILog.d(TAG, "basePointX=CENTER");
                basePointY = imageCenterY;
                AILog.d(TAG, "basePointY=CENTER");
                break;
        }

        // 基準位置から動画矩形を作成
        Rect r = RectConverter.toPointCenter(RectConverter.toRect(rect), basePointX, basePointY);
        AILog.d(TAG, "rect=" + r);
        // 動画矩形をダイジェスト矩形内に収まるように調整する
        r = RectConverter.includeRect(r, digestRect);

        AILog.d(TAG, "setPosition() end includeRect=" + r);
        return r;
    }
}
