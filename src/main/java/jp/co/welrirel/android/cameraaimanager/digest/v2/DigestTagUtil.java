/*
 * Static helpers that filter, rank and score digest tags for building a digest. Most methods take
 * a list and a half-open index range [start, end). They either filter that range or return every
 * tag that ties on its highest or lowest value of one field, so callers can narrow candidates step
 * by step. The range is indexed directly, so start and end must lie within the list. Two
 * comparators order tags by title score or by picture area. getTitleScore rates a tag as a title
 * from how the target object's face lies against a cut rectangle, in that tag and in its time
 * neighbours from getTagByTimeEx.
 */
package jp.co.welrirel.android.cameraaimanager.digest.v2;

import android.content.Context;
import android.graphics.Rect;
import android.os.Bundle;

import java.io.File;
import java.util.ArrayList;
import java.util.Comparator;

import jp.co.welrirel.android.cameraaimanager.AILog;
import jp.co.welrirel.android.cameraaimanager.aicontrol.ObjectInfoEx;
import jp.co.welrirel.android.cameraaimanager.aicontrol.ObjectList;
import jp.co.welrirel.android.cameraaimanager.aicontrol.image.ImageInfo;
import jp.co.welrirel.android.cameraaimanager.common.RectConverter;
import jp.co.welrirel.android.cameraaimanager.common.RectRelation;
import jp.co.welrirel.android.cameraaimanager.definition.Definition;
import jp.co.welrirel.android.cameraaimanager.media.JpegUtil;

public class DigestTagUtil {
	
	private static final String TAG = DigestTagUtil.class.getSimpleName();

	/**
	 * Share of tags above which a list counts as mostly cats or dogs. The comparison is strict, so
	 * exactly half (5 of 10) is not enough.
	 */
	private static final float DIGEST_DOG_CAT_THRESHOLD = 0.5f;
	/**
	 * A tag with no objects stays valid in getValidList only if its movingScore is strictly above
	 * this value.
	 */
	private static final float MOVING_THRESHOLD = 50f;
	
	/**
	 * Orders tags by ascending titleScore, so after sorting the highest score comes last.
	 */
	public static class TitleScoreComparator implements Comparator<DigestTag> {

		@Override
		public int compare(DigestTag lhs, DigestTag rhs) {
			return Double.compare(lhs.titleScore, rhs.titleScore);
		}
    }
	
	/**
	 * Orders tags by descending picture area (width times height), largest first, because the
	 * arguments are swapped in the compare. pictureRect must be non-null; tags from getTitleList
	 * or getMinUsedTitleList always have one.
	 */
	public static class TitleRectComparator implements Comparator<DigestTag> {

		@Override
		public int compare(DigestTag lhs, DigestTag rhs) {
			return Integer.compare(rhs.pictureRect.width()*rhs.pictureRect.height(), lhs.pictureRect.width()*lhs.pictureRect.height());
		}
    }
	
	/**
	 * 有効なリストをリストにして返す
	 * @param list
	 * @param start
	 * @param end
	 */
	public static ArrayList<DigestTag> getValidList(ArrayList<DigestTag> list, final int start, final int end) {
		ArrayList<DigestTag> validList = new ArrayList<DigestTag>();
		// The conditions are tried in order and the first that holds keeps the tag, so each tag is
		// added at most once and the result keeps list order.
		for (int i = start; i<end ; i++) {
			if (list.get(i).objectCount > 0) {
				// objectが無いとフレームスコアが計算できないので無効
				validList.add(list.get(i));
			} else if (list.get(i).frameScore > Definition.sAestheticThreshold.get("digest")) {
				// objectは無いが、フレームスコアが高かった場合
				validList.add(list.get(i));
			} else if (list.get(i).sceneType != 0) {
				// objectは無いが、景色のはなまるが付いていれば有効
				validList.add(list.get(i));
			} else if (list.get(i).movingScore > MOVING_THRESHOLD) {
				// objectは無いが、動きが多ければ有効
				validList.add(list.get(i));
			} else if (list.get(i).shutterType == 0) {
				// 動画を撮っただけの部分にフレームスコアが付く場合があるので
				// ユーザーがシャッターを押したときは有効
				validList.add(list.get(i));
			}
		}
		AILog.d(TAG, "getValidList() list="+validList.size() + " <- "+list.size());
		return validList;
	}

