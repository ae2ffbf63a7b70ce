#!/usr/bin/env python3
# Stand-in for Google Cloud Storage's XML API with HMAC keys, which can't be reached here. It is
# not Google Storage: it takes path-style PUTs (what the gS output sends through jets3t with
# gsservice.disable-dns-buckets=true), checks the GOOG1 signature against the keys it is given and
# the body against Content-MD5, then stores the object as ROOT/BUCKET/KEY and its canned ACL
# (x-goog-acl) as ROOT/BUCKET/KEY.acl. A bucket is a folder of ROOT; a missing one is refused.
# Usage: gs-server.py ROOT PORT ACCESS:SECRET...   (PORT 0 picks a free port, printed at start)
import base64, hashlib, hmac, os, sys
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import unquote, urlsplit

ROOT, PORT = sys.argv[1], int(sys.argv[2])
KEYS = dict(k.split(":", 1) for k in sys.argv[3:])


class Handler(BaseHTTPRequestHandler):
	protocol_version = "HTTP/1.1"

	def reply(self, status, code=None, etag=None):
		body = f"<?xml version='1.0' encoding='UTF-8'?><Error><Code>{code}</Code></Error>".encode() if code else b""
		self.send_response(status)
		if etag:
			self.send_header("ETag", f'"{etag}"')
		self.send_header("Content-Length", str(len(body)))
		self.end_headers()
		self.wfile.write(body)

	def do_PUT(self):
		h = self.headers
		body = self.rfile.read(int(h.get("Content-Length", 0)))
		path = urlsplit(self.path).path
		goog = sorted((k.lower(), v.strip()) for k, v in h.items() if k.lower().startswith("x-goog-"))
		signed = "\n".join([self.command, h.get("Content-MD5", ""), h.get("Content-Type", ""), h.get("Date", "")]
				+ [f"{k}:{v}" for k, v in goog] + [path])
		scheme, _, cred = h.get("Authorization", "").partition(" ")
		access, _, sig = cred.partition(":")
		if scheme != "GOOG1" or access not in KEYS:
			return self.reply(403, "InvalidSecurity")
		mac = hmac.new(KEYS[access].encode(), signed.encode(), hashlib.sha1).digest()
		if not hmac.compare_digest(sig, base64.b64encode(mac).decode()):
			return self.reply(403, "SignatureDoesNotMatch")
		md5 = hashlib.md5(body)
		if h.get("Content-MD5") != base64.b64encode(md5.digest()).decode():
			return self.reply(400, "BadDigest")
		bucket, _, key = unquote(path).lstrip("/").partition("/")
		if not os.path.isdir(os.path.join(ROOT, bucket)):
			return self.reply(404, "NoSuchBucket")
		target = os.path.join(ROOT, bucket, key)
		os.makedirs(os.path.dirname(target), exist_ok=True)
		with open(target, "wb") as f:
			f.write(body)
		if "x-goog-acl" in h:
			with open(target + ".acl", "w") as f:
				f.write(h["x-goog-acl"])
		self.reply(200, etag=md5.hexdigest())


server = ThreadingHTTPServer(("127.0.0.1", PORT), Handler)
print("GS stand-in listening on 127.0.0.1:%d" % server.server_port, flush=True)
server.serve_forever()
