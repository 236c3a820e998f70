/*
 * Runs each timing job end to end. A test connects to a Station that feeds device lines to the app
 * and records what it sends back, queues cars, sends pulses with device times in milliseconds, and
 * checks run state, durations, splits, display and panel lines, status labels and the disposition
 * logged for each pulse. The assertions rest on the differences between device times.
 * station.expect returns the next line sent that starts with the given text.
 */
package com.dormerix.timer.auto_timing;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dormerix.model.GetCompetitorSchema;
import com.dormerix.model.PrevEntryInfoSchema;
import com.dormerix.model.UpdateCompetitorSchema;
import com.dormerix.timer.API;
import com.dormerix.timer.objects.UICompetitor;
import com.dormerix.timer.objects.UIRunResult;
import com.dormerix.timer.objects.UITimerDiagnostic;
import com.dormerix.timing_core.dto.SplitType;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.Test;

/** One test a job, through the base station stand-in. */
class JobsTest extends TimerTestBase {

    /**
     * A START pulse moves the queued run to S and stores a START marker first among its split
     * times; the FINISH 500 ms later completes it with duration 1_000_500 − 1_000_000 = 500.
     */
    @Test
    void timesACarFromStartAndFinishPulses() {
        connect("--display");
        station.expect("STATE:0");
        UIRunResult run = queue("7", "Ann");
        pulse("START", 1_000_000);
        waitState(run, "S");
        assertTrue(SplitType.isStart(run.getSplitTimes().get(0).getT()));
        assertEquals("STATE:1|R", station.expect("STATE:").substring(0, 9));
        pulse("FINISH", 1_000_500);
        waitState(run, "C");
        assertEquals(500, run.getDurationMs());
        // Display times are six digits of minutes, seconds and hundredths, so 500 ms shows as 00,
        // 00, 50.
        assertEquals("DIS:D1:000050", station.expect("DIS:"));
        // The panel line then has no run on course and one finished row: duration, name, an empty
        // split column, the time as 0:00.50 and row key 0.
        assertEquals("STATE:0|F,500,#7 Ann,,0:00.50,0", station.expect("STATE:"));
        assertEquals(List.of("APPLIED_AS_START"), dispositions("START"));
        assertEquals(List.of("APPLIED_AS_FINISH"), dispositions("FINISH"));
    }

    /**
     * A FINISH with no run on course is dropped, but a START with no car queued is held: onCourse
     * counts it, and the next car queued takes it at once, already in state S with the held device
     * time as autoStartMs.
     */
    @Test
    void holdsAStartUntilACarIsQueued() {
        connect();
        pulse("FINISH", 900_000);
        waitFor(() -> label("timingMessage").equals("No pending car for finish. Ignored."));
        pulse("START", 1_000_000);
        waitFor(() -> label("timingMessage").startsWith("No car queued for start."));
        assertTrue(fxGet(() -> label("onCourse")).endsWith("started: 1"));
        UIRunResult run = queue("7", "Ann");
        assertEquals("S", run.getState());
        assertEquals(1_000_000, run.autoStartMs);
        // The held START is logged twice, first as ignored and again as applied when the car takes
        // it.
        assertEquals(List.of("IGNORED_NO_CAR", "APPLIED_AS_START"), dispositions("START"));
    }

    @Test
    void splitsGoToTheCarAndItsDisplays() {
        connect();
        UIRunResult run = queue("7", "Ann");
        pulse("START", 1_000_000);
        waitState(run, "S");
        pulse("SPLIT_1", 1_000_300);
        // Each split line has its own display. D2 shows 300 ms from the start and D3 shows 500,
        // the time since SPLIT_1 (1_000_800 − 1_000_300), while realSplits keeps both times from
        // the start, 300 and 800.
        assertEquals("DIS:D2:000030", station.expect("DIS:"));
        pulse("SPLIT_2", 1_000_800);
        assertEquals("DIS:D3:000050", station.expect("DIS:"));
        assertEquals(300, run.realSplits().get(0).getMs());
        assertEquals(800, run.realSplits().get(1).getMs());
    }

