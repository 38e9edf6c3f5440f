/*
 * Provides stateless helpers for the zoom states. They classify a target rect against the current
 * display window as one integer code, compute that window from a PlayInfo, and decide whether an
 * object warrants face, upper-body or whole-body framing. getObjectState combines three checks,
 * containment, center position and size, by multiplying their prime-valued codes. Each combination
 * therefore has a distinct product that the states switch on, and toObjectStateToString turns it
 * into text for logs.
 */
package jp.co.welrirel.android.cameraaimanager.aifunction.zoom;

import android.graphics.Rect;

import java.util.ArrayList;

import jp.co.welrirel.android.cameraaimanager.AILog;
import jp.co.welrirel.android.cameraaimanager.aicontrol.ObjectInfoEx;
import jp.co.welrirel.android.cameraaimanager.common.RectConverter;
import jp.co.welrirel.android.cameraaimanager.common.RectRelation;
import jp.co.welrirel.android.cameraaimanager.player.PlayInfo;

public class AutoZoomUtil {
	private static final String TAG = AutoZoomUtil.class.getSimpleName();
	/** ターゲットステータス判定・定数 */
	public static final int TARGET_NONE = 0;
	/**
	 * Containment factors 2 and 3, size factors 17, 19, 23 and 29, and position factors 5, 7, 11
	 * and 13 are all distinct primes. Each product of one factor from each group is therefore
	 * unique.
	 */
	public static final int TARGET_IN = 2;  
	public static final int TARGET_OUT = 3;  
	public static final int TARGET_NOT_OVER = TARGET_IN + 15;
	public static final int TARGET_OVER_WIDTH = TARGET_OUT + 16;
	public static final int TARGET_OVER_HEIGHT = TARGET_OVER_WIDTH + 4;
	public static final int TARGET_OVER_BOTH = 29;
	
    public static final int CENTER_FOR_DISPLAY = 5;
    public static final int SIDE_FOR_DISPLAY = CENTER_FOR_DISPLAY + 2;
    public static final int OUT_FOR_DISPLAY = SIDE_FOR_DISPLAY + 4;
    public static final int ALL_OUT_FOR_DISPLAY = OUT_FOR_DISPLAY + 2; 
    
    // 状態値は 包含判定 * 中心位置 * サイズ判定 の積
    public static final int IN_CENTER_NOT_OVER = TARGET_IN * CENTER_FOR_DISPLAY * TARGET_NOT_OVER;
    public static final int IN_SIDE_NOT_OVER = TARGET_IN * SIDE_FOR_DISPLAY * TARGET_NOT_OVER;
    
    public static final int OUT_CENTER_NOT_OVER = TARGET_OUT * CENTER_FOR_DISPLAY * TARGET_NOT_OVER;
    public static final int OUT_CENTER_OVER_WIDTH = TARGET_OUT * CENTER_FOR_DISPLAY * TARGET_OVER_WIDTH;
    public static final int OUT_CENTER_OVER_HEIGHT = TARGET_OUT * CENTER_FOR_DISPLAY * TARGET_OVER_HEIGHT;
    public static final int OUT_CENTER_OVER_BOTH = TARGET_OUT * CENTER_FOR_DISPLAY * TARGET_OVER_BOTH;

    public static final int OUT_SIDE_NOT_OVER = TARGET_OUT * SIDE_FOR_DISPLAY * TARGET_NOT_OVER;
    public static final int OUT_SIDE_OVER_WIDTH = TARGET_OUT * SIDE_FOR_DISPLAY * TARGET_OVER_WIDTH;
    public static final int OUT_SIDE_OVER_HEIGHT = TARGET_OUT * SIDE_FOR_DISPLAY * TARGET_OVER_HEIGHT;
    public static final int OUT_SIDE_OVER_BOTH = TARGET_OUT * SIDE_FOR_DISPLAY * TARGET_OVER_BOTH;

    public static final int OUT_OUT_NOT_OVER = TARGET_OUT * OUT_FOR_DISPLAY * TARGET_NOT_OVER;
    public static final int OUT_OUT_OVER_WIDTH = TARGET_OUT * OUT_FOR_DISPLAY * TARGET_OVER_WIDTH;
    public static final int OUT_OUT_OVER_HEIGHT = TARGET_OUT * OUT_FOR_DISPLAY * TARGET_OVER_HEIGHT;
    public static final int OUT_OUT_OVER_BOTH = TARGET_OUT * OUT_FOR_DISPLAY * TARGET_OVER_BOTH;

    public static final int OUT_ALL_OUT_NOT_OVER = TARGET_OUT * ALL_OUT_FOR_DISPLAY * TARGET_NOT_OVER;
    public static final int OUT_ALL_OUT_OVER_WIDTH = TARGET_OUT * ALL_OUT_FOR_DISPLAY * TARGET_OVER_WIDTH;
    public static final int OUT_ALL_OUT_OVER_HEIGHT = TARGET_OUT * ALL_OUT_FOR_DISPLAY * TARGET_OVER_HEIGHT;
    public static final int OUT_ALL_OUT_OVER_BOTH = TARGET_OUT * ALL_OUT_FOR_DISPLAY * TARGET_OVER_BOTH;
	
