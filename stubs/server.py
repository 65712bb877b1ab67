# HTTPS stand-in for the account/user list (im.acmex.example), push (push.acmex.example) and banner (banners.messaging.example) servers.
import base64, glob, json, os, socket, ssl, urllib.parse, xml.etree.ElementTree as ET
from html import escape as esc
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

APPS = {"chatitout": "chatitout-api-key"}  # appCode: key
HOST = "im.messaging.example"
SVC = ("stub.service", "stub.service")  # account this stand-in reads vCards with
HERE = os.path.dirname(os.path.abspath(__file__))
STUB = os.environ.get("STUB_DIR", "/tmp/chatitout-stubs")
LOG = STUB + "/records.log"
VC = "<vCard xmlns='vcard-temp'>%s</vCard>"


class Xmpp:  # minimal client to the local prosody: plain socket, SASL PLAIN
    def __init__(s, user=None, pw=None):
        s.k = socket.create_connection(("127.0.0.1", 5222), 10)
        s.open()
        if user:
            s.send("<auth xmlns='urn:ietf:params:xml:ns:xmpp-sasl' mechanism='PLAIN'>%s</auth>"
                   % base64.b64encode(("\0%s\0%s" % (user, pw)).encode()).decode())
            if not s.next().tag.endswith("success"):
                raise Exception("login failed: " + user)
            s.open()
            s.iq("set", "<bind xmlns='urn:ietf:params:xml:ns:xmpp-bind'/>")

    def send(s, x): s.k.sendall(x.encode())

    def open(s):
        s.p, s.depth = ET.XMLPullParser(("start", "end")), 0
        s.send("<stream:stream xmlns='jabber:client' xmlns:stream='http://etherx.jabber.org/streams' to='%s' version='1.0'>" % HOST)
        s.next()  # features

    def next(s):  # next top-level element of the stream
        while True:
            for ev, el in s.p.read_events():
                s.depth += 1 if ev == "start" else -1
                if ev == "end" and s.depth == 1: return el
            data = s.k.recv(65536)
            if not data: raise Exception("stream closed")
            s.p.feed(data)

    def iq(s, type, body, to=""):  # -> (error condition or None, reply)
        s.send("<iq type='%s' id='q'%s>%s</iq>" % (type, to and " to='%s'" % esc(to), body))
        r = s.next()
        e = r.find("{jabber:client}error")
        return (e[0].tag.split("}")[1] if e is not None else None), r

    def close(s): s.send("</stream:stream>"); s.k.close()


def register(user, pw):
    x = Xmpp()
    e = x.iq("set", "<query xmlns='jabber:iq:register'><username>%s</username><password>%s</password></query>" % (esc(user), esc(pw)))[0]
    x.close()
    return e


def bad(f): return (f.get("appCode"), f.get("key")) not in APPS.items()
def record(f): open(LOG, "a").write(json.dumps(f) + "\n")
def records(): return [json.loads(l) for l in open(LOG)] if os.path.exists(LOG) else []


def user_registration(f):
    u, pw = f.get("username", ""), f.get("password", "")
    if bad(f): return "bad key"
    if not u.startswith(f["appCode"] + ".") or not pw: return "bad username or password"
    e = register(u, pw)
    if e: return "conflict(409)" if e == "conflict" else "error(%s)" % e
    x = Xmpp(u, pw)
    x.iq("set", VC % ("<NICKNAME>%s</NICKNAME>" % esc(f.get("name", ""))))
    x.close()
    return "OK"


def user_list(f):
    if bad(f): return "bad key"
    pre = f["appCode"] + "."
    users = sorted(urllib.parse.unquote(os.path.basename(p)[:-4]) for p in glob.glob(STUB + "/prosody/data/*/accounts/*.dat"))
    register(*SVC)
    x = Xmpp(*SVC)
    nick = lambda u: x.iq("get", VC % "", u + "@" + HOST)[1].findtext("{vcard-temp}vCard/{vcard-temp}NICKNAME") or ""
    out = [{"username": u[len(pre):], "nickname": nick(u)} for u in users if u.startswith(pre)]
    x.close()
    return {"status": "OK", "payload": {"userList": out}}


def device_registration(f):
    if bad(f): return "bad key"
    if not f.get("deviceToken"): return "no deviceToken"
    record(f); return "OK"


def send_push(f):
    if bad(f): return "bad key"
    if not any(r["path"] == "/deviceRegistration" and r["appCode"] == f["appCode"] and r["deviceToken"] == f.get("deviceToken") for r in records()):
        return "unknown deviceToken"
    record(f); return "OK"


def api_request(f):
    return {"status": "OK", "payload": {"image": json.load(open(HERE + "/banners.json")).get(f.get("bannerType"), [])}}


def banner_track(f): record(f); return "OK"


ROUTES = {"/userRegistration": user_registration, "/getUserList": user_list, "/deviceRegistration": device_registration,
          "/sendPushNotification": send_push, "/api_request": api_request, "/api_banner_track": banner_track}


class H(BaseHTTPRequestHandler):
    def do_GET(s):  # the banner images
        p = HERE + "/" + os.path.basename(s.path)
        if p.endswith(".png") and os.path.isfile(p): s.reply(open(p, "rb").read(), 200, "image/png")
        else: s.reply("not found", 404)

    def do_POST(s):
        q = s.rfile.read(int(s.headers.get("Content-Length", 0))).decode()
        f = {"path": s.path, **{k: v[-1] for k, v in urllib.parse.parse_qs(q, keep_blank_values=True).items()}}
        fn = ROUTES.get(s.path)
        s.reply(fn(f) if fn else "not found", 200 if fn else 404)

    def reply(s, body, code=200, ctype="text/plain; charset=utf-8"):
        if isinstance(body, dict): body, ctype = json.dumps(body), "application/json"
        if isinstance(body, str): body = body.encode()
        s.send_response(code)
        s.send_header("Content-Type", ctype)
        s.send_header("Content-Length", str(len(body)))
        s.end_headers()
        s.wfile.write(body)


os.makedirs(STUB, exist_ok=True)
server = ThreadingHTTPServer(("127.0.0.1", 8080), H)
tls = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
tls.load_cert_chain(HERE + "/tls/cert.pem", HERE + "/tls/key.pem")  # made by stubs/start
server.socket = tls.wrap_socket(server.socket, server_side=True)
server.serve_forever()
