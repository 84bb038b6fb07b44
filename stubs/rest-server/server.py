#!/usr/bin/env python3
"""Stand-in for the app's REST server, which can't be had here: a plain JSON store by path.

GET answers what is stored at the path (for a path that items were POSTed to, the array of them,
and for such a path plus an id, that item); POST adds the body as an item of the path, giving it a
new numeric id where it has none; PUT stores the body at the path; DELETE removes it. Query
parameters are not part of the path. An unknown path answers 404 with an ApiError body (code,
message). GET rest/login answers the stored user whose loginId and password match the Basic
Authorization header, and 401 otherwise. It checks nothing else.

Usage: python3 stubs/rest-server/server.py PORT [DATA_FILE]   (listens on 127.0.0.1 only)
"""
import base64
import json
import sys
import threading
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

lock = threading.Lock()
objects = {}
collections = {}
users = []


def load(path):
    with open(path, encoding="utf-8") as f:
        data = json.load(f)
    users.extend(data.get("users", []))
    objects.update(data.get("objects", {}))
    collections.update(data.get("collections", {}))


def error(code, message):
    return {"code": code, "message": message}


class Handler(BaseHTTPRequestHandler):
    def _path(self):
        # Not urlsplit: a path that starts with "//" would be read as a host.
        return self.path.split("?", 1)[0].strip("/")

    def _answer(self, status, body):
        payload = b"" if body is None else json.dumps(body).encode("utf-8")
        self.send_response(status)
        self.send_header("Content-Type", "application/json; charset=utf-8")
        self.send_header("Content-Length", str(len(payload)))
        self.end_headers()
        self.wfile.write(payload)

    def _body(self):
        length = int(self.headers.get("Content-Length") or 0)
        raw = self.rfile.read(length) if length else b""
        return json.loads(raw) if raw.strip() else None

    def _find(self, path):
        if path in objects:
            return objects[path]
        if path in collections:
            return collections[path]
        parent, _, item_id = path.rpartition("/")
        for item in collections.get(parent, []):
            if isinstance(item, dict) and str(item.get("id")) == item_id:
                return item
        return None

    def _login(self):
        header = self.headers.get("Authorization") or ""
        if header.startswith("Basic "):
            login_id, _, password = base64.b64decode(header[6:]).decode("utf-8").partition(":")
            for user in users:
                if user.get("loginId") == login_id and user.get("password") == password:
                    answer = dict(user)
                    answer.pop("password", None)
                    return self._answer(200, answer)
        self._answer(401, error(401, "Invalid login id or password"))

    def do_GET(self):
        path = self._path()
        if path == "rest/login":
            return self._login()
        with lock:
            found = self._find(path)
        if found is None:
            return self._answer(404, error(404, "Not found: " + path))
        self._answer(200, found)

    def do_POST(self):
        path = self._path()
        body = self._body()
        with lock:
            items = collections.setdefault(path, [])
            if isinstance(body, dict) and not body.get("id"):
                body["id"] = max([i.get("id", 0) for i in items if isinstance(i, dict)] + [0]) + 1
            items.append(body)
        self._answer(200, body)

    def do_PUT(self):
        path = self._path()
        body = self._body()
        with lock:
            objects[path] = body
        self._answer(200, body)

    def do_DELETE(self):
        path = self._path()
        with lock:
            found = objects.pop(path, None) is not None or collections.pop(path, None) is not None
            parent, _, item_id = path.rpartition("/")
            items = collections.get(parent, [])
            kept = [i for i in items if not (isinstance(i, dict) and str(i.get("id")) == item_id)]
            found = found or len(kept) != len(items)
            if parent in collections:
                collections[parent] = kept
        if not found:
            return self._answer(404, error(404, "Not found: " + path))
        self._answer(200, None)

    def log_message(self, fmt, *args):
        sys.stderr.write("rest-server: " + (fmt % args) + "\n")


if __name__ == "__main__":
    port = int(sys.argv[1])
    load(sys.argv[2] if len(sys.argv) > 2 else __file__.rsplit("/", 1)[0] + "/data.json")
    ThreadingHTTPServer(("127.0.0.1", port), Handler).serve_forever()
