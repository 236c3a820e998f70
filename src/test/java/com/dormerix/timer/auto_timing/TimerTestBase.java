/*
 * Drives the timing classes against a Python base station script, run as a child process that
 * prints its device path as its first line. connect starts the script, builds a config on that
 * path and creates the TimingManager and TimesTable on the JavaFX thread; tests then type pulse
 * lines into the script's stdin. Waits go through fxGet, so each check runs on the JavaFX thread
 * after the work already queued there. The script's output is collected by a background thread and
 * consumed in order by Station.expect. After each test the timer interface is disconnected before
 * the process is destroyed.
 */
package com.dormerix.timer.auto_timing;

import static org.junit.jupiter.api.Assertions.fail;

import com.dormerix.timer.Main;
import com.dormerix.timer.mainwindow_components.TimesTable;
import com.dormerix.timer.objects.UIRunResult;
import com.dormerix.timer.state.EventState;
import com.dormerix.timer.state.GlobalState;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import javafx.application.Platform;
import javafx.scene.control.Label;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs the program's own classes against the base station stand-in on a pseudo-terminal.
 */
abstract class TimerTestBase {
    /**
     * Timeout shared by fxGet, waitFor and Station.expect.
     */
    static final long WAIT_MS = 5000;

    @TempDir
    Path tempDir;
    EventState state;
    Station station;
    AutoTimingConfig config;
    TimingManager manager;
    TimesTable table;

    @BeforeAll
    static void startToolkit() throws InterruptedException {
        CountDownLatch started = new CountDownLatch(1);
        try {
            // Platform.startup throws IllegalStateException when the toolkit is already running in
            // this JVM, so both paths release the latch.
            Platform.startup(started::countDown);
        } catch (IllegalStateException alreadyStarted) {
            started.countDown();
        }
        started.await();
        // Keeps the JavaFX platform running when no window is open between tests.
        Platform.setImplicitExit(false);
    }

    @AfterEach
    void closeTimer() {
        // Each link may be null when a test failed before start or before an interface existed.
        if (manager != null && manager.getTimingConfig() != null && manager.getTimingConfig().getTimingInterface() != null) {
            fx(() -> manager.getTimingConfig().getTimingInterface().disconnect());
        }
        if (station != null) {
            // Destroyed only after the disconnect has finished on the JavaFX thread.
            station.process.destroy();
        }
    }

    /** A config as the settings file gives it, on the device at the path. */
    static AutoTimingConfig config(String portPath) {
        AutoTimingConfig config = new AutoTimingConfig();
        config.portPath = portPath;
        config.debounceTimeMS = 0;
        // The table has three displays: D1 for the finish, D2 for the split from START to SPLIT_1,
        // and D3 for the split from SPLIT_1 to SPLIT_2.
        config.signDelaySeconds = 2;
        config.displayConfig = new DisplayConfig();
        config.displayConfig.displays.add(new DisplayConfig.DisplayEntry("D1", DisplayConfig.DisplayRole.FINISH, null, null));
        config.displayConfig.displays.add(new DisplayConfig.DisplayEntry("D2", DisplayConfig.DisplayRole.SPLIT, "SPLIT_1", "START"));
        config.displayConfig.displays.add(new DisplayConfig.DisplayEntry("D3", DisplayConfig.DisplayRole.SPLIT, "SPLIT_2", "SPLIT_1"));
        return config;
    }

    /** Starts the stand-in, then the timer as the program does with a settings file. */
    void connect(String... stationArgs) {
        station = new Station(stationArgs);
        // The config can only be built after the station exists, because its path comes from the
        // script's first output line.
        config = config(station.path);
        start();
        // Blocks until the script prints a line starting with SET_SIGN_DELAY:, and moves the
        // expect cursor past it.
        station.expect("SET_SIGN_DELAY:");
    }

    void start() {
        state = new EventState(1);
        state.logDir = tempDir;
        fx(() -> {
            // The global config is set before the manager and table are created, in the same
            // JavaFX task.
            GlobalState.getInstance().autoTimingConfig = config;
            manager = new TimingManager(state);
            table = new TimesTable(state);
            manager.addTable(table);
        });
    }

    TimingInterface iface() {
        return config.getTimingInterface();
    }

    UIRunResult queue(String number, String driver) {
        return fxGet(() -> Main.queueCar(state, number, driver));
    }

    /** A label of the table; read it on the JavaFX thread. */
    String label(String id) {
        // Looks up the node by its CSS id; a missing node or one that is not a Label throws.
        return ((Label) table.lookup("#" + id)).getText();
    }

    /** Types a pulse line into the base station. */
    void pulse(String type, long deviceMs) {
        // For example, pulse("START", 1000) writes "Received: EVT:1:START:1000:0.0".
        station.send("Received: EVT:1:" + type + ":" + deviceMs + ":0.0");
    }

