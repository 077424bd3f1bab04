/*
 * Callback for a sound download: onComplete receives the saved file, and onFail covers any
 * failure.
 */
package com.dravario.motarjim.network;

import java.io.File;

public abstract class OnSoundDownloadListener {

    abstract public void onFail();

    abstract public void onComplete(File f);
}
