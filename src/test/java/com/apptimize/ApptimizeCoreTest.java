/*
 * Exercises ApptimizeCore over a TestStore and EventStore it shares with the test, so asserts can
 * read the stores and caches directly. Before each test, the stores are filled from the demo-app
 * config file. The cases cover running tests by fetched variant or by method name, reading
 * variables with type checks, tracking events, attributes and users, the property helpers, and
 * clearing both caches. JUnit makes a new instance per test, so the stores start empty each time,
 * while the static ran list is cleared in the @Before method.
 */
package com.apptimize;

import static java.util.Arrays.asList;
import static org.junit.Assert.*;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

@RunWith(RobolectricTestRunner.class)
public class ApptimizeCoreTest {
    private final EventStore events = new EventStore();
    private final TestStore store = new TestStore(events);
    private final CacheHolder memoryCache = new CacheHolder();
    private final CacheHolder diskCache = new CacheHolder();
    private final ApptimizeCore core = new ApptimizeCore(store, events, new SdkConfig(new Settings(), new ErrorReporter()),
            RuntimeEnvironment.getApplication(), "demo-app", memoryCache, diskCache, new ApptimizeOptions());
    /**
     * Static so that Checkout, a static nested class, can record its runs; ConfigFetchTest reads
     * it too.
     */
    static final List<String> ran = new ArrayList<>();

    public static class Checkout extends ApptimizeTest {
        public void baseline() {
            ran.add("baseline");
        }

        public void variation1() {
            ran.add("variation1");
        }

        /**
         * Throws so that the exception runNamedTest returns can be checked.
         */
        public void variation2() {
            throw new IllegalStateException("variation2");
        }
    }

    @Before
    public void fetchConfig() throws Exception {
        ran.clear();
        // The path is read relative to the working directory, and onFetched is called directly,
        // with no server.
        store.onFetched(new JsonConfig(new JSONObject(Files.readString(Paths.get("stubs/configs/demo-app.json")))));
    }

    @Test
    public void runTestRunsFetchedVariantAndTellsParticipation() {
        List<String> runs = new ArrayList<>();
        core.addExperimentListener((test, variant, firstRun) -> runs.add(test + "/" + variant + "/" + firstRun));
        // null means the variant method ran without throwing; both calls run variation1, the
        // method the config gives checkout.
        assertNull(core.runTest("checkout", new Checkout()));
        assertNull(core.runTest("checkout", new Checkout()));
        assertEquals(asList("variation1", "variation1"), ran);
        assertTrue(core.getTestInfos().get("checkout").hasParticipated());
        // buttonColor is fetched but never read here, so it stays unparticipated.
        assertFalse(core.getTestInfos().get("buttonColor").hasParticipated());
        // The first run reports firstRun true, and the second reports false.
        assertEquals(asList("checkout/Variant A/true", "checkout/Variant A/false"), runs);
    }

    @Test
    public void runTestFallsBackToBaseline() {
        // An unknown test, and a subclass without the fetched method, both fall back to baseline.
        core.runTest("unknown", new Checkout());
        core.runTest("checkout", new ApptimizeTest() {
            public void baseline() {
                ran.add("lacking baseline");
            }
        });
        assertEquals(asList("baseline", "lacking baseline"), ran);
    }

    @Test
    public void runNamedTestRunsTheNamedMethodAndReturnsItsException() {
        assertNull(core.runNamedTest(new Checkout(), "variation1", "checkout"));
        assertEquals(asList("variation1"), ran);
        assertTrue(core.getTestInfos().get("checkout").hasParticipated());
        // The thrown IllegalStateException is returned, not rethrown, even under a test name the
        // config lacks.
        assertEquals("variation2", core.runNamedTest(new Checkout(), "variation2", "Second").getMessage());
    }

    @Test
    public void getVariableValueGivesFetchedValueOrDefault() {
        // buttonColor and mode give fetched values, and maxItems is expected as 5.
        assertEquals("blue", core.getVariableValue(new ApptimizeVar<>("buttonColor", "string", null, "red")));
        assertEquals("FAST", core.getVariableValue(new ApptimizeVar<>("mode", "string", "Mode", "SLOW")));
        assertEquals(5, (int) core.getVariableValue(new ApptimizeVar<>("maxItems", "int", null, 5)));
        assertEquals("red", core.getVariableValue(new ApptimizeVar<>("unknown", "string", null, "red")));
        // A type mismatch, an enum type mismatch, or an enum type on a plain variable each return
        // the default.
        assertEquals(1, (int) core.getVariableValue(new ApptimizeVar<>("buttonColor", "int", null, 1)));
        assertEquals("SLOW", core.getVariableValue(new ApptimizeVar<>("mode", "string", "Speed", "SLOW")));
        assertEquals("red", core.getVariableValue(new ApptimizeVar<>("buttonColor", "string", "Mode", "red")));
        // Reading a variable counts as participating in its test.
        assertTrue(core.getTestInfos().get("buttonColor").hasParticipated());
    }

