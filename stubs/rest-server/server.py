#!/usr/bin/env python3
"""Stand-in for the app's REST server, which can't be had here: a plain JSON store by path.

GET answers what is stored at the path (for a path that items were POSTed to, the array of them,
and for such a path plus an id, that item); POST adds the body (an empty one as {}) as an item of
the path, giving it a new numeric id where it has none, or replaces the one item the path holds;
PUT stores the body at the path, or, where the path holds a list, adds the item to it or replaces
the one with its id, and where PATH/ID of the body's id is stored, replaces that; DELETE removes
it. Query parameters are not part of the path. An unknown path answers 404 with an ApiError body
(code, message).

- Where the exact path isn't stored and some of its segments are 0 ("not named"), the stored item
  whose path differs only in those segments answers.
- The server sets the fields it owns on what it stores: a new id, and the added and modified dates
  under the names the app's models give them (ADDED, MODIFIED), as epoch milliseconds.
- A POST of a list adds each item; a POST whose retrofit method answers the path's list
  (LIST_ANSWERS) answers that list.
- Multipart: the parts without a file name are the item's fields (a JSON object part gives its
  fields); a file's bytes are kept under the item's path (PATH/ID and PATH/ID/attachment) and,
  where PATH holds no list, at PATH itself. A GET of a file's path answers its bytes with
  Content-Disposition carrying its name; PATH/thumbnail answers PATH's file.
- A POST or PUT naming a file cache (query fileCacheId or cacheId) moves the files uploaded to
  rest/file/cache/ID/attachments to the stored item: its attachments list, ITEM/attachments/FILE,
  ITEM/attachment and ITEM/file (a payment import run's file).
- OPTIONS answers a ResourceState for what is stored at the path: its own stateCode and tokens
  where it holds them, a file's name as the token "filename".
- GET rest/login answers the stored user whose password matches the Basic Authorization header and
  whose loginId, e-mail or "+DIALCODE MOBILE" is the login id given, and 401 otherwise.
- POST rest/societies/ID/sms/cost counts the stored members with a mobile number among the
  recipients that the request names (all, admins, managers, owners, tenants, a flat or a block)
  and multiplies them by the message's SMS parts.

Data file: {"users": [...], "objects": {path: value}, "collections": {path: [items]},
"files": {path: {"fileName", "contentType", "text" or "base64"}}}.

Usage: python3 stubs/rest-server/server.py PORT [DATA_FILE]   (listens on 127.0.0.1 only)
"""
import base64
import email.parser
import email.policy
import json
import re
import sys
import threading
import time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs

lock = threading.Lock()
objects = {}
collections = {}
files = {}
users = []
last = [0]

OK = 110001  # ResourceStatusCodes.Ok
ADDED = ("addedOn", "addedDate", "createdOn", "createdDate")
MODIFIED = ("modifiedOn", "modifiedDate")
# POSTs whose retrofit method returns the list at the path: SocietyApi.addDocument.
LIST_ANSWERS = re.compile(r"rest/societies/\d+/documents")


def load(path):
    with open(path, encoding="utf-8") as f:
        data = json.load(f)
    users.extend(data.get("users", []))
    objects.update(data.get("objects", {}))
    collections.update(data.get("collections", {}))
    for key, f in data.get("files", {}).items():
        raw = base64.b64decode(f["base64"]) if "base64" in f else f.get("text", "").encode("utf-8")
        files[key] = {"fileName": f["fileName"], "contentType": f.get("contentType", "application/octet-stream"),
                      "bytes": raw}


def error(code, message):
    return {"code": code, "message": message}


def stamp(item, old=None, like=()):
    """Sets the fields the server owns on an item it stores: added dates kept, modified now. The
    names are those of the stored item it replaces or of the items beside it (the model's), or all
    of ADDED and MODIFIED where there are none."""
    if not isinstance(item, dict):
        return item
    now = int(time.time() * 1000)
    known = set(old or {}).union(*[set(i) for i in like if isinstance(i, dict)])
    for name in ADDED + MODIFIED:
        if known and name not in known:
            continue
        item[name] = now if name in MODIFIED else (old or {}).get(name) or item.get(name) or now
    return item


def new_id():
    """A numeric id that no stored item has yet, as a server's sequence gives."""
    ids = [i.get("id") for items in collections.values() for i in items if isinstance(i, dict)]
    ids += [o.get("id") for o in objects.values() if isinstance(o, dict)]
    last[0] = max([last[0]] + [i for i in ids if isinstance(i, int)]) + 1
    return last[0]


