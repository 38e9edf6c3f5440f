/*
 * Builds a digest-movie scenario from a list of digest tags and saves it as JSON next to the
 * source movie. makeScenario picks one play pattern for each of three themes. For each theme it
 * turns the loaded templates into candidate patterns through makePlayPatternListByTheme and
 * makePlayPatternInner, then picks one at random. Each candidate's cuts are filled by
 * makeContentListInner: it splits the tag list into slices by template ratios, uses getBestTag to
 * choose a tag per slice, and makeContent turns that tag into timing data. setTitlePicture then
 * chooses a cover picture for each chosen pattern. The saved file is reported to DigestTagManager,
 * which starts the actual digest creation.
 */
package jp.co.welrirel.android.cameraaimanager.digest.v1;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.SystemProperties;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Random;

import jp.co.welrirel.android.cameraai.scenario.v1.Content;
import jp.co.welrirel.android.cameraai.scenario.v1.PlayPattern;
import jp.co.welrirel.android.cameraai.scenario.v1.Scenario;
import jp.co.welrirel.android.cameraai.scenario.v1.ScenarioManager;
import jp.co.welrirel.android.cameraai.scenario.v1.TitleDate;
import jp.co.welrirel.android.cameraaimanager.AILog;
import jp.co.welrirel.android.cameraaimanager.DeviceInfo;
import jp.co.welrirel.android.cameraaimanager.file.FileUtil;
import jp.co.welrirel.android.cameraaimanager.file.JpegWriter;
import jp.co.welrirel.android.cameraaimanager.media.JpegUtil;

public class ScenarioMaker {
    
    private static final String TAG = "ScenarioMaker";
    
    /**
     * The movie extension that is swapped for ".json" when the scenario file name is built from
     * the bundle's "fileName".
     */
    private static final String MOVIE_FOOTER = ".mp4";
    
    /**
     * 生成する動画の最大再生パターン。
     */
    private static final int MAX_PLAY_PATTERN = 3;
    
    private Context mContext;
    
    /**
     * The shared DigestTagManager instance, fetched once when this object is built and used for
     * progress and completion notices.
     */
    private DigestTagManager mDigestTagManager = DigestTagManager.getInstance();
    
    public ScenarioMaker(Context context) {
        mContext = context;
    }
    
    /**
     * 全テーマの再生パターン数からProgressの割合を計算する。
     * 
     * @param bundle 前処理で設定されたパラメータ
     * @param tagList メタファイルから読み込んだデジタルタグのリスト
     */
    public void calculateProgress(Bundle bundle, ArrayList<DigestTag> tagList) {
        // Theme -1 is passed with an empty TitleDate because only the number of buildable patterns
        // matters here, not their titles.
        ArrayList<PlayPattern> allPlayPatternList = 
            makePlayPatternListByTheme(-1, new TitleDate(), tagList, bundle);
        int progress = 0;
        if (allPlayPatternList != null) {
            // Integer percentage of template progress entries that produced a pattern. For
            // example, 6 patterns against a PROGRESS array of length 12 gives 600 / 12 = 50.
            progress = (allPlayPatternList.size() * 100) / PlayPatternManager.PROGRESS.length;
        }
        mDigestTagManager.setProgress(progress, bundle);
    }
    
