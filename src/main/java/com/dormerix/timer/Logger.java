package com.dormerix.timer;

import java.time.LocalDateTime;

public class Logger {
    /**
     * One timestamped line to standard output: "<time> [<tag>] <message>".
     */
    public static void log(String tag, String message) {
        System.out.println(LocalDateTime.now() + " [" + tag + "] " + message);
    }
}
