package jp.co.welrirel.android.cameraai.scenario.v2;

import java.util.ArrayList;

/**
 * A digest scenario: the play patterns (PlayPattern) the digest app can play, and the theme it
 * plays first.
 */
public class Scenario {
    public int version;
    public int recommendTheme;
    @SuppressWarnings("rawtypes")
    public ArrayList playPatternList = new ArrayList();

    public Scenario(int version) {
        this.version = version;
    }
}
