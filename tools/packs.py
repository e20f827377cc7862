#!/usr/bin/env python3
"""Writes the resource packs the engine reads at start-up and in the menus into
src/main/resources: 1 strings, 2 sprite data, 3 cursor frames, 33 menu script, 34 and 35 fonts,
5000 the back image, 8000 the sounds and 8004 the logo. Art is blank: plain rectangles.
Layouts are the ones GameEngine.java reads (see its comments); run from the project root."""
import math
import os
import struct
import zlib

OUT = os.path.join(os.path.dirname(__file__), "..", "src", "main", "resources")


def short(v):
    return struct.pack(">h", v)


def write(name, data):
    with open(os.path.join(OUT, str(name)), "wb") as f:
        f.write(data)


def pack(entries):
    """An indexed pack: an ignored int, the entry count, the ids, then count + 1 offsets."""
    ids = sorted(entries)
    head = 4 + 1 + 2 * len(ids) + 4 * (len(ids) + 1)
    data = struct.pack(">ib", 0, len(ids)) + b"".join(short(i) for i in ids)
    offset = head
    for i in ids:
        data += struct.pack(">i", offset)
        offset += len(entries[i])
    data += struct.pack(">i", offset)
    return data + b"".join(entries[i] for i in ids)


# ---------------------------------------------------------------- strings (pack 1)

STRINGS = {
    17: "Loading", 31: "This is the demo.", 32: "Demo", 34: "Get the full game",
    50: "Please wait", 51: "Goodbye", 52: "Saving", 55: "Observatory night",
    79: "A night of questions under the stars.", 80: "A night of questions under the stars (demo).", 81: "Next game",
    87: "Tip: select answers.", 88: "Tip: back pauses.", 89: "Tip: read each page.", 90: "Tip: take your time.",
    91: "http://127.0.0.1:8090/?", 104: "Star Quiz", 105: "A night under the stars",
}
_next_free = [0]


def text(s):
    """The id of a string, adding it to the table at the next free id."""
    for k, v in STRINGS.items():
        if v == s:
            return k
    while _next_free[0] in STRINGS:
        _next_free[0] += 1
    STRINGS[_next_free[0]] = s
    return _next_free[0]


def strings_pack():
    count = max(STRINGS) + 1
    body = b""
    offsets = []
    base = 9 + 2 * count
    for i in range(count):
        offsets.append(base + len(body))
        body += STRINGS.get(i, "").encode("latin-1") + b"\0"
    return struct.pack(">i?hh", 0, False, 0, count) + b"".join(struct.pack(">H", o) for o in offsets) + body


# ---------------------------------------------------------------- sprite data (pack 2)

COLORS = [0x000000, 0xFFFFFF, 0x203060, 0x305090, 0x4070C0, 0x206030, 0x808080, 0xC04020, 0x602060]
BLACK, WHITE, NAVY, BLUE, LIGHT, GREEN, GREY, RED, PURPLE = range(len(COLORS))

FULL = (0, 0, 256, 256)
FIXED = (0, 0, 0, 0)


def element(box, kind, param=None, shown=True, scales=FIXED):
    """box: x, y, right, bottom offsets; scales add that share of the size beyond the base."""
    assert all(-28 <= v <= 227 for v in box), box
    data = bytes((v - 100) & 0xFF for v in box) + bytes(255 if s == 256 else s for s in scales)
    data += bytes([kind | (0x10 if shown else 0)])
    if kind in (4, 5, 7):
        data += struct.pack(">b", param)
    return data


def area(box, scales=FIXED):
    return element(box, 2, shown=False, scales=scales)


def sprite(base, elements, count=None):
    """elements: {id: element}; the ids up to count are filled with empty areas."""
    count = max(count or 0, max(elements) if elements else 1)
    data = struct.pack(">hhh", base[0], base[1], count)
    for i in range(1, count + 1):
        data += elements.get(i, area((0, 0, 0, 0)))
    return data


def fill(color, box=(0, 0, 0, 0), scales=FULL, shown=True):
    return element(box, 4, color, shown, scales)


def edge(color, box=(0, 0, 0, 0), scales=FULL):
    return element(box, 5, color, scales=scales)


def with_arrows(elements):
    """Adds the arrows at 10 (down) and 11 (up)."""
    elements[10] = fill(WHITE, (-8, -14, -4, -10), (256, 256, 256, 256), False)
    elements[11] = fill(WHITE, (-8, 2, -4, 6), (256, 0, 256, 0), False)
    return elements


