/*
 * Builds a digest Scenario from analysed DigestTags and saves it. makeScenario asks for one
 * PlayPattern for each of three themes. For each theme, makePlayPatternListByTheme loads the
 * templates that match the movie aspect. makePlayPatternInner turns each template into a
 * PlayPattern, whose Content list comes from makeContentList: it cuts the tag list into slices by
 * the template's ratios and lets getBestTag pick one tag per slice. A weighted random choice keeps
 * one pattern per theme, setTitlePicture attaches a title image using usage counts kept on the
 * shared tags, and the result goes to ScenarioManager and DigestTagManager.
 */
package jp.co.welrirel.android.cameraaimanager.digest.v2;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemProperties;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Locale;
import java.util.Random;

import jp.co.welrirel.android.cameraai.scenario.v2.Content;
import jp.co.welrirel.android.cameraai.scenario.v2.DisplayRect;
import jp.co.welrirel.android.cameraai.scenario.v2.PlayPattern;
import jp.co.welrirel.android.cameraai.scenario.v2.Scenario;
import jp.co.welrirel.android.cameraai.scenario.v2.ScenarioManager;
import jp.co.welrirel.android.cameraai.scenario.v2.TitleDate;
import jp.co.welrirel.android.cameraaimanager.AILog;
import jp.co.welrirel.android.cameraaimanager.DeviceInfo;
import jp.co.welrirel.android.cameraaimanager.aicontrol.ObjectInfoEx;
import jp.co.welrirel.android.cameraaimanager.aicontrol.image.ImageInfo;
import jp.co.welrirel.android.cameraaimanager.common.Aspect;
import jp.co.welrirel.android.cameraaimanager.common.RectConverter;
import jp.co.welrirel.android.cameraaimanager.definition.Features;
import jp.co.welrirel.android.cameraaimanager.file.FileUtil;
import jp.co.welrirel.android.cameraaimanager.file.JpegWriter;
import jp.co.welrirel.android.cameraaimanager.media.JpegUtil;

/**
 * Instances keep only the context and a template manager. The tag lists passed in are only read,
 * except that setTitlePicture raises titlePictureUsed on the shared DigestTag objects, so later
 * calls on the same tags see the raised counts.
 */
public class ScenarioMaker {
    private static final String TAG = ScenarioMaker.class.getSimpleName();

    /**
     * Suffix that is swapped for .json to name the scenario file when the scenario is not stored
     * inside the MP4.
     */
    private static final String MOVIE_FOOTER = ".mp4";

    /**
     * Number of themes makeScenario builds (0, 1 and 2, one pattern each), and also the cap on
     * title image candidates in setTitlePicture.
     */
    private static final int MAX_PLAY_PATTERN = 3;

    /**
     * is4KMovie accepts only this exact width and height in this order, so a movie reported as
     * 2160x3840 does not count as 4K.
     */
    public static final int MOVIE_SIZE_4K_WIDTH = 3840;
    public static final int MOVIE_SIZE_4K_HEIGHT = 2160;

    /**
     * moveFlag values for getBestTag: MOVE_HIGH narrows to the tags with the highest moving score,
     * MOVE_LOW to those with the lowest average moving score.
     */
    private static final int MOVE_HIGH = 0;
    private static final int MOVE_LOW = 1;

    /**
     * Where the chosen tag's time sits inside a cut; getStartMarginTime and makeContent both
     * switch on these values, so they must stay in step.
     */
    private static final int POSITION_CENTER = 0;
    private static final int POSITION_START = 1;
    private static final int POSITION_END = 2;

    /**
     * A cut whose needTime equals this value reuses the previous Content's file and timeline
     * through makeContentSameTimeline instead of choosing a new tag.
     */
    private static final int SAME_TIMELINE = 0;

    private Context mContext = null;

    private PlayPatternManager mPlayPatternManager = null;

    /**
     * Shared singleton that receives progress values and the digest completion and start calls.
     */
    private DigestTagManager mDigestTagManager = DigestTagManager.getInstance();

    public ScenarioMaker(Context context) {
        mContext = context;
        mPlayPatternManager = new PlayPatternManager();
    }

