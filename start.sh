#!/bin/bash
# Starts the app the way a user does, with Robolectric as the host: the REST server stand-in on
# 127.0.0.1 with its data file (under Debian's python3, which has python3-reportlab), the app's
# serviceUrl setting pointed at it, then the launcher activity. Prints what the screen shows and
# saves a picture under target/screens/.
#   bash start.sh             the first screen (sign-in)
#   bash start.sh --sign-in   signs in as the data file's user (mobile number +91 9800000001) and
#                             shows the screen after sign-in
set -euo pipefail
cd "$(dirname "$0")"
port=${PORT:-18080}
sign_in=false
[[ ${1:-} == --sign-in ]] && sign_in=true
mkdir -p target
/usr/bin/python3 stubs/rest-server/server.py "$port" stubs/rest-server/data.json 2>target/rest-server.log &
server=$!
trap 'kill $server 2>/dev/null' EXIT
mvn -q -B test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false \
  -Dapp.serviceUrl="http://127.0.0.1:$port/" -Dapp.signIn=$sign_in \
  -Dapp.mobile="+91 9800000001" -Dapp.password=secret 2>&1 | grep -v -E '^\[Robolectric\]|^WARNING|PhoneNumberUtil|^Invalid ID'
