/*
 * Shared constants: string codes for channel log entries, the preference file name and its two
 * keys, HTTP status codes that the activation response is checked against, and four playback
 * buffer durations.
 */
package com.bririlia.onechannel;

public class Constant {
    public static final String LOG_CHANNEL_PLAY = "CHANNEL_PLAY";
    public static final String LOG_CHANNEL_CATCHUP = "CHANNEL_CATCHUP";
    public static final String LOG_CHANNEL_DIE_ONE = "CHANNEL_DIE_ONE";
    public static final String LOG_CHANNEL_DIE_ALL = "CHANNEL_DIE_ALL";
    public static String SHARE_PREF_NAME = "onechannel";
    /**
     * LoginPresenter compares these with a failed activation response's status; 404 has no branch
     * there and gets the generic error dialog.
     */
    public final static int ACC_PAUSE = 401;
    public final static int ACC_CANCEL = 402;
    public final static int ACC_END = 403;
    public final static int ACC_NOTFOUND = 404;
    public static String KEY_ACTIVATE_APP = "key_activate";
    public static String TOKEN = "token";
    public static final int MIN_BUFFER_DURATION = 20000;
    public static final int MAX_BUFFER_DURATION = 50000;
    public static final int MIN_PLAYBACK_START_BUFFER = 6000;
    public static final int MIN_PLAYBACK_RESUME_BUFFER = 7000;
}
