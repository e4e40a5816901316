/*
 * Base for per-action handlers. The factory fills the package-private fields, then run() calls the
 * subclass's execute() and turns any Exception into callbackContext.error("Unexpected error").
 */
package hr.dordavan.cordova.plugin.mtoken.request;

import android.content.Context;

import hr.dordavan.cordova.plugin.mtoken.ExecuteMethod;
import hr.dordavan.cordova.plugin.mtoken.MTokenCordovaPlugin;

import java.io.IOException;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.json.JSONArray;
import org.json.JSONException;

/**
 * Parent class for RequestRunnables that handle callbacks from Cordova plugin
 */
public abstract class RequestRunnable implements Runnable {

    /**
     * Set by RequestRunnableFactory right after reflective creation rather than through a
     * constructor, so they stay null on an instance built any other way.
     */
    Context context;
    CallbackContext callbackContext;
    CordovaInterface cordova;
    MTokenCordovaPlugin plugin;
    JSONArray args;

    public abstract void execute() throws JSONException, IOException;

    private void executeAndCatch(ExecuteMethod executeMethod) {
        try {
            executeMethod.execute();
        } catch (Exception e) {
            // Catches Exception rather than Throwable, so Errors still propagate, and the
            // exception detail is not passed to the callback.
            callbackContext.error("Unexpected error");
        }
    }

    @Override
    public void run() {
        executeAndCatch(this::execute);

    }
}
