#!/usr/bin/env python3
"""Stand-in for MeetTV's backend, which can't be had here: a small working HTTP server on loopback.

  GET  /api/tv/config?id=..&ip=..&deviceInfo=..  that TV's config from the data file (404 if unknown);
                                                 the ip and deviceInfo of each call are recorded
  POST /api/tv/upgrade {id, productId, purchaseToken}  marks a known TV premium
  GET  /api/app/version                          the data file's "version" object
  GET  /files/<name>                             a file from the folder given with --files

usage: backend.py --port 8080 --data stubs/backend-data.json [--files DIR]
"""
import argparse, json, os, urllib.parse
from http.server import HTTPServer, BaseHTTPRequestHandler

args = argparse.ArgumentParser()
args.add_argument("--port", type=int, default=8080)
args.add_argument("--data", required=True)
args.add_argument("--files", default=".")
args = args.parse_args()
data = json.load(open(args.data))
seen = {}


class Handler(BaseHTTPRequestHandler):
    def answer(self, status, body=b"", kind="application/json"):
        self.send_response(status)
        self.send_header("Content-Type", kind)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def do_GET(self):
        url = urllib.parse.urlparse(self.path)
        query = dict(urllib.parse.parse_qsl(url.query))
        if url.path == "/api/tv/config":
            tv = data["tvs"].get(query.get("id"))
            if tv is None:
                return self.answer(404, b'{"error":"unknown TV"}')
            seen[query["id"]] = {"ip": query.get("ip"), "deviceInfo": query.get("deviceInfo")}
            print("config for", query["id"], seen[query["id"]], flush=True)
            return self.answer(200, json.dumps(tv).encode())
        if url.path == "/api/app/version":
            return self.answer(200, json.dumps(data["version"]).encode())
        name = urllib.parse.unquote(url.path[len("/files/"):]) if url.path.startswith("/files/") else ""
        path = os.path.join(args.files, os.path.basename(name))
        if name and os.path.isfile(path):
            with open(path, "rb") as f:
                return self.answer(200, f.read(), "application/octet-stream")
        self.answer(404, b'{"error":"not found"}')

    def do_POST(self):
        if self.path != "/api/tv/upgrade":
            return self.answer(404, b'{"error":"not found"}')
        try:
            body = json.loads(self.rfile.read(int(self.headers.get("Content-Length", 0))))
        except ValueError:
            return self.answer(400, b'{"error":"bad JSON"}')
        tv = data["tvs"].get(body.get("id"))
        if tv is None:
            return self.answer(404, b'{"error":"unknown TV"}')
        if not body.get("productId") or not body.get("purchaseToken"):
            return self.answer(400, b'{"error":"productId and purchaseToken are required"}')
        tv["isPremium"] = True
        print("upgrade", body["id"], body["productId"], flush=True)
        self.answer(200, b'{"ok":true}')


print(f"MeetTV backend stand-in on http://127.0.0.1:{args.port}", flush=True)
HTTPServer(("127.0.0.1", args.port), Handler).serve_forever()
