/*
 * Holds one result, with volatile making complete's write visible to getResult on other threads.
 */
package com.telvono.parkeasy_android.threading;

public class SynchronousCallable<ResultType> {
    private volatile ResultType result;

    public void complete(ResultType result) {
        this.result = result;
    }

    public ResultType getResult() {
        return result;
    }
}
