/*
 * Checks the rules under the timing jobs: pulse debounce and duplicates, minimum time, how held
 * starts and splits are matched to cars, re-run bookkeeping, cancel limits, ignoring starts, panel
 * row keys and display formats, rejection of malformed device lines, older firmware, and a port
 * that cannot be opened. Most tests run through a connected station;
 * keepsRowKeysWhileRunsAreActive and rejectsBadPanelDiagnosticAndVersionLines build their objects
 * directly.
 */
package com.dormerix.timer.auto_timing;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dormerix.model.SplitTimeSchema;
import com.dormerix.timer.Main;
import com.dormerix.timer.objects.UIRunResult;
import com.dormerix.timer.state.EventState;

import java.util.ArrayList;
import java.util.List;

import javafx.scene.control.Label;
import javafx.stage.Window;
import org.junit.jupiter.api.Test;

/** The rules and error paths the jobs rest on. */
class RulesTest extends TimerTestBase {

    /**
     * The debounce is set after connecting. From the three START lines only two START dispositions
     * are expected, and the debounce message is the last one shown. With debounce off, two FINISH
     * lines at one device time but with different ids still give DEBOUNCED_DUPLICATE for the
     * second.
     */
    @Test
    void dropsDebouncedAndDuplicatePulses() {
        connect();
        config.debounceTimeMS = 500;
        station.send("Received: EVT:1:START:1000000:0.0",
                "Received: EVT:1:START:1000200:0.2", // inside the debounce
                "Received: EVT:1:FINISH:1000000:0.0", // same id and timestamp as a packet seen
                "Received: EVT:2:START:1001000:1.0"); // under 100 ms of host time after the last start
        waitFor(() -> dispositions("START").size() == 2);
        assertEquals("Extra start ignored - less than debounce.", fxGet(() -> label("timingMessage")));
        config.debounceTimeMS = null;
        station.send("Received: EVT:3:FINISH:1002000:0.0", "Received: EVT:4:FINISH:1002000:0.0");
        waitFor(() -> dispositions("FINISH").size() == 2);
        assertEquals(List.of("IGNORED_NO_CAR", "DEBOUNCED_DUPLICATE"), dispositions("START"));
        assertEquals(List.of("IGNORED_NO_CAR", "DEBOUNCED_DUPLICATE"), dispositions("FINISH"));
    }

    /**
     * A min time of 1000 rejects the 500 ms finish and leaves the run on course; the message shows
     * the rejected time as seconds with three decimals.
     */
    @Test
    void dropsTimesUnderTheMinimumAndFallsBackToTheLiveElapsed() {
        connect();
        config.minTimeMS = 1000;
        UIRunResult run = queue("7", "Ann");
        pulse("START", 1_000_000);
        waitState(run, "S");
        pulse("FINISH", 1_000_500);
        waitFor(() -> label("timingMessage").equals("Time 0.500 ignored - below configured min time."));
        assertEquals("S", run.getState());
        config.minTimeMS = null;
        pulse("FINISH", 1_100_000); // 100 s on the device clock, far from the live elapsed
        waitState(run, "C");
        // The second finish is 100 000 ms after the start on the device clock, yet the duration
        // must be under 10 s, so the host's live elapsed is used instead.
        assertTrue(run.getDurationMs() < 10_000);
    }

    @Test
    void handsHeldStartsToCarsInQueueOrder() {
        connect();
        pulse("START", 1_000_000);
        waitFor(() -> label("onCourse").endsWith("started: 1"));
        // The pause puts over 100 ms of host time between the two starts, so the second is not
        // dropped.
        pause(110);
        pulse("START", 1_001_000);
        waitFor(() -> label("onCourse").endsWith("started: 2"));
        UIRunResult first = queue("7", "Ann");
        UIRunResult second = queue("8", "Bob");
        // Held starts go to cars in queue order, so the finish at 1_001_500 completes the first
        // car with 1_001_500 − 1_000_000 = 1500, and the second car moves up to queue order 1.
        assertEquals(1_000_000, first.autoStartMs);
        assertEquals(1_001_000, second.autoStartMs);
        pulse("FINISH", 1_001_500);
        waitState(first, "C");
        assertEquals(1500, first.getDurationMs());
        assertEquals(1, second.getQueueOrder());
    }

