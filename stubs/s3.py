"""Stand-in for S3, as aws-java-sdk-s3's getObject reaches it with path-style access.

Not S3: GET /<bucket>/<key> serves the file <folder>/<bucket>/<key>, with its MD5 as ETag; a missing
key gets S3's 404 NoSuchKey error. Credentials are not checked.
"""
import hashlib
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from pathlib import Path
from urllib.parse import unquote, urlparse

NO_SUCH_KEY = ('<?xml version="1.0" encoding="UTF-8"?>\n<Error><Code>NoSuchKey</Code>'
               '<Message>The specified key does not exist.</Message><Key>%s</Key></Error>')


class S3Handler(BaseHTTPRequestHandler):
    folder = None  # Path, set by make_server

    def do_GET(self):
        key = unquote(urlparse(self.path).path).lstrip("/")
        path = (self.folder / key).resolve()
        if not path.is_file() or self.folder.resolve() not in path.parents:
            body = (NO_SUCH_KEY % key).encode()
            self.send_response(404)
            self.send_header("Content-Type", "application/xml")
        else:
            body = path.read_bytes()
            self.send_response(200)
            self.send_header("Content-Type", "application/octet-stream")
            self.send_header("ETag", '"%s"' % hashlib.md5(body).hexdigest())
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)


def make_server(port, folder):
    handler = type("Handler", (S3Handler,), {"folder": Path(folder)})
    return ThreadingHTTPServer(("127.0.0.1", port), handler)
