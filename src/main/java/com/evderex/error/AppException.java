/*
 * Checked exception that carries only an optional detail message.
 */
package com.evderex.error;

public class AppException extends Exception {

    public AppException() {
    }

    public AppException(String detailMessage) {
        super(detailMessage);
    }

}
