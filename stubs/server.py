#!/usr/bin/env python3
"""Stand-in for the app's server, which can't be had here.

python3 stubs/server.py [port] [data file]: answers the app's calls from the data file
(stubs/data.json by default, read again on each request) and the machine's date.
Alarm events that the app posts are kept in memory and listed at /?admin=1.
"""
import datetime
import json
import os
import sys
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit

PORT = int(sys.argv[1]) if len(sys.argv) > 1 else 8765
DATA = sys.argv[2] if len(sys.argv) > 2 else os.path.join(os.path.dirname(__file__), "data.json")
events = []


def load():
    with open(DATA, encoding="utf-8") as f:
        return json.load(f)


def day_type_of(data, day):
    """The day type whose weekdays (1 = Monday … 7 = Sunday) hold this day."""
    return next((t for t, days in data["day_types"].items() if day.isoweekday() in days), None)


class Handler(BaseHTTPRequestHandler):
    def reply(self, code, body, ctype="application/json; charset=utf-8"):
        raw = (body if isinstance(body, str) else json.dumps(body, ensure_ascii=False)).encode("utf-8")
        self.send_response(code)
        self.send_header("Content-Type", ctype)
        self.send_header("Content-Length", str(len(raw)))
        self.end_headers()
        self.wfile.write(raw)

    def do_GET(self):
        url = urlsplit(self.path)
        q = parse_qs(url.query)
        data = load()
        today = datetime.date.today()
        if url.path == "/" and q.get("admin") == ["1"]:
            return self.reply(200, "\n".join(events) + "\n", "text/plain; charset=utf-8")
        if url.path == "/api/app-config":
            return self.reply(200, {"dispatch_url": data["dispatch_url"]})
        if url.path == "/api/dispatch-links":
            links = data["dispatch_links"]
            days = {"today": today, "tomorrow": today + datetime.timedelta(days=1)}
            return self.reply(200, {k: {"url": links[str(d)]} for k, d in days.items() if str(d) in links})
        if url.path == "/api/notices":
            return self.reply(200, {"notices": data["notices"]})
        if url.path == "/api/routes":
            return self.reply(200, {"routes": list(data["routes"])})
        if url.path == "/api/day-types":
            return self.reply(200, {"day_types": list(data["day_types"]), "today": day_type_of(data, today)})
        if url.path == "/api/runs":
            day_type = q.get("day_type", [day_type_of(data, today)])[0]
            route = data["routes"].get(q.get("route", [""])[0], {})
            return self.reply(200, {"runs": route.get(day_type, [])})
        self.reply(404, {"error": "not found"})

    def do_POST(self):
        if urlsplit(self.path).path != "/api/app/alarm_event":
            return self.reply(404, {"error": "not found"})
        body = self.rfile.read(int(self.headers.get("Content-Length", 0))).decode("utf-8")
        line = "%s device=%s agent=%s %s" % (datetime.datetime.now().strftime("%Y-%m-%d %H:%M:%S"),
                                             self.headers.get("X-Device-Id"), self.headers.get("User-Agent"), body)
        events.append(line)
        print(line, flush=True)
        self.reply(200, {"ok": True})


if __name__ == "__main__":
    print("server stand-in on http://127.0.0.1:%d, data %s" % (PORT, DATA), flush=True)
    ThreadingHTTPServer(("127.0.0.1", PORT), Handler).serve_forever()
