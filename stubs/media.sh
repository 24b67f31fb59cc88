#!/usr/bin/env bash
# The stand-in portal's media, taken from Debian's packages rather than drawn or fetched: a short
# H.264 MP4 from afl++-doc's test cases and a WebVTT file from the test data of the mimetype Go
# library, unpacked (not installed) into the folder given.
# Usage: stubs/media.sh <folder>
set -euo pipefail
out=$1
[ -f "$out/video.mp4" ] && [ -f "$out/legenda.vtt" ] && exit 0
packages=(afl++-doc golang-github-gabriel-vasile-mimetype-dev)
work=$(mktemp -d)
trap 'rm -rf "$work"' EXIT
cd "$work"
apt-get download "${packages[@]}" 2>/dev/null || { apt-get update -qq && apt-get download "${packages[@]}"; }
for deb in *.deb; do dpkg-deb -x "$deb" root; done
mkdir -p "$out"
cp root/usr/share/doc/afl++-doc/afl/testcases/multimedia/h264/small_movie.mp4 "$out/video.mp4"
cp root/usr/share/gocode/src/github.com/gabriel-vasile/mimetype/testdata/vtt.vtt "$out/legenda.vtt"
