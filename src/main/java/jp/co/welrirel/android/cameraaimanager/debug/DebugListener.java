/*
 * Receives analysis-engine callbacks and forwards them to the DebugWindow singleton for display.
 * Frame scores feed a StatisticalData series whose statistics go to the graph. Each scene callback
 * splits its score array into six rolling histories of 15 values, indexed 0 to 5, and hands all
 * six to the graph at once. finish only clears the window's views; the histories kept here are
 * left as they are.
 */
package jp.co.welrirel.android.cameraaimanager.debug;

import jp.co.welrirel.android.cameraaimanager.aicontrol.FrameScore;
import jp.co.welrirel.android.cameraaimanager.aicontrol.IEngineListener;
import jp.co.welrirel.android.cameraaimanager.aicontrol.ObjectList;
import jp.co.welrirel.android.cameraaimanager.aicontrol.SceneList;
import jp.co.welrirel.android.cameraaimanager.data.FiniteList;
import jp.co.welrirel.android.cameraaimanager.data.StatisticalData;

public class DebugListener implements IEngineListener {

    private static final String TAG = DebugListener.class.getSimpleName();
    private StatisticalData mStatisticalData = new StatisticalData();
    private static final int SCENE_LIST_SIZE = 15;
    private FiniteList<Float> mScene = new FiniteList<Float>(SCENE_LIST_SIZE);
    private FiniteList<Float> mFlowerScore = new FiniteList<Float>(SCENE_LIST_SIZE);
    private FiniteList<Float> mFoodScore = new FiniteList<Float>(SCENE_LIST_SIZE);
    private FiniteList<Float> mSunriseScore = new FiniteList<Float>(SCENE_LIST_SIZE);
    private FiniteList<Float> mWhiteBoardScore = new FiniteList<Float>(SCENE_LIST_SIZE);
    private FiniteList<Float> mFireworkScore = new FiniteList<Float>(SCENE_LIST_SIZE);

    @Override
    public void finish() {
        DebugWindow.getInstance().clearDebugWindow();
    }

    @Override
    public void onDetected(ObjectList objectList) {
        DebugWindow.getInstance().updateRectView(objectList);
    }

    @Override
    public void onFrameScoreCalculated(FrameScore frameScore) {
        mStatisticalData.addData(frameScore.getScore());
        DebugWindow.getInstance().updateGraphView(mStatisticalData);
    }

    @Override
    public void onSceneChanged(SceneList sceneList) {
        // The scene array must hold at least six values. Element 0 goes to mScene and elements 1
        // to 5 go to the named score lists, in the order passed on to updateGraphView.
        mScene.add(sceneList.getArray()[0]);
        mFlowerScore.add(sceneList.getArray()[1]);
        mFoodScore.add(sceneList.getArray()[2]);
        mSunriseScore.add(sceneList.getArray()[3]);
        mWhiteBoardScore.add(sceneList.getArray()[4]);
        mFireworkScore.add(sceneList.getArray()[5]);
        DebugWindow.getInstance().updateGraphView(mScene, mFlowerScore, mFoodScore, mSunriseScore, mWhiteBoardScore, mFireworkScore);
    }

    @Override
    public String toString() {
        return TAG;
    }
}
