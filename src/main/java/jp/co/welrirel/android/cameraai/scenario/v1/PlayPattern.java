package jp.co.welrirel.android.cameraai.scenario.v1;

import android.graphics.Rect;

import java.util.ArrayList;

/**
 * One way of playing the movie: its theme and look, the title, and the cuts in order.
 */
public class PlayPattern {
    public int id;
    public int no;
    public int sound;
    public int filter;
    public int effect;
    public int endTitle;
    public int titleTemplate;
    public String titleText;
    public String titlePicture;
    public Rect titlePictureRect;
    public TitleDate titleDate;
    public ArrayList<Content> contentList;
}