	public static int isContained (Rect rectDisplay,Rect rect){
		if (rectDisplay.contains(rect)) {
			return TARGET_IN;
		}
		return TARGET_OUT;
	}
	
	/**
	 * Compares only width and height, not position. Each dimension is over only when strictly
	 * larger than the display.
	 */
	public static int getSizeState(Rect rectDisplay, Rect rect) {
		if (rectDisplay.width() < rect.width()
				&& rectDisplay.height() < rect.height()) {
			return TARGET_OVER_BOTH;
		} else if (rectDisplay.width() < rect.width()) {
			return TARGET_OVER_WIDTH;
		} else if (rectDisplay.height() < rect.height()) {
			return TARGET_OVER_HEIGHT;
		}
		return TARGET_NOT_OVER;
	}
	
	/**
	 * Builds an inner rect inset by (1 - ratio) / 2 of each side. With ratio 0.5 and a rect
	 * spanning 0..400 horizontally, the inset is 100 and the center space spans 100..300. A point
	 * inside the outer rect but outside that band counts as SIDE.
	 */
	public static int getCenterPosition(Rect rect, int tmpX, int tmpY,float ratio) {
		int offsetWidth = (int)(rect.width() * ((1 - ratio) / 2));
		int offsetHeight = (int)(rect.height() * ((1 - ratio) / 2));

		Rect rectCenterSpace = new Rect(rect.left + offsetWidth, rect.top + offsetHeight,
									    rect.right - offsetWidth, rect.bottom - offsetHeight);		
		if (rect.contains(tmpX, tmpY)) {
			if (rectCenterSpace.contains(tmpX, tmpY)) {
				return CENTER_FOR_DISPLAY;
			} else {
				return SIDE_FOR_DISPLAY;
			}
		}
		return OUT_FOR_DISPLAY;
	}
	
	/**
	 * A center outside the display is upgraded to ALL_OUT only when the two rects don't overlap at
	 * all.
	 */
	public static int getCenterPositionEx(Rect rect, Rect rectInner,float ratio){
		int iRet = getCenterPosition(rect, rectInner.centerX(), rectInner.centerY(), ratio);
		if (iRet == OUT_FOR_DISPLAY) {
			if (RectRelation.isOverlap(rect, rectInner) == false) {
				return ALL_OUT_FOR_DISPLAY;	
			}
		}
		return iRet;
	}
	
	/**
	 * A null rect yields TARGET_NONE (0), which none of the state codes equals. Otherwise the code
	 * is containment times position times size, with the position measured against the display's
	 * middle half.
	 */
	public static int getObjectState(PlayInfo information,Rect rect,int width,int height){
		int targetStatus = TARGET_NONE;
		
		if(rect != null){
			Rect displayRect = getDisplayRect(information, width, height);
			
			targetStatus = 0;
			targetStatus += isContained(displayRect, rect);
			targetStatus *= getCenterPositionEx(displayRect, rect, (float) 0.5);
			targetStatus *= getSizeState(displayRect,rect);
		}
		AILog.v(TAG, "objectState=" + toObjectStateToString(targetStatus));
		return targetStatus;
	}
	