    /** Times the queued car from a START and a FINISH pulse. */
    void time(UIRunResult run, long startMs, long finishMs) {
        pulse("START", startMs);
        // Waits for state S before sending FINISH, so the finish pulse cannot reach the timer
        // before the start has been applied.
        waitState(run, "S");
        pulse("FINISH", finishMs);
        waitState(run, "C");
    }

    static void waitState(UIRunResult run, String runState) {
        waitFor(() -> runState.equals(run.getState()));
    }

    /** The dispositions the raw-time log gives pulses of this type, in order. */
    List<String> dispositions(String type) {
        // Field 2 is the pulse type and field 6 is the disposition. A line with fewer than three
        // fields, or a matching line with fewer than seven, throws.
        return rawLog().stream().map(line -> line.split(",")).filter(f -> f[2].equals(type))
                .map(f -> f[6]).collect(java.util.stream.Collectors.toList());
    }

    List<String> rawLog() {
        try {
            Path log = tempDir.resolve("raw-time-log-1.csv");
            // A missing log gives an empty list, so dispositions returns no entries instead of
            // failing.
            return Files.exists(log) ? Files.readAllLines(log) : List.of();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /** Runs on the JavaFX thread and waits for it. */
    static void fx(Runnable action) {
        fxGet(() -> {
            action.run();
            return null;
        });
    }

    static <T> T fxGet(Supplier<T> action) {
        // Must be called off the JavaFX thread; called on it, the await would block the task it is
        // waiting for until the timeout.
        AtomicReference<T> result = new AtomicReference<>();
        AtomicReference<RuntimeException> error = new AtomicReference<>();
        CountDownLatch done = new CountDownLatch(1);
        Platform.runLater(() -> {
            try {
                result.set(action.get());
            } catch (RuntimeException e) {
                // Only RuntimeExceptions are carried back and rethrown on the caller's thread. The
                // finally block still releases the latch for anything else.
                error.set(e);
            } finally {
                done.countDown();
            }
        });
        try {
            if (!done.await(WAIT_MS, TimeUnit.MILLISECONDS)) {
                fail("JavaFX thread did not answer");
            }
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
        if (error.get() != null) {
            throw error.get();
        }
        return result.get();
    }

    /** Waits until the condition, checked on the JavaFX thread after its queued work, holds. */
    static void waitFor(BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + WAIT_MS;
        // Each check is a fresh runLater, so it sees the effects of any JavaFX work queued before
        // it.
        while (!fxGet(condition::getAsBoolean)) {
            if (System.currentTimeMillis() > deadline) {
                fail("condition not met in time");
            }
            pause(10);
        }
    }

    static void pause(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /** The stand-in base station process: lines typed to it and lines it printed. */
    static class Station {
        final Process process;
        final String path;
        final List<String> printed = new CopyOnWriteArrayList<>();
        /**
         * Index of the first printed line that expect has not yet passed.
         */
        private int read;

        Station(String... args) {
            try {
                // The script path is relative, so tests must run from the directory that holds
                // stubs.
                List<String> command = new java.util.ArrayList<>(List.of("python3", "stubs/base_station.py"));
                command.addAll(List.of(args));
                // stderr is merged into stdout, so the script's error output also lands in
                // printed.
                process = new ProcessBuilder(command).redirectErrorStream(true).start();
                BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8));
                // Blocks until the script prints its first line, and is null if the script exits
                // first.
                path = out.readLine();
                // CopyOnWriteArrayList lets expect read while this daemon thread appends.
                Thread reader = new Thread(() -> out.lines().forEach(printed::add));
                reader.setDaemon(true);
                reader.start();
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }

        void send(String... lines) {
            try {
                OutputStream in = process.getOutputStream();
                // Lines are joined with newlines and end with one, and the flush hands them to the
                // script at once.
                in.write((String.join("\n", lines) + "\n").getBytes(StandardCharsets.UTF_8));
                in.flush();
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }

        /** The next printed line starting with the prefix, after the last one expected. */
        String expect(String prefix) {
            long deadline = System.currentTimeMillis() + WAIT_MS;
            while (System.currentTimeMillis() < deadline) {
                for (int i = read; i < printed.size(); i++) {
                    if (printed.get(i).startsWith(prefix)) {
                        // Lines skipped on the way to the match are consumed too. With [A,
                        // SET_SIGN_DELAY:2, B] and read at 0, expect("SET_") returns index 1 and
                        // sets read to 2, so a later expect("A") cannot find A.
                        read = i + 1;
                        return printed.get(i);
                    }
                }
                pause(10);
            }
            // fail throws, so this method never returns normally here.
            return fail("base station got no line starting with " + prefix + " in " + printed);
        }
    }
}
