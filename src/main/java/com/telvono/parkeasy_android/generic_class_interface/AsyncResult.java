/*
 * Callback that receives one finished value of a chosen type.
 */
package com.telvono.parkeasy_android.generic_class_interface;

public interface AsyncResult <Result>{
    void onComplete(Result result);
}
