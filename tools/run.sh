#!/bin/sh
# Runs the app as a user does (README "Run the app"): the stub server, then SolneRoTvApplication and
# MainActivity under Robolectric, pressing the given keys; PNGs of each step go to target/run/.
cd "$(dirname "$0")/.." || exit 1
exec mvn -B -o test -Dtest=AppRun -Dsurefire.failIfNoSpecifiedTests=false -Dkeys="$*"
