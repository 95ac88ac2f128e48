#!/usr/bin/env python3
"""Stand-in for the company portal, which can't be had here: a small HTTP server on 127.0.0.1.

It knows the users, printers and warehouses of portal-data.json beside it, signs users in with a
new token and answers the API calls that the app makes. Start: python3 stubs/portal.py [PORT]
(default 8765). The app reaches it through a setting of its host, which points the sign-in's
https://<server>.portal.example at http://127.0.0.1:PORT.
"""
import base64, json, secrets, sys
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from pathlib import Path
from urllib.parse import parse_qs, urlparse

PORT = int(sys.argv[1]) if len(sys.argv) > 1 else 8765
DATA = json.loads((Path(__file__).parent / "portal-data.json").read_text())
tokens = {}


def avatar(user):
    initials = "".join(word[0] for word in user["display_name"].split()[:2])
    svg = ('<svg xmlns="http://www.w3.org/2000/svg" width="64" height="64">'
           f'<circle cx="32" cy="32" r="32" fill="{user["colour"]}"/>'
           f'<text x="32" y="40" font-size="24" text-anchor="middle" fill="#fff">{initials}</text></svg>')
    return "data:image/svg+xml;base64," + base64.b64encode(svg.encode()).decode()


class Portal(BaseHTTPRequestHandler):
    def answer(self, status, body):
        data = json.dumps(body).encode()
        self.send_response(status)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def do_POST(self):
        if urlparse(self.path).path != "/api/login/":
            return self.answer(404, {"detail": "Not found."})
        try:
            given = json.loads(self.rfile.read(int(self.headers.get("Content-Length", 0))))
        except ValueError:
            given = {}
        for user in DATA["users"]:
            if all(given.get(key) == user[key] for key in ("account", "email", "password")):
                token = secrets.token_hex(20)
                tokens[token] = user
                return self.answer(200, {"token": token, "root_url": f"http://127.0.0.1:{PORT}"})
        self.answer(400, {"non_field_errors": ["Unable to log in with provided credentials."]})

    def do_GET(self):
        auth = self.headers.get("Authorization", "")
        user = tokens.get(auth[len("Token "):]) if auth.startswith("Token ") else None
        if user is None:
            return self.answer(401, {"detail": "Invalid token."})
        url = urlparse(self.path)
        if url.path == "/api/v1/users/user/current/":
            self.answer(200, {"id": user["id"], "display_name": user["display_name"],
                              "avatar_url": avatar(user), "groups": user["groups"]})
        elif url.path == "/api/v1/exchange/printer/":
            self.answer(200, {"results": DATA["printers"]})
        elif url.path == "/api/v1/warehousing/warehouse/":
            limit = int(parse_qs(url.query).get("limit", ["100"])[0])
            self.answer(200, {"results": DATA["warehouses"][:limit]})
        else:
            self.answer(404, {"detail": "Not found."})


if __name__ == "__main__":
    print(f"portal stand-in on http://127.0.0.1:{PORT}", flush=True)
    ThreadingHTTPServer(("127.0.0.1", PORT), Portal).serve_forever()
