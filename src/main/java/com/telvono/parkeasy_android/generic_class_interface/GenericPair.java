/*
 * Holds one key and one value fixed at construction; with no setters, the pair cannot be changed
 * afterwards.
 */
package com.telvono.parkeasy_android.generic_class_interface;

public class GenericPair<Key , Obj>{

    private Key key;
    private Obj obj;

    public GenericPair(Key key, Obj obj) {
        this.key = key;
        this.obj = obj;
    }

    public Key getKey() {
        return key;
    }

    public Obj getObj() {
        return obj;
    }
}
