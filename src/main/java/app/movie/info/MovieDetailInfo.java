/*
 * Holds one movie's metadata and DRM details and writes them into the rows of a scroll view
 * supplied through setDetailView. loadFromUri resets the fields, hands this object to a MediaQuery
 * loader, reads the saved HDR type and fills the general rows. refreshViews later fills the DRM
 * and HDR rows from the current fields. setDetailView must come before both calls, otherwise only
 * the fields change, and before setVisible, which dereferences the view. Most text setters store
 * "-" for null or empty input, so those rows show a hyphen rather than nothing.
 */
package app.movie.info;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout.LayoutParams;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;
import java.util.Formatter;
import java.util.Locale;

import jp.co.welrirel.android.shmediaplayer.R;
import jp.co.welrirel.android.shmediaplayer.SHMediaMoviePlayerActivity;

public class MovieDetailInfo {

    private Context context = null;
    /**
     * Log tag used when setPlayLimit reports an exception.
     */
    private String tag = "ContentInfo";
    private ScrollView detailView = null;
    private boolean visible = false;

    private String artist;
    private String album;
    private String title;
    private String duration;
    private String description;
    private String date;
    /**
     * Shown unchanged with a "KB" suffix by loadFromUri; reset sets it to 0.
     */
    private int fileSize;
    private String fileName;
    /**
     * Kept non-negative by setPosition; resetPosition and the initial value are both 0.
     */
    private long position = 0;
    /**
     * Null until setFormat is called; after that it holds "-" or the given text.
     */
    private String format = null;

    private String displaySize = "";
    /**
     * Only reset writes year in this class, setting it to "-", and loadFromUri displays it as is.
     */
    private String year = "";

    private int copyrightType = 2; // DRM Type (No protect)
    /**
     * Kept within 0..3 by setLicenseType. reset stores 0, which hides the license row in
     * refreshViews, unlike this initial 2.
     */
    private int licenseType = 2; // DRM license type
    /**
     * An empty string means not set, and refreshViews hides a row whose text is empty. The setters
     * and reset store "" for missing data, so these fields stay non-null.
     */
    private String countLimit = "";
    private String periodStart = "";
    private String periodEnd = "";
    private String playLimit = "";

    /**
     * Created lazily the first time loadFromUri or refreshViews needs it, then reused for every
     * marquee row.
     */
    private MarqueeText textFitter = null;
    /**
     * Written by loadFromUri from PlayerUtil.getSavedPosition and turned into display text by
     * PlayerUtil.hdrTypeName in refreshViews.
     */
    public int HdrType = 0;

    public MovieDetailInfo(Context context) {
        this.context = context;
    }

    public void setFileSize(int fileSize) {
        this.fileSize = fileSize;
    }

    public void setFormat(String format) {
        if (format == null || format.equals("")) {
            this.format = "-";
        } else {
            this.format = format;
        }
    }

