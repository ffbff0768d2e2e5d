/*
 * Defines the two login provider strings and a source-only StringDef annotation that restricts
 * annotated String values to them. valueOf maps a received name back to one of the constants.
 */
package com.telvono.parkeasy_android.authentication;

import androidx.annotation.StringDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class LoginMethod {

    //////////////////////////////////////
    //region : CONSTANT
    //////////////////////////////////////

    final public static String FACEBOOK = "FACEBOOK";
    /**
     * The mobile constant's value is "FIREBASE", so both the annotation and valueOf work with that
     * string.
     */
    final public static String MOBILE = "FIREBASE";

    //endregion
    //////////////////////////////////////
    //region : STATIC INNER CLASS
    //////////////////////////////////////

    @StringDef({FACEBOOK, MOBILE})
    @Retention(RetentionPolicy.SOURCE)
    public @interface Type {
    }

    //endregion
    //////////////////////////////////////
    //region : STATIC
    //////////////////////////////////////

    public static final String[] values = {FACEBOOK, MOBILE};

    /**
     * Null input returns null. An exact match returns the constant from the loop, and any other
     * name that is not an alias throws IllegalArgumentException.
     */
    public static final String valueOf(String name) {
        if (name == null) return null;

        for (String t : values)
            if (t.equals(name)) return t;

        // "DIGITS" is accepted as an alias of the mobile provider
        if (name.equals("DIGITS") || name.equals("FIREBASE"))
            return MOBILE;

        throw new IllegalArgumentException("Unknown login method provider");
    }

    //endregion


}