    @Test
    void givesSplitsToTheEarliestCarDueAndDebouncesEachLine() {
        connect();
        UIRunResult first = queue("7", "Ann");
        UIRunResult second = queue("8", "Bob");
        pulse("START", 1_000_000);
        waitState(first, "S");
        pause(110);
        pulse("START", 1_001_000);
        waitState(second, "S");
        // SPLIT_1 at 1_002_000 goes to the first car, 2000 ms after its start; 1_003_000 on the
        // same line is dropped as a duplicate; 1_008_000 goes to the second car, 7000 ms after
        // 1_001_000; 1_014_000 finds no car still due that split.
        pulse("SPLIT_1", 1_002_000);
        pulse("SPLIT_1", 1_003_000);
        pulse("SPLIT_1", 1_008_000);
        pulse("SPLIT_1", 1_014_000);
        waitFor(() -> dispositions("SPLIT").size() == 4);
        assertEquals(List.of("APPLIED_AS_SPLIT", "DEBOUNCED_DUPLICATE", "APPLIED_AS_SPLIT", "IGNORED_NO_CAR"),
                dispositions("SPLIT"));
        assertEquals(2000, first.realSplits().get(0).getMs());
        assertEquals(7000, second.realSplits().get(0).getMs());
    }

    @Test
    void shiftsPendingReRunsToTheNewRunOnFinish() {
        connect();
        UIRunResult first = queue("7", "Ann");
        time(first, 1_000_000, 1_000_500);
        first.setPendingReRuns(2);
        pause(110);
        UIRunResult second = queue("7", "Ann");
        assertEquals(2, second.getRunNumber());
        time(second, 1_002_000, 1_002_500);
        // With two pending re-runs on run 1, timing run 2 moves them over less one, as in
        // UIRunResult.shiftPendingReRunOnNewRun: run 2 has 1, and run 1 has 0 and is no longer
        // scorable.
        assertEquals(1, second.getPendingReRuns());
        assertEquals(0, first.getPendingReRuns());
        assertFalse(first.isScorable());
    }

    @Test
    void cancelsOnlyCarsOnCourseAndRenumbersTheQueue() {
        connect("--display");
        station.expect("STATE:0");
        UIRunResult first = queue("7", "Ann");
        UIRunResult second = queue("8", "Bob");
        UIRunResult third = queue("9", "Cy");
        // Cancelling a queued car is refused. Once the first car is on course, cancelling it puts
        // it last (order 3) and the others move up to 1 and 2. The panel's cancel with the old row
        // key is then refused because that car is off course.
        fx(() -> manager.requestCancelRun(second));
        assertEquals("Cancel ignored - car is not on course", fxGet(() -> label("timingMessage")));
        pulse("START", 1_000_000);
        String row = station.expect("STATE:1|R");
        fx(() -> manager.requestCancelRun(first));
        assertEquals(List.of(3, 1, 2), List.of(first.getQueueOrder(), second.getQueueOrder(), third.getQueueOrder()));
        station.expect("STATE:0");
        station.send("BTN:CANCEL:" + row.substring(row.lastIndexOf(',') + 1));
        waitFor(() -> label("timingMessage").equals("Cancel ignored - car no longer on course"));
        station.expect("STATE:0");
    }

    /**
     * A held start with no car can be ignored, so the car queued next stays Q. After that car
     * finishes, ignoring the previous start changes nothing.
     */
    @Test
    void ignoresAHeldStartFirstAndNeverAFinishedOne() {
        connect();
        pulse("START", 1_000_000);
        waitFor(() -> label("onCourse").endsWith("started: 1"));
        fx(manager::requestIgnorePrevStart);
        assertEquals("Ignored unqueued start", fxGet(() -> label("timingMessage")));
        UIRunResult run = queue("7", "Ann");
        assertEquals("Q", run.getState());
        pause(110);
        time(run, 1_001_000, 1_001_500);
        fx(manager::requestIgnorePrevStart);
        assertEquals("NO-OP - last start has finish", fxGet(() -> label("timingMessage")));
        assertEquals("C", run.getState());
    }

