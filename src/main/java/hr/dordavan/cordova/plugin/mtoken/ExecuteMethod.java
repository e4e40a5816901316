package hr.dordavan.cordova.plugin.mtoken;

import java.io.IOException;

import org.json.JSONException;

/*
Action that may throw JSONException or IOException
 */
@FunctionalInterface
public interface ExecuteMethod {
    /**
     * A single abstract method, so a lambda can throw these checked exceptions to the caller
     * without wrapping them.
     */
    void execute() throws JSONException, IOException;
}
