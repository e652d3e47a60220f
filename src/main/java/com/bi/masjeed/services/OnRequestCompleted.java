/*
 * Receives each call's raw response string or its possibly null Volley error.
 */
package com.bi.masjeed.services;

import com.android.volley.VolleyError;

public interface OnRequestCompleted {
    void onRequestSuccess(String responseString);
    void onRequestFail(VolleyError volleyError);
}