	/**
	 * 末尾のタグの時刻から150ms以上前にある最後のタグの次のインデックスを返す
	 */
	public static int endPositionGuard(ArrayList<DigestTag> list, ArrayList<CutInfo> cutList) {
		// Returns 0 when either list is empty; cutList is only checked for emptiness, never read.
		if (list.size() != 0 && cutList.size() != 0) {
			// Example: a last tag at 1000 ms gives guardTime 850. Scanning back from the end, the
			// first tag earlier than 850, at index i, yields i+1, the first index inside the last
			// 150 ms.
			long guardTime = list.get(list.size()-1).time - 150L;
			// Index 0 is never tested, so when no tag after the first one is earlier than
			// guardTime the method returns 0.
			for (int i = list.size()-1; i > 0; i--) {
				if (list.get(i).time < guardTime) {
					return i + 1;
				}
			}
		}
		return 0;
	}

	/**
	 * 指定したリスト中でフェイスボディ率が最大の値
	 */
	private static float getMaxFaceBodyRatio(ArrayList<DigestTag> list, final int start, final int end) {
		// Starts at 0, so an empty range, or one with only zero or negative ratios, returns 0.
		float max = 0;
		for (int i = start; i<end ; i++) {
			if (max < list.get(i).faceBodyRatio) {
				max = list.get(i).faceBodyRatio;
			}
		}
		return max;
	}

	/**
	 * 指定したリストの中でフェイスボディ率が最大の要素のリスト
	 */
	public static ArrayList<DigestTag> getMaxFaceBodyRatioList(ArrayList<DigestTag> list, final int start, final int end) {
		ArrayList<DigestTag> maxList = new ArrayList<DigestTag>();
		
		// Tags are matched by exact float equality with the maximum, and every tie is kept in list
		// order. An empty range, or one where every ratio is negative, gives an empty list.
		float maxRatio = getMaxFaceBodyRatio(list, start, end);
		
		for (int i = start; i<end; i++) {
			if (list.get(i).faceBodyRatio == maxRatio) {
				maxList.add(list.get(i));
			}
		}
		return maxList;
	}
	
	/**
	 * 指定したリストの中でフレームスコアが最大の値
	 */
	private static float getMaxFrameScore(ArrayList<DigestTag> list, final int start, final int end) {
		float max = 0;
		for (int i = start; i<end ; i++) {
			if (max < list.get(i).frameScore) {
				max = list.get(i).frameScore;
			}
		}
		return max;
	}

	/**
	 * 指定したリストの中でフレームスコアが最大の要素をリストにして返す
	 */
	public static ArrayList<DigestTag> getMaxFrameScoreList(ArrayList<DigestTag> list, final int start, final int end) {
		ArrayList<DigestTag> maxFrList = new ArrayList<DigestTag>();
		
		// Same selection as the face-body list: exact equality with the maximum, which starts from
		// 0, so only scores of 0 or more can match.
		float maxFrameScore = getMaxFrameScore(list, start, end);
		
		for (int i = start; i<end; i++) {
			if (list.get(i).frameScore == maxFrameScore) {
				maxFrList.add(list.get(i));
			}
		}
		return maxFrList;
	}

	/**
	 * 指定したリストの中でweightHistoryValueが最大の要素をリストにして返す
	 */
	public static ArrayList<DigestTag> getMaxHistoricalWeightList(ArrayList<DigestTag> list, final int start, final int end) {
		ArrayList<DigestTag> maxHWList = new ArrayList<DigestTag>();
		
		// Finds the maximum in one pass over every object of every tag. A new higher weight clears
		// the result, and each tying object adds its tag again, so a tag can appear more than
		// once. Negative weights are never selected because the maximum starts at 0.
		float maxHistoricalWeight = 0;
		for (int i = start; i<end; i++) {
			if (list.get(i).objectList != null) {
				for (ObjectInfoEx oi : list.get(i).objectList.getList()) {
					if (oi.getHistoricalWeight() > maxHistoricalWeight) {
						maxHistoricalWeight = oi.getHistoricalWeight();
						maxHWList.clear();
						maxHWList.add(list.get(i));
					} else if (oi.getHistoricalWeight() == maxHistoricalWeight) {
						maxHWList.add(list.get(i));
					}
				}
			}
		}
		return maxHWList;
	}