def add(path, item):
    """Adds the item to the list at the path, or replaces the one with its id."""
    items = collections.setdefault(path, [])
    if not isinstance(item, dict):
        items.append(item)
        return item
    if not item.get("id"):
        item["id"] = new_id()
    for n, old in enumerate(items):
        if isinstance(old, dict) and old.get("id") == item["id"]:
            items[n] = stamp(item, old)
            return item
    items.append(stamp(item, like=items))
    return item


def lookup(path):
    if path in files:
        return files[path]
    if path in objects:
        return objects[path]
    if path in collections:
        return collections[path]
    parent, _, item_id = path.rpartition("/")
    for item in collections.get(parent, []):
        if isinstance(item, dict) and str(item.get("id")) == item_id:
            return item
    if path.endswith("/thumbnail") and parent in files:
        return files[parent]
    return None


def find(path):
    found = lookup(path)
    if found is not None or "0" not in path.split("/"):
        return found
    # Segments that are 0 are not named: the stored path that differs only there answers.
    wanted = path.split("/")
    stored = list(files) + list(objects) + list(collections) + [
        p + "/" + str(i.get("id")) for p, items in collections.items() for i in items if isinstance(i, dict)]
    for key in stored:
        parts = key.split("/")
        if len(parts) == len(wanted) and all(w in ("0", p) for w, p in zip(wanted, parts)):
            return lookup(key)
    return None


def take_cache(query, path, item):
    """Moves the files of the file cache the request names to the item stored at the path."""
    cache_id = (query.get("fileCacheId") or query.get("cacheId") or ["0"])[0]
    cache = "rest/file/cache/" + cache_id + "/attachments"
    if cache_id == "0" or not isinstance(item, dict) or cache not in collections:
        return
    target = path + "/" + str(item["id"]) if path in collections else path
    for info in collections.pop(cache):
        for key in ("fileName", "fileId", "fileSize"):
            item[key] = item.get(key) or info.get(key)
        if isinstance(item.get("attachments"), list):
            item["attachments"].append(info["id"])
        add(target + "/attachments", info)
        files[target + "/attachments/" + str(info["id"])] = files[target + "/attachment"] = \
            files[target + "/file"] = files.pop(cache + "/" + str(info["id"]))
    collections[cache] = []