    /**
     * シナリオを作成する。
     * 
     * @param bundle 前処理で設定されたパラメータ
     * @param tagList メタファイルから読み込んだデジタルタグのリスト
     * @return true:成功, false:失敗
     */
    public boolean makeScenario(Bundle bundle, ArrayList<DigestTag> tagList) {
        AILog.d(TAG, "makeScenario() start bundle=" + bundle + " list=" + tagList);
        
        boolean ret = false;
        
        if (bundle != null && tagList != null) {
            try {
                // Stays false when bundle or tagList is null, and also when any step below throws
                // before the save, for example a missing "fileName" string.
                Scenario scenario = new Scenario(1);
                Calendar calendar = Calendar.getInstance();
                TitleDate titleDate = new TitleDate();
                // Calendar.MONTH counts from 0, hence the +1. DAY_OF_WEEK runs from 1 (Sunday) to
                // 7, so subtracting 1 gives 0 to 6.
                titleDate.year = calendar.get(Calendar.YEAR);
                titleDate.month = calendar.get(Calendar.MONTH) + 1;
                titleDate.day = calendar.get(Calendar.DAY_OF_MONTH);
                titleDate.dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK) - 1;
                
                for (int theme = 0; theme < MAX_PLAY_PATTERN; theme++) {
                    PlayPattern playPattern = null;
                    // Each theme works on its own shallow copy, so trimming tags for one theme
                    // does not shorten the list used by the next theme or by the title-picture
                    // step.
                    ArrayList<DigestTag> currentTagList = (ArrayList<DigestTag>) tagList.clone();
                    
                    // 再生パターンが選べるまで末尾のタグを減らして再試行する
                    while (playPattern == null && currentTagList.size() > 0) {
                        ArrayList<PlayPattern> playPatternList = 
                            makePlayPatternListByTheme(theme, titleDate, currentTagList, bundle);
                        playPattern = selectPlayPattern(playPatternList);
                        // The last tag is dropped even after a pattern was found; this is harmless
                        // because the copy is thrown away. With 5 tags there are at most 5
                        // attempts, on lists of 5, 4, 3, 2 and 1 tags.
                        currentTagList.remove(currentTagList.size() - 1);
                    }
                    
                    if (playPattern == null) {
                        AILog.w(TAG, "playPattern is null!! theme is " + theme);
                        AILog.d(TAG, "makeScenario() end ret=" + false);
                        
                        // One theme without a pattern aborts the whole scenario, so no JSON is
                        // saved and no digest is started.
                        return false;
                    } else {
                        scenario.playPatternList.add(playPattern);
                    }
                }
                
                if (scenario.playPatternList.size() <= 0) {
                    AILog.i(TAG, "makeScenario() end failed!");
                }
                else {
                    // 先頭の再生パターンを推奨とする
                    scenario.recommendId = scenario.playPatternList.get(0).id;
                    
                    // Title pictures are chosen only when the tags include at least one shutter
                    // entry. Otherwise each pattern keeps a null title picture.
                    ArrayList<DigestTag> shutterActionList = DigestTagUtil.getShutterList(tagList, 0, tagList.size());
                    if (shutterActionList.size() > 0) {
                        for (PlayPattern playPattern : scenario.playPatternList) {
                            setTitlePicture(playPattern, tagList, bundle);
                            // A pattern whose rectangle is null or degenerate loses both title
                            // fields, so the saved scenario never pairs a picture with an unusable
                            // rectangle.
                            if (!checkTitleRect(playPattern.titlePictureRect)) {
                                AILog.w(TAG, "titlePicture is invalid! fileName=" + playPattern.titlePicture + " rect=" + playPattern.titlePictureRect);
                                playPattern.titlePicture = null;
                                playPattern.titlePictureRect = null;
                            }
                        }
                    }
                    
                    ScenarioManager scenarioManager = new ScenarioManager();
                    String filePath = bundle.getString("dirPath");
                    // For example, a "fileName" of "clip.mp4" gives "DIGEST_clip.json", saved in
                    // the "dirPath" directory.
                    String fileName = "DIGEST_" + bundle.getString("fileName").replace(MOVIE_FOOTER, ".json");
                    scenarioManager.save(mContext, filePath, fileName, scenario);
                    
                    // The completion notice is sent before creation starts, and both calls receive
                    // the same directory and file name as the save.
                    mDigestTagManager.notifyDigestCompleted(mContext, filePath, fileName);
                    mDigestTagManager.startCreateDigest(mContext, filePath, fileName);
                    ret = true;
                    
                    if (DeviceInfo.isDebug()) {
                        // Only on debug builds: theme -2 patterns replace the list in the same
                        // Scenario object, which is saved again under a "_debug" name, so the
                        // normal file is already written at this point.
                        ArrayList<PlayPattern> debugPlayPatternList = makePlayPatternListByTheme(-2, titleDate, tagList, bundle);
                        if (debugPlayPatternList != null && debugPlayPatternList.size() != 0) {
                            ret = true;
                            scenario.playPatternList = debugPlayPatternList;
                            shutterActionList = DigestTagUtil.getShutterList(tagList, 0, tagList.size());
                            if (shutterActionList.size() > 0) {
                                for (PlayPattern playPattern : scenario.playPatternList) {
                                    setTitlePicture(playPattern, tagList, bundle);
                                    if (!checkTitleRect(playPattern.titlePictureRect)) {
                                        AILog.w(TAG, "titlePicture is invalid! fileName=" + playPattern.titlePicture + " rect=" + playPattern.titlePictureRect);
                                        playPattern.titlePicture = null;
                                        playPattern.titlePictureRect = null;
                                    }
                                }
                            }
                            // For example, "DIGEST_clip.json" becomes "DIGEST_clip_debug.json".
                            scenarioManager.save(mContext, filePath, fileName.replace(".json", "_debug.json"), scenario);
                        }
                        
                        // When this system property is set, a copy of each title picture is
                        // written with its title rectangle drawn as a white box, named with a
                        // "_title.jpg" suffix, and passed to the media scan.
                        if (SystemProperties.getBoolean("cameraai.debug.digesttitle", false)) {
                            for (PlayPattern playPattern : scenario.playPatternList) {
                                Bitmap bitmap = JpegUtil.addWhiteBox(mContext, filePath + playPattern.titlePicture, playPattern.titlePictureRect, Color.WHITE, true);
                                String writtenFilePath = JpegWriter.saveBitmap(bitmap, filePath, playPattern.titlePicture.replace(".jpg", "_title.jpg"));
                                FileUtil.scan(mContext, writtenFilePath);
                            }
                        }
                    }
                }
            } catch (Exception e) {
                // Any exception ends up here. ret keeps whatever value it had, so a failure in the
                // debug-only steps after the main save still reports true.
                AILog.w(TAG, "makeScenario()", e);
            }
        }
        