    /**
     * The window buttons do the same job without pulses; the split display D2 is sent before the
     * finish display D1.
     */
    @Test
    void timesACarFromTheWindowButtons() {
        connect();
        UIRunResult run = queue("7", "Ann");
        fx(manager::requestManualStart);
        waitState(run, "S");
        fx(() -> manager.requestManualSplit(1));
        waitFor(() -> run.realSplits().size() == 1);
        fx(manager::requestManualFinish);
        waitState(run, "C");
        // The times come from the host clock here, so only their order is checked, not exact
        // values.
        assertTrue(run.getDurationMs() >= run.realSplits().get(0).getMs());
        assertEquals("DIS:D2:", station.expect("DIS:").substring(0, 7));
        assertEquals("DIS:D1:", station.expect("DIS:").substring(0, 7));
    }

    /**
     * ignoreLastTimeEventBus undoes the last finish, putting the run back in S with no duration.
     * The panel's RESET_FINISH does the same to a later finish, and requestIgnorePrevStart then
     * returns the run to the queue with autoStartMs back to 0.
     */
    @Test
    void ignoresTheLastTimeFinishAndStart() {
        connect();
        UIRunResult run = queue("7", "Ann");
        time(run, 1_000_000, 1_000_500);
        fx(() -> iface().ignoreLastTimeEventBus.publish(null));
        assertEquals("S", run.getState());
        assertNull(run.getDurationMs());
        pulse("FINISH", 1_000_600);
        waitState(run, "C");
        station.send("BTN:RESET_FINISH");
        waitState(run, "S");
        assertNull(run.getDurationMs());
        fx(manager::requestIgnorePrevStart);
        assertEquals("Q", run.getState());
        assertEquals(0, run.autoStartMs);
        assertEquals("Ignored start", fxGet(() -> label("timingMessage")));
    }

    @Test
    void cancelsACarFromThePanel() {
        connect("--display");
        station.expect("STATE:0");
        UIRunResult first = queue("7", "Ann");
        UIRunResult second = queue("8", "Bob");
        pulse("START", 1_000_000);
        String row = station.expect("STATE:1|R");
        // The row key is the last comma field of the running row. Cancelling by that key sends the
        // car to the back of the queue, so with two cars their orders become 2 and 1. The message
        // names the run in UIRunResult.toReadable form.
        station.send("BTN:CANCEL:" + row.substring(row.lastIndexOf(',') + 1));
        waitState(first, "Q");
        assertEquals(2, first.getQueueOrder());
        assertEquals(1, second.getQueueOrder());
        assertEquals("Cancelled #7 Ann run 1 - moved to back of queue", fxGet(() -> label("timingMessage")));
    }

    /**
     * Clearing all starts returns the run on course to Q, so the next FINISH finds no car, and the
     * splits already taken are dropped.
     */
    @Test
    void clearsAllStarts() {
        connect();
        UIRunResult run = queue("7", "Ann");
        pulse("START", 1_000_000);
        waitState(run, "S");
        pulse("SPLIT_1", 1_000_300);
        waitFor(() -> run.realSplits().size() == 1);
        fx(manager::requestClearAllStarts);
        long cleared = System.currentTimeMillis();
        assertEquals("Q", run.getState());
        waitFor(() -> label("timingMessage").equals("All starts cleared"));
        pulse("FINISH", 1_000_500);
        waitFor(() -> dispositions("FINISH").size() == 1);
        assertEquals(List.of("IGNORED_NO_CAR"), dispositions("FINISH"));
        // The pause puts over 100 ms of host time between this START and the first one.
        pause(110);
        pulse("START", 1_000_000);
        waitState(run, "S");
        assertTrue(run.realSplits().isEmpty());
        // Live elapsed is measured from the new START marker's time, so it cannot exceed the time
        // since the clear.
        assertTrue(run.getLiveElapsedMS() <= System.currentTimeMillis() - cleared);
    }

    /**
     * With protocol version 5 and a display, the app first sends TIMESTAMP: with a positive value
     * (substring(10) skips the ten-character prefix), and running rows end with a row key; the
     * panel's START and FINISH buttons time the car.
     */
    @Test
    void drivesThePanelOfABaseStationWithADisplay() {
        connect("--version", "5", "--display");
        assertTrue(Long.parseLong(station.expect("TIMESTAMP:").substring(10)) > 0);
        station.expect("STATE:0");
        UIRunResult run = queue("7", "Ann");
        station.send("BTN:START");
        waitState(run, "S");
        assertTrue(station.expect("STATE:1|R").endsWith(",#7 Ann,,,1"));
        station.send("BTN:FINISH");
        waitState(run, "C");
    }

