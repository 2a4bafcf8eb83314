/*
 * Walks through the library end to end and prints each result. It serves the demo-app config
 * locally and fetches it into a TestStore. It then runs a test, reads three variables, and tracks
 * an event, an attribute and a user through ApptimizeCore.
 */
package com.apptimize;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;
import java.util.Map;

import stubs.ConfigServer;

// The library's example; run it with: mvn -B -q test -Dtest=Example -Dsurefire.failIfNoSpecifiedTests=false
@RunWith(RobolectricTestRunner.class)
public class Example {
    public static class CheckoutTest extends ApptimizeTest {
        public void baseline() {
            System.out.println("checkout ran: baseline");
        }

        public void variation1() {
            System.out.println("checkout ran: variation1");
        }
    }

    @Test
    public void run() throws Exception {
        ConfigServer server = new ConfigServer(0, java.nio.file.Paths.get("stubs/configs"));
        EventStore events = new EventStore();
        TestStore store = new TestStore(events);
        ApptimizeCore core = new ApptimizeCore(store, events, new SdkConfig(new Settings(), new ErrorReporter()),
                RuntimeEnvironment.getApplication(), "demo-app", new CacheHolder(), new CacheHolder(), new ApptimizeOptions());
        // The fetch uses the core's own app key, and the synchronous executor fills the store
        // before the server is stopped.
        new ConfigFetcher(core.getAppKey(), Runnable::run).fetch(server.url(), store);
        server.stop();

        // Added before runTest so that the checkout run is printed with first run true.
        core.addExperimentListener((test, variant, firstRun) ->
                System.out.println("listener: " + test + " ran " + variant + ", first run " + firstRun));
        System.out.println("runTest returned " + core.runTest("checkout", new CheckoutTest()));
        System.out.println("buttonColor = " + core.getVariableValue(new ApptimizeVar<>("buttonColor", "string", null, "red")));
        System.out.println("maxItems = " + core.getVariableValue(new ApptimizeVar<>("maxItems", "int", null, 10)));
        // mode passes the enum type Mode, which must match the fetched enum type for the fetched
        // value to show.
        System.out.println("mode = " + core.getVariableValue(new ApptimizeVar<>("mode", "string", "Mode", "SLOW")));

        core.trackEvent("purchase", new EventInfo(), Collections.singletonMap("total", 42));
        // getEventStore is read here to show what trackEvent stored.
        EventStore.Event event = core.getEventStore().getEvents().get(0);
        System.out.println("tracked event " + event.name + " " + event.attributes);
        core.setAttribute("color", "blue");
        // Lists every snapshot: the one from the fetch and the one made after color was set.
        for (Map.Entry<Long, Map<String, Object>> entry : core.getTrackedAttributes().entrySet()) {
            System.out.println("attributes at " + entry.getKey() + ": " + entry.getValue());
        }
        UserIdentity user = new UserIdentity("user-1");
        core.setUserAttribute(user, "age", 30);
        core.trackUser(user);
        System.out.println("user " + core.getUserId() + " attributes " + core.getUserAttributes(user));
    }
}
