/*
 * Callbacks that receive a request's text or downloaded file with its status and request code,
 * plus an isActive check.
 */
package com.bi.masjeed.services.betaService;

import java.io.File;

public interface OnRequestResultListener {
    void requestResultDataListener(String result, int status, int requestCode);

    void requestResultViewListener(String result, int status, int requestCode);
    void fileRequestResultDataListener(File file, int status, int requestCode);

    boolean isActive();
}