	/**
	 * Like getMaxHistoricalWeightList, but considers only objects with a detected face area and
	 * compares getHistoricalWeightFace instead.
	 */
	public static ArrayList<DigestTag> getMaxHistoricalWeightFaceList(ArrayList<DigestTag> list, final int start, final int end) {
		ArrayList<DigestTag> maxHWList = new ArrayList<DigestTag>();

		float maxHistoricalWeight = 0;
		for (int i = start; i<end; i++) {
			if (list.get(i).objectList != null) {
				// 顔のみ
				for (ObjectInfoEx oi : list.get(i).objectList.getList()) {
					if (oi.getFaceArea() != null) {
						// 顔が検出されている場合のみ
						if (oi.getHistoricalWeightFace() > maxHistoricalWeight) {
							maxHistoricalWeight = oi.getHistoricalWeightFace();
							maxHWList.clear();
							maxHWList.add(list.get(i));
						} else if (oi.getHistoricalWeightFace() == maxHistoricalWeight) {
							maxHWList.add(list.get(i));
						}
					}
				}
			}
		}
		return maxHWList;
	}

	/**
	 * 指定したリストの中でMovingScoreが最大の値
	 */
	private static int getMaxMovingScore(ArrayList<DigestTag> list, final int start, final int end) {
		int max = 0;
		for (int i = start; i<end ; i++) {
			if (max < list.get(i).movingScore) {
				max = list.get(i).movingScore;
			}
		}
		return max;
	}

	/**
	 * 指定したリストの中でMovingScoreが最大の要素をリストにして返す
	 */
	public static ArrayList<DigestTag> getMaxMovingScoreList(ArrayList<DigestTag> list, final int start, final int end) {
		ArrayList<DigestTag> maxList = new ArrayList<DigestTag>();
		
		// Every tag whose movingScore equals the range maximum is kept; a range with no positive
		// score matches the tags with 0.
		int maxMovingScore = getMaxMovingScore(list, start, end);
		
		for (int i = start; i<end; i++) {
			if (list.get(i).movingScore == maxMovingScore) {
				maxList.add(list.get(i));
			}
		}
		return maxList;
	}

	/**
	 * 指定したリストの中で人数が最大の値
	 */
	public static int getMaxObjectCount(ArrayList<DigestTag> list, final int start, final int end) {
		// Returns 0 for an empty range or when no tag has objects; getMaxObjectCountList then
		// keeps the tags with a count of 0.
		int max = 0;
		for (int i = start; i<end ; i++) {
			if (max < list.get(i).objectCount) {
				max = list.get(i).objectCount;
			}
		}
		return max;
	}

	/**
	 * 指定したリストの中で人数が最大の要素をリストにして返す。
	 * 
	 */
	public static ArrayList<DigestTag> getMaxObjectCountList(ArrayList<DigestTag> list, final int start, final int end) {
		ArrayList<DigestTag> maxOCList = new ArrayList<DigestTag>();
		
		int maxObjectCount = getMaxObjectCount(list, start, end);
		
		for (int i = start; i<end; i++) {
			if (list.get(i).objectCount == maxObjectCount) {
				maxOCList.add(list.get(i));
			}
		}
		return maxOCList;
	}

	/**
	 * 指定したリストの中でsmileFaceRatioが最大の値
	 */
	private static float getMaxSmileFaceRatio(ArrayList<DigestTag> list, final int start, final int end) {
		float max = 0;
		for (int i = start; i<end ; i++) {
			if (max < list.get(i).smileFaceRatio) {
				max = list.get(i).smileFaceRatio;
			}
		}
		return max;
	}