    /**
     * デバッグ用 タイトル検討用画像作成
     * @param allList ショット情報リスト
     * @param dirPath 作成場所
     * @param parameter パラメータ
     *
     * @return なし
     */
    private void addInfoForTitle(ArrayList<DigestTag> allList, String dirPath, Bundle parameter) {
        // Title candidates are ranked with the same comparator setTitlePicture uses, so the
        // numbered debug images follow the order that method considers them in.
        ArrayList<DigestTag> allTitleList = DigestTagUtil.getTitleList(allList,
                0, allList.size());
        Collections.sort(allTitleList, new DigestTagUtil.TitleScoreComparator());

        AILog.d(TAG, "allTitleList.size=" + allTitleList.size());

        for (int i = 0; i < allTitleList.size(); i++) {
            DigestTag allItem = allTitleList.get(i);
            String fileName = allItem.pictureFileName;
            String fullName = dirPath + fileName;
            File file = new File(fullName);
            Rect rect = JpegUtil.getRect(file);
            // A file whose bounds cannot be read stops the whole loop, so no later candidate gets
            // an image either.
            if (rect == null) {
                break;
            }
            // Adjusts pictureRect to the JPEG size, as setTitlePicture does, before the white box
            // marks the title area.
            TitleRect.checkRectForJpeg(allItem.pictureRect, rect);
            Bitmap draw = JpegUtil.addWhiteBox(mContext, fullName,
                    allItem.pictureRect, Color.WHITE, false);

            // For the 2nd of 7 candidates with score 0.5 the first text line starts "score=0.50
            // (2/7) cause=..."; the other three lines carry object, face and zoom details.
            String score = String.format(Locale.US, "%.2f", allItem.titleScore);
            String info = "score=" + score +
                    " ("+ (i+1) +"/" + allTitleList.size() + ")" +
                    " cause=" + allItem.shutterCause +
                    " mov=" + allItem.movingScore +
                    " movAVG=" + allItem.movingScoreAVG;
            String comment = "zoom=" + allItem.zoom;

            // The matrix is applied only at the end, so all boxes below are drawn in the unrotated
            // image coordinates.
            Matrix matrix = new Matrix();
            matrix = JpegUtil.getRotatedMatrix(new File(fullName), matrix);
            // captureWidth and captureHeight are used when present, otherwise movieWidth and
            // movieHeight; the rect is the target space for previewToMovie when camera is 1.
            int movieWidth = parameter.getInt("captureWidth", parameter.getInt("movieWidth"));
            int movieHeight = parameter.getInt("captureHeight", parameter.getInt("movieHeight"));
            Rect movieRect = new Rect(0, 0, movieWidth, movieHeight);
            String objRec = "";
            String faceRec = "";
            // objId stays -1 when the tag has no title object; the lookups in the other two tags
            // below then search for id -1.
            int objId = -1;
            if (allItem.titleObjectId != -1) {
                ObjectInfoEx object = allItem.objectList.getObjectInfoByObjectId(allItem.titleObjectId);
                objId = object.getId();
                objRec = "objMov=" + object.getMovingDistance() +
                        " hist=" + object.getHistoricalWeight() +
                        " faceHist=" + object.getHistoricalWeightFace();
                String str1 = String.format(Locale.US, "%.2f", object.getSmileScore());
                String str2 = String.format(Locale.US, "%.2f", object.getEulerY());
                String str3 = String.format(Locale.US, "%.2f", object.getEulerZ());
                faceRec = "smile=" + str1 + " eulerY=" + str2 + " eulerZ=" + str3;
                // The camera value picks the mapping from the object's stored area onto the
                // picture: 0 through sensor coordinates, 1 through the movie rect, 2 through the
                // object's still-camera area against the JPEG bounds. Any other value draws no
                // boxes. Blue marks the body and a lighter blue the face.
                int camera = parameter.getInt("camera");
                if (camera == 0) {
                    Rect r = RectConverter.previewToSensor(mContext,
                            object.getArea(), object.getImageInfo().getRect());
                    JpegUtil.addBox(draw, r, Color.rgb(0, 0, 255));
                    if (object.getFaceArea() != null) {
                        r = RectConverter.previewToSensor(mContext,
                                object.getFaceArea(), object.getFaceImageInfo().getRect());
                        JpegUtil.addBox(draw, r, Color.rgb(0, 128, 255));
                    }
                } else if (camera == 1) {
                    Rect r = RectConverter.previewToMovie(
                            object.getArea(), object.getImageInfo().getRect(),
                            movieRect);
                    JpegUtil.addBox(draw, r, Color.rgb(0, 0, 255));
                    if (object.getFaceArea() != null) {
                        r = RectConverter.previewToMovie(
                                object.getFaceArea(), object.getFaceImageInfo().getRect(),
                                movieRect);
                        JpegUtil.addBox(draw, r, Color.rgb(0, 128, 255));
                    }
                } else if (camera == 2) {
                    Rect r = object.getArea(ImageInfo.CameraType.STILL_CAMERA, rect);
                    JpegUtil.addBox(draw, r, Color.rgb(0, 0, 255));
                    if (object.getFaceArea() != null) {
                        r = object.getFaceArea(ImageInfo.CameraType.STILL_CAMERA, rect);
                        JpegUtil.addBox(draw, r, Color.rgb(0, 128, 255));
                    }
                }
            }

            // Entries 0 and 2 of the array returned for this tag's time are searched for the same
            // object id. Their boxes are drawn in red and green families beside the blue one, so
            // the object's position in those tags can be compared.
            DigestTag[] target = DigestTagUtil.getTagByTimeEx(allList, allItem.time);
            // Missing or empty object lists are skipped, so no id lookup runs on them.
            if (target[0].objectList != null &&
                    target[0].objectList.getList().size() > 0) {
                ObjectInfoEx object = target[0].objectList.getObjectInfoByObjectId(objId);
                if (object != null) {
                    int camera = parameter.getInt("camera");
                    if (camera == 0) {
                        Rect r = RectConverter.previewToSensor(mContext,
                                object.getArea(), object.getImageInfo().getRect());
                        JpegUtil.addBox(draw, r, Color.rgb(255, 0, 0));
                        if (object.getFaceArea() != null) {
                            r = RectConverter.previewToSensor(mContext,
                                    object.getFaceArea(), object.getFaceImageInfo().getRect());
                            JpegUtil.addBox(draw, r, Color.rgb(255, 0, 128));
                        }
                    } else if (camera == 1) {
                        Rect r = RectConverter.previewToMovie(
                                object.getArea(), object.getImageInfo().getRect(),
                                movieRect);
                        JpegUtil.addBox(draw, r, Color.rgb(255, 0, 0));
                        if (object.getFaceArea() != null) {
                            r = RectConverter.previewToMovie(
                                    object.getFaceArea(), object.getFaceImageInfo().getRect(),
                                    movieRect);
                            JpegUtil.addBox(draw, r, Color.rgb(255, 0, 128));
                        }
                    } else if (camera == 2) {
                        Rect r = object.getArea(ImageInfo.CameraType.STILL_CAMERA, rect);
                        JpegUtil.addBox(draw, r, Color.rgb(255, 0, 0));
                        if (object.getFaceArea() != null) {
                            r = object.getFaceArea(ImageInfo.CameraType.STILL_CAMERA, rect);
                            JpegUtil.addBox(draw, r, Color.rgb(255, 0, 128));
                        }
                    }
                }
            }
            if (target[2].objectList != null &&
                    target[2].objectList.getList().size() > 0) {
                ObjectInfoEx object = target[2].objectList.getObjectInfoByObjectId(objId);
                if (object != null) {
                    int camera = parameter.getInt("camera");
                    if (camera == 0) {
                        Rect r = RectConverter.previewToSensor(mContext,
                                object.getArea(), object.getImageInfo().getRect());
                        JpegUtil.addBox(draw, r, Color.rgb(0, 255, 0));
                        if (object.getFaceArea() != null) {
                            r = RectConverter.previewToSensor(mContext,
                                    object.getFaceArea(), object.getFaceImageInfo().getRect());
                            JpegUtil.addBox(draw, r, Color.rgb(128, 255, 0));
                        }
                    } else if (camera == 1) {
                        Rect r = RectConverter.previewToMovie(
                                object.getArea(), object.getImageInfo().getRect(),
                                movieRect);
                        JpegUtil.addBox(draw, r, Color.rgb(0, 255, 0));
                        if (object.getFaceArea() != null) {
                            r = RectConverter.previewToMovie(
                                    object.getFaceArea(), object.getFaceImageInfo().getRect(),
                                    movieRect);
                            JpegUtil.addBox(draw, r, Color.rgb(128, 255, 0));
                        }
                    } else if (camera == 2) {
                        Rect r = object.getArea(ImageInfo.CameraType.STILL_CAMERA, rect);
                        JpegUtil.addBox(draw, r, Color.rgb(0, 255, 0));
                        if (object.getFaceArea() != null) {
                            r = object.getFaceArea(ImageInfo.CameraType.STILL_CAMERA, rect);
                            JpegUtil.addBox(draw, r, Color.rgb(128, 255, 0));
                        }
                    }
                }
            }

            // createBitmap with the matrix makes the rotated copy, and filter true smooths it; the
            // text lines are drawn onto that rotated copy.
            Bitmap result = Bitmap.createBitmap(draw, 0, 0, draw.getWidth(), draw.getHeight(), matrix, true);
            JpegUtil.addText(result, -1, info, objRec, faceRec, comment);
            // For "a.jpg" the saved name becomes "_a_title.jpg"; the path that saveBitmap returns
            // is handed to FileUtil.scan.
            String outFilePath = fileName.replace(".jpg", "_title.jpg");
            outFilePath = JpegWriter.saveBitmap(result, dirPath, "_" + outFilePath);
            FileUtil.scan(mContext, outFilePath);
        }
    }

