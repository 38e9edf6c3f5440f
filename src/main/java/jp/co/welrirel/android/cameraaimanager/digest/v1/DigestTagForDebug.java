/*
 * Column layout of a tag list: index i in every list belongs to the same DigestTag.
 * DigestTagManager.makeDebugData fills it and writes it as indented JSON.
 */
package jp.co.welrirel.android.cameraaimanager.digest.v1;

import java.util.ArrayList;

public class DigestTagForDebug {
    public ArrayList<Long> timeList = new ArrayList<>();
    public ArrayList<Integer> objectCountList = new ArrayList<>();
    public ArrayList<Float> faceBodyRatioList = new ArrayList<>();
    public ArrayList<Float> smileFaceRatioList = new ArrayList<>();
    public ArrayList<Float> frameScoreList = new ArrayList<>();
    public ArrayList<Integer> movingScoreList = new ArrayList<>();
    public ArrayList<Integer> sceneList = new ArrayList<>();
    public ArrayList<Integer> shutterList = new ArrayList<>();
}
