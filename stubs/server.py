#!/usr/bin/env python3
"""STAND-IN for the game's download server; not the game's own server. A small replacement
written from the engine's callers (GameEngine.runAction op 11, GameEngine.fetchServerList,
GameEngine.processDownload), serving the packs found in a folder on 127.0.0.1.

Usage: python3 stubs/server.py PORT [FOLDER]    (FOLDER defaults to stubs/packs)

The folder holds <code>.pack files (short value, UTF label, payload: the record set that
GameEngine.processDownload stores; see tools/server_packs.py) and names.txt (preview names, one a line).

Requests: GET <base>action=list&... and GET <base>action=dl&pack=N&... Every answer starts
with the header GameEngine.readTimedHeader reads: int (the server time in seconds), short name count,
the names (UTF). Then:
  list: UTF "list", int count, per pack short code and UTF label (by code), UTF "end".
  dl:   short value, UTF label, int payload length, payload. An unknown pack is value -1 with
        the label "dl_err".
  any other action: UTF "dl_err".
"""
import os
import struct
import sys
import time
from http.server import BaseHTTPRequestHandler, HTTPServer
from urllib.parse import parse_qs, urlsplit


def utf(text):
    data = text.encode('utf-8')
    return struct.pack('>H', len(data)) + data


class Handler(BaseHTTPRequestHandler):
    folder = None

    def packs(self):
        """code: (value, label, payload) of every <code>.pack in the folder."""
        found = {}
        for name in os.listdir(self.folder):
            if name.endswith('.pack') and name[:-5].isdigit():
                with open(os.path.join(self.folder, name), 'rb') as f:
                    data = f.read()
                value, size = struct.unpack('>hH', data[:4])
                found[int(name[:-5])] = (value, data[4:4 + size].decode('utf-8'), data[4 + size:])
        return found

    def header(self):
        names = []
        path = os.path.join(self.folder, 'names.txt')
        if os.path.exists(path):
            with open(path, encoding='utf-8') as f:
                names = [line.rstrip('\n') for line in f if line.strip()]
        return struct.pack('>ih', int(time.time()) & 0x7FFFFFFF, len(names)) + b''.join(utf(n) for n in names)

    def do_GET(self):
        query = parse_qs(urlsplit(self.path).query)
        action = query.get('action', [''])[0]
        packs = self.packs()
        body = self.header()
        if action == 'list':
            body += utf('list') + struct.pack('>i', len(packs))
            for code in sorted(packs):
                body += struct.pack('>h', code) + utf(packs[code][1])
            body += utf('end')
        elif action == 'dl':
            code = query.get('pack', [''])[0]
            if code.isdigit() and int(code) in packs:
                value, label, payload = packs[int(code)]
                body += struct.pack('>h', value) + utf(label) + struct.pack('>i', len(payload)) + payload
            else:
                body += struct.pack('>h', -1) + utf('dl_err')
        else:
            body += utf('dl_err')
        self.send_response(200)
        self.send_header('Content-Type', 'application/octet-stream')
        self.send_header('Content-Length', str(len(body)))
        self.end_headers()
        self.wfile.write(body)


def main():
    port = int(sys.argv[1])
    Handler.folder = sys.argv[2] if len(sys.argv) > 2 else os.path.join(os.path.dirname(os.path.abspath(__file__)), 'packs')
    server = HTTPServer(('127.0.0.1', port), Handler)
    print('serving', Handler.folder, 'on 127.0.0.1:%d' % port, flush=True)
    server.serve_forever()


if __name__ == '__main__':
    main()
