/*
 * Checks that the app starts as AIRAppEntry and that every extension AirHost loads through its
 * MyExtension gets that same activity. It also checks the dependency-only extensions: which ones
 * expose "command", and that each one's MainActivity opens with a single view in its content
 * frame.
 */
package com.meldarix.storygame;

import android.app.Activity;
import android.view.ViewGroup;

import com.adobe.fre.FREContext;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    /**
     * These are package suffixes under com.zalvolio.dependency. WITH_COMMAND must name exactly
     * those whose context registers "command", because the second test compares in both
     * directions.
     */
    private static final String[] DEPENDENCIES = {"flags", "firebase.auth", "firebase.storage",
            "firebase.firestore", "firebase.dynamicLinks", "firebase.addons.squareup",
            "firebase.addons.firestore", "firebase.database.collection"};
    private static final String[] WITH_COMMAND = {"firebase.storage", "firebase.firestore",
            "firebase.dynamicLinks", "firebase.addons.squareup", "firebase.addons.firestore"};

    @Test
    public void appEntryIsTheActivityTheExtensionsGet() throws Exception {
        AirHost host = new AirHost();
        for (String name : new String[]{"firebase.auth", "firebase.firestore", "firebase.storage", "dependency.flags"}) {
            FREContext context = host.load(name);
            assertSame(host.activity, context.getActivity());
        }
        assertTrue(host.activity instanceof AIRAppEntry);
    }

    @Test
    public void dependencyExtensionsAnswerAsTheirAirCommandSays() throws Exception {
        AirHost host = new AirHost();
        for (String name : DEPENDENCIES) {
            FREContext context = host.load("dependency." + name);
            boolean hasCommand = java.util.Arrays.asList(WITH_COMMAND).contains(name);
            assertEquals(name, hasCommand, context.getFunctions().containsKey("command"));
            // Any string will do as the command name here; the test only expects a null return
            // from the call.
            if (hasCommand) assertNull(host.call("dependency." + name, "anything"));
        }
    }

    @Test
    public void dependencyMainActivitiesOpenWithTheirLayout() throws Exception {
        for (String name : DEPENDENCIES) {
            Class<? extends Activity> type = Class.forName("com.zalvolio.dependency." + name + ".MainActivity")
                    .asSubclass(Activity.class);
            Activity activity = Robolectric.buildActivity(type).setup().get();
            ViewGroup content = activity.findViewById(android.R.id.content);
            // Exactly one child in android.R.id.content means one root layout was set as the
            // content view.
            assertEquals(name, 1, content.getChildCount());
        }
    }
}