def sms_cost(path, body):
    """SocietySmsCost of a SocietySmsCost request: its recipients (SmsRecipient targetType and
    targetId, SmsTargetType's codes) counted as the stored members with a mobile number, times the
    SMS parts (160 characters) of its message; availableSms is the credit of the SMS settings."""
    society = path.split("/")[2]
    request = (body or {}).get("request") or {}
    flats = collections.get("rest/societies/" + society + "/apartments", [])
    in_flats = [(f, m) for f in flats for m in collections.get("rest/apartments/%s/members" % f["id"], [])]
    members = collections.get("rest/societies/" + society + "/members", [])
    mobiles = set()
    for r in request.get("recipients") or []:
        kind, target = r.get("targetType", 0), r.get("targetId", 0)
        if kind == 0:
            found = [{"userInfo": {"mobile": r.get("mobile")}}]
        elif kind in (2, 3):
            found = [m for m in members if m["memberInfo"].get("memberType") == ("Admin" if kind == 2 else "Manager")]
        else:
            found = [m for f, m in in_flats if (kind in (1, 4, 8) or f["id"] == target or kind == 6 and f.get("buildingId") == target)
                     and m["memberInfo"].get("memberType") in {4: ("Owner",), 7: ("Owner",), 8: ("Tenant",), 9: ("Tenant",)}.get(kind, ("Owner", "Tenant", "Manager"))]
            found += members if kind == 1 else []
        mobiles |= {m["userInfo"].get("mobile") for m in found if m["userInfo"].get("mobile")}
    parts = max(1, -(-len(request.get("message") or "") // 160))
    settings = objects.get("rest/societies/" + society + "/sms/settings") or {}
    return dict(body or {}, request=request, messageCost=parts, totalCost=parts * len(mobiles),
                availableSms=settings.get("credits", 0))


class Handler(BaseHTTPRequestHandler):
    def _path(self):
        # Not urlsplit: a path that starts with "//" would be read as a host.
        return self.path.split("?", 1)[0].strip("/")

    def _query(self):
        return parse_qs(self.path.partition("?")[2])

    def _answer(self, status, body):
        self.send_response(status)
        if isinstance(body, dict) and "bytes" in body and "fileName" in body:
            payload = body["bytes"]
            self.send_header("Content-Type", body["contentType"])
            self.send_header("Content-Disposition", "attachment; filename=" + body["fileName"])
        else:
            payload = b"" if body is None else json.dumps(body).encode("utf-8")
            self.send_header("Content-Type", "application/json; charset=utf-8")
        self.send_header("Content-Length", str(len(payload)))
        self.end_headers()
        self.wfile.write(payload)

    def _raw(self):
        if "chunked" in (self.headers.get("Transfer-Encoding") or ""):
            raw = b""
            while True:
                size = int(self.rfile.readline().split(b";")[0].strip() or b"0", 16)
                if size == 0:
                    while self.rfile.readline().strip():
                        pass
                    return raw
                raw += self.rfile.read(size)
                self.rfile.readline()
        length = int(self.headers.get("Content-Length") or 0)
        return self.rfile.read(length) if length else b""

    def _body(self):
        raw = self._raw()
        kind = self.headers.get("Content-Type") or ""
        if not kind.startswith("multipart/"):
            return json.loads(raw) if raw.strip() else None, []
        message = email.parser.BytesParser(policy=email.policy.HTTP).parsebytes(
            b"Content-Type: " + kind.encode("latin-1") + b"\r\n\r\n" + raw)
        fields, uploads = {}, []
        for part in message.iter_parts():
            data = part.get_payload(decode=True) or b""
            if part.get_filename():
                uploads.append({"fileName": part.get_filename(), "contentType": part.get_content_type(), "bytes": data})
                continue
            try:
                value = json.loads(data)
            except ValueError:
                value = data.decode("utf-8")
            if isinstance(value, dict):
                fields.update(value)
            else:
                fields[part.get_param("name", header="content-disposition")] = value
        return fields, uploads

    def _login(self):
        header = self.headers.get("Authorization") or ""
        if header.startswith("Basic "):
            login_id, _, password = base64.b64decode(header[6:]).decode("utf-8").partition(":")
            for user in users:
                names = (user.get("loginId"), user.get("email"), "+%s %s" % (user.get("dialCode"), user.get("mobile")))
                if login_id in names and user.get("password") == password:
                    answer = dict(user)
                    answer.pop("password", None)
                    return self._answer(200, answer)
        self._answer(401, error(401, "Invalid login id or password"))

    def do_GET(self):
        path = self._path()
        if path == "rest/login":
            return self._login()
        with lock:
            found = find(path)
        if found is None:
            return self._answer(404, error(404, "Not found: " + path))
        self._answer(200, found)

    def do_OPTIONS(self):
        path = self._path()
        with lock:
            found = find(path)
        if found is None:
            return self._answer(404, error(404, "Not found: " + path))
        state = {"stateCode": OK, "tokens": {}}
        if isinstance(found, dict) and "bytes" in found:
            state["tokens"]["filename"] = found["fileName"]
        elif isinstance(found, dict):
            state.update({k: found[k] for k in ("stateCode", "tokens") if k in found})
        self._answer(200, state)

    def do_POST(self):
        path = self._path()
        body, uploads = self._body()
        with lock:
            if re.fullmatch(r"rest/societies/\d+/sms/cost", path):
                return self._answer(200, sms_cost(path, body))
            if isinstance(body, list):
                for item in body:
                    add(path, item)
                return self._answer(200, collections[path])
            body = {} if body is None else body
            if uploads:
                body.update(fileName=uploads[0]["fileName"], contentType=uploads[0]["contentType"],
                            fileSize=len(uploads[0]["bytes"]))
            if path in objects and not uploads:
                # A POST to a path that holds one item replaces it (UserApi.updateUser).
                objects[path] = stamp(body, objects[path] if isinstance(objects[path], dict) else None)
            elif uploads and path not in collections:
                # A file posted to a path that holds no list is what the path holds.
                body["id"] = body.get("id") or new_id()
                files[path] = uploads[0]
                stamp(body)
            else:
                add(path, body)
            for upload in uploads:
                files[path + "/" + str(body["id"])] = files[path + "/" + str(body["id"]) + "/attachment"] = upload
                body.update(fileId=body["id"], storagePath=path + "/" + str(body["id"]))
            take_cache(self._query(), path, body)
            answer = collections[path] if LIST_ANSWERS.fullmatch(path) else body
        self._answer(200, answer)

    def do_PUT(self):
        path = self._path()
        body, _ = self._body()
        body = {} if body is None else body
        with lock:
            item_path = "%s/%s" % (path, body.get("id")) if isinstance(body, dict) else None
            if path in collections:
                add(path, body)
            elif item_path in objects:
                # PUT of an item to the path above it (PUT rest/societies with a Society) stores it by id.
                objects[item_path] = stamp(body, objects[item_path])
            else:
                objects[path] = stamp(body, objects.get(path) if isinstance(objects.get(path), dict) else None)
            take_cache(self._query(), path, body)
        self._answer(200, body)

    def do_DELETE(self):
        path = self._path()
        with lock:
            found = objects.pop(path, None) is not None or collections.pop(path, None) is not None
            found = files.pop(path, None) is not None or found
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
