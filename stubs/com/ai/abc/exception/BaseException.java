// Stand-in for the framework's BaseException, which no package registry serves: the plain
// runtime exception with a message that DateTimeUtils throws.
package com.ai.abc.exception;

public class BaseException extends RuntimeException {

    public BaseException(String message) {
        super(message);
    }
}
