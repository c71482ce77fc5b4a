/*
 * Holds one request's URL, JSON body and its OkHttp call.
 */
package com.ralderel.oreo.http;

import com.squareup.okhttp.Call;

public class HTTPRequestData {
    public String url;
    public String postJson;
    public Call call;

}