    @Test
    public void tracksEventsAttributesAndUsers() {
        Map<String, Object> attributes = new HashMap<>();
        attributes.put("page", "cart");
        EventInfo info = new EventInfo();
        core.trackEvent("purchase", info, attributes);
        core.trackDouble("revenue", 9.5);
        // Events sit in call order; the EventInfo is stored by reference and the double is boxed
        // as data.
        assertEquals("purchase", events.getEvents().get(0).name);
        assertSame(info, events.getEvents().get(0).data);
        assertEquals(attributes, events.getEvents().get(0).attributes);
        assertEquals(9.5, events.getEvents().get(1).data);

        // This is the snapshot made by the @Before fetch, keyed by the config's timestamp.
        assertEquals("pro", core.getTrackedAttributes().get(1765843200000L).get("plan"));
        core.setAttribute("color", "red");
        core.setDouble("score", 2.5);
        core.removeAttribute("plan");
        Map<String, Object> expected = new HashMap<>();
        expected.put("color", "red");
        expected.put("score", 2.5);
        // Copied into a TreeMap so that lastEntry is the newest snapshot, which has plan removed.
        assertEquals(expected, new TreeMap<>(core.getTrackedAttributes()).lastEntry().getValue());

        UserIdentity user = new UserIdentity("u1");
        core.setUserAttribute(user, "age", 30);
        // A second UserIdentity with id u1 reaches the same attributes, because identity is by id.
        core.setUserAttributes(new UserIdentity("u1"), Map.of("city", "Oslo"));
        assertEquals(Map.of("age", 30, "city", "Oslo"), core.getUserAttributes(user));
        assertTrue(core.getUserAttributes(new UserIdentity("u2")).isEmpty());
        // No user is tracked until trackUser is called.
        assertNull(core.getUserId());
        core.trackUser(user);
        assertEquals("u1", core.getUserId());
    }

    @Test
    public void propertiesAreReadUnderTheirNames() throws Exception {
        Properties none = new Properties();
        // With nothing set, every getter gives null and the flag gives false.
        assertNull(ApptimizeCore.getDefaultProperty(none));
        assertNull(ApptimizeCore.getLegacyProperty(none));
        assertNull(ApptimizeCore.getOptionalProperty(none));
        assertNull(ApptimizeCore.getLongProperty(none));
        assertNull(ApptimizeCore.getBooleanProperty(none));
        assertFalse(ApptimizeCore.getBooleanFlag(none));

        // the names are hidden strings, which stand empty
        Properties number = new Properties();
        number.setProperty("", " 42 ");
        ApptimizeCore.validateProperties(number);
        // Values come back trimmed, so " 42 " reads as "42" and as the long 42.
        assertEquals("42", ApptimizeCore.getDefaultProperty(number));
        assertEquals("42", ApptimizeCore.getLegacyProperty(number));
        assertEquals("42", ApptimizeCore.getOptionalProperty(number));
        assertEquals("42", ApptimizeCore.getStringProperty(number));
        assertEquals(42L, (long) ApptimizeCore.getLongProperty(number));
        Properties flag = new Properties();
        flag.setProperty("", "true");
        assertTrue(ApptimizeCore.getBooleanProperty(flag));
        assertTrue(ApptimizeCore.getBooleanFlag(flag));
    }

    @Test
    public void unknownPropertyAndNonNumberThrow() {
        Properties unknown = new Properties();
        unknown.setProperty("unknown", "1");
        // Validation rejects a property name it does not know.
        assertThrows(ConfigurationException.class, () -> ApptimizeCore.validateProperties(unknown));
        Properties text = new Properties();
        text.setProperty("", "soon");
        // A non-numeric long value throws ConfigurationException rather than
        // NumberFormatException.
        assertThrows(ConfigurationException.class, () -> ApptimizeCore.getLongProperty(text));
    }

    @Test
    public void clearCacheEmptiesBothCaches() {
        memoryCache.getCache().put("a", 1);
        diskCache.getCache().put("b", 2);
        // The cache holders are shared with the core, so emptying shows through their maps.
        core.clearCache();
        assertTrue(memoryCache.getCache().isEmpty());
        assertTrue(diskCache.getCache().isEmpty());
    }
}
