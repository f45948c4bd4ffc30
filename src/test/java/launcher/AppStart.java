package launcher;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app: `mvn -q test -Dtest=AppStart [-Dcalls=calls.txt]`. With a calls file, runs it line by line.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test
    public void start() throws Exception {
        Launcher app = Launcher.start();
        System.out.println("started: " + app.activity().getClass().getName());
        String calls = System.getProperty("calls");
        if (calls != null && !calls.isEmpty()) {
            app.runAll(new String(Files.readAllBytes(Paths.get(calls)), StandardCharsets.UTF_8));
        }
    }
}