    /**
     * Returns the MediaQuery loader's result. It returns 0 when the device id is -1 or -2, when
     * the URI is a bundled resource, or when an exception is thrown before the loader returns.
     * Every exception is printed and swallowed, so callers see only the result code.
     */
    public int loadFromUri(int deviceId, Uri uri, int connecttype) {
        int result = 0;

        try {
            String uriString = uri.toString().toLowerCase();

            // Only real media is reset and loaded. For ids -1 and -2 and for bundled resources,
            // the other fields keep their previous values and only the title and file name change.
            if (deviceId != -1 && deviceId != -2 &&
                    !uriString.startsWith("android.resource://")) {
                reset();

                // connecttype 1 and 2 use the URI-only loader; any other value looks the media up
                // by deviceId.
                if (connecttype != 1 && connecttype != 2) {
                    result = MediaQuery.loadMediaInfoById(context, deviceId, uri, this, null, 1);
                } else {
                    result = MediaQuery.loadMediaInfo(context, uri, this, null, 1);
                }
            } else {
                // Assigned directly rather than through setTitle, so the title becomes empty
                // instead of "-".
                title = "";

                try {
                    // retrieve the file name except the path.
                    String path = new File(uri.getPath()).getName();
                    // For example, a path /movies/clip.mp4 gives clip.mp4. A URI without a path
                    // makes File throw; the exception is printed and the file name is left as it
                    // was.
                    setFileName(path);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // Runs in both branches, so the HDR type is looked up from the _data column path even
            // when no media info was loaded.
            String path = MediaQuery.queryDataPath(context, uri, new String[]{"_data"}, null, null, null);
            HdrType = PlayerUtil.getSavedPosition(context, path);

            // Without a detail view, the fields are loaded but nothing is displayed.
            if (detailView != null) {

                if (textFitter == null)
                    textFitter = new MarqueeText();

                Resources res = null;
                // 460 is the fallback width when there is no context or no resources; otherwise
                // the dimension resource replaces it.
                int width = 460;
                if (this.context != null) {
                    res = this.context.getResources();
                    if (null != res)
                        width = (int) res.getDimension(jp.co.welrirel.android.shmediaplayer.R.dimen.detailinfo_text_parent_Width);
                }

                TextView view;
                // Same test as the loading branch, choosing between populated rows and hyphen
                // placeholders.
                if (deviceId != -1 && deviceId != -2 &&
                        !uriString.startsWith("android.resource://")) {
                    view = (TextView) detailView.findViewById(jp.co.welrirel.android.shmediaplayer.R.id.MovieDetailInfoTitleText);
                    textFitter.setMarqueeText(view, title, 34, width);
                    view = (TextView) detailView.findViewById(jp.co.welrirel.android.shmediaplayer.R.id.MovieDetailInfoArtistText);
                    textFitter.setMarqueeText(view, artist, 34, width);
                    view = (TextView) detailView.findViewById(jp.co.welrirel.android.shmediaplayer.R.id.MovieDetailInfoAlbumText);
                    textFitter.setMarqueeText(view, album, 34, width);
                    view = (TextView) detailView.findViewById(jp.co.welrirel.android.shmediaplayer.R.id.MovieDetailInfoDescriptionText);
                    textFitter.setMarqueeText(view, description, 34, width);
                    view = (TextView) detailView.findViewById(jp.co.welrirel.android.shmediaplayer.R.id.MovieDetailInfoDurationText);
                    view.setText(duration);
                    view = (TextView) detailView.findViewById(jp.co.welrirel.android.shmediaplayer.R.id.MovieDetailInfoYearText);
                    view.setText(year);
                    view = (TextView) detailView.findViewById(jp.co.welrirel.android.shmediaplayer.R.id.MovieDetailInfoDateText);
                    view.setText(date);
                    view = (TextView) detailView.findViewById(jp.co.welrirel.android.shmediaplayer.R.id.MovieDetailInfoDisplaysizeText);
                    view.setText(displaySize);
                    view = (TextView) detailView.findViewById(jp.co.welrirel.android.shmediaplayer.R.id.MovieDetailInfoFilesizeText);
                    // For example, a fileSize of 2048 is displayed as 2048KB.
                    view.setText(getFileSize() + "KB");
                    view = (TextView) detailView.findViewById(jp.co.welrirel.android.shmediaplayer.R.id.MovieDetailInfoFilenameText);
                    textFitter.setMarqueeText(view, fileName, 34, width);

                    /* DRM */
                    view = (TextView) detailView.findViewById(jp.co.welrirel.android.shmediaplayer.R.id.MovieDetailInfoCopyrightText);
                    view.setText(context.getResources().getText(jp.co.welrirel.android.shmediaplayer.R.string.ci_drm_none));
                    view = (TextView) detailView.findViewById(jp.co.welrirel.android.shmediaplayer.R.id.MovieDetailInfoLicenseText);
                    TextView labelView = (TextView) detailView.findViewById(jp.co.welrirel.android.shmediaplayer.R.id.MovieDetailInfoLicenseIndexText);
                    view.setText("");
                    labelView.setVisibility(View.GONE);
                    view.setVisibility(View.GONE);
                    view = (TextView) detailView.findViewById(jp.co.welrirel.android.shmediaplayer.R.id.MovieDetailInfoCountlimitText);
                    labelView = (TextView) detailView.findViewById(jp.co.welrirel.android.shmediaplayer.R.id.MovieDetailInfoCountlimitIndexText);
                    view.setText("");
                    labelView.setVisibility(View.GONE);
                    view.setVisibility(View.GONE);
                    view = (TextView) detailView.findViewById(jp.co.welrirel.android.shmediaplayer.R.id.MovieDetailInfoDurationlimitText);
                    labelView = (TextView) detailView.findViewById(jp.co.welrirel.android.shmediaplayer.R.id.MovieDetailInfoDurationlimitIndexText);
                    view.setText("");
                    labelView.setVisibility(View.GONE);
                    view.setVisibility(View.GONE);
                    view = (TextView) detailView.findViewById(jp.co.welrirel.android.shmediaplayer.R.id.MovieDetailInfoLimitedperiodText);
                    labelView = (TextView) detailView.findViewById(jp.co.welrirel.android.shmediaplayer.R.id.MovieDetailInfoLimitedperiodIndexText);
                    view.setText("");
                    labelView.setVisibility(View.GONE);
                    view.setVisibility(View.GONE);
                } else {
                    // Every row except the file name shows a hyphen, so only the name taken from
                    // the URI path is displayed. The duration placeholder comes from resources and
                    // is left unchanged when res is null.
                    view = (TextView) detailView.findViewById(jp.co.welrirel.android.shmediaplayer.R.id.MovieDetailInfoTitleText);
                    view.setText("-");
                    view = (TextView) detailView.findViewById(jp.co.welrirel.android.shmediaplayer.R.id.MovieDetailInfoArtistText);
                    view.setText("-");
                    view = (TextView) detailView.findViewById(jp.co.welrirel.android.shmediaplayer.R.id.MovieDetailInfoAlbumText);
                    view.setText("-");
                    view = (TextView) detailView.findViewById(jp.co.welrirel.android.shmediaplayer.R.id.MovieDetailInfoDescriptionText);
                    view.setText("-");
                    view = (TextView) detailView.findViewById(jp.co.welrirel.android.shmediaplayer.R.id.MovieDetailInfoDurationText);
                    if (null != res)
                        view.setText(res.getText(jp.co.welrirel.android.shmediaplayer.R.string.ci_duration_hyphen));
                    view = (TextView) detailView.findViewById(jp.co.welrirel.android.shmediaplayer.R.id.MovieDetailInfoYearText);
                    view.setText("-");
                    view = (TextView) detailView.findViewById(jp.co.welrirel.android.shmediaplayer.R.id.MovieDetailInfoDateText);
                    view.setText("-");
                    view = (TextView) detailView.findViewById(jp.co.welrirel.android.shmediaplayer.R.id.MovieDetailInfoDisplaysizeText);
                    view.setText("-");
                    view = (TextView) detailView.findViewById(jp.co.welrirel.android.shmediaplayer.R.id.MovieDetailInfoFilesizeText);
                    view.setText("-");
                    view = (TextView) detailView.findViewById(jp.co.welrirel.android.shmediaplayer.R.id.MovieDetailInfoFilenameText);
                    textFitter.setMarqueeText(view, fileName, 34, width); // fileName

                    /* DRM */
                    view = (TextView) detailView.findViewById(jp.co.welrirel.android.shmediaplayer.R.id.MovieDetailInfoCopyrightText);
                    view.setText("-");
                    // The license row is not touched in this branch, unlike the loaded branch,
                    // which hides it.
                    TextView idxView = (TextView) detailView.findViewById(jp.co.welrirel.android.shmediaplayer.R.id.MovieDetailInfoCountlimitIndexText);
                    view = (TextView) detailView.findViewById(jp.co.welrirel.android.shmediaplayer.R.id.MovieDetailInfoCountlimitText);
                    view.setText("");
                    idxView.setVisibility(View.GONE);
                    view.setVisibility(View.GONE);
                    idxView = (TextView) detailView.findViewById(jp.co.welrirel.android.shmediaplayer.R.id.MovieDetailInfoDurationlimitIndexText);
                    view = (TextView) detailView.findViewById(jp.co.welrirel.android.shmediaplayer.R.id.MovieDetailInfoDurationlimitText);
                    view.setText("");
                    idxView.setVisibility(View.GONE);
                    view.setVisibility(View.GONE);
                    idxView = (TextView) detailView.findViewById(jp.co.welrirel.android.shmediaplayer.R.id.MovieDetailInfoLimitedperiodIndexText);
                    view = (TextView) detailView.findViewById(jp.co.welrirel.android.shmediaplayer.R.id.MovieDetailInfoLimitedperiodText);
                    view.setText("");
                    idxView.setVisibility(View.GONE);
                    view.setVisibility(View.GONE);
                }

            }
        } catch (UnsupportedOperationException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Sets the display size.
     *
     * @param displaySize The display size to set
     */
    public void setDisplaySize(String displaySize) {
        // Null and empty input become "-", the same placeholder rule used by setTitle, setAlbum,
        // setArtist, setDate, setDescription, setFormat and setFileName.
        if (displaySize == null || displaySize.equals("")) {
            this.displaySize = "-";
        } else {
            this.displaySize = displaySize;
        }
    }

    /**
     * Sets the title.
     *
     * @param title The title to set
     */
    public void setTitle(String title) {
        if (title == null || title.equals("")) {
            this.title = "-";
        } else {
            this.title = title;
        }
    }

    /**
     * Pushes only the stored duration into its row, for use when the duration changes after
     * loadFromUri. It does nothing before setDetailView.
     */
    public void refreshDuration() {
        if (detailView != null) {
            TextView durationText = (TextView) detailView.findViewById(jp.co.welrirel.android.shmediaplayer.R.id.MovieDetailInfoDurationText);
            durationText.setText(this.duration);
            detailView.refreshDrawableState();
        }
    }

    /**
     * Chooses the row width from dimension resources by orientation and multi-window state;
     * landscape multi-window reuses the portrait width. It is skipped while hidden, which is why
     * setVisible sets visible before calling it. The FrameLayout.LayoutParams are anchored to the
     * top right.
     */
    public void updateLayout() {
        LayoutParams lpDetailview;

        if (isVisible()) {
            if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                if (!isMultiWindow()) {
                    lpDetailview = new LayoutParams((int) context.getResources().getDimension(jp.co.welrirel.android.shmediaplayer.R.dimen.detailInfo_line_Width_Portrait), LayoutParams.WRAP_CONTENT);
                } else {
                    lpDetailview = new LayoutParams((int) context.getResources().getDimension(jp.co.welrirel.android.shmediaplayer.R.dimen.detailInfo_line_Width_multi),LayoutParams.WRAP_CONTENT);
                }
            } else {
                if (!isMultiWindow()) {
                    lpDetailview = new LayoutParams((int) context.getResources().getDimension(jp.co.welrirel.android.shmediaplayer.R.dimen.detailInfo_line_Width), LayoutParams.WRAP_CONTENT);
                } else {
                    lpDetailview = new LayoutParams((int) context.getResources().getDimension(jp.co.welrirel.android.shmediaplayer.R.dimen.detailInfo_line_Width_Portrait), LayoutParams.WRAP_CONTENT);
                }
            }

            lpDetailview.gravity = Gravity.TOP | Gravity.RIGHT;
            detailView.setLayoutParams(lpDetailview);
        }
    }

    /**
     * Refreshes the views.
     *
     * @return 0
     */
    public int refreshViews() {
        // Exceptions are printed and swallowed, so a missing view stops the remaining rows from
        // updating while the call still returns 0.
        try {
            if (detailView != null) {

                /* DRM */
                TextView view = (TextView) detailView.findViewById(jp.co.welrirel.android.shmediaplayer.R.id.MovieDetailInfoCopyrightText);
                TextView labelView = (TextView) detailView.findViewById(jp.co.welrirel.android.shmediaplayer.R.id.MovieDetailInfoCopyrightIndexText);
                CharSequence charSeq = null;
                if (copyrightType == 1) {
                    labelView.setVisibility(View.VISIBLE);
                    view.setVisibility(View.VISIBLE);
                    charSeq = context.getResources().getText(jp.co.welrirel.android.shmediaplayer.R.string.ci_drm_protected);
                } else if (copyrightType == 3) {
                    labelView.setVisibility(View.VISIBLE);
                    view.setVisibility(View.VISIBLE);
                    charSeq = context.getResources().getText(jp.co.welrirel.android.shmediaplayer.R.string.ci_drm_unknown);
                } else {
                    labelView.setVisibility(View.VISIBLE);
                    view.setVisibility(View.VISIBLE);
                    charSeq = context.getResources().getText(jp.co.welrirel.android.shmediaplayer.R.string.ci_drm_none);
                }
                view.setText(charSeq);

                view = (TextView) detailView.findViewById(jp.co.welrirel.android.shmediaplayer.R.id.MovieDetailInfoLicenseText);
                labelView = (TextView) detailView.findViewById(jp.co.welrirel.android.shmediaplayer.R.id.MovieDetailInfoLicenseIndexText);
                // The license row is shown for 1, 2 and 3. It is hidden for 0, which is what reset
                // and out-of-range setLicenseType calls leave.
                if (licenseType == 1) {
                    labelView.setVisibility(View.VISIBLE);
                    view.setVisibility(View.VISIBLE);
                    charSeq = context.getResources().getText(jp.co.welrirel.android.shmediaplayer.R.string.ci_drm_protected);
                    view.setText(charSeq);
                } else if (licenseType == 2) {
                    labelView.setVisibility(View.VISIBLE);
                    view.setVisibility(View.VISIBLE);
                    charSeq = context.getResources().getText(jp.co.welrirel.android.shmediaplayer.R.string.ci_drm_none);
                    view.setText(charSeq);
                } else if (licenseType == 3) {
                    labelView.setVisibility(View.VISIBLE);
                    view.setVisibility(View.VISIBLE);
                    charSeq = context.getResources().getText(jp.co.welrirel.android.shmediaplayer.R.string.ci_drm_unlimited);
                    view.setText(charSeq);
                } else {
                    view.setText("");
                    labelView.setVisibility(View.GONE);
                    view.setVisibility(View.GONE);
                }

                view = (TextView) detailView.findViewById(jp.co.welrirel.android.shmediaplayer.R.id.MovieDetailInfoCountlimitText);
                labelView = (TextView) detailView.findViewById(jp.co.welrirel.android.shmediaplayer.R.id.MovieDetailInfoCountlimitIndexText);
                // countLimit is never null here, because setCountLimit and reset store "" for
                // missing data.
                if (this.countLimit.equals("")) {
                    view.setText("");
                    labelView.setVisibility(View.GONE);
                    view.setVisibility(View.GONE);
                } else {
                    labelView.setVisibility(View.VISIBLE);
                    view.setVisibility(View.VISIBLE);
                    view.setText(this.countLimit);
                }

                view = (TextView) detailView.findViewById(jp.co.welrirel.android.shmediaplayer.R.id.MovieDetailInfoDurationlimitText);
                labelView = (TextView) detailView.findViewById(jp.co.welrirel.android.shmediaplayer.R.id.MovieDetailInfoDurationlimitIndexText);
                // Empty when setPlayLimit received null or has not run since reset.
                if (playLimit.equals("")) {
                    view.setText("");
                    labelView.setVisibility(View.GONE);
                    view.setVisibility(View.GONE);
                } else {
                    labelView.setVisibility(View.VISIBLE);
                    view.setVisibility(View.VISIBLE);
                    view.setText(playLimit);
                }

                view = (TextView) detailView.findViewById(jp.co.welrirel.android.shmediaplayer.R.id.MovieDetailInfoLimitedperiodText);
                labelView = (TextView) detailView.findViewById(jp.co.welrirel.android.shmediaplayer.R.id.MovieDetailInfoLimitedperiodIndexText);
                // With both ends set, the text is the start, the hyphen resource, then the end;
                // for start S and end E that gives S, hyphen, E. With only one end set, that date
                // is shown alone. With neither, the row is hidden.
                String txt = "";
                if (!this.periodStart.equals("")) {
                    txt = txt + this.periodStart;
                    if (!this.periodEnd.equals("")) {
                        txt = txt + context.getResources().getText(jp.co.welrirel.android.shmediaplayer.R.string.ci_limitedperiod_hyphen);
                        txt = txt + this.periodEnd;
                    }
                } else {
                    if (!this.periodEnd.equals("")) {
                        txt = txt + this.periodEnd;
                    }
                }
                if (txt.equals("")) {
                    view.setText("");
                    labelView.setVisibility(View.GONE);
                    view.setVisibility(View.GONE);
                } else {
                    if (textFitter == null)
                        textFitter = new MarqueeText();
                    labelView.setVisibility(View.VISIBLE);
                    view.setVisibility(View.VISIBLE);
                    // Uses a fixed width of 460 here, while loadFromUri uses the dimension
                    // resource.
                    textFitter.setMarqueeText(view, txt, 34, 460);
                }

                // Set every time the view exists, with no hide rule, unlike the DRM rows.
                String HdrNumberName = PlayerUtil.hdrTypeName(HdrType);

                view = (TextView) detailView.findViewById(jp.co.welrirel.android.shmediaplayer.R.id.MovieDetailInfoHDRTypeText);
                view.setText(HdrNumberName);
            }
        } catch (UnsupportedOperationException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return 0;
    }

    public long getPosition() {
        return position;
    }

    public boolean isVisible() {
        return visible;
    }

    /**
     * Gets the copyright type.
     *
     * @return The copyright type
     */
    public int getCopyrightType() {
        return copyrightType;
    }

    public int getFileSize() {
        return fileSize;
    }

    public String getFormat() {
        return format;
    }

    public String getTitle() {
        return title;
    }

    /**
     * Reads the activity's static flag, so the result follows whatever mode the activity last
     * recorded.
     */
    boolean isMultiWindow() {
        return SHMediaMoviePlayerActivity.inMultiWindowMode;
    }

    public void resetPosition() {
        position = 0;
    }

    public void setAlbum(String album) {
        if (album == null || album.equals("")) {
            this.album = "-";
        } else {
            this.album = album;
        }
    }

    public void setArtist(String artist) {
        if (artist == null || artist.equals("")) {
            this.artist = "-";
        } else {
            this.artist = artist;
        }
    }

    public void setPosition(long pos) {
        // Negative positions are clamped, so -5 stores 0.
        if (pos >= 0) {
            this.position = pos;
        } else {
            this.position = 0;
        }
    }

    public void setDate(String date) {
        if (date == null || date.equals("")) {
            this.date = "-";
        } else {
            this.date = date;
        }
    }

    /**
     * Resets the content information object.
     */
    public void reset() {
        Resources res = context.getResources();
        artist = (String) res.getText(jp.co.welrirel.android.shmediaplayer.R.string.content_no_artist);
        album = (String) res.getText(jp.co.welrirel.android.shmediaplayer.R.string.content_no_album);
        title = (String) res.getText(jp.co.welrirel.android.shmediaplayer.R.string.content_no_title);
        duration = (String) res.getText(jp.co.welrirel.android.shmediaplayer.R.string.ci_duration_hyphen);
        description = "-";
        date = (String) res.getText(jp.co.welrirel.android.shmediaplayer.R.string.content_no_date);
        fileSize = 0;
        fileName = (String) res.getText(jp.co.welrirel.android.shmediaplayer.R.string.content_no_filename);
        year = "-";
        // clear the DRM variables
        copyrightType = 2;		// CI_DRM_TYPE_NONE
        licenseType = 0;
        countLimit = "";
        periodStart = "";
        periodEnd = "";
        playLimit = "";
    }

    public void setDescription(String description) {
        if (description == null || description.equals("")) {
            this.description = "-";
        } else {
            this.description = description;
        }
    }

    public void setVisible(boolean visible) {
        // Requires setDetailView first. visible is set before updateLayout because updateLayout
        // does nothing while hidden.
        if (visible) {
            detailView.setVisibility(View.VISIBLE);
            this.visible = true;
            updateLayout();
        } else {
            detailView.setVisibility(View.GONE);
            this.visible = false;
        }
    }

    public void setDetailView(ScrollView detailView) {
        this.detailView = detailView;
    }

    /**
     * Sets the copyright type.
     *
     * @param type The copyright type to set
     */
    public void setCopyrightType(int type) {
        // Values outside 1..3 become 0, which refreshViews displays the same way as 2.
        if (type == 1 || type == 2 || type == 3)
            this.copyrightType = type;
        else
            this.copyrightType = 0;
    }

    /**
     * Sets the license type.
     *
     * @param type The license type to set
     */
    public void setLicenseType(int type) {
        // Out-of-range values such as 7 or -1 become 0, which hides the license row.
        if ((type < 1) || (type > 3))
            this.licenseType = 0;
        else
            this.licenseType = type;
    }

    /*
     * Sets the period end.
     *
     * @param timeMillis The period end to set
     */
    public void setPeriodEnd(long timeMillis) {
        String date;
        // 0, or a date that PlayerUtil.formatDate returns as null, clears the end; any other value
        // stores the formatted text.
        if ( timeMillis!=0 ) {
            date = PlayerUtil.formatDate(timeMillis);
            if ( date!=null ) {
                this.periodEnd = date;
                return;
            }
        }
        this.periodEnd = "";
    }

    /*
     * Clears the period end when the given data is null.
     *
     * @param data The period end data
     */
    public void setPeriodEnd(String data) {
        // Any non-null string is ignored and the previous end is kept.
        if (data == null)
            setPeriodEnd(0);
    }

    /**
     * Sets the period start.
     *
     * @param timeMillis The period start to set
     */
    public void setPeriodStart(long timeMillis) {
        String date;
        // Same rule as the long setPeriodEnd: 0 or an unformattable value clears the start.
        if ( timeMillis!=0 ) {
            date = PlayerUtil.formatDate(timeMillis);
            if ( date!=null ) {
                this.periodStart = date;
                return;
            }
        }
        this.periodStart = "";
    }

    /*
     * Clears the period start when the given data is null.
     *
     * @param data The period start data
     */
    public void setPeriodStart(String data) {
        // Any non-null string is ignored and the previous start is kept.
        if (data == null)
            setPeriodStart(0);
    }

    /**
     * Sets the count limit.
     *
     * @param data the count limit to set
     */
    public void setCountLimit(String data) {
        this.countLimit = (data == null) ? "" : data;
    }

    /**
     * Sets the play limit.
     *
     * @param millsec The play limit to set
     */
    public void setPlayLimit(String millsec) {
        // Parses the text with PlayerUtil.parseIntQuietly and splits the number as seconds: "3725"
        // gives 1 hour, 2 minutes and 5 seconds, formatted as 01:02:05. Hours do not wrap at 24.
        // Null stores "", which hides the row in refreshViews.
        try {
            StringBuilder timeString = new StringBuilder();
            Formatter timeFormatter = new Formatter(timeString, Locale.getDefault());
            String timeStr = "";
            if (millsec != null) {
                int time = PlayerUtil.parseIntQuietly(millsec);
                int seconds = time % 60;
                int minutes = (time / 60) % 60;
                int hours = time / 3600;

                timeString.setLength(0);
                timeStr = timeFormatter.format("%02d:%02d:%02d", hours, minutes,
                        seconds).toString();
            }
            this.playLimit = timeStr;
            // The formatter is closed only on the normal path. When an exception occurs it is
            // logged and playLimit keeps its old value.
            timeFormatter.close();
        } catch (Exception ex) {
            AppLog.warnThrowable(this.tag, ex, "setDrmPlayLimit() Exception : ");
        }
    }

    /**
     * Sets the duration.
     *
     * @param duration The duration to set
     */
    public void setDuration(String duration) {
        // convert null duration to '-'
        if (duration == null || duration.equals("") || duration.equals("00:00:00")) {
            // Null, empty and "00:00:00" are replaced by the hyphen resource. Without a context or
            // resources the method returns early, so the previous duration stays.
            if (this.context == null) {
                return;
            }
            Resources res = this.context.getResources();
            if (null == res)
                return;
            duration = (String) res.getText(jp.co.welrirel.android.shmediaplayer.R.string.ci_duration_hyphen);
        }

        this.duration = duration;
    }

    public void setFileName(String fileName) {
        if (fileName == null || fileName.equals("")) {
            this.fileName = "-";
        } else {
            this.fileName = fileName;
        }
    }
}
