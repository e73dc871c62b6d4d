package nl.daldevio.android.kitchen;

import org.junit.runner.JUnitCore;
import org.junit.runner.Request;
import org.junit.runner.Result;

/**
 * Starts the app: Robolectric runs only inside JUnit, so this runs {@link AppProgram} through JUnitCore. Commands are
 * read from standard input, one a line (see README.md).
 */
public final class StartProgram {

    private StartProgram() {
    }

    public static void main(String[] args) {
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        Result result = new JUnitCore().run(Request.method(AppProgram.class, "run"));
        result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}
