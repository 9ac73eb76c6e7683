package com.kk.xx.files;

/** Texts of the file selector, set from resources by AppInitializer. */
public class FileSelectorStrings {
    public static String selectFile = "";
    public static String selectDir = "";
    public static String storeInner = "";
    public static String storeOuter = "";
    public static String storeUsb = "";
    public static String storeDevices = "";
}
