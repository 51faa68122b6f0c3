"""Stand-in for the assistant platform's HTTP API, as the plugin's clients call it.

Not the platform: it keeps the documents it is sent in a folder and answers the calls of
client/PackageClient, CMSClient, IntentDataClient, PingClient and the export download of DataExport.
  <folder>/docs/<type>/<name>.json   documents (intents, responses, entities, segments, ...)
  <folder>/intent_data/<id>.json     intent-data records
  <folder>/data_version              name of the last package installed
  <folder>/exports/<name>.tar.gz     packages built by an export
"""
import email.parser
import email.policy
import io
import json
import os
import shutil
import tarfile
import time
import uuid
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from pathlib import Path
from urllib.parse import parse_qs, urlparse

API = "/kai/api/v1/"
CMS_FOLDERS = {"intents", "responses", "entities", "segments", "assistants", "webhooks"}


class PlatformState:
    def __init__(self, folder, package_secret, dgc_secret):
        self.root = Path(folder)
        self.package_secret = package_secret
        self.dgc_secret = dgc_secret
        for sub in ("docs", "intent_data", "exports"):
            (self.root / sub).mkdir(parents=True, exist_ok=True)

    def data_version(self):
        path = self.root / "data_version"
        return path.read_text() if path.exists() else None

    def store_doc(self, folder, doc):
        path = self.root / "docs" / folder / (doc["name"] + ".json")
        path.parent.mkdir(parents=True, exist_ok=True)
        path.write_text(json.dumps(doc, indent=2))

    def records(self):
        return [json.loads(p.read_text()) for p in sorted((self.root / "intent_data").glob("*.json"))]

    def record_path(self, record):
        return self.root / "intent_data" / ((record.get("id") or record["name"]) + ".json")

    def store_record(self, record):
        self.record_path(record).write_text(json.dumps(record, indent=2))

    def delete_record(self, record):
        self.record_path(record).unlink(missing_ok=True)

    def replace(self, package):
        """Installs a .tar.gz package: its data.tar replaces every document and record."""
        with tarfile.open(fileobj=io.BytesIO(package), mode="r:gz") as outer:
            manifest = json.load(outer.extractfile("manifest.json"))
            if "data.tar" in outer.getnames():
                data = outer.extractfile("data.tar").read()
                for sub in ("docs", "intent_data"):
                    shutil.rmtree(self.root / sub)
                    (self.root / sub).mkdir()
                with tarfile.open(fileobj=io.BytesIO(data), mode="r:") as inner:
                    for member in inner.getmembers():
                        parts = member.name.split("/")
                        if not member.isfile() or len(parts) != 3 or parts[0] != "data":
                            continue
                        doc = json.load(inner.extractfile(member))
                        if parts[1] == "intent_data":
                            for record in doc if isinstance(doc, list) else [doc]:
                                self.store_record(record)
                        else:
                            self.store_doc(parts[1], doc)
        (self.root / "data_version").write_text(manifest["name"])
        return manifest["name"]

    def export(self, request):
        """Builds a package of the current documents: manifest.json, then data.tar."""
        name = "EXPORT-" + str(uuid.uuid4())
        files = {}
        for path in sorted((self.root / "docs").glob("*/*.json")):
            files["data/%s/%s" % (path.parent.name, path.name)] = path.read_bytes()
        grouped = {}
        for record in self.records():
            grouped.setdefault(record.get("name") or record["intent_name"], []).append(record)
        for doc_name, records in grouped.items():
            files["data/intent_data/%s.json" % doc_name] = json.dumps(records, indent=2).encode()
        manifest = {"name": name, "type": request.get("type", "ASSISTANT"),
                    "include_intent_data": request.get("include_intent_data"),
                    "created_at": time.strftime("%Y-%m-%dT%H:%M:%SZ", time.gmtime())}
        data = io.BytesIO()
        with tarfile.open(fileobj=data, mode="w:") as inner:
            for entry, content in files.items():
                add_entry(inner, entry, content)
        with tarfile.open(self.root / "exports" / (name + ".tar.gz"), mode="w:gz") as outer:
            add_entry(outer, "manifest.json", json.dumps(manifest).encode())
            add_entry(outer, "data.tar", data.getvalue())
        return name + ".tar.gz"


