package com.telvono.parkeasy_android.utils;

import com.telvono.parkeasy_android.generic_class_interface.GenericPair;

/**
 * One key and value, used for request parameters and intent extras.
 */
public class Param extends GenericPair<String, String> {

    public Param(String key, String value) {
        super(key, value);
    }

    public String getValue() {
        return getObj();
    }
}
