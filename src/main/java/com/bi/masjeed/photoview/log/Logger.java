package com.bi.masjeed.photoview.log;

/**
 * The simple log interface
 */
public interface Logger {

    /**
     * Send a VERBOSE log message.
     *
     * @param tag tag
     * @param msg msg
     * @return code
     */
    int v(String tag, String msg);

    /**
     * Send a DEBUG log message.
     *
     * @param tag tag
     * @param msg msg
     * @return code
     */
    int d(String tag, String msg);

    /**
     * Send an INFO log message.
     *
     * @param tag tag
     * @param msg msg
     * @return code
     */
    int i(String tag, String msg);

    /**
     * Send a WARN log message.
     *
     * @param tag tag
     * @param msg msg
     * @return code
     */
    int w(String tag, String msg);

    /**
     * Send an ERROR log message.
     *
     * @param tag tag
     * @param msg msg
     * @return code
     */
    int e(String tag, String msg);

    //__________________
    // Extend

    /**
     * Send a VERBOSE log message.
     *
     * @param tag tag
     * @param msg msg
     * @param tr  tr(exception)
     * @return code
     */
    int v(String tag, String msg, Throwable tr);

    /**
     * Send a DEBUG log message.
     *
     * @param tag tag
     * @param msg msg
     * @param tr  tr(exception)
     * @return code
     */
    int d(String tag, String msg, Throwable tr);

    /**
     * Send an INFO log message.
     *
     * @param tag tag
     * @param msg msg
     * @param tr  tr(exception)
     * @return code
     */
    int i(String tag, String msg, Throwable tr);

    /**
     * Send a WARN log message.
     *
     * @param tag tag
     * @param msg msg
     * @param tr  tr(exception)
     * @return code
     */
    int w(String tag, String msg, Throwable tr);

    /**
     * Send an ERROR log message.
     *
     * @param tag tag
     * @param msg msg
     * @param tr  tr(exception)
     * @return code
     */
    int e(String tag, String msg, Throwable tr);
}
