# Stand-in for the invite-code backend (Supabase) that SupabaseInviteService calls.
# Python 3 standard library only. Listens on 127.0.0.1, port from argv[1] (default 8766).
#   POST /register  {"code": "ABCD1234"}  -> 200 {"code", "count"}   (a known code keeps its count)
#   POST /redeem    {"code": "ABCD1234"}  -> 200 {"code", "count"}   (count + 1), 404 for an unknown code
#   GET  /count?code=ABCD1234             -> 200 {"code", "count"},  404 for an unknown code
# Counts are kept in memory while the server runs.
import json
import sys
import threading
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlparse

counts = {}
lock = threading.Lock()


class Handler(BaseHTTPRequestHandler):
    def reply(self, status, body):
        data = json.dumps(body).encode()
        self.send_response(status)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def do_GET(self):
        url = urlparse(self.path)
        if url.path != "/count":
            return self.reply(404, {"error": "not found"})
        code = parse_qs(url.query).get("code", [""])[0]
        with lock:
            count = counts.get(code)
        if count is None:
            return self.reply(404, {"error": "unknown code"})
        self.reply(200, {"code": code, "count": count})

    def do_POST(self):
        try:
            length = int(self.headers.get("Content-Length", 0))
            code = str(json.loads(self.rfile.read(length) or b"{}").get("code", ""))
        except (ValueError, AttributeError):
            return self.reply(400, {"error": "bad request"})
        if not code:
            return self.reply(400, {"error": "missing code"})
        if self.path not in ("/register", "/redeem"):
            return self.reply(404, {"error": "not found"})
        with lock:
            if self.path == "/register":
                counts.setdefault(code, 0)
            elif code in counts:
                counts[code] += 1
            count = counts.get(code)
        if count is None:
            return self.reply(404, {"error": "unknown code"})
        self.reply(200, {"code": code, "count": count})


if __name__ == "__main__":
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 8766
    ThreadingHTTPServer(("127.0.0.1", port), Handler).serve_forever()
