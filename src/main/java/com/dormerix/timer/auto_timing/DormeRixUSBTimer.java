package com.dormerix.timer.auto_timing;

import com.fazecast.jSerialComm.SerialPort;
import com.fazecast.jSerialComm.SerialPortEvent;
import com.dormerix.timer.Callback;
import com.dormerix.timer.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javafx.application.Platform;

public class DormeRixUSBTimer extends TimingInterface {
    // Timing event line: "Received: [EVT:]<id>:<START|FINISH|SPLIT_n>:<timestamp>:<seconds>"
    private static final Pattern MESSAGE_PATTERN = Pattern.compile("Received: (?:EVT:)?(\\d+):(START|FINISH|SPLIT_\\d+):(\\d+):(\\d+(?:\\.\\d+)?)");

    // Lowest base station protocol version that gets periodic clock sync.
    private static final int MIN_VERSION_FOR_TIME_SYNC = 3;
    private static final long TIME_SYNC_INTERVAL_MS = 60_000;

    /**
     * Last accepted timestamps for debounce; 0 means none since creation or the last
     * CLEAR_ALL_STARTS.
     */
    private volatile long lastStartTime = 0;
    private volatile long lastFinishTime = 0;
    /**
     * Keys are <id>:<timestamp>; cleared only by CLEAR_ALL_STARTS, so a repeated packet is dropped
     * until then.
     */
    private final Set<String> processedEvents = ConcurrentHashMap.newKeySet();
    /**
     * Bytes of the line being assembled; kept across serial events so a line split over two reads
     * is joined.
     */
    private final List<Byte> serialBytes = new ArrayList<>(256);

    // Track last split times for calculating deltas
    private final Map<String, Integer> lastSplitTimes = new HashMap<>();

    private Callback<TimingCommand> commandCallback;
    /**
     * Serializes writes from the serial thread, the clock sync timer and UI commands, so two
     * commands never interleave on the port.
     */
    private final Object serialWriteLock = new Object();
    private Timer timeSyncTimer;

    public DormeRixUSBTimer(AutoTimingConfig config) {
        super(config, 115200);
    }

    @Override
    public boolean startListening() {
        // Subscribe to commands from the UI. Re-subscription after a reconnect must
        // not stack duplicate callbacks on the bus.
        if (commandCallback != null) {
            commandBus.unsubscribe(commandCallback);
        }
        // Only these four types are handled here; other command types on the bus are ignored by
        // this interface.
        commandCallback = cmd -> {
            switch (cmd.type) {
                case CLEAR_ALL_STARTS:
                    processedEvents.clear();
                    lastSplitTimes.clear(); // Clear split history when starting new runs

                    // Reset debounce history
                    lastStartTime = 0;
                    lastFinishTime = 0;
                    handleMessage("All starts cleared");
                    break;
                case MANUAL_START:
                    triggerStart(System.currentTimeMillis());
                    break;
                case MANUAL_FINISH:
                    triggerFinish(System.currentTimeMillis());
                    break;
                case MANUAL_SPLIT:
                    // Handle manual split using the timing event from the command
                    if (cmd.timingEvent != null && cmd.timingEvent.splitId != null) {
                        triggerSplit(System.currentTimeMillis(), cmd.timingEvent.splitId);
                    }
                    break;
            }
        };
        // The subscription stays even if the port fails to open below; close() removes it.
        commandBus.subscribe(commandCallback);

        SerialPort port = openPort();
        if (port == null) {
            return false;
        }
        PortHolder.getInstance().subscribeToPort(this.config.portPath, this);
        this.amListening = true;

        // Ask the device for its status and firmware version
        sendSerialCommand("QUERY_STATUS");
        sendSerialCommand("GET_VERSION");

        // Tell the device the sign delay (0 when unset)
        sendSerialCommand("SET_SIGN_DELAY:" + (this.config.signDelaySeconds != null ? this.config.signDelaySeconds : 0));

        return port != null;
    }

    /**
     * Ask the device to report its status again.
     */
    @Override
    public void queryDeviceStatus() {
        sendSerialCommand("QUERY_STATUS");
    }

    @Override
    public void close() {
        super.close();
        stopTimeSync();
        if (commandCallback != null) {
            commandBus.unsubscribe(commandCallback);
            commandCallback = null;
        }
    }

    /**
     * Send the current clock to the base station as "TIMESTAMP:<epoch-ms>".
     */
    private void sendTimeSync() {
        sendBaseStationCommand("TIMESTAMP:" + System.currentTimeMillis());
    }

