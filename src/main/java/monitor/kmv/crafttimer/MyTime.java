package monitor.kmv.crafttimer;

/**
 * Hours, minutes and seconds of a timer duration or an alarm's time of day, as the pickers and
 * the displays use them.
 */
public class MyTime {

    private int mHour;
    private int mMinute;
    private int mSecond;

    public MyTime(int hour, int minute, int second) {
        mHour = hour;
        mMinute = minute;
        mSecond = second;
    }

    /**
     * Splits a duration in milliseconds, e.g. 3725000 gives 1 h 2 min 5 s.
     */
    public void FromMillis(long millis) {
        long seconds = millis / 1000;
        mHour = (int) (seconds / 3600);
        mMinute = (int) (seconds / 60 % 60);
        mSecond = (int) (seconds % 60);
    }

    /**
     * The timer and alarm display, "HH:MM:SS".
     */
    public String Disp() {
        return String.format("%02d:%02d:%02d", mHour, mMinute, mSecond);
    }

    /**
     * Minutes and seconds only, "MM:SS", for the time since the signal.
     */
    public String Disp1() {
        return String.format("%02d:%02d", mMinute, mSecond);
    }

    public int getHour() {
        return mHour;
    }

    public void setHour(int hour) {
        mHour = hour;
    }

    public int getMinute() {
        return mMinute;
    }

    public void setMinute(int minute) {
        mMinute = minute;
    }

    public int getSecond() {
        return mSecond;
    }

    public void setSecond(int second) {
        mSecond = second;
    }
}
