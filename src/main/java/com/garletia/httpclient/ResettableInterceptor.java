package com.garletia.httpclient;

/**
 * This {@link ResettableInterceptor} adds a method to reset state of the interceptor.
 */
public interface ResettableInterceptor
{
    void reset();
}