    /**
     * タイトルRect確認
     * @param rect タイトルRect
     *
     * @return true:正しい(縦横がマイナスになっていない) / false:NG
     */
    private boolean checkTitleRect(Rect rect) {
        // Zero size fails as well as negative size: (10,10,10,50) is rejected because right equals
        // left, and any rect with a negative left or top is rejected too.
        if (rect == null) {
            return false;
        }
        if (rect.left < 0 ||
                rect.right <= rect.left) {
            return false;
        }
        if (rect.top < 0 ||
                rect.bottom <= rect.top) {
            return false;
        }

        return true;
    }

    /**
     * 条件に合致した中からBestShotを選ぶ
     * startからendまでのDigestTagのリストの中から構図等を考慮し、
     * 最もBestと思われるDigestTagを選ぶ
     *
     * @param validList 有効な情報リスト
     * @param start 分析開始インデックス
     * @param end 分析終了インデックス
     * @param position 位置( 0:中央, 1:先頭, 2:末尾)
     * @param moveFlag 動きのある・なしフラグ( 0:激しい動きにこだわる, 1:動きなし優先)
     * @param zoom ズーム対象
     *
     * @return DigestTag ベストのDigestTag
     */
    private DigestTag getBestTag(ArrayList<DigestTag> validList,
            int start, int end, int position, int moveFlag, int zoom) {

        // position is only logged here; it affects a cut through the start slide in
        // makeContentList and through makeContent, not through this selection.
        AILog.d(TAG, "getBestTag() start validList=" + validList.size() +
                " start=" + start + " end=" + end + " position=" + position +
                " moveType=" + moveFlag + " zoomTarget=" + zoom);
        // 配列外エラー防止対策
        if (end > validList.size()) {
            end = validList.size();
        }

        // The first tag of the slice is the fallback: it is returned unchanged if any step inside
        // the try throws.
        DigestTag bestTag = validList.get(start);
        try {
            // シューター条件に合致しないものは選択肢に加えない
            ArrayList<DigestTag> cameraList = DigestTagUtil.getUserShutterList(validList, start, end);
            AILog.d(TAG, "userShutterList.size=" + cameraList.size());
            if (cameraList.size() <= 0) {
                // すべて無効な場合は元リストの内容を使う
                cameraList = new ArrayList<DigestTag>();
                for (int ix = start; ix < end; ix++) {
                    cameraList.add(validList.get(ix));
                }
            }

            //オブジェクトが写っている場合はOBJECTルート、写っていない場合はNON_OBJECTルートへ進む
            int maxObject = DigestTagUtil.getMaxObjectCount(cameraList, 0,
                    cameraList.size());
            AILog.d(TAG, "maxObject=" + maxObject);
            if (maxObject > 0) {
                AILog.d(TAG, "Best scene select flow is OBJECT!");
                ArrayList<DigestTag> objectList = null;
                //軸2 人物の表情 (全ルートとも共通)
                ArrayList<DigestTag> smileFaceRatioList = DigestTagUtil.getMaxSmileFaceRatioList(cameraList, 0,
                        cameraList.size());
                AILog.d(TAG, "smileFaceRatioList.size()=" + smileFaceRatioList.size());

                //軸3
                ArrayList<DigestTag> faceBodyRatioList = null;
                // zoom 0 and unknown values narrow by best face/body ratio, then by most objects.
                // zoom 2 prefers face historical weight and falls back to overall historical
                // weight when no tag has one. zoom 1 uses overall weight only.
                if (zoom == 0) {
                    //顔と体の比率、オブジェクト数で絞り込む
                    faceBodyRatioList = DigestTagUtil.getMaxFaceBodyRatioList(smileFaceRatioList, 0,
                            smileFaceRatioList.size());
                    AILog.d(TAG, "faceBodyRatioList.size()=" + faceBodyRatioList.size());
                    objectList = DigestTagUtil.getMaxObjectCountList(faceBodyRatioList, 0,
                            faceBodyRatioList.size());
                } else if (zoom == 2) {
                    //顔の重みで絞り込み、なければ重みで絞り込む
                    ArrayList<DigestTag> maxHistoricalWeightFaceList = DigestTagUtil.getMaxHistoricalWeightFaceList(smileFaceRatioList,
                            0, smileFaceRatioList.size());
                    if (maxHistoricalWeightFaceList.size() == 0) {
                        AILog.d(TAG, "maxHistoricalWeightFaceList is empty");
                        objectList = DigestTagUtil.getMaxHistoricalWeightList(smileFaceRatioList, 0,
                                smileFaceRatioList.size());
                    } else {
                        objectList = maxHistoricalWeightFaceList;
                    }
                } else if (zoom == 1) {
                    //重みで絞り込む
                    objectList = DigestTagUtil.getMaxHistoricalWeightList(smileFaceRatioList, 0,
                            smileFaceRatioList.size());
                } else {
                    //その他はズーム対象0の時と同じとする
                    faceBodyRatioList = DigestTagUtil.getMaxFaceBodyRatioList(smileFaceRatioList, 0,
                            smileFaceRatioList.size());
                    AILog.d(TAG, "faceBodyRatioList.size()=" + faceBodyRatioList.size());
                    objectList = DigestTagUtil.getMaxObjectCountList(faceBodyRatioList, 0,
                            faceBodyRatioList.size());
                }
                AILog.d(TAG, "objectList.size()=" + objectList.size());

                //軸4 動きのある・無し
                ArrayList<DigestTag> movingList = null;
                // In this route motion is narrowed before frame score, so frame score only breaks
                // ties among the most (or least) moving tags.
                if (moveFlag == MOVE_HIGH) {
                    // 動きのあるシーンを求める
                    movingList = DigestTagUtil.getMaxMovingScoreList(objectList, 0,
                            objectList.size());
                } else if (moveFlag == MOVE_LOW) {
                    // 動きのないシーンを求める
                    movingList = DigestTagUtil.getMinMovingScoreAVGList(objectList, 0,
                            objectList.size());
                }
                AILog.d(TAG, "movingList.size()=" + movingList.size());

                //スコアが最大のものを返却
                ArrayList<DigestTag> frameScoreList = DigestTagUtil.getMaxFrameScoreList(movingList, 0,
                        movingList.size());
                AILog.d(TAG, "frameScoreList.size()=" + frameScoreList.size());
                // If a narrowing step had left the list empty, get(0) would throw and the catch
                // would keep the slice's first tag.
                bestTag = frameScoreList.get(0);

            } else {
                AILog.d(TAG, "Best scene select flow is NON-OBJECT!");
                // Tags with a scene result are preferred only when at least one exists; otherwise
                // all candidates stay in play.
                ArrayList<DigestTag> sceneList = DigestTagUtil.getSceneList(cameraList,
                        0, cameraList.size());
                AILog.d(TAG, "sceneList.size()=" + sceneList.size());
                if (sceneList.size() != 0) {
                    cameraList = sceneList;
                }
                // FrameScoreが最大のものを求める
                ArrayList<DigestTag> frameScoreList = DigestTagUtil.getMaxFrameScoreList(cameraList,
                        0, cameraList.size());
                AILog.d(TAG, "frameScoreList.size()=" + frameScoreList.size());

                ArrayList<DigestTag> movingList = null;
                if (moveFlag == MOVE_HIGH) {
                    // 動きのあるシーンを求める
                    movingList = DigestTagUtil.getMaxMovingScoreList(frameScoreList, 0,
                            frameScoreList.size());
                } else if (moveFlag == MOVE_LOW) {
                    // 動きのないシーンを求める
                    movingList = DigestTagUtil.getMinMovingScoreAVGList(frameScoreList, 0,
                            frameScoreList.size());
                }
                AILog.d(TAG, "movingList.size()=" + movingList.size());

                bestTag = movingList.get(0);
            }
        } catch (Exception e) {
            AILog.w(TAG, "getBestTag()", e);
        }
        AILog.d(TAG, "getBestTag() end bestTag=" + bestTag);

        return bestTag;
    }

