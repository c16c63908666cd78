#!/usr/bin/env python3
"""Stand-in for the runtime server, which serves the signage page and commands the displays; the
real one can't be had here. It listens on localhost only.

GET / serves a small page whose script calls the player's JavaScript interface, SignagePlayer.beat(),
every few seconds. POST /api/v1/display/heartbeat prints the body it receives and answers
{"data":{"commands":[...]}}: the command names given on the command line, one per heartbeat, in
order, each delivered once; after them, none.

    python3 stubs/runtime_server.py --port 8765 reload_page restart_activity
"""
import argparse
import collections
import json
from http.server import BaseHTTPRequestHandler, HTTPServer

PAGE = b"""<!doctype html>
<html><body style="margin:0;background:#0f172a;color:#e2e8f0;font:6vw sans-serif">
<p style="text-align:center;margin-top:40vh">Signage content</p>
<script>setInterval(function () { SignagePlayer.beat(); }, 5000); SignagePlayer.beat();</script>
</body></html>
"""


def main():
    parser = argparse.ArgumentParser(description=__doc__.splitlines()[0])
    parser.add_argument("--port", type=int, default=8765)
    parser.add_argument("commands", nargs="*", help="command names, one per heartbeat answer")
    args = parser.parse_args()
    pending = collections.deque(args.commands)

    class Handler(BaseHTTPRequestHandler):
        def do_GET(self):
            if self.path != "/":
                self.send_error(404)
                return
            self.answer(200, "text/html", PAGE)

        def do_POST(self):
            if self.path != "/api/v1/display/heartbeat":
                self.send_error(404)
                return
            body = self.rfile.read(int(self.headers.get("Content-Length", 0))).decode()
            commands = [{"command": pending.popleft(), "payload": {}}] if pending else []
            print(f"heartbeat {body} -> commands {[c['command'] for c in commands]}", flush=True)
            self.answer(200, "application/json", json.dumps({"data": {"commands": commands}}).encode())

        def answer(self, status, content_type, data):
            self.send_response(status)
            self.send_header("Content-Type", content_type)
            self.send_header("Content-Length", str(len(data)))
            self.end_headers()
            self.wfile.write(data)

        def log_message(self, *_):
            pass

    server = HTTPServer(("localhost", args.port), Handler)
    print(f"runtime server stand-in on http://localhost:{args.port}/", flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()
