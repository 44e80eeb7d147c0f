/*
 * Logs HTTP requests and responses at TRACE level. Each traced request gets a number from a shared
 * counter, stored in the HttpContext so its response entry carries the same number. Request bodies
 * are captured by wrapping the entity in LoggingEntity. The entry is then logged only when the
 * body is written and the tee stream is closed. Response bodies are read fully into memory,
 * logged, and then put back as a WrappedEntity so the caller can still read them. The static
 * helpers are shared with the async subclass and its response consumer.
 */
package com.garletia.httpclient;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.commons.io.IOUtils;
import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpException;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpRequestWrapper;
import org.apache.http.entity.HttpEntityWrapper;
import org.apache.http.impl.client.RequestWrapper;
import org.apache.http.protocol.HttpContext;
import org.apache.logging.log4j.Logger;

/*
 * Interceptor that traces all HTTP requests and responses.
 */
public class TraceInterceptor implements HttpRequestResponseInterceptor
{

    /**
     * Context key linking a response to its request number; AsyncTraceResponseConsumer reads it as
     * well.
     */
    public static final String REQUEST_ID = "request_id";
    protected final Logger logger;

    public TraceInterceptor(Logger logger)
    {
        this.logger = logger;
    }

    /**
     * One counter per interceptor, shared across threads; incrementAndGet hands out distinct
     * numbers starting at 1.
     */
    private AtomicLong requestNumberSequence = new AtomicLong();

    @Override
    public void process(HttpRequest httpRequest, HttpContext httpContext) throws HttpException, IOException
    {
        if (logger.isTraceEnabled())
        {
            // A number is assigned only when TRACE is on, which is why the response side checks
            // for a missing id.
            long requestId = requestNumberSequence.incrementAndGet();
            httpContext.setAttribute(REQUEST_ID, requestId);
            logRequest(httpRequest, requestId);
        }
    }

    @Override
    public void process(HttpResponse httpResponse, HttpContext httpContext) throws HttpException, IOException
    {
        // Skips responses whose request was processed while TRACE was off, for example after the
        // level changed mid-exchange.
        if (logger.isTraceEnabled() && httpContext.getAttribute(REQUEST_ID) != null)
        {
            // The id was stored as a boxed long, so the cast back to Long matches.
            long requestId = (Long) httpContext.getAttribute(REQUEST_ID);
            logResponse(httpResponse, requestId);
        }
    }

    protected void logRequest(HttpRequest request, long requestId)
    {
        StringBuilder builder = generateRequestHeader(request, requestId);
        // For entity-enclosing requests, nothing is logged here; the entry is written later by
        // LoggingOutputStream.close.
        if (request instanceof HttpEntityEnclosingRequest)
        {
            HttpEntityEnclosingRequest entityEnclosingRequest = (HttpEntityEnclosingRequest) request;
            // In some cases, the entity might not have been set
            if (entityEnclosingRequest.getEntity() != null)
            {
                // Wrap the entity so its body is captured and logged once it has been written
                entityEnclosingRequest.setEntity(new LoggingEntity(entityEnclosingRequest.getEntity(), builder, requestId));
            }
        }
        else
        {
            // Requests without a body have nothing more to wait for, so they are logged
            // immediately.
            logger.trace(builder.toString());
        }
    }

    protected StringBuilder generateRequestHeader(HttpRequest request, long requestId)
    {
        StringBuilder builder = new StringBuilder();

        // For a plain GET to /items numbered 3, the first line reads "REQUEST #3: GET /items",
        // followed by one "Name: value" line per header.
        builder.append("\n").append("REQUEST #" + requestId).append(": ").append(getUrl(request)).append("\n");

        for (Header header : request.getAllHeaders())
        {
            builder.append(header.getName()).append(": ").append(header.getValue()).append("\n");
        }
        return builder;
    }

    private String getUrl(HttpRequest request)
    {
        // Wrapped requests are logged through their original request, so the entry shows what the
        // caller built rather than the wrapper's request line.
        if (HttpRequestWrapper.class.isAssignableFrom(request.getClass()))
        {
            return ((HttpRequestWrapper) request).getOriginal().toString();
        }
        else if (RequestWrapper.class.isAssignableFrom(request.getClass()))
        {
            return ((RequestWrapper) request).getOriginal().toString();
        }
        else
        {
            return request.getRequestLine().getMethod() + " " + request.getRequestLine().getUri();
        }
    }

    /**
     * The synchronous path logs headers and body together in one entry.
     */
    protected void logResponse(HttpResponse response, long requestId)
    {
        StringBuilder builder = generateResponseHeader(response, requestId);
        builder.append(buildResponseEntity(response, requestId));
        logger.trace(builder.toString());
    }

