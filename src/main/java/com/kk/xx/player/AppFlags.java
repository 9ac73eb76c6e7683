/*
 * Holds one global switch, forceAvformatDemux, which starts out true.
 */
package com.kk.xx.player;

public class AppFlags {
    public static boolean forceAvformatDemux = true;
}
