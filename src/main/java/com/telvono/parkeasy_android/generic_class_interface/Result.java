/*
 * Carries the outcome of an operation: a success flag plus either a value of type T or an Error
 * holding a message and an optional code.
 */
package com.telvono.parkeasy_android.generic_class_interface;

import com.telvono.parkeasy_android.event_report.ErrorCode;

public class Result<T> {
    private boolean success;
    private T t;
    private Error error;

    /**
     * A failure given a String turns that text into the Error message and leaves the result null;
     * a failure with any other payload keeps it as the result and creates no Error.
     */
    public Result(boolean success, T t) {
        this.success = success;
        if (this.success){
            this.t = t;
        }else{
            if (t instanceof String) {
                error = new Error((String) t);
            }else{
                this.t = t;
            }
        }
    }

    public Result(Error error) {
        this.error = error;
        this.success = false;
    }


    public T getResult() {
        return t;
    }

    /**
     * getError and getErrorCode read from error, so they throw NullPointerException when no Error
     * was created, as on success.
     */
    public String getError() {
        return error.getErrorMessage();
    }
    public String getErrorCode() { return error.getErrorCode();}

    public Error getErrorObject(){ return this.error;}

    public boolean isSuccess() {
        return success;
    }

    public static class Error {
        String errorMessage;
        String errorCode;

        public Error(ErrorCode.ErrorCause error){
            this.errorCode = error.getCode();
            this.errorMessage = error.getMessage();
        }

        /**
         * Leaves errorCode null until setErrorCode is called.
         */
        public Error (String errorMessage){
            this.errorMessage = errorMessage;
        }

        public Error(String errorMessage, String errorCode){
            this.errorMessage = errorMessage;
            this.errorCode = errorCode;
        }

        public void setErrorCode(String code){
            this.errorCode = code;
        }

        public String getErrorMessage() {
            return errorMessage;
        }
        public String getErrorCode() { return errorCode;}
    }
}