    /**
     * 再生時間と位置指定に応じたマージン時間を返す
     *
     * @param cutInfo カット情報
     * @param position 位置( 0:中央, 1:先頭, 2:末尾)
     * @return マージン時間
     */
    private long getStartMarginTime(CutInfo cutInfo, int position) {
        long time = 0;

        // 再生時間と位置指定に応じてBestShot情報の再生開始時間を補正
        switch (position) {
            case POSITION_CENTER:
                time = cutInfo.getNeedTime() / 2;
                break;
            case POSITION_START:
                time = 0;
                break;
            case POSITION_END:
                // For the end position the margin is three quarters of needTime.
                time = cutInfo.getNeedTime() * 3 / 4;
                break;
            default:
                time = cutInfo.getNeedTime() / 2;
                break;
        }

        return time;
    }

    /**
     * 4Kムービーかチェック
     * @return true:4K false:それ以外
     */
    private boolean is4KMovie(Bundle parameter) {
        boolean is4KMovie = false;
        int movieWidth = parameter.getInt("movieWidth");
        int movieHeight = parameter.getInt("movieHeight");
        if (movieWidth == MOVIE_SIZE_4K_WIDTH &&
                movieHeight == MOVIE_SIZE_4K_HEIGHT) {
            is4KMovie = true;
        }

        return is4KMovie;
    }

    /**
     * Content作成
     *
     * @param tag ベストなシーン
     * @param cutInfo カット情報
     * @param position 位置( 0:中央, 1:先頭, 2:末尾)
     * @return Content
     */
    private Content makeContent(DigestTag tag, CutInfo cutInfo, int position) {
        Content digest = new Content();
        long startPosition = 0;
        digest.index = cutInfo.index;
        digest.fileName = tag.fileName;

        // 再生時間と位置指定に応じてBestShot情報の再生開始時間を補正
        switch (position) {
            case POSITION_CENTER:
                // Center: a tag at 5000 with needTime 2000 starts at 4000; a tag at 1000 would
                // give 0 and is raised to 400.
                startPosition = tag.time - cutInfo.getNeedTime() / 2;
                if (startPosition < 400) {
                    startPosition = 400;
                }
                break;
            case POSITION_START:
                // Start: the cut begins exactly at the tag's time, with no 400 floor.
                startPosition = tag.time;
                break;
            case POSITION_END:
                // 必要時間の3/4前から開始(前400msはあける)
                startPosition = tag.time - cutInfo.getNeedTime() * 3 / 4;
                if (startPosition < 400) {
                    startPosition = 400;
                }
                break;
            default:
                // 位置指定外は初期値のまま
                startPosition = digest.startPosition;
                break;
        }

        digest.startPosition = startPosition;
        // The end is always start plus needTime, so the 400 floor moves a cut later rather than
        // shortening it.
        digest.endPosition = startPosition + cutInfo.getNeedTime();

        digest.playSpeed = cutInfo.playSpeed;
        digest.transitionType = cutInfo.transitionType;
        digest.transitionTime = cutInfo.transitionTime;

        return digest;
    }

