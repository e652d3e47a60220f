/*
 * Stand-in for Simple Facebook's Feed (a plain stand-in, not the real library): a text post.
 */
package com.sromku.simple.fb.entities;

public class Feed {
    private String message;

    public static class Builder {
        private final Feed feed = new Feed();

        public Builder setMessage(String message) {
            feed.message = message;
            return this;
        }

        public Feed build() {
            return feed;
        }
    }
}
