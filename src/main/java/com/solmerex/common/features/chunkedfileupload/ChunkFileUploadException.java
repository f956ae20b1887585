/*
 * Unchecked exception for failures in the chunked upload flow, so errors can leave interceptor
 * callbacks and lambdas without being declared.
 */
package com.solmerex.common.features.chunkedfileupload;

/**
 * An exception thrown when a chunked file upload fails.
 */
public class ChunkFileUploadException extends RuntimeException {

    public ChunkFileUploadException() {
    }

    public ChunkFileUploadException(String message) {
        super(message);
    }

    public ChunkFileUploadException(String message, Throwable cause) {
        super(message, cause);
    }

    public ChunkFileUploadException(Throwable cause) {
        super(cause);
    }
}
