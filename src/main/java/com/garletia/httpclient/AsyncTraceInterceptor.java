/*
 * Traces asynchronous HTTP exchanges at TRACE level, sending every entry through logInContext.
 * That method masks client_secret values and passes the text to ArtifactAwareLogger together with
 * the stored class loader. A request is logged as one entry holding its headers and, when the
 * entity is repeatable, its body. Responses log only their headers here. The body is logged later
 * by the consumer that createResponseConsumer builds around the same HttpContext.
 */
package com.garletia.httpclient;

import com.garletia.gateway.logging.ArtifactAwareLogger;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.protocol.HttpContext;
import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.Logger;

public class AsyncTraceInterceptor extends TraceInterceptor
{
    /**
     * Fixed replacement for any client_secret value, so a logged body never shows the secret
     * itself.
     */
    public static final String OBFUSCATED_CLIENT_SECRET = "client_secret=" + "XXXXXXXXXXXXXXXX";
    /**
     * Handed to ArtifactAwareLogger on every log call; the one-argument constructor leaves it
     * null.
     */
    private ClassLoader appClassLoader;

    public AsyncTraceInterceptor(Logger logger, ClassLoader appClassLoader)
    {
        super(logger);
        this.appClassLoader = appClassLoader;
    }

    public AsyncTraceInterceptor(Logger logger)
    {
        super(logger);
    }

    /**
     * Unlike the parent, the body is read here and the entry is logged at once, instead of
     * wrapping the entity and waiting for it to be written. Only repeatable entities are read,
     * because reading another kind would consume the body the request still has to send; such
     * requests are logged with headers only.
     */
    protected void logRequest(HttpRequest request, long requestId)
    {
        StringBuilder builder = generateRequestHeader(request, requestId);
        if (request instanceof HttpEntityEnclosingRequest)
        {
            HttpEntityEnclosingRequest entityEnclosingRequest = (HttpEntityEnclosingRequest) request;
            HttpEntity entity = entityEnclosingRequest.getEntity();
            if (entity != null && entity.isRepeatable())
            {
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                try
                {
                    entity.writeTo(baos);
                    // An empty body adds nothing to the entry, not even a blank line.
                    if (baos.size() > 0)
                    {
                        builder.append(new String(baos.toByteArray())).append("\n");
                    }
                }
                catch (IOException e)
                {
                    // IO failures while copying the body surface as an unchecked
                    // RestClientException with status 500.
                    throw new RestClientException("An unexpected IO error occurred. Reason: " + e.getMessage(), HttpStatus.SC_INTERNAL_SERVER_ERROR);
                }
            }
        }
        logInContext(builder.toString());
    }

    /**
     * Headers only: the body may not have arrived yet, so AsyncTraceResponseConsumer logs it once
     * decoding completes.
     */
    public void logResponse(HttpResponse response, long requestId)
    {
        StringBuilder builder = generateResponseHeader(response, requestId);
        logInContext(builder.toString());
    }

    /**
     * Used by both the request path and the response consumer, so every async entry is masked the
     * same way.
     */
    public void logInContext(String message)
    {
        if (logger.isTraceEnabled())
        {
            String messageWithoutSensibleData = obfuscateSensibleData(message);
            ArtifactAwareLogger.logInContext(messageWithoutSensibleData, Level.TRACE, logger, appClassLoader);
        }
    }

    private String obfuscateSensibleData(String message)
    {
        // Matches everything up to the next "&" or whitespace, e.g. "client_secret=abc123&x=1"
        // becomes "client_secret=XXXXXXXXXXXXXXXX&x=1". The fixed mask also hides the secret's
        // length.
        return message.replaceAll("client_secret=[^&\\s]+", OBFUSCATED_CLIENT_SECRET);
    }

    /**
     * The context must be the one passed to process(HttpRequest, ...), since the consumer reads
     * REQUEST_ID from it to number the body entry.
     */
    public AsyncTraceResponseConsumer createResponseConsumer(final HttpContext context)
    {
        return new AsyncTraceResponseConsumer(this, context);
    }

}