    /**
     * Content配列作成
     *
     * @param allList 情報リスト
     * @param playPattern テンプレート情報
     * @param parameter パラメータ
     *
     * @return Content配列
     */
    private ArrayList<Content> makeContentList(ArrayList<DigestTag> allList,
            PlayPatternTemplate playPattern, Bundle parameter) {
        //endPositionが最後のContentのendPositionよりあとになるものは除く
        ArrayList<DigestTag> validList = DigestTagUtil.getValidList(allList, 0,
                DigestTagUtil.endPositionGuard(allList, playPattern.cutInfoList));
        if (validList.size() == 0) {
            // 条件を満たさないリストなのでreturnでOK
            return null;
        }

        ArrayList<Content> contentList = new ArrayList<Content>();

        // ratio[i] is cut i's share of validList. With 10 tags and ratios {0.3, 0.3, 0.4}, the
        // cuts cover indices 0-2, 3-5 and 6-9, the last one being forced to the list end.
        // cutInfoList must have at least as many entries as ratio.
        float[] ratio = playPattern.getRatio();
        int destStart = 0;
        int destEnd = 0;
        // 同じ時間軸のカットは直前に選んだシーンを引き継ぐ
        DigestTag bestTag = null;

        for (int importance = 0; importance < ratio.length; importance++) {
            Content content = null;

            if (playPattern.cutInfoList.get(importance).getNeedTime() == SAME_TIMELINE) {
                // 前と同じ時間軸・時間のものを使う
                AILog.d(TAG, "SAME-TIMELINE!!");
                // A same-timeline cut needs an earlier Content; if it is the first cut, the whole
                // template yields null.
                if (contentList.size() > 0) {
                    content = makeContentSameTimeline(
                            contentList.get(contentList.size() - 1),
                            playPattern.cutInfoList.get(importance));
                } else {
                    AILog.e(TAG, "PlayPatternTemplate is invalid(Same Timeline)!!");
                    return null;
                }
            } else {
                AILog.d(TAG, "NON-SAME-TIMELINE!!");
                // 前と同じ時間軸・時間のものではないので新規作成
                int zoom = ZoomInfo.getZoomTarget(playPattern.cutInfoList.get(importance).zoom);
                // Each new cut gets at least one tag even when its share rounds down: 3 tags at
                // ratio 0.2 gives (int)0.6 = 0, raised to 1.
                destEnd = destStart + Math.max((int)(validList.size() * ratio[importance]), 1);
                int position;
                int moveFlag;
                if (importance == (ratio.length - 1)) {
                    // 最後のカットは最後まで全部のインデックスを使う
                    destEnd = validList.size();
                    moveFlag = MOVE_LOW; //動きの少ない方を優先
                    position = POSITION_END;
                } else {
                    position = POSITION_CENTER;
                    moveFlag = MOVE_HIGH;
                }
                // Zoom target 2 overrides the defaults and is treated like the last cut: low
                // motion, end position.
                if (zoom == 2) {
                    moveFlag = MOVE_LOW;
                    position = POSITION_END;
                }

                AILog.d(TAG, "startIndex=" + destStart + " endIndex=" + destEnd);
                // When the minimum-one slices add up past the list length, this template is
                // abandoned.
                if (destEnd > validList.size()) {
                    return null;
                }

                // 直前のContentと重ならないよう開始インデックスをずらす
                if (contentList.size() > 0) {
                    // The previous cut is the last one added, before the final sort; a first cut
                    // is compared against endPosition 0, so it slides only if a tag's time minus
                    // the margin is negative.
                    content = contentList.get(contentList.size() - 1);
                } else {
                    content = new Content();
                    content.endPosition = 0;
                }
                try {
                    long startMargin = getStartMarginTime(
                            playPattern.cutInfoList.get(importance), position);
                    // destStart moves forward until a tag's time minus the margin reaches the
                    // previous cut's end. With previous end 6000 and margin 1000, a tag at 6500
                    // gives 5500 and is skipped, while a tag at 7200 gives 6200 and is kept.
                    // Reaching destEnd rejects the template.
                    while (validList.get(destStart).time - startMargin < content.endPosition) {
                        AILog.d(TAG, "bestScene is Overlap!!");
                        destStart++; //すぐ後ろのシーンを使うように移動
                        if (destStart >= destEnd) {
                            AILog.d(TAG, "startIndex is over endIndex!!");
                            return null;
                        }
                    }
                } catch (Exception e) {
                    // Any exception while sliding is logged, and selection goes on from the
                    // current destStart.
                    AILog.w(TAG, "makeContentListInner() slide startIndex error!!", e);
                }

                bestTag = getBestTag(validList, destStart, destEnd, position, moveFlag,
                        zoom);
                content = makeContent(bestTag,
                        playPattern.cutInfoList.get(importance), position);
            }
            ArrayList<DisplayRect> displayRect = ZoomRect.makeDisplayRect(bestTag, content, allList,
                    playPattern.cutInfoList.get(importance), parameter);
            // A null display-rect list from ZoomRect rejects the whole template, not just this
            // cut.
            if (displayRect == null) {
                return null;
            }
            content.displayRect = displayRect;
            contentList.add(content);
            // After a same-timeline cut destEnd is unchanged, so the next new cut's slice starts
            // where the last new cut's slice ended.
            destStart = destEnd;
        }

        // The sort runs after all cuts are built, so the overlap checks above depend on insertion
        // order, not on the comparator's order.
        Collections.sort(contentList, new Content.ContentComparator());

        return contentList;
    }

    /**
     * Content作成（同stroyline用処理）
     * @param before 一個前の同じストーリーラインのContent
     * @param cutInfo 同じストーリーラインのCutInfo
     * @return Content
     */
    private Content makeContentSameTimeline(Content before, CutInfo cutInfo) {
        Content digest = new Content();
        digest.fileName = before.fileName;

        // Starts at the previous cut's start shifted by timeOffset, within the same file.
        digest.startPosition = before.startPosition + cutInfo.timeOffset;
        // Dividing by the old speed and multiplying again keeps the previous source span,
        // truncated to whole units: a span of 1000 at speed 3.0 gives playTime 333 and a new span
        // of 999. The new Content's own speed comes from cutInfo.
        long playTime = (long)((before.endPosition - before.startPosition)
                / before.playSpeed);
        digest.endPosition = digest.startPosition + (long)(playTime * before.playSpeed);
        digest.index = cutInfo.index;
        digest.playSpeed = cutInfo.playSpeed;
        digest.transitionType = cutInfo.transitionType;
        digest.transitionTime = cutInfo.transitionTime;

        return digest;
    }

    /**
     * PlayPattern作成
     *
     * @param number テンプレート番号
     * @param titleDate タイトル用日時情報
     * @param validList 有効な情報リスト
     * @param parameter パラメータ
     *
     * @return PlayPattern
     */
    private PlayPattern makePlayPatternByNumber(int number, TitleDate titleDate,
            ArrayList<DigestTag> validList, Bundle parameter) {
        return makePlayPatternInner(mPlayPatternManager.loadTemplateByNumber(mContext, number),
                titleDate, validList, parameter);
    }

