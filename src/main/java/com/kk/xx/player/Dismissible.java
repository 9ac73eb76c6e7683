package com.kk.xx.player;

/**
 * Callback with no arguments or result; implementers fetch any needed state themselves.
 */
public interface Dismissible {
    void onDismiss();
}
