package kr.co.sysavan.sspush;

import java.util.Calendar;

/**
 * One scheduled local notification: its request code (one pending notification a code), when it
 * shows, its text, the data handed to the app when it is tapped, an optional picture file and
 * whether it shows without sound and vibration.
 */
public final class LocalPushInfo {
    public final int reqCode;
    public final Calendar calendar;
    public final String msg;
    public final String json;
    public final String picturePath;
    public final boolean silent;

    public LocalPushInfo(int reqCode, Calendar calendar, String msg, String json, String picturePath, boolean silent) {
        this.reqCode = reqCode;
        this.calendar = calendar;
        this.msg = msg;
        this.json = json;
        this.picturePath = picturePath;
        this.silent = silent;
    }
}
