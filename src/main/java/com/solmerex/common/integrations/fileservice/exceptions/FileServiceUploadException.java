/*
 * An unchecked exception type. Each of its four constructors delegates unchanged to the matching
 * RuntimeException constructor.
 */
package com.solmerex.common.integrations.fileservice.exceptions;

public class FileServiceUploadException extends RuntimeException {

    public FileServiceUploadException() {
        super();
    }

    public FileServiceUploadException(String message) {
        super(message);
    }

    public FileServiceUploadException(String message, Throwable cause) {
        super(message, cause);
    }

    public FileServiceUploadException(Throwable cause) {
        super(cause);
    }
}