    /**
     * PlayPattern作成
     *
     * @param template テンプレート情報
     * @param titleDate タイトル用日時情報
     * @param validList 有効な情報リスト
     * @param parameter パラメータ
     *
     * @return PlayPattern
     */
    private PlayPattern makePlayPatternInner(PlayPatternTemplate template,
            TitleDate titleDate, ArrayList<DigestTag> validList, Bundle parameter) {
        AILog.d(TAG, "makePlayPatternInner() start template=" + template);
        // Preview rotation 0 or 180 calls convertVertical. In the test app, a movie rotation of 90
        // or 270 calls it once more, so both calls can hit the same template.
        int rotation = parameter.getInt("rotation");
        if (rotation == 0 || rotation == 180) {
            // 回転角度0 or 180の時は縦横の向きを逆にする
            AILog.d(TAG, "convertVertical previewRotation=" + rotation);
            // convertVertical is called on the template object passed in, which makeContentList
            // then reads below.
            template.convertVertical();
        }
        boolean isTestApp = parameter.getBoolean("testApp", false);
        if (isTestApp) {
            // テストアプリの場合はムービーの回転角度も考慮する
            rotation = parameter.getInt("movieRotation");
            if (rotation == 90 || rotation == 270) {
                AILog.d(TAG, "convertVertical movieRotation=" + rotation);
                template.convertVertical();
            }
        }

        PlayPattern playPattern = new PlayPattern();
        playPattern.theme = template.theme;
        playPattern.no = template.no;
        playPattern.bgm = template.sound;
        playPattern.filter = template.filter;
        playPattern.effect = template.effect;
        playPattern.endTitle = template.endTitle;
        //タイトルピクチャは選択画像で上書きされるので仮で設定
        playPattern.titlePicture = null;
        playPattern.titlePictureRect = null;
        playPattern.titleTemplate = template.titleTemplate;
        // The title text is the date's string form; setTitlePicture fills the picture fields
        // later.
        playPattern.titleText = titleDate.toString();
        playPattern.titleDate = titleDate;
        // A template whose cuts cannot all be filled yields null here, and
        // makePlayPatternListByTheme drops it.
        playPattern.contentList = makeContentList(validList, template, parameter);
        if (playPattern.contentList == null) {
            playPattern = null;
        }
        AILog.d(TAG, "makePlayPatternInner() end playPattern=" + playPattern);

        return playPattern;
    }

    /**
     * 指定テーマのPlayPatternリストを作成
     *
     * @param theme テーマ
     * @param titleDate タイトル用日時情報
     * @param validList 有効な情報リスト
     * @param parameter パラメータ
     *
     * @return PlayPatternリスト
     */
    private ArrayList<PlayPattern> makePlayPatternListByTheme(int theme,
            TitleDate titleDate, ArrayList<DigestTag> validList, Bundle parameter) {
        AILog.d(TAG, "makePlayPatternListByTheme() start theme=" + theme
                + " title=" + titleDate);
        // パラメータがない場合の既定値
        int movieRatio = 1;

        if (parameter != null) {
            int movieWidth = parameter.getInt("movieWidth");
            int movieHeight = parameter.getInt("movieHeight");
            int movieRotation = parameter.getInt("rotation");
            // The aspect type from width, height and rotation selects which templates of the theme
            // are loaded.
            movieRatio = Aspect.getAspectType(movieWidth, movieHeight, movieRotation);
        }

        // Callers pass theme 0 to 2 from makeScenario, -1 from calculateProgress and -2 for the
        // debug scenario.
        ArrayList<PlayPatternTemplate> templateList
                = mPlayPatternManager.loadTemplateListByTheme(mContext, theme, movieRatio);

        ArrayList<PlayPattern> playPatternList = new ArrayList<PlayPattern>();
        for (PlayPatternTemplate template: templateList) {
            PlayPattern playPattern = makePlayPatternInner(template, titleDate, validList, parameter);
            if (playPattern != null) {
                playPatternList.add(playPattern);
            }
        }

        return playPatternList;
    }

    /**
     * PlayPatternリストの中からランダムに一つを選ぶ
     * @param playPatternList PlayPattern配列
     *
     * @return PlayPattern
     */
    private PlayPattern selectPlayPattern(ArrayList<PlayPattern> playPatternList) {
        if (playPatternList == null || playPatternList.size() == 0) {
            return null;
        }

        //no 45以上のPlayPatternが選ばれやすくなるよう重み付けする
        ArrayList<PlayPattern> pattern2List = new ArrayList<PlayPattern>();
        for (PlayPattern playPattern : playPatternList) {
            if (playPattern.no >= 45) {
                pattern2List.add(playPattern);
            }
        }
        if (Features.FUNC_LIVE_STORY_PRO.isSupported()) {
            // 4回追加
            for (int i = 0; i < 4; i++) {
                playPatternList.addAll(pattern2List);
            }
        } else if (Features.FUNC_LIVE_STORY_PRO_LITE.isSupported()) {
            // 2回追加
            for (int i = 0; i < 2; i++) {
                playPatternList.addAll(pattern2List);
            }
        } else {
            // Devices with neither feature throw; makeScenario's catch turns this into a false
            // result.
            throw new IllegalStateException("This device is not supported LIVE_STORY_PRO/PRO_LITE");
        }
        // 複数からランダムに一つを選択
        PlayPattern playPattern = playPatternList.get(
                    new Random().nextInt(playPatternList.size()));
        AILog.d(TAG, "selectPlayPattern() playPattern=" + playPattern);
       return playPattern;
    }

    /**
     * v1のテンプレーションからランダムに選ばれたスタイルが戻ってくる
     * @param playPatternList PlayPatternの配列
     *
     * @return PlayPattern
     */
    private PlayPattern selectPlayPatternV1Only(ArrayList<PlayPattern> playPatternList)
    {
        PlayPattern playPattern = null;
        // Null or empty input returns null.
        if (playPatternList == null || playPatternList.size() == 0) {
        } else {
            // v2のプレイパターンをリストから外す
            ArrayList<PlayPattern> patternList = new ArrayList<PlayPattern>();
            for (PlayPattern pattern : playPatternList) {
                // Only numbers below 45 are kept, which is the complement of the set
                // selectPlayPattern weights up. If none remain the result is null, and
                // makeScenario retries with a shorter tag list.
                if (pattern.no < 45) {
                    patternList.add(pattern);
                }
            }
            if (patternList.size() != 0) {
                // 複数からランダムに一つを選択
                playPattern = patternList.get(new Random().nextInt(patternList.size()));
            }
            AILog.d(TAG, "selectPlayPatternV1Only() playPattern=" + playPattern);
        }

        return playPattern;
    }

