#!/usr/bin/env python3
"""Plain stand-in for the USB base station (a device, not rebuilt here).

Opens a pseudo-terminal and prints its device path first, for the program's settings. Each line
typed on standard input goes to the program; each line the program sends is printed; GET_VERSION
is answered with "SDBS:VERSION:<n>" (plus ":DISPLAY" with --display). Runs until its input ends.

    python3 stubs/base_station.py [--version N] [--display] [--settings auto-timing.json]
"""
import argparse
import json
import os
import pty
import select
import sys
import threading
import tty


def main():
    parser = argparse.ArgumentParser(description=__doc__.splitlines()[0])
    parser.add_argument("--version", type=int, default=5, help="protocol version given to GET_VERSION")
    parser.add_argument("--display", action="store_true", help="report a panel display")
    parser.add_argument("--settings", help="settings file whose portPath is set to the device path")
    args = parser.parse_args()

    master, slave = pty.openpty()
    tty.setraw(slave)  # no echo and no line editing before the program configures the port
    path = os.ttyname(slave)
    if args.settings:
        with open(args.settings) as f:
            settings = json.load(f)
        settings["portPath"] = path
        with open(args.settings, "w") as f:
            json.dump(settings, f, indent=2)
    print(path, flush=True)

    write_lock = threading.Lock()

    def send(line):
        with write_lock:
            os.write(master, (line + "\n").encode())

    def read_program():
        pending = b""
        while True:
            select.select([master], [], [])
            try:
                data = os.read(master, 1024)
            except OSError:
                return
            pending += data.replace(b"\r", b"\n")
            *lines, pending = pending.split(b"\n")
            for raw in lines:
                line = raw.decode(errors="replace").strip()
                if not line:
                    continue
                print(line, flush=True)
                if line == "GET_VERSION":
                    send("SDBS:VERSION:%d%s" % (args.version, ":DISPLAY" if args.display else ""))

    threading.Thread(target=read_program, daemon=True).start()
    for line in sys.stdin:
        send(line.rstrip("\r\n"))


if __name__ == "__main__":
    main()
