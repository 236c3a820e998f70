/*
 * Checks that the timer connects using a settings file, then switches ports when a new config is
 * published: the first port is released and the manager keeps the new config object.
 */
package com.dormerix.timer.auto_timing;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.dormerix.timer.Main;
import com.dormerix.timer.state.GlobalState;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

/** Alone in its JVM: it publishes on the one GlobalState's config bus. */
class ConnectTest extends TimerTestBase {

    @Test
    void connectsFromTheSettingsFileThenToATypedPort() throws IOException {
        Station first = new Station();
        Path settings = tempDir.resolve("auto-timing.json");
        // The settings name the first station's port, a 4 s sign delay and one display, D1, in the
        // FINISH role.
        Files.writeString(settings, "{\"portPath\": \"" + first.path + "\", \"signDelaySeconds\": 4,"
                + " \"displayConfig\": {\"displays\": [{\"displayId\": \"D1\", \"role\": \"FINISH\"}]}}");
        config = Main.readSettings(settings);
        assertEquals(DisplayConfig.DisplayRole.FINISH, config.displayConfig.displays.get(0).role);
        start();
        // The handshake is expected in this order, with the sign delay sent as whole seconds.
        first.expect("QUERY_STATUS");
        first.expect("GET_VERSION");
        first.expect("SET_SIGN_DELAY:4");
        waitFor(() -> label("timerStatus").equals("Timer connected"));

        station = new Station();
        AutoTimingConfig typed = Main.readSettings(settings);
        typed.portPath = station.path;
        // Both steps run on the FX thread; publishing on timingConfigEventBus is what replaces the
        // config in use.
        fx(() -> {
            GlobalState.getInstance().autoTimingConfig = typed;
            GlobalState.getInstance().timingConfigEventBus.publish(typed);
        });
        station.expect("QUERY_STATUS");
        first.process.destroy();
        // Once the switch is done, no open port is held for the first path.
        assertNull(PortHolder.getInstance().get(first.path));
        assertSame(typed, manager.getTimingConfig());
        waitFor(() -> label("timerStatus").equals("Timer connected"));
    }
}
