package jp.co.welrirel.android.cameraai.scenario.v2;

import java.util.ArrayList;

/**
 * A digest scenario: the play patterns the digest app can play, and the theme it
 * plays first.
 */
public class Scenario {
    public int version;
    public int recommendTheme;
    public ArrayList<PlayPattern> playPatternList = new ArrayList<>();

    public Scenario(int version) {
        this.version = version;
    }
}
