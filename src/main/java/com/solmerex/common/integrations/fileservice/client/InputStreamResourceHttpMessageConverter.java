/*
 * Lets Spring's HTTP message conversion move InputStreamResource bodies in both directions without
 * buffering them. Reading wraps the response's body stream directly, and writing copies the
 * resource's stream into the request body. The length override keeps the converter from declaring
 * a body size.
 */
package com.solmerex.common.integrations.fileservice.client;

import java.io.IOException;

import org.springframework.core.io.InputStreamResource;
import org.springframework.http.HttpInputMessage;
import org.springframework.http.HttpOutputMessage;
import org.springframework.http.MediaType;
import org.springframework.http.converter.AbstractHttpMessageConverter;
import org.springframework.http.converter.HttpMessageNotReadableException;
import org.springframework.http.converter.HttpMessageNotWritableException;
import org.springframework.util.StreamUtils;

/**
 * Reads and writes {@link InputStreamResource} bodies as streams, without
 * reporting a content length.
 */
public class InputStreamResourceHttpMessageConverter
        extends AbstractHttpMessageConverter<InputStreamResource> {

    public InputStreamResourceHttpMessageConverter() {
        // The first media type, octet-stream, is the default Content-Type when writing. ALL lets
        // the converter read responses of any declared type.
        super(MediaType.APPLICATION_OCTET_STREAM, MediaType.ALL);
    }

    public boolean supports(Class<?> clazz) {
        // This is an exact class comparison, so subclasses of InputStreamResource are not handled
        // by this converter.
        return InputStreamResource.class == clazz;
    }

    protected InputStreamResource readInternal(
            Class<? extends InputStreamResource> clazz,
            HttpInputMessage inputMessage)
            throws IOException, HttpMessageNotReadableException {
        // The live body stream is wrapped rather than read into memory, so large downloads are not
        // held in full.
        return new InputStreamResource(inputMessage.getBody());
    }

    protected void writeInternal(InputStreamResource inputStreamResource,
                                 HttpOutputMessage outputMessage)
            throws IOException, HttpMessageNotWritableException {
        // StreamUtils.copy leaves both the source and target streams open.
        StreamUtils.copy(inputStreamResource.getInputStream(),
                         outputMessage.getBody());
    }

    protected Long getContentLength(InputStreamResource inputStreamResource,
                                    MediaType contentType)
            throws IOException {
        // A negative length stops AbstractHttpMessageConverter from setting a Content-Length
        // header.
        return -1L;
    }
}