	/**
	 * 指定したリストの中でsmileFaceRatioが最大の要素をリストにして返す
	 */
	public static ArrayList<DigestTag> getMaxSmileFaceRatioList(ArrayList<DigestTag> list, final int start, final int end) {
		ArrayList<DigestTag> maxList = new ArrayList<DigestTag>();
		
		float maxSmileFaceRatio = getMaxSmileFaceRatio(list, start, end);
		
		for (int i = start; i<end; i++) {
			if (list.get(i).smileFaceRatio == maxSmileFaceRatio) {
				maxList.add(list.get(i));
			}
		}
		return maxList;
	}

	/**
	 * 指定したリスト中でMovingScoreAVGが最小の値
	 */
	private static int getMinMovingScoreAVG(ArrayList<DigestTag> list, final int start, final int end) {
		// Starts at 100, so a range with no average below 100 returns 100.
		// getMinMovingScoreAVGList then keeps only tags whose average is exactly 100.
		int min = 100;
		for (int i = start; i<end ; i++) {
			if (min > list.get(i).movingScoreAVG) {
				min = list.get(i).movingScoreAVG;
			}
		}
		return min;
	}

	/**
	 * 指定したリストの中でMovingScoreAVGが最小の要素をリストにして返す
	 */
	public static ArrayList<DigestTag> getMinMovingScoreAVGList(ArrayList<DigestTag> list, final int start, final int end) {
		AILog.d(TAG, "getMinMovingScoreAVGList() start list.size="+list.size());
		ArrayList<DigestTag> minList = new ArrayList<DigestTag>();
		
		int minMovingScoreAVG = getMinMovingScoreAVG(list, start, end);
		
		for (int i = start; i<end; i++) {
			if (list.get(i).movingScoreAVG == minMovingScoreAVG) {
				minList.add(list.get(i));
			}
		}
		return minList;
	}

	/**
	 * 指定したリストの中でtitlePictureUsedが最小の値の要素をリストにして返す
	 */
	public static ArrayList<DigestTag> getMinUsedTitleList(ArrayList<DigestTag> list, final int start, final int end) {
		ArrayList<DigestTag> minList = new ArrayList<DigestTag>();
		
		// Only shutter types 0 and 1 with a picture rectangle compete, the same filter as
		// getTitleList. The first lower count clears the list and equal counts append to it.
		// Because the minimum starts at 100, tags used more than 100 times are never returned.
		int minUsed = 100;
		for (int i = start; i<end; i++) {
			if (list.get(i).shutterType == 0
			 || list.get(i).shutterType == 1 ) {
				if (list.get(i).pictureRect != null) {
					if (list.get(i).titlePictureUsed < minUsed) {
						minList.clear();
						minList.add(list.get(i));
						minUsed = list.get(i).titlePictureUsed;
					} else if (list.get(i).titlePictureUsed == minUsed) {
						minList.add(list.get(i));
					}
				}
			}
		}
		return minList;
	}

	/**
	 * 指定したリストの中でobjectCountが1以上の要素をリストにして返す
	 */
	public static ArrayList<DigestTag> getObjectList(ArrayList<DigestTag> list, final int start, final int end) {
		ArrayList<DigestTag> maxList = new ArrayList<DigestTag>();
		
		for (int i = start; i<end; i++) {
			if (list.get(i).objectCount > 0) {
				maxList.add(list.get(i));
			}
		}
		return maxList;
	}

	/**
	 * 指定したリストの中でsceneTypeが設定されている要素をリストにして返す
	 */
	public static ArrayList<DigestTag> getSceneList(ArrayList<DigestTag> list, final int start, final int end) {
		ArrayList<DigestTag> maxList = new ArrayList<DigestTag>();
		
		for (int i = start; i<end; i++) {
			if (list.get(i).sceneType != 0) {
				maxList.add(list.get(i));
			}
		}
		return maxList;
	}

	/**
	 * 指定したリストの中でユーザー撮影のリストを返す
	 */
	public static ArrayList<DigestTag> getUserShutterList(ArrayList<DigestTag> list, final int start, final int end) {
		ArrayList<DigestTag> maxList = new ArrayList<DigestTag>();
		
		for (int i = start; i<end; i++) {
			// Shutter type 0 is the case that getValidList treats as a user-pressed shutter.
			if (list.get(i).shutterType == 0) {
				maxList.add(list.get(i));
			}
		}
		return maxList;
	}