    private void startTimeSync() {
        // Cancel any earlier timer first, so repeated version lines never leave two sync timers
        // running.
        stopTimeSync();
        // Daemon thread, so the timer alone does not keep the JVM alive.
        Timer timer = new Timer("usb-timer-clock-sync", true);
        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                // Ticks after listening stops send nothing, but the timer keeps running until
                // stopTimeSync.
                if (amListening) {
                    sendTimeSync();
                }
            }
        }, TIME_SYNC_INTERVAL_MS, TIME_SYNC_INTERVAL_MS);
        timeSyncTimer = timer;
    }

    private void stopTimeSync() {
        if (timeSyncTimer != null) {
            timeSyncTimer.cancel();
            timeSyncTimer = null;
        }
    }

    @Override
    public void handleSerialEvent(SerialPortEvent event) {
        SerialPort comPort = PortHolder.getInstance().get(config.portPath);

        // A disconnect is handled before the port is read.
        if (event.getEventType() == SerialPort.LISTENING_EVENT_PORT_DISCONNECTED) {
            handleClosed();
            return;
        }

        if (event.getEventType() != SerialPort.LISTENING_EVENT_DATA_AVAILABLE) {
            return;
        }

        try {
            // Read available bytes
            int available = comPort.bytesAvailable();
            if (available < 0) {
                // bytesAvailable can return -1; fall back to a fixed buffer size
                available = 1024;
            }

            byte[] newData = new byte[available];
            int numRead = comPort.readBytes(newData, newData.length);

            for (int i = 0; i < numRead; i++) {
                serialBytes.add(newData[i]);

                // Check for line terminator (both \n and \r)
                if (newData[i] == '\n' || newData[i] == '\r') {
                    // Never empty here, since the terminator was just added; copying all but the
                    // last byte drops it. A CRLF pair yields a second, empty line that the isEmpty
                    // check skips.
                    if (!serialBytes.isEmpty()) {
                        // Convert to string and remove the line terminator
                        byte[] messageBytes = new byte[serialBytes.size() - 1];
                        for (int j = 0; j < serialBytes.size() - 1; j++) {
                            messageBytes[j] = serialBytes.get(j);
                        }
                        String message = new String(messageBytes).trim();

                        if (!message.isEmpty()) {
                            processMessage(message);
                        }
                        serialBytes.clear();
                    }
                }
            }
        } catch (Throwable e) {
            Logger.log("DormeRixUSBTimer", "Error processing serial data: " + e.getMessage());
            e.printStackTrace();
            // Clear buffer on error to prevent corrupted data
            serialBytes.clear();
        }
    }

    void processMessage(String message) {
        // Log and publish every raw line; runLater keeps the serial thread from blocking
        Logger.log("DormeRixUSBTimer", "Received message: " + message);
        Platform.runLater(() -> {
            rawMessagesEventBus.publish(message);
        });

        // Base station version line: "SDBS:VERSION:<N>:..." with the display flag
        // somewhere in the rest of the line.
        if (message.startsWith("SDBS:VERSION:")) {
            // Example: SDBS:VERSION:5:DISPLAY gives protocol version 5 with a display.
            String versionLine = message.substring("SDBS:VERSION:".length());
            String[] parts = versionLine.split(":");
            try {
                this.baseStationProtocolVersion = Integer.parseInt(parts[0].trim());
            } catch (NumberFormatException e) {
                // An unparsable number keeps the previous version, but the display flag and the
                // time sync choice below still run.
                Logger.log("DormeRixUSBTimer", "Bad version line: " + message);
            }
            this.baseStationHasDisplay = versionLine.contains("DISPLAY");
            Logger.log("DormeRixUSBTimer",
                    "Base station protocol v" + this.baseStationProtocolVersion + ", display="
                            + this.baseStationHasDisplay);
            Platform.runLater(() -> {
                baseStationDisplayEventBus.publish(this.baseStationHasDisplay);
            });
            // Version 3 and up get one sync now and then one every 60 s; older firmware has any
            // running sync stopped.
            if (this.baseStationProtocolVersion >= MIN_VERSION_FOR_TIME_SYNC) {
                sendTimeSync();
                startTimeSync();
            } else {
                stopTimeSync();
            }
            return;
        }

        // Base station panel buttons arrive as "BTN:<action>".
        if (message.startsWith("BTN:")) {
            String action = message.substring("BTN:".length());
            // "BTN:CANCEL:<rowKey>" cancels the run with that row key.
            if (action.startsWith("CANCEL:")) {
                int rowKey;
                try {
                    // A non-numeric key is logged and nothing is published.
                    rowKey = Integer.parseInt(action.substring("CANCEL:".length()).trim());
                } catch (NumberFormatException e) {
                    Logger.log("DormeRixUSBTimer", "Bad BTN cancel line: " + message);
                    return;
                }
                Platform.runLater(() -> {
                    // The key is passed on as sent, without a range check.
                    commandBus.publish(new TimingCommand(TimingCommand.CommandType.CANCEL_RUN, rowKey));
                });
                return;
            }
            TimingCommand.CommandType buttonCommand = null;
            // Exact match only; any trailing text makes the action unknown.
            switch (action) {
                case "START":
                    buttonCommand = TimingCommand.CommandType.MANUAL_START;
                    break;
                case "FINISH":
                    buttonCommand = TimingCommand.CommandType.MANUAL_FINISH;
                    break;
                case "RESET_START":
                    buttonCommand = TimingCommand.CommandType.IGNORE_PREV_START;
                    break;
                case "RESET_FINISH":
                    buttonCommand = TimingCommand.CommandType.IGNORE_PREV_FINISH;
                    break;
            }
            if (buttonCommand != null) {
                TimingCommand.CommandType finalCommand = buttonCommand;
                Platform.runLater(() -> {
                    commandBus.publish(new TimingCommand(finalCommand));
                });
            } else {
                Logger.log("DormeRixUSBTimer", "Unknown BTN message: " + message);
            }
            return;
        }

        // Timer diagnostics lines
        if (message.startsWith("DIAG:")) {
            TimerDiagnostic diagnostic = TimerDiagnostic.parse(message);
            if (diagnostic == null) {
                Logger.log("DormeRixUSBTimer", "Bad diag line: " + message);
                return;
            }
            Platform.runLater(() -> {
                diagnosticsEventBus.publish(diagnostic);
            });
            return;
        }

        // Check for online/offline messages
        if (message.startsWith("DISP_ONLINE:")) {
            String displayId = message.substring("DISP_ONLINE:".length());
            Logger.log("DormeRixUSBTimer", "Display online: " + displayId + " (displayStatusEventBus subscribers: " + displayStatusEventBus.size() + ")");

            // Add to config if not present
            if (config.displayConfig == null) {
                config.displayConfig = new DisplayConfig();
            }

            // This runs on the serial thread, not through runLater, so the config is changed
            // before the status event is published.
            boolean exists = config.displayConfig.displays.stream()
                    .anyMatch(d -> displayId.equals(d.displayId));

            // A display is added once per displayId; later online messages only update its status.
            if (!exists) {
                // Auto-add new displays as FINISH displays by default
                config.displayConfig.displays.add(
                        new DisplayConfig.DisplayEntry(displayId, DisplayConfig.DisplayRole.FINISH, null, null)
                );
                Logger.log("DormeRixUSBTimer", "Auto-added display " + displayId + " to config as FINISH");
            }

            // Update UI status - use Platform.runLater to ensure we're on JavaFX thread
            Platform.runLater(() -> {
                displayStatusEventBus.publish(new DisplayStatus(displayId, true, DisplayStatus.StatusType.DISPLAY));
            });
            return;
        }

        if (message.startsWith("DISP_OFFLINE:")) {
            String displayId = message.substring("DISP_OFFLINE:".length());
            Logger.log("DormeRixUSBTimer", "Display offline: " + displayId);

            Platform.runLater(() -> {
                displayStatusEventBus.publish(new DisplayStatus(displayId, false, DisplayStatus.StatusType.DISPLAY));
            });
            return;
        }

        // Handle split timer online/offline messages
        if (message.startsWith("SPLIT_ONLINE:")) {
            String timerId = message.substring("SPLIT_ONLINE:".length());
            Logger.log("DormeRixUSBTimer", "Split timer online: " + timerId);

            Platform.runLater(() -> {
                displayStatusEventBus.publish(new DisplayStatus(timerId, true, DisplayStatus.StatusType.SPLIT_TIMER));
            });
            return;
        }

        if (message.startsWith("SPLIT_OFFLINE:")) {
            String timerId = message.substring("SPLIT_OFFLINE:".length());
            Logger.log("DormeRixUSBTimer", "Split timer offline: " + timerId);

            Platform.runLater(() -> {
                displayStatusEventBus.publish(new DisplayStatus(timerId, false, DisplayStatus.StatusType.SPLIT_TIMER));
            });
            return;
        }

        // Display ACK messages
        if (message.startsWith("DISP_ACK")) {
            Logger.log("DormeRixUSBTimer", "Display ACK: " + message);
            return;
        }

        if (message.startsWith("DISP_TIMEOUT:")) {
            String displayId = message.substring("DISP_TIMEOUT:".length());
            Logger.log("DormeRixUSBTimer", "WARNING: Display command timed out for " + displayId);
            Platform.runLater(() -> {
                messagesEventBus.publish("Display " + displayId + " command timed out");
            });
            return;
        }

        // Checked after every prefixed line type. Received: lines the pattern rejects fall into
        // the debug list below and are not logged as unknown.
        Matcher matcher = MESSAGE_PATTERN.matcher(message);

        if (matcher.matches()) {
            String deviceId = matcher.group(1);
            String eventType = matcher.group(2); // START, FINISH or SPLIT_n
            String timestampStr = matcher.group(3); // event timestamp
            String elapsedTime = matcher.group(4); // Time in seconds with decimals

            try {
                long eventId = Long.parseLong(deviceId); // Convert to long
                long eventTimestamp = Long.parseLong(timestampStr);
                double elapsedSeconds = Double.parseDouble(elapsedTime);
                // Truncates toward zero: 12.3456 s becomes 12345 ms. Used only for logging.
                int elapsedMs = (int) (elapsedSeconds * 1000);

                // Create a unique key for this event
                String eventKey = eventId + ":" + eventTimestamp;

                // Process event if not already processed
                if (!processedEvents.contains(eventKey)) {
                    // The event type is not part of the key, so a second event with the same id
                    // and timestamp is dropped whatever its type.
                    processedEvents.add(eventKey);
                    if ("START".equals(eventType)) {
                        Logger.log("DormeRixUSBTimer",
                                "Start event received at " + eventTimestamp + " for id " + eventId);
                        // The device timestamp, not host time, feeds the event and the debounce.
                        triggerStart(eventTimestamp);
                    } else if ("FINISH".equals(eventType)) {
                        Logger.log("DormeRixUSBTimer",
                                "Finish event received: " + elapsedMs + "ms (" + elapsedSeconds + "s) for id " + eventId);
                        triggerFinish(eventTimestamp);
                    } else if (eventType.startsWith("SPLIT_")) {
                        Logger.log("DormeRixUSBTimer",
                                "Split event received: " + eventType + " at " + eventTimestamp + " for id " + eventId);
                        triggerSplit(eventTimestamp, eventType);
                    }
                } else {
                    Logger.log("DormeRixUSBTimer", "Ignoring duplicate event: " + eventKey);
                }
            } catch (NumberFormatException e) {
                Logger.log("DormeRixUSBTimer", "Error parsing values from message: " + message);
            }
        } else if (!(message.startsWith("Received: ") || message.startsWith("Broadcasting: ") ||
                message.startsWith("TX result: ") || message.startsWith("Sending ACK: ") ||
                message.startsWith("ACK transmit result: ") || message.startsWith("TX display cmd") ||
                message.startsWith("Queued display") || message.startsWith("Replaced pending") ||
                message.startsWith("Ignoring unknown packet: "))) {
            // Known debug output from the base station is already logged above
            Logger.log("DormeRixUSBTimer", "Unknown message format: " + message);
        }
    }

    private void triggerStart(long eventTimestamp) {
        // Example: debounce 500 ms, last start at 10000, new start at 10300: the gap of 300 is
        // under 500, so it is ignored. A null debounce accepts every start.
        if (config.debounceTimeMS != null && config.debounceTimeMS > (eventTimestamp - lastStartTime)) {
            handleMessage("Extra start ignored - less than debounce.");
            return;
        }

        TimingEvent timingEvent = TimingEvent.createStarted();
        timingEvent.whenMs = eventTimestamp;
        handleNewTimingEvent(timingEvent);
        // Set only when the start is accepted, so ignored starts do not extend the window.
        lastStartTime = eventTimestamp; // Update last start time

        // Play the sound with a 1.0 multiplier
        Platform.runLater(() -> {
            playSound(1.0);
        });
    }

    private void triggerFinish(long eventTimestamp) {
        if (config.debounceTimeMS != null && config.debounceTimeMS > (eventTimestamp - lastFinishTime)) {
            handleMessage("Extra finish ignored - less than debounce.");
            return;
        }

        // The cast picks the Integer constructor overload for a bare null.
        TimingEvent timingEvent = new TimingEvent((Integer) null); // Create a timing event for finish
        timingEvent.whenMs = eventTimestamp;
        handleNewTimingEvent(timingEvent);
        lastFinishTime = eventTimestamp; // Update last finish time

        // Play the sound with a 0.6 multiplier
        Platform.runLater(() -> {
            playSound(0.6);
        });
    }

    private void triggerSplit(long eventTimestamp, String splitId) {
        // Create a timing event for split
        TimingEvent timingEvent = TimingEvent.createSplit(0, splitId);
        // Splits have no debounce and do not touch lastStartTime or lastFinishTime.
        timingEvent.whenMs = eventTimestamp;
        handleNewTimingEvent(timingEvent);

        // Play the sound with a 0.8 multiplier
        Platform.runLater(() -> {
            playSound(0.8);
        });
    }

    // Send the time to displays
    @Override
    public void sendTimeToDisplays(int finalTimeMs, String splitId) {
        DisplayConfig config = this.config.displayConfig;
        if (config == null || config.displays == null)
            return;

        // Displays are sent before this call's split is stored below, so a subtraction only ever
        // uses an earlier split.
        for (DisplayConfig.DisplayEntry display : config.displays) {
            boolean shouldSend = false;
            int timeToSend = finalTimeMs;

            // Finish displays show the finish time; split displays show the split
            // whose id matches their splitTimerId.
            if ("FINISH".equals(splitId) && display.role == DisplayConfig.DisplayRole.FINISH) {
                shouldSend = true;
            } else if (display.role == DisplayConfig.DisplayRole.SPLIT && splitId.equals(display.splitTimerId)) {
                shouldSend = true;

                // If this split is based on another split (not START), subtract that split's time
                if (display.basedOn != null && !display.basedOn.equals("START")) {
                    // Example: split A at 30000 ms, then split B at 45000 ms on a display based on
                    // A shows 15000 ms as 001500. If A has not been seen since the last finish,
                    // the full time is sent.
                    Integer previousSplit = lastSplitTimes.get(display.basedOn);
                    if (previousSplit != null) {
                        timeToSend = finalTimeMs - previousSplit;
                    }
                }
            }

            if (shouldSend) {
                // Format: "DIS:<DisplayID>:<time>"
                String displayTime = formatTimeForDisplay(timeToSend);
                String displayCmd = "DIS:" + display.displayId + ":" + displayTime;

                Logger.log("DormeRixUSBTimer", "Sending display command: " + displayCmd);
                sendSerialCommand(displayCmd);
            }
        }

        // Store this split's delta for future calculations
        if ("FINISH".equals(splitId)) {
            // Clear out split history after finish
            lastSplitTimes.clear();
        } else {
            // Remember this split's time so displays based on it can show the difference
            lastSplitTimes.put(splitId, finalTimeMs);
        }
    }

    /**
     * Format time in milliseconds to the display format "MMSSCC" (minutes, seconds,
     * centiseconds).
     * Example: 125630 ms -> "020563" (2 minutes, 5 seconds, 63 hundredths)
     *
     * @param milliseconds Time in milliseconds
     * @return Formatted time string
     */
    static String formatTimeForDisplay(int milliseconds) {
        // Negative times show as 000000. At 100 minutes or more, the minutes field grows beyond
        // two digits.
        if (milliseconds < 0) {
            milliseconds = 0;
        }

        // Convert to hundredths (cc - centiseconds)
        int centiseconds = (milliseconds / 10) % 100;

        // Convert to seconds and minutes (minutes, seconds)
        int totalSeconds = milliseconds / 1000;
        int seconds = totalSeconds % 60;
        int minutes = totalSeconds / 60;

        // Format as MMSSCC (minutes: 2 digits, seconds: 2 digits, centiseconds: 2
        // digits)
        return String.format("%02d%02d%02d", minutes, seconds, centiseconds);
    }

    /**
     * Send a command to the serial port
     */
    private void sendSerialCommand(String command) {
        synchronized (serialWriteLock) {
            try {
                SerialPort port = PortHolder.getInstance().get(this.config.portPath);
                if (port != null && port.isOpen()) {
                    // Every command is newline-terminated.
                    byte[] data = (command + "\n").getBytes();
                    port.writeBytes(data, data.length);
                } else {
                    Logger.log("DormeRixUSBTimer", "Cannot send display command - port not open");
                }
            } catch (Exception e) {
                Logger.log("DormeRixUSBTimer", "Error sending serial command: " + e.getMessage());
            }
        }
    }

    @Override
    public void sendBaseStationCommand(String command) {
        // Base station commands share the port and the write lock with display commands.
        sendSerialCommand(command);
    }
}
