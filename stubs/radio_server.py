#!/usr/bin/env python3
"""Stand-in for the station's streaming host: python3 stubs/radio_server.py PORT PLAYLIST. It serves
an endless WAV tone, and now-playing JSON from PLAYLIST lines artist|title|cover art URL|seconds."""
import json, math, struct, sys, time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

RATE = 8000
STARTED = time.monotonic()
TONE = b''.join(struct.pack('<h', int(8000 * math.sin(2 * math.pi * 440 * i / RATE))) for i in range(RATE))
HEADER = b'RIFF\xff\xff\xff\xffWAVEfmt ' + struct.pack('<IHHIIHH', 16, 1, 1, RATE, RATE * 2, 2, 16) + b'data\xff\xff\xff\xff'


def current_track(playlist):
    with open(playlist, encoding='utf-8') as lines:
        tracks = [line.rstrip('\n').split('|') for line in lines if line.strip()]
    at = (time.monotonic() - STARTED) % sum(float(track[3]) for track in tracks)
    for artist, title, cover_art, seconds in tracks:
        if at < float(seconds):
            return {'artist': artist, 'title': title, 'coverArt': cover_art}
        at -= float(seconds)


class Handler(BaseHTTPRequestHandler):
    def do_GET(self):
        if self.path.startswith('/api/nowplaying/'):
            try:
                body = json.dumps(current_track(sys.argv[2])).encode()
            except (OSError, ValueError, IndexError, ZeroDivisionError):
                return self.send_error(500)
            self.send_response(200)
            self.send_header('Content-Length', str(len(body)))
            self.end_headers()
            return self.wfile.write(body)
        if not self.path.startswith('/stream/'):
            return self.send_error(404)
        self.send_response(200)
        self.send_header('Content-Type', 'audio/wav')
        self.send_header('icy-name', 'Harbor Lane Sound')
        self.end_headers()
        start, sent = time.monotonic(), 0
        try:
            self.wfile.write(HEADER)
            while True:
                self.wfile.write(TONE[sent % RATE * 2:][:RATE // 5 * 2])
                sent += RATE // 5
                time.sleep(max(0.0, start + sent / RATE - time.monotonic()))
        except OSError:
            pass

    def log_message(self, *args):
        pass


ThreadingHTTPServer(('127.0.0.1', int(sys.argv[1])), Handler).serve_forever()