def add_entry(tar, name, content):
    info = tarfile.TarInfo(name)
    info.size = len(content)
    info.mtime = int(time.time())
    tar.addfile(info, io.BytesIO(content))


def multipart_part(content_type, body, part_name):
    message = email.parser.BytesParser(policy=email.policy.HTTP).parsebytes(
        b"Content-Type: " + content_type.encode() + b"\r\n\r\n" + body)
    for part in message.iter_parts():
        if part.get_param("name", header="content-disposition") == part_name:
            return part.get_payload(decode=True)
    return None


class PlatformHandler(BaseHTTPRequestHandler):
    state = None  # PlatformState, set by make_server

    def answer(self, status, body=None, content_type="application/json"):
        data = body if isinstance(body, bytes) else json.dumps(body).encode()
        self.send_response(status)
        self.send_header("Content-Type", content_type)
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def body(self):
        return self.rfile.read(int(self.headers.get("Content-Length") or 0))

    def authorised(self, path):
        secret = self.state.package_secret if path.startswith(API + "package/") else self.state.dgc_secret
        if self.headers.get("secret") != secret:
            self.answer(401, {"code": 401, "message": "invalid secret"})
            return False
        return True

    def do_GET(self):
        url = urlparse(self.path)
        if url.path.startswith("/packages/"):
            path = self.state.root / "exports" / os.path.basename(url.path)
            if path.exists():
                return self.answer(200, path.read_bytes(), "application/gzip")
            return self.answer(404, {"code": 404, "message": "no such package"})
        if url.path != API + "intent_data":
            return self.answer(404, {"code": 404, "message": "not found"})
        if not self.authorised(url.path):
            return
        query = parse_qs(url.query)
        intent, scope = query.get("intent_name", [None])[0], query.get("scope", [None])[0]
        self.answer(200, [r for r in self.state.records()
                          if r.get("intent_name") == intent and (scope is None or r.get("scope") == scope)])

    def do_POST(self):
        url = urlparse(self.path)
        if not self.authorised(url.path):
            return
        body = self.body()
        if url.path == "/ping":
            version = self.state.data_version()
            info = {"data_version": version} if version else {}
            return self.answer(200, {"status": "OK", "version_info": info})
        if url.path == API + "package/replace":
            package = multipart_part(self.headers.get("Content-Type", ""), body, "package")
            if package is None:
                return self.answer(400, {"code": 400, "message": "no package part"})
            return self.answer(200, {"code": 200, "name": self.state.replace(package)})
        if url.path == API + "package/create":
            file_name = self.state.export(json.loads(body or b"{}"))
            host = self.headers.get("Host", "%s:%d" % self.server.server_address[:2])
            return self.answer(200, {"code": 200, "url": "http://%s/packages/%s" % (host, file_name)})
        if url.path == API + "intent_data":
            for record in json.loads(body):
                self.state.store_record(record)
            return self.answer(200, {"code": 200})
        folder = url.path[len(API):]
        if url.path.startswith(API) and folder in CMS_FOLDERS:
            doc = json.loads(body)
            if not isinstance(doc, dict) or "name" not in doc:
                return self.answer(400, {"code": 400, "message": "a document needs a name"})
            if folder == "intents":  # an intent installed anew loses its seed data, which DataInstall sends back
                for record in self.state.records():
                    if record.get("intent_name") == doc["name"] and record.get("scope") == "seed":
                        self.state.delete_record(record)
            self.state.store_doc(folder, doc)
            return self.answer(200, {"code": 200, "name": doc["name"]})
        self.answer(404, {"code": 404, "message": "not found"})

    def do_DELETE(self):
        url = urlparse(self.path)
        if url.path != API + "intent_data":
            return self.answer(404, {"code": 404, "message": "not found"})
        if not self.authorised(url.path):
            return
        for record in json.loads(self.body()):
            self.state.delete_record(record)
        self.answer(200, {"code": 200})


def make_server(port, folder, package_secret, dgc_secret):
    handler = type("Handler", (PlatformHandler,), {"state": PlatformState(folder, package_secret, dgc_secret)})
    return ThreadingHTTPServer(("127.0.0.1", port), handler)
