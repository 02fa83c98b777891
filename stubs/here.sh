#!/bin/sh
# Runs on Linux with the stand-ins of the Windows pieces, then runs the command given, or else the
# program with the look and feel and kernel32 stand-ins that the build put in target/stubs.
# - NTP server stand-in: Debian's chrony, serving its own clock on 127.0.0.1 port 123 as
#   chronyd -x (it never sets this machine's clock), under Debian's faketime 5 seconds ahead, so
#   that a client sees a gap to correct; started unless a chronyd is running already.
# - System tray stand-in: Debian's trayer on $DISPLAY, started unless one is there already.
cd "$(dirname "$0")/.." || exit 1
pgrep -x -r R,S chronyd >/dev/null || faketime -f +5s chronyd -x -f "$PWD/stubs/chrony.conf"
xwininfo -name trayer >/dev/null 2>&1 || { trayer >/dev/null 2>&1 & sleep 1; }
[ $# -gt 0 ] && exec "$@"
exec java --patch-module java.desktop=target/stubs -Djna.library.path=target/stubs -jar target/ezntp-*.jar
