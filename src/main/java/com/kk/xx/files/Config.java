package com.kk.xx.files;

/** FileSelectActivity's folder mode, passed as its "selector_request_code_key" extra; any other value picks a file. */
public class Config {
    public static final int REQUEST_DIR = 2;
}
