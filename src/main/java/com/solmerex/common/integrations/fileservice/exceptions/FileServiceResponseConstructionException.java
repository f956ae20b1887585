/*
 * A RuntimeException subclass whose constructors only forward message and cause. Throwing it
 * requires no throws clause, and catching it is optional for callers.
 */
package com.solmerex.common.integrations.fileservice.exceptions;

public class FileServiceResponseConstructionException extends RuntimeException {

    public FileServiceResponseConstructionException() {
        super();
    }

    public FileServiceResponseConstructionException(String message) {
        super(message);
    }

    public FileServiceResponseConstructionException(String message, Throwable cause) {
        super(message, cause);
    }

    public FileServiceResponseConstructionException(Throwable cause) {
        super(cause);
    }
}
