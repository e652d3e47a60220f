package com.bi.masjeed;

/**
 * Holds the app's custom permission name.
 */
public final class Manifest
{
    public static final class permission
    {
        /**
         * Must equal the permission name declared in the app manifest.
         */
        public static final String C2D_MESSAGE = "com.bi.masjeed.permission.C2D_MESSAGE";
    }
}
