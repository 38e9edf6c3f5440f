package jp.co.welrirel.android.cameraai.scenario.v2;

/**
 * The date on the title: month 1..12, dayOfWeek 0 (Sunday) .. 6.
 */
public class TitleDate {
    public int year;
    public int month;
    public int day;
    public int dayOfWeek;

    /** The title text, e.g. "2024.05.03". */
    @Override
    public String toString() {
        return String.format(java.util.Locale.US, "%d.%02d.%02d", year, month, day);
    }
}
