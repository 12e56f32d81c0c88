package com.ralnevan.start;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: runs the app in its host, Robolectric, with the stand-in server in this process,
 * then performs the steps of the file that the setting start.steps names, one a line (blank lines
 * and lines starting with # are skipped), and prints the screen after each.
 * <pre>mvn test -Dtest=Start -Dstart.steps=examples/new-user.steps</pre>
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void run() throws Exception {
        Device device = Device.launch(System.out);
        for (String line : Files.readAllLines(Paths.get(System.getProperty("start.steps")), StandardCharsets.UTF_8)) {
            if (!line.trim().isEmpty() && !line.startsWith("#")) {
                device.step(line);
            }
        }
    }
}
