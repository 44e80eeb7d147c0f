/*
 * Unchecked exception carrying an HTTP status code and an optional error payload. The payload is
 * null when the two-argument constructor is used.
 */
package com.garletia.httpclient;

public class RestClientException extends RuntimeException
{
    private int status;
    private String errorPayload;

    public RestClientException(String msg, int status)
    {
        super(msg);
        this.status = status;
    }

    public RestClientException(String msg, int status, String errorPayload)
    {
        super(msg);
        this.status = status;
        this.errorPayload = errorPayload;
    }

    public int getStatus()
    {
        return status;
    }

    public String getErrorPayload()
    {
        return errorPayload;
    }
}