    /**
     * buildSnapshot() leaves row keys off and buildSnapshot(true) adds them, 1 and 2 in queue
     * order; the comma in "Ann, Jr" becomes a space so it cannot split the row.
     */
    @Test
    void keepsRowKeysWhileRunsAreActive() {
        EventState state = new EventState(1);
        BaseStationDisplayFeed feed = new BaseStationDisplayFeed(state);
        UIRunResult first = Main.queueCar(state, "7", "Ann, Jr");
        UIRunResult second = Main.queueCar(state, "8", "Bob");
        first.setState("S");
        second.setState("S");
        assertEquals("STATE:2|R,0,#7 Ann  Jr,,|R,0,#8 Bob,,", feed.buildSnapshot());
        assertEquals("STATE:2|R,0,#7 Ann  Jr,,,1|R,0,#8 Bob,,,2", feed.buildSnapshot(true));

        first.setSplitTimes(new ArrayList<>(List.of(new SplitTimeSchema().ms(30_120).t("split"))));
        first.setDuration(83_456);
        first.setState("C");
        // Finishing frees key 1 without renumbering: the second car keeps 2 and the third gets 3.
        // The finished row shows 30_120 as 0:30.12 and 83_456 as 1:23.45, with hundredths cut
        // rather than rounded, and key 0.
        feed.recordFinish(first);
        assertNull(feed.resolveRowKey(1));
        assertSame(second, feed.resolveRowKey(2));
        UIRunResult third = Main.queueCar(state, "9", "Cy");
        third.setState("S");
        assertEquals("STATE:2|R,0,#8 Bob,,,2|R,0,#9 Cy,,,3|F,83456,#7 Ann  Jr,0:30.12,1:23.45,0", feed.buildSnapshot(true));
        // 125_630 ms is 2 min 5.63 s, giving 020563; a negative time shows all zeros.
        assertEquals("020563", DormeRixUSBTimer.formatTimeForDisplay(125_630));
        assertEquals("000000", DormeRixUSBTimer.formatTimeForDisplay(-5));
    }

    @Test
    void rejectsBadPanelDiagnosticAndVersionLines() {
        // Each line is malformed: a cancel key that is not a number, a START with an extra field,
        // a DIAG with no report or no timer id, a version that is not a number. None of them
        // publishes and the version stays 0, yet the version line still marks the station as
        // having a display.
        DormeRixUSBTimer timer = new DormeRixUSBTimer(config("unused"));
        List<Object> published = new ArrayList<>();
        timer.commandBus.subscribe(published::add);
        timer.diagnosticsEventBus.subscribe(published::add);
        timer.processMessage("BTN:CANCEL:x");
        timer.processMessage("BTN:START:1");
        timer.processMessage("DIAG:FINISH");
        timer.processMessage("DIAG::BATT=3.9V");
        timer.processMessage("SDBS:VERSION:x:DISPLAY");
        fx(() -> { });
        assertTrue(published.isEmpty());
        assertEquals(0, timer.baseStationProtocolVersion);
        assertTrue(timer.baseStationHasDisplay);
    }

    /**
     * With protocol version 2, running rows carry no row key and no TIMESTAMP line is sent.
     */
    @Test
    void givesOldFirmwareNoClockSyncOrRowKeys() {
        connect("--version", "2", "--display");
        station.expect("STATE:0");
        UIRunResult run = queue("7", "Ann");
        pulse("START", 1_000_000);
        waitState(run, "S");
        assertTrue(station.expect("STATE:1|R").endsWith(",#7 Ann,,"));
        assertTrue(station.printed.stream().noneMatch(line -> line.startsWith("TIMESTAMP:")));
    }

    /**
     * With a port path that does not exist, the status label says not connected and the connecting
     * dialog, found by its connectingStatus id, shows its failure text.
     */
    @Test
    void saysSoWhenThePortCannotBeOpened() {
        config = config(tempDir.resolve("no-such-port").toString());
        start();
        assertEquals("Timer not connected", fxGet(() -> label("timerStatus")));
        assertTrue(fxGet(() -> Window.getWindows().stream()
                .map(window -> window.getScene().lookup("#connectingStatus"))
                .anyMatch(node -> node != null && ((Label) node).getText().equals("Could not connect to the timer."))));
    }
}
