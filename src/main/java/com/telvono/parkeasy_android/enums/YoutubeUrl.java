/*
 * Holds the short YouTube video keys for the parker and leaver videos; despite its name, getUrl
 * returns the key as stored, not a full link.
 */
package com.telvono.parkeasy_android.enums;

public enum YoutubeUrl {

    PARKER_VIDEO("ukCnm9MmNU0"),
    LEAVER_VIDEO("mnhZ_0JYaD8")
    ;

    private String url;

    YoutubeUrl(String url){
        this.url = url;
    }

    public String getUrl(){
        return url;
    }
}