	/**
	 * 指定したリストの中でTitleピックアップ対象のリストを返す
	 */
	public static ArrayList<DigestTag> getTitleList(ArrayList<DigestTag> list, final int start, final int end) {
		ArrayList<DigestTag> titleList = new ArrayList<DigestTag>();
		
		for (int i = start; i<end; i++) {
			if (list.get(i).shutterType == 0
			 || list.get(i).shutterType == 1 ) {
				if (list.get(i).pictureRect != null) {
					titleList.add(list.get(i));
				}
			}
		}
		return titleList;
	}

	/**
	 * 指定したリストの中でShutterリストを返す
	 */
	public static ArrayList<DigestTag> getShutterList(ArrayList<DigestTag> list, final int start, final int end) {
		ArrayList<DigestTag> shutterList = new ArrayList<DigestTag>();
		
		for (int i = start; i<end; i++) {
			// Same shutter-type filter as getTitleList, but without the pictureRect check.
			if (list.get(i).shutterType == 0
			 || list.get(i).shutterType == 1 ) {
				shutterList.add(list.get(i));
			}
		}
		return shutterList;
	}

	/**
	 * shutterCauseが7または8の最初のタグを返す。
	 */
	public static DigestTag getSmileTitle(ArrayList<DigestTag> mDigestTagCurrentList) {
		// Returns null when no tag matches; the list itself must be non-null.
		for(DigestTag tag: mDigestTagCurrentList) {
			if(tag.shutterCause == 7 || tag.shutterCause == 8){
				return tag;
			}
		}
		return null;
	}

	/**
	 * Returns the first tag in list order whose time is at or after pictureTime, or the last tag
	 * when every tag is earlier, or null for a null or empty list. Example: times 100, 200, 300
	 * with pictureTime 150 give the tag at 200; with pictureTime 400 they give the tag at 300.
	 */
	public static DigestTag getTagByTime(ArrayList<DigestTag> list, long pictureTime) {
		if (list != null && list.size() > 0) {
			DigestTag tag = list.get(list.size()-1);
			for (DigestTag tci : list) {
				if (tci.time >= pictureTime) {
					tag = tci;
					break;
				}
			}
			return tag;
		} else {
			return null;
		}
	}

	/**
	 * 三つのTagを配列に入れて返す。pictureTimeの前後も。
	 * @param list
	 * @param pictureTime
	 * @return DigestTag [] 
	 */
	public static DigestTag[] getTagByTimeEx(ArrayList<DigestTag> list, long pictureTime) {
		// Same lookup as getTagByTime, with the neighbours at i-1 and i+1 in slots 0 and 2. Times
		// 100, 200, 300 with pictureTime 100 give [null, 100, 200]. When every tag is earlier,
		// slot 1 holds the last tag and both neighbours stay null.
		DigestTag[] tags = new DigestTag[3];
		tags[0] = null;
		tags[1] = null;
		tags[2] = null;
		if (list != null && list.size() > 0) {
			tags[1] = list.get(list.size()-1);
			for (int i=0 ; i<list.size() ; i++) {
				DigestTag tci = list.get(i);
				if (tci.time >= pictureTime) {
					tags[1] = tci;
					if (i>0) {
						tags[0] = list.get(i-1);
					}
					if (i<list.size()-1) {
						tags[2] = list.get(i+1);
					}
					
					break;
				}
			}
		}
		return tags;
	}
	
