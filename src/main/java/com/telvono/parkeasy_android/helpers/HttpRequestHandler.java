/*
 * Builds and sends one OkHttp request from a URL, an HTTP method, form parameters and headers
 * gathered by earlier calls. makeRequest sends it asynchronously and delivers the outcome on the
 * main thread through RequestResultHandler. synchronousCallable instead returns a Callable that
 * sends it blocking and returns the body text. The OkHttpClient is built from clientBuilder at
 * send time, so autoRetry and timeout must be called before sending to take effect. Parameters and
 * headers accumulate in this object and are reused by every later send.
 */
package com.telvono.parkeasy_android.helpers;

import android.os.Handler;
import android.os.Looper;

import com.telvono.parkeasy_android.debug.Log;
import com.telvono.parkeasy_android.enums.Url;
import com.telvono.parkeasy_android.event_report.ErrorCode;
import com.telvono.parkeasy_android.generic_class_interface.Result;

import java.io.IOException;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;

public class HttpRequestHandler {

    private static final String TAG = "OKhttp";

    /**
     * Default write, read and connect timeouts of 15 seconds each; timeout() replaces all three.
     */
    protected static final long WRITE_TIMEOUT = 15*1000;
    protected static final long READ_TIMEOUT = 15*1000;
    protected static final long CONN_TIMEOUT = 15*1000;

    /**
     * Null until the first parameter is put, so a POST needs at least one parameter before
     * sending.
     */
    private FormBody.Builder multipartBuilder;
    public static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
    /**
     * add appends rather than replaces, so the same header name added twice is sent twice.
     */
    private Headers.Builder headers = new Headers.Builder();
    private boolean autoRetry;
    private HttpMethod RequestMethod = HttpMethod.GET;

    public static final MediaType URL_ENCODED = MediaType.parse("application/application/x-www-form-urlencoded");

    /**
     * Each constant carries a description returned by toString and a number returned by
     * getIntValue.
     */
    public enum HttpMethod{
        POST("Post request" , 2),
        GET("Get request" , 1);


        private HttpMethod(String type, int value){
            this.stringValue = type;
            this.intValue = value;
        }
        private String stringValue;
        private int intValue;
        public String toString(){
            return stringValue;
        }
        public int getIntValue(){
            return intValue;
        }
    }

    protected OkHttpClient okHttpClientclient;
    /**
     * Automatic retry on connection failure stays off unless autoRetry(true) is called.
     */
    protected OkHttpClient.Builder clientBuilder = new OkHttpClient.Builder()
            .writeTimeout(WRITE_TIMEOUT, TimeUnit.MILLISECONDS)
            .readTimeout(READ_TIMEOUT ,TimeUnit.MILLISECONDS)
            .connectTimeout(CONN_TIMEOUT, TimeUnit.MILLISECONDS)
            .retryOnConnectionFailure(false);
    /**
     * Set by any put call and checked only in synchronousCallable.
     */
    private boolean ParamsFilled = false;
    protected String RequestLink;

    /**
     * Holds the body text of the last synchronous call, or null after an IOException.
     */
    String response; // stores response

    /**
     * The text is kept in Cause and read through getExceptionCause; getMessage returns null
     * because nothing is passed to the superclass. Because the class is private, callers outside
     * catch it as RuntimeException.
     */
    private class HttpRequestException extends RuntimeException{
        private String Cause;
        public HttpRequestException(String exception){
            Cause = exception;
        }

        public String getExceptionCause(){
            return Cause;
        }

    }

    /**
     * Like RequestResultHandler, but its failure method takes plain text instead of an Error.
     */
    public interface RequestHandler {
        void onRequestSuccess(String response);
        void onRequestFail(String respond);
    }

    RequestResultHandler responseHandler;
    /**
     * The handler may be null here but must be set through requestHandler before makeRequest.
     */
    public HttpRequestHandler(String url, RequestResultHandler responseHandler) {
        Log.d("HttpRequestHandler", "url: " + url);
        this.RequestLink = url;
        this.responseHandler = responseHandler;
    }

    public void setUrl(String url){
        this.RequestLink = url;
    }
    public void setUrl(Url url){this.RequestLink = url.getUrl();}
    public HttpRequestHandler(Url url){
        this(url, null);
    }

    public HttpRequestHandler(Url url , RequestResultHandler responseHandler){
        this(url.getUrl(),  responseHandler);
    }

    public HttpRequestHandler autoRetry(boolean retry){
        // the request will be retry during connection failure
        clientBuilder.retryOnConnectionFailure(retry);
        return this;
    }

    public HttpRequestHandler requestMethod(HttpMethod method){
        this.RequestMethod = method;
        return this;
    }

    /**
     * One value in milliseconds sets all three timeouts; timeout(5000) gives 5 seconds for each.
     */
    public HttpRequestHandler timeout(int millisec){
        // HTTP timeout set
        clientBuilder.writeTimeout(millisec, TimeUnit.MILLISECONDS);
        clientBuilder.readTimeout(millisec, TimeUnit.MILLISECONDS);
        clientBuilder.connectTimeout(millisec, TimeUnit.MILLISECONDS);
        return this;
    }

    public boolean isParamsFilled(){
        return this.ParamsFilled;
    }

    public void putParameter(String key, String value){
        android.util.Log.d("okHttp","put post param, key: " + key + " , value: " + value);
        if (multipartBuilder == null){
            // add percent-encodes the value, so a plus sign or percent in it reaches the server
            // as typed.
            multipartBuilder = new FormBody.Builder().add(key, value);

        }else{
            multipartBuilder.add(key, value);
            android.util.Log.d("okhttp","body data:" + multipartBuilder.toString());
        }

        ParamsFilled = true;

    }

