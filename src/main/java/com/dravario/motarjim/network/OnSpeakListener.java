/*
 * Callback told when spoken playback finishes or fails.
 */
package com.dravario.motarjim.network;

public abstract class OnSpeakListener {

    abstract public void onComplete();
    abstract public void onFail();
}
