#!/usr/bin/env python3
"""Stand-in for the congregation's API server (the app's SessionApi talks to it); python3 stdlib only.

Serves the app data from a data file, issues and checks sessions, records the events it is sent
and prints one line per event. Any GET outside /api/ answers a tiny HTML page titled with its path.
Usage: python3 server.py [--port 8089] [--data path/to/data.json]
"""
import argparse
import html
import json
import os
import threading
import uuid
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit

LOCK = threading.Lock()
SESSIONS = set()
EVENTS = []
DATA = {}


def event_line(endpoint, p):
    if endpoint == "markPushReceived":
        return "EVENT push received uuid=%s token=%s" % (p.get("uuid"), p.get("token"))
    if endpoint == "trackNotificationOpen":
        return "EVENT notification opened uuid=%s url=%s" % (p.get("uuid"), p.get("url"))
    state = "entered" if p.get("inside") == "true" else "left"
    return "EVENT beacon region %s uuid=%s major=%s minor=%s" % (
        state, p.get("uuid"), p.get("major"), p.get("minor"))


def handle_api(endpoint, params):
    """Returns the response object for one API request."""
    with LOCK:
        if endpoint == "appData":
            session = str(uuid.uuid4())
            SESSIONS.add(session)
            return {"data": dict(DATA, session=session)}
        if endpoint == "getSession":
            session = params.get("session")
            if session in SESSIONS:
                return {"data": {"session": session}}
            return {"error": "Unknown session"}
        if endpoint in ("trackNotificationOpen", "markPushReceived", "beaconEvent"):
            EVENTS.append(dict({"type": endpoint}, **params))
            print(event_line(endpoint, params), flush=True)
            return {"data": {"recorded": True}}
        if endpoint == "events":
            return {"data": {"events": list(EVENTS)}}
    return {"error": "Unknown request: " + endpoint}


class Handler(BaseHTTPRequestHandler):
    def do_GET(self):
        self.route(urlsplit(self.path).query)

    def do_POST(self):
        length = int(self.headers.get("Content-Length") or 0)
        self.route(self.rfile.read(length).decode("utf-8"))

    def route(self, form):
        path = urlsplit(self.path).path
        if not path.startswith("/api/"):
            page = "<html><head><title>%s</title></head><body><p>%s</p></body></html>" % (
                html.escape(path), html.escape(path))
            self.reply(page.encode("utf-8"), "text/html; charset=utf-8")
            return
        params = {k: v[0] for k, v in parse_qs(form, keep_blank_values=True).items()}
        body = json.dumps(handle_api(path[len("/api/"):], params)).encode("utf-8")
        self.reply(body, "application/json; charset=utf-8")

    def reply(self, body, content_type):
        self.send_response(200)
        self.send_header("Content-Type", content_type)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def log_message(self, fmt, *args):
        pass


def main():
    parser = argparse.ArgumentParser(description="Congregation API server stand-in")
    parser.add_argument("--port", type=int, default=8089)
    parser.add_argument("--data", default=os.path.join(os.path.dirname(os.path.abspath(__file__)), "data.json"))
    args = parser.parse_args()
    with open(args.data, encoding="utf-8") as f:
        DATA.update(json.load(f))
    server = ThreadingHTTPServer(("127.0.0.1", args.port), Handler)
    print("API server listening on http://127.0.0.1:%d/" % args.port, flush=True)
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        pass
    finally:
        server.server_close()


if __name__ == "__main__":
    main()
