/*
 * Buffers an asynchronous response body and logs it once the decoder reports completion. The log
 * goes through the AsyncTraceInterceptor that created this consumer. The entry carries the number
 * that interceptor stored under REQUEST_ID in the shared context.
 */
package com.garletia.httpclient;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.nio.ContentDecoder;
import org.apache.http.nio.IOControl;
import org.apache.http.nio.protocol.BasicAsyncResponseConsumer;
import org.apache.http.protocol.HttpContext;

public class AsyncTraceResponseConsumer extends BasicAsyncResponseConsumer
{

    private final AsyncTraceInterceptor traceInterceptor;
    private final HttpContext context;

    public AsyncTraceResponseConsumer(AsyncTraceInterceptor traceInterceptor, final HttpContext context)
    {
        this.traceInterceptor = traceInterceptor;
        this.context = context;
    }

    @Override
    protected void onContentReceived(ContentDecoder decoder, IOControl ioctrl) throws IOException
    {
        super.onContentReceived(decoder, ioctrl);

        // Earlier chunks are only buffered by the superclass, so the body is logged once, in one
        // piece.
        if (decoder.isCompleted())
        {
            // Response is read all
            if (this.traceInterceptor.isTraceEnabled())
            {
                // buildResponseEntity reads this buffered entity and replaces it with a
                // WrappedEntity over the same bytes.
                final HttpResponse response = super.buildResult(this.context);
                Object requestId = this.context.getAttribute(TraceInterceptor.REQUEST_ID);
                // No id means the request was processed while tracing was off, so there is no
                // entry to match.
                if (requestId != null)
                {
                    traceInterceptor.logInContext(TraceInterceptor.buildResponseEntity(response, (Long) requestId) + "\n");
                }

            }
        }
    }
}
