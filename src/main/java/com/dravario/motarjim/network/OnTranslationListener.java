/*
 * Callback that receives the translated text, or is told that translation failed.
 */
package com.dravario.motarjim.network;

public abstract class OnTranslationListener {

    abstract public void onResult(String s);
    abstract public void onFail();
}