def sprites():
    s = {}
    # 1: the gameplay screen, laid on the whole screen.
    s[1] = sprite((0, 0), {
        1: fill(GREEN), 19: area((0, 0, 0, 16), (0, 0, 256, 0)),
        20: fill(BLACK, (0, -9, 0, 0), (0, 256, 256, 256)),
        21: area((2, -28, 18, -12), (0, 256, 0, 256)), 22: area((-18, -28, -2, -12), (256, 256, 256, 256)),
        24: area((4, 20, -4, -12), FULL), 25: area((4, 2, -4, 14), (0, 0, 256, 0)),
        26: area((4, 18, -4, 32), (0, 0, 256, 0)), 27: area((4, 34, -4, -12), FULL),
        49: area((-12, -20, -4, -12), (256, 256, 256, 256))}, 49)
    s[2] = sprite((6, 6), {1: fill(WHITE, (0, 0, 6, 6), FIXED)})
    # 4: the status panel, drawn at its base size.
    s[4] = sprite((100, 24), {1: fill(NAVY, (0, 0, 100, 24), FIXED), 2: edge(WHITE, (0, 0, 100, 24), FIXED),
                              6: area((4, 4, 96, 20))}, 6)
    # 5: the menu background; 27 and 28 hold the game's name, 34 the main list, 35 other screens.
    s[5] = sprite((0, 0), {1: fill(NAVY), 27: area((4, 4, -4, 18), (0, 0, 256, 0)),
                           28: area((4, 20, -4, 32), (0, 0, 256, 0)), 34: area((16, 40, -6, -12), FULL),
                           35: area((4, 4, -4, -12), FULL)}, 35)
    # 6 and 9: popup frames; 8 title, 13 and 15 list, 10/11 and 13/14 the arrows, 9's 8 the countdown.
    s[6] = sprite((0, 0), with_arrows({1: fill(BLUE), 2: edge(WHITE), 8: area((4, 4, -4, 18), (0, 0, 256, 0)),
                                13: area((4, 20, -4, -12), FULL)}), 13)
    s[9] = sprite((0, 0), {1: fill(PURPLE), 2: edge(WHITE), 8: area((-20, -24, -4, -12), (256, 256, 256, 256)),
                           13: fill(WHITE, (-8, -14, -4, -10), (256, 256, 256, 256), False),
                           14: fill(WHITE, (-8, 2, -4, 6), (256, 0, 256, 0), False), 15: area((4, 4, -4, -12), FULL)}, 15)
    # 7: the caption page; 5 is the bar, 2 its title and 3 its text.
    s[7] = sprite((0, 0), {1: fill(BLACK), 2: area((4, 18, -4, 48), (0, 0, 256, 0)),
                           3: area((4, 52, -4, -12), FULL), 5: area((0, 16, 0, -12), FULL)}, 5)
    # 8: the waiting popup, 60 high; 8 the box for the hint, 7 the title.
    s[8] = sprite((128, 60), {1: fill(BLUE, (0, 0, 128, 60), FIXED), 7: area((4, 2, 124, 16)),
                              8: area((4, 18, 124, 56))}, 8)
    s[11] = sprite((0, 0), {1: fill(LIGHT)})
    # 12: the question frame, filled behind the options only; 7 the prompt, 12 the options, 14 and
    # 16 the countdown.
    s[12] = sprite((0, 0), with_arrows({1: fill(BLUE, (12, 30, -2, -14)), 7: area((4, 4, -4, 30), (0, 0, 256, 0)),
                                 12: area((16, 32, -4, -16), FULL), 14: fill(RED, (4, -14, 20, -2), (0, 256, 0, 256)),
                                 16: area((4, -14, 20, -2), (0, 256, 0, 256))}), 18)
    # 13: the frame of other list screens; 8 the title, 12 the list, 13 the list below a text.
    s[13] = sprite((0, 0), with_arrows({1: fill(BLUE), 2: edge(WHITE), 8: area((4, 2, -4, 16), (0, 0, 256, 0)),
                                 12: area((16, 18, -4, -2), FULL), 13: area((16, 18, -4, -2), FULL)}), 14)
    s[14] = sprite((18, 9), {1: fill(GREY, (0, 0, 18, 9), FIXED)})
    s[17] = sprite((18, 9), {1: fill(GREY, (0, 0, 18, 9), FIXED)})
    s[18] = sprite((0, 0), {1: fill(BLUE), 5: area((0, 8, 0, 16), (0, 0, 256, 0))}, 5)
    s[19] = sprite((8, 4), {1: fill(PURPLE, (0, 0, 8, 4)), 4: area((4, 2, 4, 2), FULL)}, 4)
    s[20] = sprite((12, 16), {1: fill(PURPLE, (0, 0, 12, 16), FIXED)})
    s[23] = sprite((12, 16), {1: fill(PURPLE, (0, 0, 12, 16), FIXED)})
    # 25: the main menu's frame covers its list only.
    s[25] = sprite((0, 0), with_arrows({1: fill(BLUE, (8, 36, -2, -8), FULL), 2: edge(WHITE, (8, 36, -2, -8), FULL),
                                 12: area((16, 40, -6, -12), FULL)}), 12)
    s[33] = sprite((0, 0), {1: fill(NAVY)})
    count = 34
    data = struct.pack(">bbbb", 2, 0, 0, len(COLORS)) + b"".join(struct.pack(">i", c) for c in COLORS)
    data += struct.pack(">h", count)
    for i in range(count):
        data += s.get(i, sprite((0, 0), {1: area((0, 0, 0, 0))}))
    return data