    // when the value contain < or > like xml format, should not encoded before send, or conversion error will make parsing failed
    public void putUnencodedParameter(String key, String value){
        android.util.Log.d("okHttp","put unencoded post param, key: " + key + " , value: " + value);
        if (multipartBuilder == null){
            multipartBuilder = new FormBody.Builder().add(key, value);
        }else{
            multipartBuilder.add(key, value);
            android.util.Log.d("okhttp","body data:" + multipartBuilder.toString());
        }

        ParamsFilled = true;

    }

    /**
     * The JSON is sent as its toString text inside one form field, not as a JSON request body.
     */
    public void putParameter(String key, JSONObject jsonObject){
        if (multipartBuilder == null){
            multipartBuilder = new FormBody.Builder().add(key, jsonObject.toString());
        }else{
            multipartBuilder.add(key ,jsonObject.toString());
        }
        ParamsFilled = true;
    }

    public void addHeader(String key, String value) {
        headers.add(key , value);
    }

    public HttpRequestHandler requestHandler(RequestResultHandler requestHandler){
        this.responseHandler = requestHandler;
        return this;
    }

    public void makeRequest(){

        // responseHandler is cleared after each delivered result, so a second makeRequest throws
        // here unless requestHandler is called again.
        if (responseHandler == null){
            throw new HttpRequestException("AsyncResultHandler undefined");
        }



        Request request;
        // Only POST sends the stored parameters; a GET ignores them and sends just the URL and
        // headers.
        if (RequestMethod == HttpMethod.POST) {

            FormBody body = multipartBuilder.build();
            request = new Request.Builder()
                    .url(RequestLink)
                    .headers(headers.build())
                    .post(body)
                    .build();
        } else  {
            // GET request
            request = new Request.Builder()
                    .url(RequestLink)
                    .headers(headers.build())
                    .build();
        }

        okHttpClientclient = clientBuilder.build();
        Log.d("okHttp"," type: " + RequestMethod );
        Log.d("okHttp","url: " + RequestLink);
        Log.d(TAG , "make request");

        // enqueue runs the call on an OkHttp background thread; both outcomes are posted to the
        // main looper so handler methods run on the UI thread.
        okHttpClientclient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {

                // Network errors such as timeouts or lost connections land here and are reported
                // with the TIME_OUT code.
                Log.d(TAG , "make request line 201 error found : " + e.getMessage() );


                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        if (responseHandler != null){
                            Result.Error error = new Result.Error("There is something wrong with the network connection. Please try again." , ErrorCode.ErrorCause.TIME_OUT.getCode());
                            responseHandler.onRequestFail(error);
                        }

                        // Clearing the handler after delivery means each makeRequest reports at
                        // most once.
                        responseHandler = null;
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // read the body of the response
                String raw = response.body().string();
                Log.v(TAG,"enqueue callback, raw response: " + raw);

                // The body was already read on the OkHttp thread, so only the finished string
                // crosses to the main thread.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        // The HTTP status is not checked: any response whose body was read,
                        // including error statuses, goes to onRequestSuccess.
                        if (raw != null && responseHandler != null){
                            // technical successful
                            responseHandler.onRequestSuccess(raw);
                        }else if (responseHandler != null){
                            // technical fail by unexpected input
                            Result.Error error = new Result.Error("Shucks, there's an issue with the server. Please try again." , ErrorCode.ErrorCause.TIME_OUT.getCode());
                            responseHandler.onRequestFail(error);
                        }
                        responseHandler = null;
                    }
                });
            }
        });
    }

    /**
     * Fails early when a non-GET request has no parameters; no network traffic happens until the
     * returned Callable is called.
     */
    public Callable<String> synchronousCallable() throws HttpRequestException{

        if (!isParamsFilled() && RequestMethod != HttpMethod.GET)
            throw new HttpRequestException("Insufficient input for HTTP request to get");
        android.util.Log.d("async request", "making request");

        return new makeSyncRequest();
    }

    private class makeSyncRequest implements Callable<String>{
        /**
         * Builds the request the same way as makeRequest, then sends it blocking.
         */
        public String call() throws Exception{
            Request request = null;
            if (RequestMethod == HttpMethod.POST) {
                FormBody body = multipartBuilder.build();
                request = new Request.Builder()
                        .url(RequestLink)
                        .headers(headers.build())
                        .post(body)
                        .build();

                Log.d("okHttp","Post url: " + RequestLink);
            } else  {
                // GET request
                request = new Request.Builder()
                        .url(RequestLink)
                        .headers(headers.build())
                        .build();
            }
            Response response = null;
            try {

                okHttpClientclient = clientBuilder.build();
                // execute blocks the calling thread until the response arrives, so call() belongs
                // on a worker thread such as one from an ExecutorService.
                response = okHttpClientclient.newCall(request).execute();

                HttpRequestHandler.this.response = response.body().string();
                android.util.Log.d("okHttpResponse", "" + HttpRequestHandler.this.response);
            } catch (IOException e) {
                e.printStackTrace();
                // An IOException gives a null result instead of an exception; other exceptions
                // propagate out of call.
                HttpRequestHandler.this.response = null;
            }
            return HttpRequestHandler.this.response;
        }
    }

    /**
     * Receives the outcome of makeRequest on the main thread: the raw body text, or an Error with
     * a message and a code.
     */
    public interface RequestResultHandler {

        void onRequestSuccess(String response);

        void onRequestFail(Result.Error error);
    }
}
