/*
 * Collects the string keys used to pass values between screens in intent extras and bundles, plus
 * keys for GCM message data. Sender and receiver must use the same constant, or the receiving
 * lookup finds nothing; getStringExtra, for example, then returns null.
 */
package com.bi.masjeed;

public class BundleConstants
{
    public static final String USER_BUNDLE_KEY = "UserBundleKey";
    public static final String BITMAP_BUNDLE_KEY = "BitmapBundleKey";
    public static final String POST_BUNDLE_KEY = "postBundleKey";
    public static final String MESSAGE_BUNDLE_KEY = "messageBundleKey";
    public static final String NOTIFICATION_BUNDLE_KEY = "notificationBundleKey";
    public static final String MOSQUE_BUNDLE_KEY = "mosqueBundleKey";
    public static final String MOSQUE_ID_BUNDLE_KEY = "mosqueIDBundleKey";
    public static final String MOSQUE_NAME_BUNDLE_KEY = "mosqueNameBundleKey";
    public static final String HASHTAG_TEXT_BUNDLE_KEY = "hashtagTextBundleKey";
    public static final String IS_ADD_MOSQUE_BUNDLE_KEY = "isAddMosqueBundleKey";
    public static final String MOSQUE_NAME_LIST_KEY = "mosqueNameListKey";
    public static final String GCM_DATA_KEY = "data";
    public static final String GCM_MESSAGE_KEY = "message";
    public static final String GCM_USER_KEY = "gcmUserKey";
}