	/**
	 * 指定されたタグと、その前後のタグのTitleScoreを算出する。
	 */
	public static double getTitleScore(Context context, DigestTag dt, Rect cutRect, ArrayList<DigestTag> list , Bundle bundle) {
		// [0]before,[1]current,[2]after
		DigestTag[] tagEx = getTagByTimeEx(list, dt.time);
		// タイトルとして適当な画像かどうかの基準を算出する
		double titleScore = 0d;

		// cameraType chooses how the face rectangle is mapped into the cut rectangle's coordinates
		// before the distance is measured.
		int cameraType = bundle.getInt("camera");
		
		int targetObjectId = dt.titleObjectId;
		
		// Each of the three tags adds 3*objectS when the target has a face, else 1; so does the
		// missing neighbour of the list's first or last tag. Distances 0.2 and 0.5 plus one
		// faceless tag give 0.6+1.5+1 = 3.1. The fixed 10 below applies when there is no target
		// object.
		if (targetObjectId != -1) {
			// 前後のタグではObjectがなかったり、顔がなかったりする可能性があるので
			double allObjectTitleScore = 0d;
			// 未知のカメラタイプでは直前の値を引き継ぐ
			double objectS = 0d;
			for(DigestTag ttag : tagEx) {
				
				ObjectList objectList  = ttag == null ? null : ttag.objectList;
				ObjectInfoEx oi = null;
				if (objectList != null) {
					// The neighbours are searched for the same titleObjectId. A neighbour without
					// that object, or without a face on it, adds 1.
					oi = objectList.getObjectInfoByObjectId(targetObjectId);
				}
				if (oi != null && oi.getFaceArea() != null) {
					Rect region;
					// ObjectListがあり、対象となるオブジェクトが存在し、顔がある場合だけ有効な項目
					if(cameraType == 0) {
						// Type 0 maps the preview face area into sensor coordinates, using the
						// rectangle of the face's image info.
						region = RectConverter.previewToSensor(context,  oi.getFaceArea(), oi.getFaceImageInfo().getRect());
						// 面積中心算出のため、適当な設定
						objectS = RectRelation.getNormalizeObjectDistance2D(region, cutRect);
					} else if(cameraType == 1) {
						// 画像とオブジェクト、カットする領域がそれぞれズレていても正しく計算できるはずの処理
						int width = bundle.getInt("captureWidth", bundle.getInt("movieWidth"));
						// Width and height come from the capture size first, and from the movie
						// size when the capture keys are absent.
						int height = bundle.getInt("captureHeight", bundle.getInt("movieHeight")); 
						region = RectConverter.previewToMovie(oi.getFaceArea(), oi.getImageInfo().getRect(), new Rect(0, 0, width, height));
						// 面積中心算出のため、適当な設定
						objectS = RectRelation.getNormalizeObjectDistance2D(region, cutRect);
					} else if(cameraType == 2) {
						String path = bundle.getString("dirPath");
						// The JPEG path is plain concatenation, so dirPath must end with a
						// separator for the file to resolve.
						path = path + dt.pictureFileName;
						boolean isEis = bundle.getBoolean("eis", true);
						// The still image's own size is read from the JPEG. When it cannot be
						// read, objectS is set to 1, so this tag adds 3.
						Rect srcImageRect = JpegUtil.getRect(new File(path));
						if (srcImageRect != null) {
							Rect faceArea = oi.getFaceArea(ImageInfo.CameraType.STILL_CAMERA, srcImageRect);
							objectS = RectRelation.getNormalizeObjectDistance2D(faceArea, cutRect);
						} else {
							objectS = 1d;
						}
					}
					allObjectTitleScore += 3d*objectS;
				} else {
					allObjectTitleScore += 1d;
				}
			}
			titleScore += allObjectTitleScore;
		} else {
			// titleObjectIdがない時でもScoreを上げないと、
			// オブジェクトなし＞オブジェクト複数＞オブジェクト１ の順にスコアを設定しているので
			// 全くオブジェクトがない場合に選ばれなくなってしまう
			titleScore += 10d;
		}
		return titleScore;

	}
	
	/**
	 * catCount is a float so the division below is not integer division. It divides by the size of
	 * the whole list, not the range. An empty list gives 0/0 = NaN, which makes the result false.
	 */
	public static boolean isCatList(ArrayList<DigestTag> titleList, int start, int end) {
		float catCount = 0;
		for (int i = start; i<end ; i++) {
			if (titleList.get(i).objectType == 3) {
				catCount++;
			}
		}
		return (catCount/titleList.size() > DIGEST_DOG_CAT_THRESHOLD);
	}

	/**
	 * Same test as isCatList, counting objectType 4.
	 */
	public static boolean isDogList(ArrayList<DigestTag> titleList, int start, int end) {
		float dogCount = 0;
		for (int i=start ; i<end ; i++) {
			if (titleList.get(i).objectType == 4) {
				dogCount++;
			}
		}
		return (dogCount/titleList.size() > DIGEST_DOG_CAT_THRESHOLD);
	}

}
