/*
 * fail() throws java.lang.Error, which handlers catching only Exception do not stop.
 */
package hr.telleza.android.integrity;

public class FailureTrigger {

    public FailureTrigger() {

    }

    public void fail() {
        throw new Error();
    }
}
