// Stand-in for libaums' server.http.UsbFileProvider (not in libaums 0.5.5): maps a request path to a file on the stick.
package com.github.mjdev.libaums.server.http;

import com.github.mjdev.libaums.fs.UsbFile;

import java.io.IOException;

public interface UsbFileProvider {
    UsbFile determineFileToServe(String path) throws IOException;
}
