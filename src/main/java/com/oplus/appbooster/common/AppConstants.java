/*
 * Holds the shared string keys and values used for launch extras, stored counts and progress, and
 * tracking events, plus a ten-minute expiration interval. The nested Track classes group tracking
 * event ids (Event), parameter names (Key) and parameter values (Val). Each class has a private
 * constructor and a single INSTANCE field, so callers reach instance members such as
 * getExpirationTime() through INSTANCE rather than by creating objects.
 */
package com.oplus.appbooster.common;

import java.util.concurrent.TimeUnit;

public final class AppConstants {

    public static final String KEY_OPTIMIZABLE_COUNT = "optimizable_count";
    public static final String KEY_OPTIMIZED_COUNT = "optimized_count";

    public static final String KEY_OPTIMIZED_PROGRESS = "optimize_progress";
    public static final int PROGRESS_MAX = 100;
    /**
     * Holds the same value as PROGRESS_MAX and is also an int.
     */
    public static final int PROGRESS_MAX_F = 100;

    public static final String LAUNCH_KEY_FROM = "from";
    public static final String LAUNCH_KEY_REMOTE_ACTION = "remote_action";
    public static final String LAUNCH_KEY_TYPE = "type";
    public static final String LAUNCH_ACTION_RESUME = "optimize_resume";
    public static final String LAUNCH_TYPE_FIRSTBOOT = "firstboot_notification";
    public static final String LAUNCH_TYPE_FIRSTBOOT_2 = "firstboot_notification_2";
    public static final String LAUNCH_TYPE_NOTIFICATION = "progress_notification";
    public static final String LAUNCH_TYPE_STARTUP = "startup";

    public static final String SYSTEM_DIALOG_REASON_HOME_KEY = "homekey";
    public static final String SYSTEM_DIALOG_REASON_RECENT_APPS = "recentapps";

    /**
     * Computed once when the class loads: ten minutes is 600,000 milliseconds.
     */
    private static final long ExpirationTime = TimeUnit.MINUTES.toMillis(10);

    public static final AppConstants INSTANCE = new AppConstants();

    private AppConstants() {
    }

    /**
     * Instance getter over a static value; callers use AppConstants.INSTANCE.getExpirationTime().
     */
    public final long getExpirationTime() {
        return ExpirationTime;
    }

    public static final class Track {

        public static final Track INSTANCE = new Track();

        private Track() {
        }

        /**
         * Ids that name which tracking event is being recorded.
         */
        public static final class Event {

            public static final Event INSTANCE = new Event();

            public static final String ID_BACK_PRESSED = "backClk";
            public static final String ID_CONFIRM_CANCEL = "cxlClk";
            public static final String ID_CONFIRM_OK = "cfmClk";
            public static final String ID_CLICK_FINISH = "finClk";
            public static final String ID_CLICK_START = "startClk";
            public static final String ID_MSG_CLICK = "msgClk";
            public static final String ID_MSG_EXP = "msgExp";
            public static final String ID_PAGE_EXIT = "pageExit";
            public static final String ID_PAGE_EXP = "pageExp";
            public static final String ID_OPT_STA = "pageSta";

            private Event() {
            }
        }

        /**
         * Parameter names attached to a tracking event; the values they carry come from Val or
         * from counts and durations.
         */
        public static final class Key {

            public static final Key INSTANCE = new Key();

            public static final String COMPLETE = "cplt";
            public static final String CONTINUE = "cont";
            public static final String COUNT_OPTIMIZABLE = "countY";
            public static final String COUNT_OPTIMIZED = "countX";
            public static final String DURATION_CURRENT = "durX";
            public static final String DURATION_TOTAL = "durY";
            /**
             * Shares the string "type" with STAT_TYPE, so both kinds of type are sent under one
             * parameter name.
             */
            public static final String MSG_TYPE = "type";
            public static final String REASON = "rsn";
            public static final String SRC = "src";
            public static final String STAT_TYPE = "type";

            private Key() {
            }
        }

        public static final class Val {

            public static final Val INSTANCE = new Val();

            /**
             * The three message types are 1 to 3, while state types run 1 to 6 and then 11 to 13.
             */
            public static final int MSG_TYPE_NORMAL = 3;
            public static final int MSG_TYPE_OTA_1 = 1;
            public static final int MSG_TYPE_OTA_2 = 2;
            public static final int STATE_TYPE_CHK = 1;
            public static final int STATE_TYPE_CMP = 4;
            public static final int STATE_TYPE_FIN = 5;
            public static final int STATE_TYPE_INT = 6;
            public static final int STATE_TYPE_INIT = 2;
            public static final int STATE_TYPE_PAUSE = 3;
            public static final int STATE_TYPE_RESUME = 12;
            public static final int STATE_TYPE_START = 11;
            public static final int STATE_TYPE_UNNECESSARY = 13;

            /**
             * String values attached to tracking parameters such as SRC, REASON and COMPLETE.
             */
            public static final String COMPUTE = "scplat";
            public static final String NOTIFICATION = "msg";
            public static final String REASON_BACK = "back";
            public static final String REASON_FINISH = "fin";
            public static final String REASON_HOME = "home";
            public static final String REASON_OTHER = "other";
            /**
             * VAL_AUTO equals VAL_COMPLETE ("1") and VAL_DEFAULT equals VAL_NOT_COMPLETE ("0"), so
             * a receiver can tell them apart only by the parameter they appear under.
             */
            public static final String VAL_AUTO = "1";
            public static final String VAL_COMPLETE = "1";
            public static final String VAL_DEFAULT = "0";
            public static final String VAL_NOT_COMPLETE = "0";

            private Val() {
            }
        }
    }
}
