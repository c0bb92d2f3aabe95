#!/usr/bin/env bash
# Starts the app: MainActivity launched from its launcher intent under Robolectric, with the
# stand-in servers running and the app pointed at them; the screen it shows is saved to
# target/app-start.png.
set -euo pipefail
cd "$(dirname "$0")"
. stubs/start-servers.sh
mvn -B test -Dtest=RunApp -Dsurefire.failIfNoSpecifiedTests=false
ls -l target/app-start.png