    /**
     * playPatternにタイトル画像を定義する
     *
     * @param playPattern プレイリスト情報
     * @param validList 有効作成リスト
     * @param parameter パラメータ
     *
     * @return true:成功 / false:失敗
     */
    private boolean setTitlePicture(PlayPattern playPattern, ArrayList<DigestTag> validList,
            Bundle parameter) {
        AILog.d(TAG, "setTitlePicture() start");

        // A null pattern or parameter returns false; a template that needs no title picture counts
        // as success and leaves the pattern untouched.
        if (playPattern != null &&
                parameter != null) {
            // The template is loaded again by the pattern's number to read its titlePicture flag
            // and titleTemplate.
            PlayPatternTemplate template = mPlayPatternManager.loadTemplateByNumber(mContext, playPattern.no);
            if (template.titlePicture == false) {
                //タイトルピクチャ不要は成功
                return true;
            }
            try {
                ArrayList<DigestTag> allTitleList = DigestTagUtil.getTitleList(validList,
                        0, validList.size());
                Collections.sort(allTitleList, new DigestTagUtil.TitleScoreComparator());
                ArrayList<DigestTag> titleList = new ArrayList<DigestTag>();
                for (int i = 0; i < allTitleList.size(); i++) {
                    DigestTag allItem = allTitleList.get(i);
                    // ファイル名・Rectがないものは対象外
                    if (allItem.pictureFileName == null || allItem.pictureRect == null) {
                        continue;
                    }
                    // タイトル画像は最大3枚まで
                    titleList.add(allTitleList.get(i));
                    // MAX_PLAY_PATTERN also caps the candidates: at most three tags that have a
                    // file name and a rect, lowest (best) title score first.
                    if (titleList.size() == MAX_PLAY_PATTERN) {
                        break;
                    }
                }

                //ここで一番利用回数が少ないタイトル画像を全部選択する
                ArrayList<DigestTag> usedTitleList = DigestTagUtil.getMinUsedTitleList(
                        titleList, 0, titleList.size());
                if (usedTitleList.size() != 0) {
                    //笑顔であるタイトル画像を選ぶ
                    DigestTag titleTag = DigestTagUtil.getSmileTitle(usedTitleList);
                    if (titleTag == null) {
                        titleTag = usedTitleList.get(0);
                    }
                    // dirPath and the file name are joined directly, so dirPath has to end with a
                    // separator.
                    String fullPath = parameter.getString("dirPath") +
                            titleTag.pictureFileName;
                    File file = new File(fullPath);
                    Rect rect = JpegUtil.getRect(file);
                    if (rect == null) {
                        //画像が取り出せなかった場合は利用回数を増やして失敗
                        titleTag.titlePictureUsed++;
                        return false;
                    }
                    playPattern.titlePicture = titleTag.pictureFileName;
                    playPattern.titlePictureRect = titleTag.pictureRect;
                    // JPEGのサイズに合わせてRectを補正
                    TitleRect.checkRectForJpeg(playPattern.titlePictureRect, rect);
                    // Raising titlePictureUsed on the shared tag lets the least-used filter favour
                    // another candidate when makeScenario calls this method for the next pattern.
                    titleTag.titlePictureUsed++;
                    // タイトルテンプレートIDをカット毎設定からPlayPatternのものに更新
                    playPattern.titleTemplate = template.titleTemplate;

                    // For patterns that the manager flags with isDogCat, the title template is
                    // swapped for one of two fixed IDs when the chosen tag's objectType matches
                    // the whole list's dog or cat check; otherwise the template's own ID stays.
                    if (mPlayPatternManager.isDogCat(playPattern.no)) {
                        AILog.d(TAG, "titleTag type=" + titleTag.objectType +
                                " isDog=" + DigestTagUtil.isDogList(validList, 0, validList.size()) +
                                " isCat=" + DigestTagUtil.isCatList(validList, 0, validList.size()));
                        if (titleTag.objectType == 4
                                && DigestTagUtil.isDogList(validList, 0, validList.size())) {
                            // 犬用タイトルテンプレート
                            playPattern.titleTemplate = 27;

                        } else if (titleTag.objectType == 3
                                && DigestTagUtil.isCatList(validList, 0, validList.size())) {
                            // 猫用タイトルテンプレート
                            playPattern.titleTemplate = 28;
                        }
                    }
                } else if (mPlayPatternManager.isDogCat(playPattern.no)) {
                    AILog.d(TAG, "titleTag is null. isDog="+ DigestTagUtil.isDogList(validList, 0, validList.size()) +
                            " isCat=" + DigestTagUtil.isCatList(validList, 0, validList.size()));
                    if (!DigestTagUtil.isDogList(validList, 0, validList.size())) {
                        DigestTagUtil.isCatList(validList, 0, validList.size());
                    }
                }
            } catch (Exception e) {
                // An exception keeps any fields already set and returns false; makeScenario
                // ignores the result and checks the rect itself.
                AILog.w(TAG, "setTitlePicture()", e);
                return false;
            }
            AILog.d(TAG, "setTitlePicture() end title=" + playPattern.titlePicture +
                    " rect=" + playPattern.titlePictureRect);
            return true;
        }

        return false;
    }

    /**
     * validListから作成可能なPlayPattern数を元に進捗を設定する
     *
     * @param parameter パラメータ
     * @param validList 有効な情報リスト
     *
     * @return なし
     */
    public void calculateProgress(Bundle parameter, ArrayList<DigestTag> validList) {
        // Builds every pattern for theme -1 and turns the count that succeed into a percentage
        // with integer division: 6 built out of 12 gives 50.
        ArrayList<PlayPattern> debug = makePlayPatternListByTheme(
                -1, new TitleDate(), validList, parameter);
        int progress = 0;
        if (debug != null) {
            progress = debug.size() * 100 / mPlayPatternManager.getProgressPatternNum();
        }
        mDigestTagManager.setProgress(progress, parameter);
    }

