package com.garletia.httpclient;

import org.apache.http.HttpRequestInterceptor;
import org.apache.http.HttpResponseInterceptor;

/**
 * One object can be registered as both request and response interceptor.
 */
public interface HttpRequestResponseInterceptor extends HttpRequestInterceptor, HttpResponseInterceptor
{
}
