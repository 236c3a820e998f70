package com.dormerix.timer.auto_timing;

import com.dormerix.timer.EventBus;
import com.dormerix.timer.Logger;
import com.fazecast.jSerialComm.SerialPort;
import com.fazecast.jSerialComm.SerialPortEvent;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.SourceDataLine;

import javafx.application.Platform;

/**
 * A timer device: it reports what it sees on the buses below and takes commands on commandBus.
 */
public abstract class TimingInterface {
    private static final float SAMPLE_RATE = 44100f;
    private static final double BEEP_HZ = 880;
    private static final int BEEP_MS = 150;

    protected final AutoTimingConfig config;
    private final int baudRate;

    // Read from the serial, clock sync and JavaFX threads.
    public volatile boolean amListening;
    public volatile boolean baseStationHasDisplay;
    public volatile int baseStationProtocolVersion;

    public final EventBus<TimingCommand> commandBus = new EventBus<>();
    public final EventBus<Boolean> connectionEventBus = new EventBus<>();
    public final EventBus<String> messagesEventBus = new EventBus<>();
    public final EventBus<TimingEvent> timesEventBus = new EventBus<>();
    public final EventBus<Void> ignoreLastTimeEventBus = new EventBus<>();
    public final EventBus<TimingStats> timingStatsEventBus = new EventBus<>();
    public final EventBus<String> rawMessagesEventBus = new EventBus<>();
    public final EventBus<TimerDiagnostic> diagnosticsEventBus = new EventBus<>();
    public final EventBus<DisplayStatus> displayStatusEventBus = new EventBus<>();
    public final EventBus<Boolean> baseStationDisplayEventBus = new EventBus<>();

    protected TimingInterface(AutoTimingConfig config, int baudRate) {
        this.config = config;
        this.baudRate = baudRate;
    }

    /**
     * Opens the port and starts handling its lines; false when the port can't be opened.
     */
    public abstract boolean startListening();

    public abstract void handleSerialEvent(SerialPortEvent event);

    public abstract void queryDeviceStatus();

    public abstract void sendTimeToDisplays(int finalTimeMs, String splitId);

    public abstract void sendBaseStationCommand(String command);

    /**
     * Starts listening and publishes whether it worked on connectionEventBus.
     */
    public void connect() {
        connectionEventBus.publish(startListening());
    }

    public void disconnect() {
        close();
        connectionEventBus.publish(false);
    }

    public void close() {
        amListening = false;
        PortHolder.getInstance().close(config.portPath);
    }

    /**
     * Null when the port can't be opened.
     */
    protected SerialPort openPort() {
        return PortHolder.getInstance().open(config.portPath, baudRate);
    }

    /**
     * The port went away: called on the serial thread.
     */
    protected void handleClosed() {
        Logger.log("TimingInterface", "Port closed: " + config.portPath);
        amListening = false;
        Platform.runLater(() -> connectionEventBus.publish(false));
    }

    protected void handleMessage(String message) {
        Platform.runLater(() -> messagesEventBus.publish(message));
    }

    protected void handleNewTimingEvent(TimingEvent event) {
        Platform.runLater(() -> timesEventBus.publish(event));
    }

    /**
     * A short beep, its pitch scaled by the multiplier, played on a thread of its own.
     */
    protected void playSound(double multiplier) {
        Thread player = new Thread(() -> {
            AudioFormat format = new AudioFormat(SAMPLE_RATE, 8, 1, true, false);
            byte[] samples = new byte[(int) (SAMPLE_RATE * BEEP_MS / 1000)];
            for (int i = 0; i < samples.length; i++) {
                samples[i] = (byte) (Math.sin(2 * Math.PI * BEEP_HZ * multiplier * i / SAMPLE_RATE) * 100);
            }
            try (SourceDataLine line = AudioSystem.getSourceDataLine(format)) {
                line.open(format);
                line.start();
                line.write(samples, 0, samples.length);
                line.drain();
            } catch (Exception e) {
                Logger.log("TimingInterface", "No sound: " + e.getMessage());
            }
        }, "timer-beep");
        player.setDaemon(true);
        player.start();
    }
}
