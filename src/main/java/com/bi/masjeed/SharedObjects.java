/*
 * Holds one app-wide Context in a static field for shared access.
 */
package com.bi.masjeed;

import android.content.Context;

public class SharedObjects
{
    public static Context context;
}
