package com.meldarix.storygame;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * The example: starts the app and runs the calls in the file named by -Dcalls, one JSON array a
 * line: extension name, command, then its arguments. Prints each return value and each status
 * event as it arrives. Run it with: mvn test -Dtest=RunCalls -Dcalls=examples/calls.txt
 */
@RunWith(RobolectricTestRunner.class)
public class RunCalls {

    @Test
    public void run() throws Exception {
        AirHost host = new AirHost(event -> System.out.println("  event " + event));
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")))) {
            if (line.trim().isEmpty() || line.startsWith("#")) continue;
            JSONArray call = new JSONArray(line);
            Object[] args = new Object[call.length() - 1];
            for (int i = 1; i < call.length(); i++) args[i - 1] = call.get(i);
            System.out.println("call " + line);
            System.out.println("  returned " + host.invoke(call.getString(0), args));
            host.settle();
        }
    }
}
