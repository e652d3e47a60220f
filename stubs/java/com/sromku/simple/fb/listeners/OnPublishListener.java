/*
 * Stand-in for Simple Facebook's OnPublishListener (a plain stand-in, not the real library).
 */
package com.sromku.simple.fb.listeners;

public interface OnPublishListener {
    void onThinking();

    void onComplete(String id);

    void onException(Throwable throwable);

    void onFail(String reason);
}
