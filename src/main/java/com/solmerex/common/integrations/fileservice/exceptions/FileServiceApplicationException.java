/*
 * An unchecked exception, so callers need neither declare nor catch it. Its four constructors pass
 * the message and cause straight to RuntimeException.
 */
package com.solmerex.common.integrations.fileservice.exceptions;

public class FileServiceApplicationException extends RuntimeException {

    public FileServiceApplicationException() {
        super();
    }

    public FileServiceApplicationException(String message) {
        super(message);
    }

    public FileServiceApplicationException(String message, Throwable cause) {
        super(message, cause);
    }

    public FileServiceApplicationException(Throwable cause) {
        super(cause);
    }
}
