#!/usr/bin/env python3
"""Stand-in for the tracking backend: python3 stubs/backend.py [port]. Keeps records in memory."""
import json
import sys
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit

FIELDS = {"last_seen": ["consecutivo"], "guardar_ubicacion": ["consecutivo", "lat", "lon", "epoch"],
          "guardar_token": ["token"], "vincular_token": ["consecutivo", "token"]}
records = []  # (endpoint, form)


class Handler(BaseHTTPRequestHandler):
    def do_GET(self):
        self.answer(urlsplit(self.path).query)

    def do_POST(self):
        self.answer(self.rfile.read(int(self.headers.get("Content-Length", 0))).decode())

    def answer(self, query):
        name = urlsplit(self.path).path.strip("/").removesuffix(".php")
        form = {k: v[0] for k, v in parse_qs(query).items()}
        missing = [f for f in FIELDS.get(name, ["endpoint"]) if f not in form]
        if missing:
            reply = {"ok": False, "error": "missing " + ", ".join(missing)}
        elif name == "last_seen":
            reply = {"ok": True, "last_epoch": max([int(f["epoch"]) for n, f in records
                                                    if n == "guardar_ubicacion" and f["consecutivo"] == form["consecutivo"]] or [0])}
        else:
            records.append((name, form))
            print("stored", name, json.dumps(form), flush=True)
            reply = {"ok": True}
        self.send_response(200)
        self.end_headers()
        self.wfile.write(json.dumps(reply).encode())

    def log_message(self, *args):
        pass


if __name__ == "__main__":
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 8080
    print(f"Stand-in for the tracking backend on http://127.0.0.1:{port}/", flush=True)
    ThreadingHTTPServer(("127.0.0.1", port), Handler).serve_forever()
