package com.facebook.share.model;

/**
 * Stand-in for the Facebook SDK's ShareHashtag. The share dialog stand-in shares nothing, so the
 * hashtag is not kept.
 */
public class ShareHashtag {

    private ShareHashtag() {
    }

    public static class Builder {

        public Builder setHashtag(String hashtag) {
            return this;
        }

        public ShareHashtag build() {
            return new ShareHashtag();
        }
    }
}