	/**
	 * Any value that isn't one of the named products, including unlisted combinations, maps to the
	 * undefined message.
	 */
	public static String toObjectStateToString(int iRet) {
		  String stRet = "TARGET NONE";
		  switch (iRet) {
		    case 0:
		      stRet = "TARGET NONE";
		      break;
		    case IN_CENTER_NOT_OVER:
		      stRet = "Rect:IN CenterPoint:CENTER Size:NOT";
		      break;
		    case IN_SIDE_NOT_OVER:
			      stRet = "Rect:IN CenterPoint:SIDE Size:NOT";
			      break;
		    case OUT_CENTER_NOT_OVER:
		      stRet = "Rect:OUT CenterPoint:CENTER Size:NOT";
		      break;
		    case OUT_CENTER_OVER_WIDTH:
		      stRet = "Rect:OUT CenterPoint:CENTER Size:WIDTH";
		      break;
		    case OUT_CENTER_OVER_HEIGHT:
			      stRet = "Rect:OUT CenterPoint:CENTER Size:HEIGHT";
			      break;  
		    case OUT_CENTER_OVER_BOTH:
			      stRet = "Rect:OUT CenterPoint:CENTER Size:BOTH";
			      break;  
		    case OUT_SIDE_NOT_OVER:
			      stRet = "Rect:OUT CenterPoint:SIDE Size:NOT";
			      break;
		    case OUT_SIDE_OVER_WIDTH:
			      stRet = "Rect:OUT CenterPoint:SIDE Size:WIDTH";
			      break;
		    case OUT_SIDE_OVER_HEIGHT:
			      stRet = "Rect:OUT CenterPoint:SIDE Size:HEIGHT";
			      break;  
		    case OUT_SIDE_OVER_BOTH:
			      stRet = "Rect:OUT CenterPoint:SIDE Size:BOTH";
			      break;
		    case OUT_OUT_NOT_OVER:
			      stRet = "Rect:OUT CenterPoint:OUT Size:NOT";
			      break;
		    case OUT_OUT_OVER_WIDTH:
			      stRet = "Rect:OUT CenterPoint:OUT Size:WIDTH";
			      break;
		    case OUT_OUT_OVER_HEIGHT:
			      stRet = "Rect:OUT CenterPoint:OUT Size:HEIGHT";
			      break;  
		    case OUT_OUT_OVER_BOTH:
			      stRet = "Rect:OUT CenterPoint:OUT Size:BOTH";
			      break;    
		    case OUT_ALL_OUT_NOT_OVER:
			      stRet = "Rect:OUT CenterPoint:ALL Size:NOT";
			      break;
		    case OUT_ALL_OUT_OVER_WIDTH:
			      stRet = "Rect:OUT CenterPoint:ALL Size:WIDTH";
			      break;
		    case OUT_ALL_OUT_OVER_HEIGHT:
			      stRet = "Rect:OUT CenterPoint:ALL Size:HEIGHT";
			      break;  
		    case OUT_ALL_OUT_OVER_BOTH:
			      stRet = "Rect:OUT CenterPoint:ALL Size:BOTH";
			      break;    			           
		    default:
		      stRet = "ObjectState is undefined!!";
		    }

		    return stRet;
		}
	
	/**
	 * 表示範囲の中心位置と拡大率を指定して、表示範囲Rectを取得する. 
	 * @param info PlayInfo
	 * @param width 幅
	 * @param height 高さ
	 * @return Rect
	 */
	public static Rect getDisplayRect(PlayInfo info, int width, int height) {
		// Dividing the frame size by the scale gives the visible size. Scale 1 is the whole frame
		// and scale 2 is half the width and height.
		float scale = info.scale;
		int displayWidth = (int) (width / scale);
		int displayHeight = (int) (height / scale);
		
		Rect rect = new Rect(0, 0, displayWidth, displayHeight);
		// The window is centered on the PlayInfo center and then passed to
		// RectConverter.includeRect with the full frame bounds.
		rect = RectConverter.toPointCenter(rect, (int) info.centerX, (int) info.centerY);
		
		Rect inside = new Rect(0, 0, width, height);
		rect = RectConverter.includeRect(rect, inside);
		
		return rect;
	}
	
	/**
	 * Averages each edge with integer division, which truncates. An empty list makes the division
	 * throw ArithmeticException, so callers must pass at least one rect.
	 */
	public static Rect average(ArrayList<Rect> faceAreaAve) {
		Rect rect = new Rect();
		int size = faceAreaAve.size();
		int top = 0;
        int left = 0;
        int right = 0;
        int bottom = 0;

        for (int i = 0; i < size; i++) {
            left += faceAreaAve.get(i).left;
            right += faceAreaAve.get(i).right;
            top += faceAreaAve.get(i).top;
            bottom += faceAreaAve.get(i).bottom;
        }
        rect.set(left / size, top / size, right / size, bottom / size);
		return rect;
	}

	public static boolean checkZoomFace(ObjectInfoEx object) {
		// 顔がない場合はfalse
		if (object.getFaceArea() == null) {
			return false;
		}
		// 顔の履歴重みが0.8を超えなければfalse
		if (!(object.getHistoricalWeightFace() > 0.8f)){
			return false;
		}
		// 画像サイズの縦or横/5より顔矩形が大きいかどうか
		int threthold = Math.min(object.getImageInfo().getWidth(),
				object.getImageInfo().getHeight()) / 5;
		return object.getFaceArea().width() > threthold;
	}
	
	public static boolean checkZoomUpperBody(ObjectInfoEx object) {
		Rect area = object.getArea();
		// The height must be at least twice the width: 100x199 fails and 100x200 passes.
		if (((float) area.height() / area.width()) >= 2 && object.getName().equals("person")) {
			return true;
		}
		return false;
	}
	
	/**
	 * Tries face framing first, then upper body, then whole body, each with a 3000 ms guard time.
	 * A null object gives null.
	 */
	public static FixStateBase getNextZoomState(ObjectInfoEx objectInfo) {
		if (objectInfo != null) {
			if (AutoZoomUtil.checkZoomFace(objectInfo)) {
				return (new FaceState(objectInfo, 3000L));
			} else if(AutoZoomUtil.checkZoomUpperBody(objectInfo)) {
				return (new UpperBodyState(objectInfo, 3000L));
			}
			return (new BodyState(objectInfo, 3000L));
		}
		return null;
	}
}
