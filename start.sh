#!/bin/bash
# Starts the app on its host here (Robolectric), pointed at the stand-ins of stubs/, which it starts and stops itself.
# The screenshot goes to target/screenshot.png; the texts on screen are printed.
set -e
cd "$(dirname "$0")"
[ -d stubs/node_modules ] || (cd stubs && npm install --no-audit --no-fund --silent)
node stubs/serve.js & stubs=$!; trap 'kill $stubs' EXIT; sleep 1
mvn -q -B test -Dtest=StartMain -Dsurefire.failIfNoSpecifiedTests=false \
  -Dveldeza.supabase.url=http://127.0.0.1:8781 -Dveldeza.supabase.key=anon-key \
  -Dveldeza.photon.url=http://127.0.0.1:8782 -Dveldeza.ipgeo.url=http://127.0.0.1:8783/ "$@" 2>&1 | grep -v libpng
