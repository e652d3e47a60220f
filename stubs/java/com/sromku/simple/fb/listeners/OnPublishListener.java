package com.sromku.simple.fb.listeners;

/**
 * Stand-in for Simple Facebook's OnPublishListener (a plain stand-in, not the real library).
 */
public interface OnPublishListener {
    void onThinking();

    void onComplete(String id);

    void onException(Throwable throwable);

    void onFail(String reason);
}
