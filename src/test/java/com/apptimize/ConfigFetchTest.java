/*
 * Drives real HTTP fetches against the local ConfigServer and checks their effect on a TestStore.
 * Port 0 lets the system choose a free port, which url reports, and Runnable::run makes each fetch
 * finish before the next line runs.
 */
package com.apptimize;

import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.nio.file.Paths;

import stubs.ConfigServer;

@RunWith(RobolectricTestRunner.class)
public class ConfigFetchTest {
    private final ConfigServer server;
    private final EventStore events = new EventStore();
    private final TestStore store = new TestStore(events);

    public ConfigFetchTest() throws Exception {
        server = new ConfigServer(0, Paths.get("stubs/configs"));
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void fetchedConfigDrivesTheTests() {
        // The store is filled synchronously here, before the core is built over it.
        new ConfigFetcher("demo-app", Runnable::run).fetch(server.url(), store);
        ApptimizeCore core = new ApptimizeCore(store, events, new SdkConfig(new Settings(), new ErrorReporter()),
                RuntimeEnvironment.getApplication(), "demo-app", new CacheHolder(), new CacheHolder(), new ApptimizeOptions());
        ApptimizeCoreTest.ran.clear();
        core.runTest("checkout", new ApptimizeCoreTest.Checkout());
        assertEquals("variation1", ApptimizeCoreTest.ran.get(0));
        assertEquals("blue", core.getVariableValue(new ApptimizeVar<>("buttonColor", "string", null, "red")));
    }

    @Test
    public void failedFetchReachesTheFailureCallAndLeavesTheStore() {
        String url = server.url();
        // The unknown key gets a 404, and the fetch after stop cannot connect; each failure logs
        // once under TestStore's tag.
        new ConfigFetcher("unknown-app", Runnable::run).fetch(url, store);
        server.stop();
        new ConfigFetcher("demo-app", Runnable::run).fetch(url, store);
        assertEquals(2, ShadowLog.getLogsForTag("TestStore").size());
        // Neither failure reaches onFetched, so the store keeps no tests and no snapshots.
        assertTrue(store.getTestInfos().isEmpty());
        assertTrue(store.getTrackedAttributes().isEmpty());
    }
}
