/*
 * Holds the server base address, the API, image and video path fragments other classes append to
 * it, and app-link prefixes.
 */
package com.bi.masjeed.services;

public class ServiceConstants {

    /**
     * These fields are not final, so reassigning BASE_URL at run time changes every URL built
     * afterwards.
     */
    public static String BASE_URL = "https://api.example/server";
    public static String RESOURCE_ENDPOINT = "/upload/";
    public static String MASJEED_PLAYSTORE_URL = "bit.ly/example";

    public static String MOSQUE_PROFILE_ACTIVITY_LINK = "com.bi.mosque://";
    public static String HASHTAG_ACTIVITY_LINK = "com.bi.hashtag://";
    public static String PLAYSTORE_URL = "http://www.google.com";

    public static String MOSQUE_IMAGE_ENDPOINT = "/assets/img/masjid/";
    public static String POST_IMAGE_ENDPOINT = "/assets/img/post/";
    public static String VIDEO_ENDPOINT = "/assets/videos/post/";

}