    /**
     * シナリオ作成
     *
     * @param parameter パラメータ
     * @param validList 有効な情報リスト
     *
     * @return true:成功 / false:失敗
     */
    public boolean makeScenario(Bundle parameter, ArrayList<DigestTag> validList) {
        AILog.d(TAG, "makeScenario() start bundle=" + parameter +
                " list=" + validList);

        boolean ret = false;
        if (parameter == null) {
            return ret;
        }

        if (validList == null) {
            return ret;
        }
        try {
            Scenario scenario = new Scenario(2);

            Calendar calendar = Calendar.getInstance();
            TitleDate titleDate = new TitleDate();
            titleDate.year = calendar.get(Calendar.YEAR);
            // Calendar.MONTH is zero-based, hence the +1; DAY_OF_WEEK is 1 for Sunday, so the -1
            // makes Sunday 0.
            titleDate.month = calendar.get(Calendar.MONTH) + 1;
            titleDate.day = calendar.get(Calendar.DAY_OF_MONTH);
            titleDate.dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK) - 1;

            //リストスタイル(新たにMAX_PLAY_PATTERN分リストを作成する)
            for (int i=0; i<MAX_PLAY_PATTERN; i++) {
                PlayPattern playPattern = null;
                // This is a shallow copy: trimming it leaves validList intact, but the tags inside
                // are the same objects.
                ArrayList<DigestTag> cloneList = (ArrayList<DigestTag>) validList.clone();
                // If no template of the theme can be filled, the last tag is dropped and the theme
                // retried; with 20 tags up to 20 attempts run before the list is empty.
                while (playPattern == null && cloneList.size() > 0) {
                    // One specific Build.PRODUCT value limits its first theme to patterns numbered
                    // below 45.
                    if ("SGA003SH".equals(Build.PRODUCT) && (i == 0)) {
                        // 1つ目はv1のみから選択
                        ArrayList<PlayPattern> playPatternList = makePlayPatternListByTheme(i, titleDate,
                                cloneList, parameter);
                        playPattern = selectPlayPatternV1Only(playPatternList);

                    } else if (is4KMovie(parameter)) {
                        //4Kムービーの場合
                        if (Features.FUNC_LIVE_STORY_PRO_4K_INPUT.isSupported()) {
                            // 4K入力対応なら通常選択
                            ArrayList<PlayPattern> playPatternList = makePlayPatternListByTheme(i, titleDate,
                                    cloneList, parameter);
                            playPattern = selectPlayPattern(playPatternList);

                        } else {
                            // 4K入力非対応の場合はv1のみから選択
                            ArrayList<PlayPattern> playPatternList = makePlayPatternListByTheme(i, titleDate,
                                    cloneList, parameter);
                            playPattern = selectPlayPatternV1Only(playPatternList);
                        }
                    } else {
                        //その他の場合は通常選択
                        ArrayList<PlayPattern> playPatternList = makePlayPatternListByTheme(i, titleDate,
                                cloneList, parameter);
                        playPattern = selectPlayPattern(playPatternList);
                    }
                    cloneList.remove(cloneList.size() - 1);
                }

                // A single theme with no pattern fails the whole scenario before anything is
                // saved.
                if (playPattern == null) {
                    AILog.w(TAG, "playPattern is null!! theme is " + i);
                    AILog.d(TAG, "makeScenario() end ret=" + ret);

                    return false;
                }
                scenario.playPatternList.add(playPattern);
            }
            if (scenario.playPatternList.size() > 0) {
                // おすすめテーマはPlayPatternの一個目を利用する
                scenario.recommendTheme = scenario.playPatternList.get(0).theme;

                //OKショットが1枚もない場合は静止画を追加しない
                ArrayList<DigestTag> shutterList = DigestTagUtil.getShutterList(
                        validList, 0, validList.size());
                if (shutterList.size() > 0) {
                    for (PlayPattern item : (ArrayList<PlayPattern>) (ArrayList) scenario.playPatternList) {
                        setTitlePicture(item, validList, parameter);
                        // The return value of setTitlePicture is not checked; a missing or invalid
                        // rect is cleared, so the pattern is saved without a title picture.
                        if (checkTitleRect(item.titlePictureRect) == false) {
                            AILog.w(TAG, "titlePicture is invalid! fileName=" +
                                    item.titlePicture +
                                    " rect=" + item.titlePictureRect);
                            item.titlePicture = null;
                            item.titlePictureRect = null;
                        }
                    }
                }

                ScenarioManager scenarioManager = new ScenarioManager();
                String fileName = null;
                Boolean startDigest = false;
                Boolean startLiveStory = false;
                String dirPath = parameter.getString("dirPath");
                // With scenario-in-MP4, the scenario is stored under the movie's own file name and
                // startDigest is false. Otherwise a separate JSON file is written, "clip.mp4"
                // becoming "DIGEST_clip.json", and startDigest is true.
                if (Features.FUNC_SCENARIO_IN_MP4.isSupported()) {
                    // MP4内にシナリオを保存
                    startDigest = false;
                    startLiveStory = false;
                    fileName = parameter.getString("fileName");
                    scenarioManager.save(mContext, dirPath, fileName, scenario, startDigest,
                            startLiveStory);
                } else {
                    // シナリオファイル保存
                    startDigest = true;
                    startLiveStory = false;
                    fileName = "DIGEST_" + parameter.getString("fileName").replace(MOVIE_FOOTER, ".json");
                    scenarioManager.save(mContext, dirPath, fileName, scenario, startDigest,
                            startLiveStory);
                }
                // The same fileName and startDigest that were saved are passed on to the
                // notification and the digest start.
                mDigestTagManager.notifyDigestCompleted(mContext, dirPath, fileName, startDigest);
                mDigestTagManager.startCreateDigest(mContext, dirPath, fileName, startDigest);
                // Success is set before the debug block, so an exception caught during debug work
                // still returns true.
                ret = true;

                if (DeviceInfo.isDebug()) {
                    //デバッグ用案のリスト分析
                    ArrayList<PlayPattern> playPatternList = makePlayPatternListByTheme(
                            -2, titleDate, validList, parameter);
                    if (playPatternList != null &&
                            playPatternList.size() != 0) {
                        scenario.playPatternList = playPatternList;

                        //OKショットが1枚もない場合は静止画を追加しない
                        shutterList = DigestTagUtil.getShutterList(
                                validList, 0, validList.size());
                        if (shutterList.size() > 0) {
                            for (PlayPattern item : (ArrayList<PlayPattern>) (ArrayList) scenario.playPatternList) {
                                setTitlePicture(item, validList, parameter);
                                if (checkTitleRect(item.titlePictureRect) == false) {
                                    AILog.w(TAG, "titlePicture is invalid! fileName=" +
                                            item.titlePicture +
                                            " rect=" + item.titlePictureRect);
                                    item.titlePicture = null;
                                    item.titlePictureRect = null;
                                }
                            }
                        }
                        if (Features.FUNC_SCENARIO_IN_MP4.isSupported()) {
                            // MP4内にシナリオを保存
                            startLiveStory = true;
                            scenarioManager.save(mContext, dirPath, fileName, scenario,
                                    startDigest, startLiveStory);
                        } else {
                            // シナリオファイル保存
                            // デバッグモードのときはシナリオファイル名が異なるので渡す
                            fileName = fileName.replace(".json", "_debug.json");
                            startLiveStory = true;
                            scenarioManager.save(mContext, dirPath, fileName, scenario,
                                    startDigest, startLiveStory);
                        }
                    }

                    // A system property, false by default, turns on the annotated title images
                    // written by addInfoForTitle.
                    if (SystemProperties.getBoolean(
                            "cameraai.debug.digesttitle", false)) {
                        // シャッタータイトル画像作成
                        addInfoForTitle(validList, dirPath, parameter);
                    }
                }
            } else {
                AILog.i(TAG, "makeScenario() end failed!");
            }
        } catch (Exception e) {
            AILog.w(TAG, "makeScenario()", e);
        }

        AILog.d(TAG, "makeScenario() end ret=" + ret);
        return ret;
    }
}
