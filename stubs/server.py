#!/usr/bin/env python3
"""Stand-in for the two servers the app talks to and that can't be had here (see README):
the positioning server (at uppc.ini's host:port) and the camera cloud's open API (127.0.0.1:443,
reached through the lechange.host setting). Site data comes from site.json beside this file.
Every request is printed as one line: path and body.
"""
import hashlib
import json
import math
import os
import re
import threading
import uuid
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

HERE = os.path.dirname(os.path.abspath(__file__))
with open(os.path.join(HERE, "site.json"), encoding="utf-8") as f:
    SITE = json.load(f)
SETTINGS = {}
with open(os.path.join(HERE, "..", "src", "main", "assets", "uppc.ini"), encoding="utf-8") as f:
    for line in f:
        if "=" in line:
            key, value = line.strip().split("=", 1)
            SETTINGS[key] = value

lock = threading.Lock()
joined = []        # sending phones' device ids, in join order: the place is the user index
angles = {}        # (receiver mac, user index) -> (mean angle, receiver coordinate)
locations = []     # uploaded positions
tokens = set()     # camera cloud access tokens
pan = {}           # camera sn -> horizontal steps


def site_device(mac):
    return next((d for d in SITE["devices"] if d["mac"] == mac), None)


def numbers(text):
    return [float(v) for v in str(text).split(",")]


# ---- positioning server ----

def device_info(body):
    device = site_device(body.get("MAC"))
    if device is None:
        return 404, {"error": "unknown device"}
    return 200, dict(device, id=SITE["uuid"])


def device_save(body):
    coordinate = str(body.get("coordinate", ""))
    if not body.get("mac") or not re.fullmatch(r"\s*-?\d+(\.\d+)?(\s*,\s*-?\d+(\.\d+)?){1,2}\s*", coordinate):
        return 200, {"result": False}
    device = site_device(body["mac"])
    if device is None:
        device = {"mac": body["mac"], "remark": body["mac"], "coordinate_geography": "", "serial": "", "offset": "0"}
        SITE["devices"].append(device)
    device["coordinate"] = coordinate
    return 200, {"result": True}


def get_mac(body):
    if body.get("id") != SITE["uuid"]:
        return 200, []
    return 200, [{"mac": d["mac"], "remark": d["remark"], "coordinate": d["coordinate"]} for d in SITE["devices"]]


def get_obc(body):
    if body.get("uuid") != SITE["uuid"]:
        return 200, {"result": False}
    return 200, {"result": True, "LocalCoordinate": SITE["LocalCoordinate"]}


def join(body):
    if body.get("deviceId") not in joined:
        joined.append(body.get("deviceId"))
    return 200, {"index": joined.index(body.get("deviceId")), "total": len(joined)}


def quit_locating(body):
    if body.get("deviceId") in joined:
        joined.remove(body.get("deviceId"))
    return 200, {"result": True}


def get_user(body):
    return 200, {"userIndex": list(range(len(joined))), "total": len(joined)}


def get_angle(body):
    for index, pairs in body.get("angleList", {}).items():
        weights, values = pairs[0::2], pairs[1::2]
        if sum(weights) > 0:
            mean = sum(w * a for w, a in zip(weights, values)) / sum(weights)
            angles[(body.get("deviceId"), int(index))] = (mean, numbers(body.get("coordinate")))
    return 200, {"result": True}


def get_coordinate(body):
    if body.get("deviceId") not in joined:
        return 404, {"error": "not joined"}
    index = joined.index(body["deviceId"])
    seen = [angles[(mac, index)] for mac in body.get("devLoc", []) if (mac, index) in angles]
    points = []
    for i in range(len(seen)):
        for j in range(i + 1, len(seen)):
            (a1, p1), (a2, p2) = seen[i], seen[j]
            d1 = (math.cos(math.radians(a1)), math.sin(math.radians(a1)))
            d2 = (math.cos(math.radians(a2)), math.sin(math.radians(a2)))
            cross = d1[0] * d2[1] - d1[1] * d2[0]
            if abs(cross) < 1e-9:
                continue
            t = ((p2[0] - p1[0]) * d2[1] - (p2[1] - p1[1]) * d2[0]) / cross
            points.append([p1[0] + t * d1[0], p1[1] + t * d1[1]])
    return 200, {"index": index, "total": len(joined), "coordinate": points}


def user_locations(body):
    locations.append(body)
    return 200, {"result": True}


def camera_get(body):
    return 200, SITE["cameras"] if body.get("id") == SITE["uuid"] else []


