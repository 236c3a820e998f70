/*
 * Keeps the one shared map from a port path to its open SerialPort. open closes any port already
 * held at that path first, so at most one port is held per path. subscribeToPort forwards that
 * port's data and disconnect events to a TimingInterface, and does nothing unless open has
 * succeeded for the path first. close removes the listener before closing the port.
 */
package com.dormerix.timer.auto_timing;

import com.dormerix.timer.Logger;
import com.fazecast.jSerialComm.SerialPort;
import com.fazecast.jSerialComm.SerialPortDataListener;
import com.fazecast.jSerialComm.SerialPortEvent;
import com.fazecast.jSerialComm.SerialPortInvalidPortException;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The open serial ports, by path.
 */
public class PortHolder {
    private static final PortHolder instance = new PortHolder();

    private final Map<String, SerialPort> ports = new ConcurrentHashMap<>();

    public static PortHolder getInstance() {
        return instance;
    }

    /**
     * Opens the port at the path, closing any port held there first; null when it can't be opened.
     */
    public SerialPort open(String path, int baudRate) {
        // Reopening a path replaces the old port and drops its listener.
        close(path);
        SerialPort port;
        try {
            // An unusable path throws here; the error is logged and null returned.
            port = SerialPort.getCommPort(path);
        } catch (SerialPortInvalidPortException e) {
            Logger.log("PortHolder", "No port " + path + ": " + e.getMessage());
            return null;
        }
        // The baud rate is set before opening.
        port.setBaudRate(baudRate);
        if (!port.openPort()) {
            Logger.log("PortHolder", "Could not open port " + path);
            return null;
        }
        // Stored only after openPort succeeds, so a failed open leaves no entry for the path.
        ports.put(path, port);
        return port;
    }

    public SerialPort get(String path) {
        return ports.get(path);
    }

    /**
     * Hands the port's data and disconnect events to the interface.
     */
    public void subscribeToPort(String path, TimingInterface iface) {
        SerialPort port = ports.get(path);
        if (port == null) {
            return;
        }
        port.addDataListener(new SerialPortDataListener() {
            @Override
            public int getListeningEvents() {
                // Both event kinds go to the same handler, which tells them apart by the event
                // type.
                return SerialPort.LISTENING_EVENT_DATA_AVAILABLE | SerialPort.LISTENING_EVENT_PORT_DISCONNECTED;
            }

            @Override
            public void serialEvent(SerialPortEvent event) {
                iface.handleSerialEvent(event);
            }
        });
    }

    public void close(String path) {
        SerialPort port = ports.remove(path);
        if (port != null) {
            port.removeDataListener();
            port.closePort();
        }
    }
}
