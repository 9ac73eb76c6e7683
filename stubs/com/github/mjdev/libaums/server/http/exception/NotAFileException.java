// Stand-in for libaums' server.http.exception.NotAFileException (not in libaums 0.5.5): a request named a directory.
package com.github.mjdev.libaums.server.http.exception;

import java.io.IOException;

public class NotAFileException extends IOException {
    public NotAFileException() {
        super("Requested file is a directory");
    }
}
