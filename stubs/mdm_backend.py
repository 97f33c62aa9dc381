#!/usr/bin/env python3
"""Stand-in for the device-management backend that the agent talks to (it can't be had here).

Serves the agent's three calls (enroll, heartbeat, command ack) as MdmApiClient writes them, keeps
everything in memory, and lets the person running it queue commands and read the state:

  python3 stubs/mdm_backend.py --port 8080 --token TOKEN [--token TOKEN ...]

  POST /admin/commands  {"type": ..., "payload": {...}, "device_install_id": ...(optional)}
  GET  /admin/state
"""
import argparse
import json
import threading
import time
import uuid
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

lock = threading.Lock()
tokens = set()
devices = {}  # device_install_id -> what it enrolled with, and its last heartbeat
commands = []  # queued commands; "acks" holds each device's ack by device_install_id


def pending_for(device_id):
    return [
        {"id": c["id"], "type": c["type"], "payload": c["payload"]}
        for c in commands
        if c["device_install_id"] in (None, device_id) and device_id not in c["acks"]
    ]


def known_device(body):
    device = devices.get(body.get("device_install_id"))
    if device and device["enrollment_token"] == body.get("enrollment_token"):
        return device
    return None


def enroll(body):
    if body.get("enrollment_token") not in tokens:
        return 403, {"error": "invalid enrollment token"}
    device_id = body.get("device_install_id")
    if not device_id:
        return 400, {"error": "device_install_id is required"}
    previous = devices.get(device_id, {})
    devices[device_id] = {
        "enrollment_token": body["enrollment_token"],
        "model": body.get("model"),
        "android_version": body.get("android_version"),
        "agent_version": body.get("agent_version"),
        "is_device_owner": body.get("is_device_owner"),
        "enrolled_at": time.time(),
        "last_heartbeat": previous.get("last_heartbeat"),
        "last_seen": previous.get("last_seen"),
    }
    return 200, {"ok": True, "device_install_id": device_id}


def heartbeat(body):
    device = known_device(body)
    if not device:
        return 403, {"error": "device not enrolled"}
    device.update(
        last_heartbeat=body.get("heartbeat"),
        last_seen=time.time(),
        is_device_owner=body.get("is_device_owner"),
        agent_version=body.get("agent_version"),
    )
    return 200, {"commands": pending_for(body["device_install_id"])}


def ack(body):
    if not known_device(body):
        return 403, {"error": "device not enrolled"}
    command = next((c for c in commands if c["id"] == body.get("command_id")), None)
    if not command:
        return 404, {"error": "unknown command"}
    command["acks"][body["device_install_id"]] = {
        "ok": body.get("ok"),
        "result": body.get("result"),
        "error_message": body.get("error_message"),
        "at": time.time(),
    }
    return 200, {"ok": True}


def queue_command(body):
    if not body.get("type"):
        return 400, {"error": "type is required"}
    command = {
        "id": str(uuid.uuid4()),
        "type": body["type"],
        "payload": body.get("payload") or {},
        "device_install_id": body.get("device_install_id"),
        "acks": {},
    }
    commands.append(command)
    return 200, {"id": command["id"]}


ROUTES = {
    "/v1/mdm/agent/enroll": enroll,
    "/v1/mdm/agent/heartbeat": heartbeat,
    "/v1/mdm/agent/commands/ack": ack,
    "/admin/commands": queue_command,
}


class Handler(BaseHTTPRequestHandler):
    def reply(self, status, payload):
        data = json.dumps(payload, indent=2 if self.command == "GET" else None).encode()  # state is read by people
        self.send_response(status)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def do_GET(self):
        if self.path != "/admin/state":
            return self.reply(404, {"error": "not found"})
        with lock:
            self.reply(200, {"devices": devices, "commands": commands})

    def do_POST(self):
        route = ROUTES.get(self.path)
        if not route:
            return self.reply(404, {"error": "not found"})
        try:
            body = json.loads(self.rfile.read(int(self.headers.get("Content-Length", 0))) or b"{}")
        except ValueError:
            return self.reply(400, {"error": "body is not JSON"})
        with lock:
            self.reply(*route(body))


def main():
    parser = argparse.ArgumentParser(description=__doc__.splitlines()[0])
    parser.add_argument("--port", type=int, default=8080)
    parser.add_argument("--token", action="append", required=True, help="an accepted enrollment token")
    args = parser.parse_args()
    tokens.update(args.token)
    server = ThreadingHTTPServer(("127.0.0.1", args.port), Handler)
    print(f"mdm backend stand-in on http://127.0.0.1:{args.port}", flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()
