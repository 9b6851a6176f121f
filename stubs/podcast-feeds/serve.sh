#!/usr/bin/env bash
# Stand-in for the podcast-feed host (an outside server this project cannot have).
# Serves this folder over HTTP on localhost:8647 with Python's http.server:
#   http://localhost:8647/Podcast38647/feed.xml and http://localhost:8647/Podcast38648/feed.xml,
# RSS 2.0 feeds whose enclosures are the placeholder tones (episodeN.wav) next to them.
# The app's R.array.Podcast38647_track_files / Podcast38648_track_files point here.
# Start: bash stubs/podcast-feeds/serve.sh   (stop with Ctrl-C)
cd "$(dirname "$0")" && exec python3 -m http.server 8647 --bind 127.0.0.1