    @Test
    void recordsTimerDiagnostics() {
        connect();
        // A DIAG line is split into timer id and report and kept on the event state. It is written
        // to the raw-time log as a DIAG row with empty fields and the whole line quoted.
        station.send("DIAG:FINISH:BATT=3.9V");
        waitFor(() -> state.timerDiagnostics.size() == 1);
        UITimerDiagnostic diagnostic = state.timerDiagnostics.get(0);
        assertEquals("FINISH", diagnostic.diag.timerId);
        assertEquals("BATT=3.9V", diagnostic.diag.report);
        assertTrue(rawLog().get(0).endsWith(",DIAG,,,,,,\"DIAG:FINISH:BATT=3.9V\""));
    }

    @Test
    void reportsDisplaysAndSendsTimesToANewOne() {
        connect();
        List<DisplayStatus> statuses = new CopyOnWriteArrayList<>();
        fx(() -> iface().displayStatusEventBus.subscribe(statuses::add));
        // Three status lines: a display coming online, a split timer going offline, and a display
        // command timing out. The finish time that follows goes to D1 and also to D7, the display
        // that came online.
        station.send("DISP_ONLINE:D7", "SPLIT_OFFLINE:SPLIT_1", "DISP_TIMEOUT:D1");
        waitFor(() -> label("timingMessage").equals("Display D1 command timed out"));
        assertEquals("D7", statuses.get(0).id);
        assertTrue(statuses.get(0).online);
        assertEquals(DisplayStatus.StatusType.SPLIT_TIMER, statuses.get(1).type);
        assertFalse(statuses.get(1).online);
        time(queue("7", "Ann"), 1_000_000, 1_000_500);
        assertEquals("DIS:D1:000050", station.expect("DIS:"));
        assertEquals("DIS:D7:000050", station.expect("DIS:"));
    }

    @Test
    void queriesTheDeviceStatus() {
        connect();
        // queryDeviceStatus makes the app send QUERY_STATUS to the station.
        fx(() -> iface().queryDeviceStatus());
        station.expect("QUERY_STATUS");
    }

    /**
     * A competitor made by queueing has the queued number as its vehicle and no previous entry
     * info, and an UpdateCompetitorSchema fills in email and phone. One built from
     * GetCompetitorSchema with the same id is expected to be equal despite its other name. After
     * updateFrom, the panel row shows the new name.
     */
    @Test
    void showsCompetitorsFromEitherSchema() {
        connect("--display");
        station.expect("STATE:0");
        UIRunResult run = queue("7", "Ann");
        UICompetitor unsaved = UICompetitor.getById(state, run.getEntry(state).competitorId);
        assertEquals("7", unsaved.getVehicles(state).get(0).number);
        assertNull(unsaved.getPreviousEntryInfo());
        unsaved.updateFrom(new UpdateCompetitorSchema().name("Ann B").email("ann@example.org").phone("555"));
        assertEquals("ann@example.org", unsaved.getEmail());
        assertEquals("555", unsaved.getPhone());

        PrevEntryInfoSchema previous = new PrevEntryInfoSchema().vehicleNumber("7");
        UICompetitor saved = new UICompetitor(new GetCompetitorSchema().id(unsaved.getId().id).name("Ann C")
                .lastEntryInfo(previous));
        assertEquals(unsaved, saved);
        assertSame(previous, saved.getPreviousEntryInfo());
        unsaved.updateFrom(saved);
        pulse("START", 1_000_000);
        assertTrue(station.expect("STATE:1").endsWith(",#7 Ann C,,,1"));
    }

    /**
     * isProd reads the dormerix.prod property, and API.setup runs again after each change so the
     * base path follows it: the remote service when set, a local host when cleared.
     */
    @Test
    void pointsTheServiceClientAtTheRightHost() {
        System.setProperty("dormerix.prod", "true");
        API.setup();
        assertEquals("https://timing-service.example", API.instance.getApiClient().getBasePath());
        System.clearProperty("dormerix.prod");
        API.setup();
        assertEquals("http://localhost:8000", API.instance.getApiClient().getBasePath());
    }
}
