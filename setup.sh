#!/usr/bin/env bash
# Installs what the build needs on a new Debian machine: Debian's aapt, the framework resources it
# links against, and unzip (run as root).
set -e
if ! command -v aapt >/dev/null || [ ! -f /usr/share/android-framework-res/framework-res.apk ] || ! command -v unzip >/dev/null; then
  apt-get update
  apt-get install -y --no-install-recommends aapt android-framework-res unzip
fi