def new_token():
    token = "At_" + uuid.uuid4().hex
    tokens.add(token)
    return token


def camera_token(body):
    return 200, {"result": new_token()}


POSITIONING = {
    "/api/v2/device/info": device_info,
    "/api/v2/device/info/save": device_save,
    "/api/v2/get/mac": get_mac,
    "/api/v2/get/obc": get_obc,
    "/api/v2/device/join": join,
    "/api/v2/device/quit": quit_locating,
    "/api/v2/get/user": get_user,
    "/api/v2/get/angle": get_angle,
    "/api/v2/get/coordinate": get_coordinate,
    "/api/v1/user_locations": user_locations,
    "/api/v2/device/camera/get": camera_get,
    "/api/v2/device/camera/token": camera_token,
}


# ---- camera cloud ----

def camera_by_sn(sn):
    return next((c for c in SITE["cameras"] if c["sn"] == sn), None)


def access_token(params):
    return {"accessToken": new_token(), "expireTime": 259200}


def device_list(params):
    begin, end = (int(v) for v in params.get("queryRange", "1-10").split("-"))
    cameras = SITE["cameras"][begin - 1:end]
    return {"count": len(cameras), "devices": [
        {"deviceId": c["sn"], "name": c["remark"], "status": "online",
         "channels": [{"channelId": 0, "channelName": c["remark"], "channelOnline": True}]} for c in cameras]}


def live_stream(params):
    if camera_by_sn(params.get("deviceId")) is None:
        raise LookupError("DV1002", "device not found")
    return {"streams": [{"hls": "http://127.0.0.1:%s/live/%s.m3u8" % (SETTINGS["port"], params["deviceId"])}]}


def control_ptz(params):
    if camera_by_sn(params.get("deviceId")) is None:
        raise LookupError("DV1002", "device not found")
    sn = params["deviceId"]
    pan[sn] = max(-12, min(12, pan.get(sn, 0) + float(params.get("h", 0))))
    return {"h": pan[sn]}


CLOUD = {
    "/openapi/accessToken": access_token,
    "/openapi/deviceList": device_list,
    "/openapi/getLiveStreamInfo": live_stream,
    "/openapi/controlPTZ": control_ptz,
}


def cloud_call(path, body):
    system, params = body.get("system", {}), body.get("params", {})
    keys = SITE["cameraCloud"]
    sign = hashlib.md5(("time:%s,nonce:%s,appSecret:%s" % (system.get("time"), system.get("nonce"),
                                                          keys["appSecret"])).encode()).hexdigest()
    try:
        if system.get("appId") != keys["appId"]:
            raise LookupError("OP1004", "appId unknown")
        if system.get("sign") != sign:
            raise LookupError("OP1009", "sign mismatch")
        if path != "/openapi/accessToken" and params.get("token") not in tokens:
            raise LookupError("TK1002", "token invalid")
        result = {"code": "0", "msg": "操作成功。", "data": CLOUD[path](params)}
    except LookupError as e:
        result = {"code": e.args[0], "msg": e.args[1]}
    return {"result": result, "id": body.get("id")}


class Handler(BaseHTTPRequestHandler):
    routes = POSITIONING

    def do_POST(self):
        raw = self.rfile.read(int(self.headers.get("Content-Length") or 0)).decode("utf-8")
        print(self.path, raw, flush=True)
        try:
            body = json.loads(raw) if raw else {}
        except ValueError:
            return self.answer(400, {"error": "body is not JSON"})
        with lock:
            if self.routes is CLOUD and self.path in CLOUD:
                return self.answer(200, cloud_call(self.path, body))
            if self.path in self.routes:
                return self.answer(*self.routes[self.path](body))
        self.answer(404, {"error": "no such path"})

    def answer(self, status, obj):
        data = json.dumps(obj, ensure_ascii=False).encode("utf-8")
        self.send_response(status)
        self.send_header("Content-Type", "application/json; charset=utf-8")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def log_message(self, *args):
        pass


class CloudHandler(Handler):
    routes = CLOUD


if __name__ == "__main__":
    positioning = ThreadingHTTPServer((SETTINGS["host"], int(SETTINGS["port"])), Handler)
    cloud = ThreadingHTTPServer(("127.0.0.1", 443), CloudHandler)
    threading.Thread(target=cloud.serve_forever, daemon=True).start()
    print("positioning server on %s:%s, camera cloud on 127.0.0.1:443" % (SETTINGS["host"], SETTINGS["port"]), flush=True)
    positioning.serve_forever()
