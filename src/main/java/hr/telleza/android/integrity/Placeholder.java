package hr.telleza.android.integrity;

public class Placeholder {

    public Placeholder() {

    }

    public void fail() {
        throw new Error();
    }
}