# ---------------------------------------------------------------- image banks (3, 5000) and logo (8004)

def bank(palette, images):
    """palette: RGB tuples, index 0 transparent; images: (width, height, colour index)."""
    data = short(len(palette)) + b"".join(bytes(c) for c in palette) + short(len(images))
    for w, h, c in images:
        data += bytes([w, h]) + bytes([c]) * (w * h)
    return data


def png(w, h, rgb):
    def chunk(kind, body):
        return struct.pack(">I", len(body)) + kind + body + struct.pack(">I", zlib.crc32(kind + body) & 0xFFFFFFFF)
    rows = b"".join(b"\0" + bytes(rgb) * w for _ in range(h))
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", w, h, 8, 2, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(rows)) + chunk(b"IEND", b""))


def cursor_bank():
    """20 frames: 14 the row cursor; from the end, -1..-4 the speaker markers, -8..-10 and
    -14..-16 the soft key labels on the left and on the right."""
    images = [(1, 1, 0)] * 20
    images[14] = (6, 6, 2)
    for f in (-1, -2, -3, -4):
        images[20 + f] = (16, 16, 3 if f in (-1, -2) else 4)
    for f in (-8, -9, -10, -14, -15, -16):
        images[20 + f] = (14, 6, 1)
    return bank([(0, 0, 0), (220, 220, 220), (255, 200, 0), (255, 120, 120), (120, 200, 255)], images)


# ---------------------------------------------------------------- menu script (pack 33)

SCREENS = {}
ITEMS = {}


def screen(sid, title, body, back, soft_left=-1, soft_right=-11, items=(), menu_type=0):
    SCREENS[sid] = (text(title) if title else -1, text(body) if body else -1, menu_type, back, soft_left,
                    soft_right, list(items))


def item(iid, label, condition, *ops):
    """ops: (op, argument) pairs; op 11 and 14 take their second value as the next pair."""
    ITEMS[iid] = (text(label) if label else -1, condition, list(ops))


BACK_TO_MAIN = 1
POP = 2