        AILog.d(TAG, "makeScenario() end ret=" + ret);
        return ret;
    }
    
    /**
     * Builds one pattern per template of the given theme and drops templates whose tags cannot
     * fill every cut. The result is never null but may be empty.
     */
    private ArrayList<PlayPattern> makePlayPatternListByTheme(int theme, TitleDate titleDate, ArrayList<DigestTag> tagList, Bundle bundle) {
        AILog.d(TAG, "makePlayPatternListByTheme() start theme=" + theme + " title=" + titleDate);
        
        // 90 is used when there is no bundle or when the bundle lacks "rotation"; the value
        // selects which template list is loaded.
        int rotation = 90;
        if (bundle != null) {
            rotation = bundle.getInt("rotation", 90);
        }
        ArrayList<PlayPatternTemplate> templateList = 
            PlayPatternManager.loadTemplateListByTheme(mContext, theme, rotation);
        ArrayList<PlayPattern> playPatternList = new ArrayList<PlayPattern>();
        
        for (PlayPatternTemplate template : templateList) {
            PlayPattern playPattern = makePlayPatternInner(template, titleDate, tagList, bundle);
            if (playPattern != null) {
                playPatternList.add(playPattern);
            }
        }
        
        return playPatternList;
    }
    
    /**
     * Builds a pattern from the single template with the given number instead of a theme's list;
     * the same null rules as makePlayPatternInner apply.
     */
    private PlayPattern makePlayPatternByNumber(int no, TitleDate titleDate, ArrayList<DigestTag> tagList, Bundle bundle) {
        PlayPatternTemplate template = PlayPatternManager.loadTemplateByNumber(mContext, no);
        return makePlayPatternInner(template, titleDate, tagList, bundle);
    }
    
    /**
     * Copies the template's playback settings into a new pattern and fills its content list.
     * Returns null when no valid tags fit or when the cuts cannot be placed.
     */
    private PlayPattern makePlayPatternInner(PlayPatternTemplate template, TitleDate titleDate, ArrayList<DigestTag> tagList, Bundle bundle) {
        AILog.d(TAG, "makePlayPatternInner() start template=" + template);
        
        PlayPattern playPattern = new PlayPattern();
        // The pattern id is the template's theme. makeScenario uses the first pattern's id as the
        // recommended one.
        playPattern.id = template.theme;
        playPattern.no = template.no;
        playPattern.sound = template.sound;
        playPattern.filter = template.filter;
        playPattern.effect = template.effect;
        playPattern.endTitle = template.endTitle;
        playPattern.titleTemplate = template.titleTemplate;
        
        playPattern.titleText = titleDate.toString();
        playPattern.titleDate = titleDate;
        
        // Only tags up to the guard position that endPositionGuard works out from the template's
        // cuts are considered valid candidates.
        ArrayList<DigestTag> validList = DigestTagUtil.getValidList(tagList, 0, DigestTagUtil.endPositionGuard(tagList, template.cutInfoList));
        if (validList.size() == 0) {
            AILog.d(TAG, "validList is Empty!");
            playPattern = null;
        } else {
            playPattern.contentList = makeContentList(validList, template);
            if (playPattern.contentList == null) {
                playPattern = null;
            }
        }
        
        AILog.d(TAG, "makePlayPatternInner() end playPattern=" + playPattern);
        return playPattern;
    }
    
    /**
     * Entry point for content building that passes a guardSlide of 0 to getRatio.
     */
    private ArrayList<Content> makeContentList(ArrayList<DigestTag> tagList, PlayPatternTemplate template) {
        return makeContentListInner(tagList, template, 0);
    }
    
    /**
     * Each ratio entry is one cut. Cut i takes the slice [startIndex, endIndex) of the tag list,
     * and getBestTag picks its tag. For 8 tags and ratios {0.25, 0.25, 0.5}, the slices are [0,2),
     * [2,4) and [4,8). Returns null when a slice runs past the list or cannot avoid overlapping
     * the previous cut.
     */
    private ArrayList<Content> makeContentListInner(ArrayList<DigestTag> tagList, PlayPatternTemplate template, int guardSlide) {
        ArrayList<Content> contentList = new ArrayList<Content>();
        float[] ratio = template.getRatio(guardSlide);
        int startIndex = 0;
        
        for (int i = 0; i < ratio.length; i++) {
            float currentRatio = ratio[i];
            // Each slice has at least one tag, even when size × ratio rounds down to 0, so many
            // small ratios can push endIndex beyond the list.
            int endIndex = Math.max((int) (tagList.size() * currentRatio), 1) + startIndex;
            AILog.d(TAG, "startIndex=" + startIndex + " endIndex=" + endIndex);
            
            if (endIndex > tagList.size()) {
                return null;
            }
            
            Content previousContent = null;
            if (contentList.size() > 0) {
                previousContent = contentList.get(contentList.size() - 1);
            } else {
                // The first cut is compared against an empty content ending at 0. For example, a
                // tag at time 600 with a needed time of 2000 gives 600 - 1000 = -400 < 0, so that
                // tag is skipped.
                previousContent = new Content();
                previousContent.endPosition = 0;
            }
            
            // 直前のカットと重ならない位置まで開始インデックスをずらす
            try {
                // The start moves forward while the cut centred on the tag would begin before the
                // previous cut's end. The bounds check below keeps the slice non-empty.
                while (tagList.get(startIndex).time - (template.cutInfoList.get(i).getNeedTime() / 2) < previousContent.endPosition) {
                    AILog.d(TAG, "bestScene is Overlap!!");
                    startIndex++;
                    if (startIndex >= endIndex) {
                        AILog.d(TAG, "startIndex is over endIndex!!");
                        return null;
                    }
                }
            } catch (Exception e) {
                // An exception here, such as more ratios than cut entries, is only logged, and the
                // slice keeps its current startIndex.
                AILog.w(TAG, "makeContentListInner() slide startIndex error!!", e);
            }
                        
            ArrayList<DigestTag> scene = tagList;
            DigestTag bestTag = getBestTag(scene, startIndex, endIndex);
            Content content = makeContent(bestTag, template.cutInfoList.get(i));
            contentList.add(content);
            // The next slice starts at this slice's end, not at the shifted start, so slices never
            // share tags.
            startIndex = endIndex;
        }
        
        return contentList;
    }
    
    /**
     * Turns a chosen tag into one Content entry of the scenario. Type 0 gets a start/end window
     * and play speed, type 1 gets only a duration, and any other type returns with just its type
     * and file name and no transition.
     */
    private Content makeContent(DigestTag digestTag, CutInfo cutInfo) {
        Content content = new Content();
        content.type = digestTag.contentType;
        content.fileName = digestTag.fileName;
        switch (content.type) {
        case 0:
            // The window is centred on the tag time. For example, time 5000 with a needed time of
            // 2000 gives a start of 4000 and an end of 6000.
            content.startPosition = digestTag.time - (cutInfo.getNeedTime() / 2);
            long stillImageStartPositionLimitDuration = 400;
            
            // The start is never below 400. For example, time 1000 with a needed time of 2000
            // gives 0, which is raised to 400, so the end becomes 2400 and the window is no longer
            // centred.
            if (content.startPosition < stillImageStartPositionLimitDuration) {
                content.startPosition = stillImageStartPositionLimitDuration;
            }
            
            content.endPosition = content.startPosition + cutInfo.getNeedTime();
            content.playSpeed = cutInfo.playSpeed;
            content.duration = -1;
            break;
        case 1:
            // -1 marks the position and speed fields as unused for this type; the length comes
            // from the cut's time instead.
            content.startPosition = -1;
            content.endPosition = -1;
            content.playSpeed = -1;
            content.duration = cutInfo.time;
            break;
        default:
            return content;
        }
        content.transitionType = cutInfo.transitionType;
        content.transitionTime = cutInfo.transitionTime;
        return content;
    }
    
    /**
     * タイトル画像を選択して再生パターンに設定する。
     */
    private boolean setTitlePicture(PlayPattern playPattern, ArrayList<DigestTag> tagList, Bundle bundle) {
        AILog.d(TAG, "setTitlePicture() start");
        
        if (playPattern == null) {
            return false;
        }
        
        if (bundle == null) {
            return false;
        }
        
        ArrayList<DigestTag> scene;
        DigestTag titleTag = null;
        
        new Random();
        
        try {
            ArrayList<DigestTag> minTitleList = DigestTagUtil.getMinUsedTitleList(tagList, 0, tagList.size());
            AILog.d(TAG, "minTitleList.size=" + minTitleList.size());
            
            // With no candidates nothing is assigned, so the caller's checkTitleRect sees a null
            // rectangle and clears the title.
            if (minTitleList.size() == 0) {
                if (PlayPatternManager.isDogCat(playPattern.no)) {
                    AILog.d(TAG, "titleTag is null. isDog=" + DigestTagUtil.isDogList(tagList, 0, tagList.size()) 
                            + " isCat=" + DigestTagUtil.isCatList(tagList, 0, tagList.size()));
                    if (!DigestTagUtil.isDogList(tagList, 0, tagList.size())) {
                        DigestTagUtil.isCatList(tagList, 0, tagList.size());
                    }
                }
            } else {
                int maxObject = DigestTagUtil.getMaxObjectCount(minTitleList, 0, minTitleList.size());
                AILog.d(TAG, "maxObject=" + maxObject);
                
                // When any candidate has detected objects, the candidates narrow through
                // smile/face ratio, face/body ratio, object count, moving score and frame score.
                // The first survivor wins.
                if (maxObject > 0) {
                    AILog.d(TAG, "Best scene select flow is OBJECT!");
                    ArrayList<DigestTag> smileFaceRatioList = DigestTagUtil.getMaxSmileFaceRatioList(minTitleList, 0, minTitleList.size());
                    AILog.d(TAG, "smileFaceRatioList.size()=" + smileFaceRatioList.size());
                    
                    ArrayList<DigestTag> faceBodyRatioList = DigestTagUtil.getMaxFaceBodyRatioList(smileFaceRatioList, 0, smileFaceRatioList.size());
                    AILog.d(TAG, "faceBodyRatioList.size()=" + faceBodyRatioList.size());
                    
                    ArrayList<DigestTag> objectCountList = DigestTagUtil.getMaxObjectCountList(faceBodyRatioList, 0, faceBodyRatioList.size());
                    AILog.d(TAG, "objectCountList.size()=" + objectCountList.size());
                    
                    ArrayList<DigestTag> movingList = DigestTagUtil.getMaxMovingScoreList(objectCountList, 0, objectCountList.size());
                    AILog.d(TAG, "movingList.size()=" + movingList.size());
                    
                    ArrayList<DigestTag> frameScoreList = DigestTagUtil.getMaxFrameScoreList(movingList, 0, movingList.size());
                    AILog.d(TAG, "frameScoreList.size()=" + frameScoreList.size());
                    
                    titleTag = frameScoreList.get(0);
                } else {
                    AILog.d(TAG, "Best scene select flow is NON-OBJECT!");
                    
                    ArrayList<DigestTag> bestSceneList = DigestTagUtil.getSceneList(minTitleList, 0, minTitleList.size());
                    AILog.d(TAG, "sceneList.size()=" + bestSceneList.size());
                    
                    // Without objects, the candidate scene tags are narrowed by frame score and
                    // then moving score, falling back to every candidate when there are no scene
                    // tags.
                    scene = minTitleList;
                    // ベストシーンが存在するときのみベストシーン使用
                    if (bestSceneList.size() != 0) {
                        scene = bestSceneList;
                    }
                    
                    ArrayList<DigestTag> frameScoreList = DigestTagUtil.getMaxFrameScoreList(scene, 0, scene.size());
                    AILog.d(TAG, "frameScoreList.size()=" + frameScoreList.size());
                    
                    ArrayList<DigestTag> movingList = DigestTagUtil.getMaxMovingScoreList(frameScoreList, 0, frameScoreList.size());
                    AILog.d(TAG, "movingList.size()=" + movingList.size());
                    
                    titleTag = movingList.get(0);
                }
                
                String filePath = bundle.getString("dirPath");
                String picturePath = filePath + titleTag.pictureFileName;
                // The real picture bounds are read from the JPEG file in "dirPath". If they cannot
                // be read, the tag's use count still rises, so a later pattern's lowest-use list
                // can leave this picture out.
                Rect pictureRect = JpegUtil.getRect(new File(picturePath));
                if (pictureRect == null) {
                    titleTag.titlePictureUsed++;
                    return false;
                }
                playPattern.titlePicture = titleTag.pictureFileName;
                // This assigns the tag's own Rect object, so the squaring and clamping in the next
                // call also change the tag's stored rectangle.
                playPattern.titlePictureRect = titleTag.pictureRect;
                TitleRect.checkRectForJpeg(playPattern.titlePictureRect, pictureRect);
                // Raising the count steers later calls for the other patterns of the same scenario
                // toward pictures that have not been used yet.
                titleTag.titlePictureUsed++;
                
                // The template's title layout is reloaded here, which undoes any earlier override
                // on this pattern before the type-specific choice below.
                PlayPatternTemplate playPatternTemplate = PlayPatternManager.loadTemplateByNumber(mContext, playPattern.no);
                if (playPatternTemplate != null) {
                    playPattern.titleTemplate = playPatternTemplate.titleTemplate;
                }
                
                if (PlayPatternManager.isDogCat(playPattern.no)) {
                    AILog.d(TAG, "titleTag type=" + titleTag.objectType 
                            + " isDog="  + DigestTagUtil.isDogList(tagList, 0, tagList.size()) 
                            + " isCat=" + DigestTagUtil.isCatList(tagList, 0, tagList.size()));
                    // Layout 27 or 28 replaces the template's layout only when the chosen tag's
                    // object type matches and the tag list passes the matching list check;
                    // otherwise the template's layout stays.
                    if (titleTag.objectType == 4 && DigestTagUtil.isDogList(tagList, 0, tagList.size())) {
                        playPattern.titleTemplate = 27;
                    } else if (titleTag.objectType == 3 && DigestTagUtil.isCatList(tagList, 0, tagList.size())) {
                        playPattern.titleTemplate = 28;
                    }
                }
            }
        } catch (Exception e) {
            AILog.w(TAG, "setTitlePicture()", e);
            return false;
        }
        
        AILog.d(TAG, "setTitlePicture() end title=" + playPattern.titlePicture + " rect=" + playPattern.titlePictureRect);
        return true;
    }
    
    /**
     * Picks the best tag in [startIndex, endIndex) of the list. endIndex is clamped to the list
     * size. The tag at startIndex is the fallback if the filtering throws, and the filters run on
     * user-shutter tags in the range when there are any, otherwise on every tag in the range.
     */
    private DigestTag getBestTag(ArrayList<DigestTag> sceneList, int startIndex, int endIndex) {
        AILog.d(TAG, "getBestTag() start tagList=" + sceneList.size() + " start=" + startIndex + " end=" + endIndex);
        
        DigestTag bestTag = null;
        if (endIndex > sceneList.size()) {
            endIndex = sceneList.size();
        }
        
        bestTag = sceneList.get(startIndex);
        
        try {
            // This call takes indexes into the full list. The later filter calls use 0 to size,
            // because they work on the extracted sublists.
            ArrayList<DigestTag> currentSceneList = DigestTagUtil.getUserShutterList(sceneList, startIndex, endIndex);
            AILog.d(TAG, "userShutterList.size=" + currentSceneList.size());
            
            if (currentSceneList.size() <= 0) {
                currentSceneList = new ArrayList<DigestTag>();
                for (int i = startIndex; i < endIndex; i++) {
                    currentSceneList.add(sceneList.get(i));
                }
            }
            
            int maxObject = DigestTagUtil.getMaxObjectCount(currentSceneList, 0, currentSceneList.size());
            AILog.d(TAG, "maxObject=" + maxObject);
            
            if (maxObject > 0) {
                AILog.d(TAG, "Best scene select flow is OBJECT!");
                ArrayList<DigestTag> smileFaceRatioList = DigestTagUtil.getMaxSmileFaceRatioList(currentSceneList, 0, currentSceneList.size());
                AILog.d(TAG, "smileFaceRatioList.size()=" + smileFaceRatioList.size());
                
                ArrayList<DigestTag> faceBodyRatioList = DigestTagUtil.getMaxFaceBodyRatioList(smileFaceRatioList, 0, smileFaceRatioList.size());
                AILog.d(TAG, "faceBodyRatioList.size()=" + faceBodyRatioList.size());
                
                ArrayList<DigestTag> objectCountList = DigestTagUtil.getMaxObjectCountList(faceBodyRatioList, 0, faceBodyRatioList.size());
                AILog.d(TAG, "objectCountList.size()=" + objectCountList.size());
                
                ArrayList<DigestTag> movingList = DigestTagUtil.getMaxMovingScoreList(objectCountList, 0, objectCountList.size());
                AILog.d(TAG, "movingList.size()=" + movingList.size());
                
                ArrayList<DigestTag> frameScoreList = DigestTagUtil.getMaxFrameScoreList(movingList, 0, movingList.size());
                AILog.d(TAG, "frameScoreList.size()=" + frameScoreList.size());
                
                bestTag = frameScoreList.get(0);
            } else {
                AILog.d(TAG, "Best scene select flow is NON-OBJECT!");
                
                ArrayList<DigestTag> bestSceneList = DigestTagUtil.getSceneList(currentSceneList, 0, currentSceneList.size());
                AILog.d(TAG, "sceneList.size()=" + bestSceneList.size());
                
                ArrayList<DigestTag> scene = currentSceneList;
                // ベストシーンが存在するときのみベストシーン使用
                if (bestSceneList.size() != 0) {
                    scene = bestSceneList;
                }
                
                ArrayList<DigestTag> frameScoreList = DigestTagUtil.getMaxFrameScoreList(scene, 0, scene.size());
                AILog.d(TAG, "frameScoreList.size()=" + frameScoreList.size());
                
                ArrayList<DigestTag> movingList = DigestTagUtil.getMaxMovingScoreList(frameScoreList, 0, frameScoreList.size());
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
     * タイトル画像のRect情報をチェックする。
     * 
     * @param titlePictureRect タイトル画像のRect情報
     * @return true:正しいRect情報、false:異常なRect情報
     */
    private boolean checkTitleRect(Rect titlePictureRect) {
        boolean ret = false;
        if (titlePictureRect != null) {
            if (titlePictureRect.left >= 0 && titlePictureRect.right > titlePictureRect.left 
                    && titlePictureRect.top >= 0 && titlePictureRect.bottom > titlePictureRect.top) {
                ret = true;
            }
        }
        return ret;
    }
    
    /**
     * Picks one candidate uniformly at random, so repeated runs on the same tags can produce
     * different scenarios.
     */
    private PlayPattern selectPlayPattern(ArrayList<PlayPattern> list) {
        PlayPattern playPattern = null;
        if (list == null || list.size() == 0) {
            // 候補が無い場合はnullを返す
        } else {
            Random random = new Random();
            playPattern = list.get(random.nextInt(list.size()));
        }
        
        AILog.d(TAG, "selectPlayPattern() playPattern=" + playPattern);
        return playPattern;
    }
}