    public static StringBuilder generateResponseHeader(HttpResponse response, long requestId)
    {
        StringBuilder builder = new StringBuilder();
        // For status 200 numbered 3, the entry starts "RESPONSE #3: Status Code: 200".
        builder.append("\n").append("RESPONSE #" + requestId).append(": ").append("Status Code: ").append(Integer.toString(response.getStatusLine().getStatusCode())).append("\n");

        for (Header header : response.getAllHeaders())
        {
            builder.append(header.getName()).append(": ").append(header.getValue()).append("\n");
        }

        // A blank line separates the headers from any body text appended after them.
        builder.append("\n");
        return builder;
    }

    public static String buildResponseEntity(HttpResponse response, long requestId) {
        StringBuilder builder = new StringBuilder();
        try {
            // Entities without a Content-Type are skipped entirely, and their body is never read.
            if (response.getEntity() != null && response.getEntity().getContentType() != null ) {
                InputStream contentInputStream = null;
                try {
                    contentInputStream = response.getEntity().getContent();
                } catch (Exception e) {
                    // Ignored; the payload is reported as unknown below.
                }
                // The body could not be opened, so only a placeholder line is logged.
                if (contentInputStream == null) {
                    builder.append("Unknown payload ").append("\n");
                } else {
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    // We preserve the body
                    IOUtils.copy(contentInputStream, out);
                    // The whole body is now held in memory, so a large response costs its full
                    // size here.
                    final byte[] responseEntity = out.toByteArray();
                    printEntity(builder, responseEntity, requestId);
                    // We have consumed the stream and need to replace it with a new one
                    // in order to preserve the original entity.
                    response.setEntity(new WrappedEntity(response.getEntity(), new ByteArrayInputStream(responseEntity)));
                }
            }
        } catch (IOException e) {
            // Copy failures surface as an unchecked RestClientException with status 500.
            throw new RestClientException("An unexpected IO error occurred. Reason: " + e.getMessage(), HttpStatus.SC_INTERNAL_SERVER_ERROR);
        }
        return builder.toString();
    }

    /**
     * Holds the request's header builder, so the body is appended to that same entry when writing
     * finishes.
     */
    private class LoggingEntity extends HttpEntityWrapper {
        private final StringBuilder builder;
        private final long requestId;

        public LoggingEntity(HttpEntity entity, StringBuilder builder, long requestId) {
            super(entity);
            this.builder = builder;
            this.requestId = requestId;
        }

        @Override
        public void writeTo(OutputStream outputStream) throws IOException {
            // Every byte the entity writes passes through the tee below. HttpClient closes only its
            // own stream, so the tee is closed here to log the entry once the body is written.
            LoggingOutputStream loggingOutputStream = new LoggingOutputStream(outputStream, builder, requestId);
            super.writeTo(loggingOutputStream);
            loggingOutputStream.close();
        }
    }

    private final class LoggingOutputStream extends OutputStream
    {
        private final OutputStream out;
        /**
         * Keeps a copy of every byte passed through, for logging at close.
         */
        private final ByteArrayOutputStream baos = new ByteArrayOutputStream();
        private final StringBuilder b;
        private final long requestId;

        LoggingOutputStream(OutputStream out, StringBuilder b, long requestId)
        {
            this.out = out;
            this.b = b;
            this.requestId = requestId;
        }

        /**
         * Each write goes to the copy first and then to the real stream, so the log matches what
         * was sent.
         */
        public void write(byte[] b) throws IOException
        {
            baos.write(b);
            out.write(b);
        }

        public void write(byte[] b, int off, int len) throws IOException
        {
            baos.write(b, off, len);
            out.write(b, off, len);
        }

        public void write(int b) throws IOException
        {
            baos.write(b);
            out.write(b);
        }

        /**
         * Appends the captured body to the header text, logs the finished entry, then closes the
         * real stream.
         */
        public void close() throws IOException
        {
            printEntity(b, baos.toByteArray(), requestId);
            logger.trace(b.toString());
            out.close();
        }
    }

    /**
     * An empty body appends nothing. Otherwise it appends the body decoded with the platform
     * default charset, for example "\nRESPONSE BODY #3: {...}\n".
     */
    public static void printEntity(StringBuilder b, byte[] entity, long requestId) throws IOException
    {
        if (entity.length == 0)
        {
            return;
        }
        b.append("\n").append("RESPONSE BODY #" + requestId).append(": ").append(new String(entity)).append("\n");
    }

    /**
     * Keeps the original entity's metadata, such as content type and length, but serves content
     * from the given stream. getContent returns the same stream instance on every call, so the
     * buffered bytes can be read through only once.
     */
    public static class WrappedEntity extends HttpEntityWrapper {

        private InputStream inputStream;

        public WrappedEntity(HttpEntity entity, InputStream inputStream) {
            super(entity);
            this.inputStream = inputStream;
        }

        public InputStream getContent() throws IOException {
            return inputStream;
        }
    }

    /**
     * Lets AsyncTraceResponseConsumer skip buffering work when TRACE is off.
     */
    public boolean isTraceEnabled()
    {
        return logger.isTraceEnabled();
    }
}