def menu_script():
    item(BACK_TO_MAIN, None, -1, (2, 23))
    item(POP, None, -1, (1, 0))
    item(3, "Sound on", -1, (6, 1), (2, 23))
    item(4, "Sound off", -1, (7, 0), (2, 23))
    item(5, "Play", -1, (15, 6))
    item(6, "Sound: on", -2, (7, 0))
    item(7, "Sound: off", -3, (6, 1))
    item(8, "About", -1, (8, 15))
    item(9, "Exit", -1, (5, 0))
    item(11, "Sound test", 2, (6, 1))
    item(12, None, -1, (8, 18))
    item(31, "Info", -1, (8, 18))
    item(32, "Help", -1)
    item(29, "Continue", -4)
    item(40, None, -1)
    item(62, "Continue", -1)
    # Downloads: 51 asks the server for its list (GameEngine refuses it when all slots are used), screen
    # 13 waits for it, and its links (failure, success) show message 2 or the list, screen 32.
    # A row of 32 runs 59 (GameEngine checks the slots again), screen 14 waits for the pack, and its
    # success link goes back to the list without that row. 48 cancels a wait.
    item(51, "Download", 1, (11, 13), (0, 11))
    item(59, None, -1, (11, 14), (0, 10))
    item(48, None, -1, (10, 0), (2, 23))
    item(54, None, 0, (12, 2))
    item(55, None, 0, (15, 7))
    item(57, None, 0, (2, 32), (14, 32), (0, 4))
    # Deleting: 33 opens the list 29, whose rows run 53: the confirmation 30, titled with the
    # game's name; 34 deletes the game and goes back to the list.
    item(33, "Delete", -1, (3, 29))
    item(53, None, -1, (3, 30), (14, 30), (0, 2))
    item(34, "Delete", -1, (15, 9), (2, 29))
    item(35, "Keep", -1, (1, 0))
    screen(22, "Sound", "Play with sound?", -1, items=(3, 4))
    screen(23, None, None, -1, items=(29, 5, 51, 33, 32, 11, 6, 7, 31, 8, 9))
    screen(25, "Play", None, BACK_TO_MAIN, items=())
    screen(34, "Paused", None, 62, items=(62, 6, 7, 9))
    screen(15, "About", "Star Quiz\nVersion $ver\nA quiz night in pages.", POP)
    screen(16, "Help", "Up and down choose, select confirms, back returns.", POP)
    screen(18, "Info", "Questions about the night sky.", POP)
    screen(20, "Full game", "The full game has no time limit and more games to download.", 12)
    screen(10, "Game over", None, BACK_TO_MAIN)
    screen(13, "Download", "Getting the list of games", 48, items=(54, 55))
    screen(14, "Download", "Getting the game", 48, items=(54, 57))
    screen(32, "Download", None, BACK_TO_MAIN, items=())
    screen(29, "Delete", "Choose a game to delete.", BACK_TO_MAIN, items=())
    screen(30, "Delete", "Delete this game?", POP, items=(34, 35))
    for mid, body in ((2, "The download failed."), (3, "All six game slots are full."),
                      (4, "The saved game could not be read."), (5, "The game could not be opened."),
                      (6, "Goodbye."), (7, "No games to download."), (9, "The list is empty."),
                      (11, "The demo time is used up."), (36, "Download a game?")):
        screen(mid, "Message", body, BACK_TO_MAIN)
    count = max(SCREENS) + 1
    items_n = max(ITEMS) + 1
    empty = struct.pack(">hhhhhhb", -1, -1, 0, -1, -1, -1, 0)
    records = b""
    offsets = {}
    head = 2 * count
    for sid in range(count):
        if sid in SCREENS:
            t, b, mt, back, sl, sr, its = SCREENS[sid]
            rec = struct.pack(">hhhhhhb", t, b, mt, back, sl, sr, len(its)) + b"".join(short(i) for i in its)
        else:
            rec = empty
        offsets[sid] = head + len(records)
        records += rec
    table = head + len(records)
    item_base = table + 2 * items_n
    item_recs = b""
    item_offsets = []
    for iid in range(items_n):
        label, cond, ops = ITEMS.get(iid, (-1, 0, []))
        item_offsets.append(item_base + len(item_recs))
        item_recs += struct.pack(">hbb", label, cond, len(ops)) + b"".join(struct.pack(">bh", op, a) for op, a in ops)
    blob = b"".join(short(offsets[s]) for s in range(count)) + records
    blob += b"".join(short(o) for o in item_offsets) + item_recs
    return struct.pack(">bbhh", count, 0, table, len(blob)) + blob


# ---------------------------------------------------------------- sounds (pack 8000)

def tone(freq, ms, rate=8000):
    n = rate * ms // 1000
    samples = bytes(int(128 + 60 * math.sin(2 * math.pi * freq * i / rate)) for i in range(n))
    return (b"RIFF" + struct.pack("<I", 36 + n) + b"WAVEfmt " + struct.pack("<IHHIIHH", 16, 1, 1, rate, rate, 1, 8)
            + b"data" + struct.pack("<I", n) + samples)


def main():
    write(2, sprites())
    write(3, cursor_bank())
    write(5000, bank([(0, 0, 0), (200, 200, 200)], [(8, 8, 1)] * 6))
    write(8004, png(80, 40, (40, 80, 160)))
    write(8000, pack({8001: tone(440, 600), 8002: tone(660, 150), 8003: tone(880, 150)}))
    # Fonts: lcdui face, style, size, then the colour.
    write(34, struct.pack(">bbbi", 0, 0, 8, 0xFFFFFF))
    write(35, struct.pack(">bbbi", 0, 1, 8, 0xFFFFFF))
    write(33, menu_script())
    write(1, strings_pack())


if __name__ == "__main__":
    main()
