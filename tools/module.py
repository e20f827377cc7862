#!/usr/bin/env python3
"""Writes the two data resources of the module behind state -10 (the pages shown by LoadingScreen).

module0.dat (ResourceData.open(0), read by Image2.loadData): the module's colours.
    byte  colour count N
    N x int  0xRRGGBB, big-endian: 0 screen background, 1 title bar, 2 setting row, 3 lines and frames

module1.dat (ResourceData.open(1), read by LoadingScreen.load): the pages.
    byte  sound setting used until one is stored (1 on, 0 off)
    UTF   footer hint, drawn at the bottom of every page
    byte  page count P
    P x page:
        UTF   title
        byte  1 when the page holds the sound setting row, else 0
        byte  line count L
        L x UTF  text lines (already wrapped to fit 128 pixels)
        if the flag is 1: UTF row text when sound is on, UTF row text when sound is off

UTF is Java's modified UTF-8 as DataInputStream.readUTF reads it: a big-endian short byte length,
then the bytes (plain ASCII here). All numbers are big-endian.

Run from the project root: python3 tools/module.py
"""
import os
import struct

COLOURS = [
    0x102040,  # background
    0x305080,  # title bar
    0x204878,  # setting row
    0x8090B0,  # lines and frames
]

SOUND_DEFAULT = 1
FOOTER = "<  > pages  Back: end"

# (title, has the sound row, lines)
PAGES = [
    ("Help", False, [
        "Read each",
        "question and",
        "pick an answer.",
        "Back pauses",
        "the game.",
    ]),
    ("Pages", False, [
        "Left and right",
        "(or up and down)",
        "turn the pages.",
        "Back returns to",
        "the main menu.",
    ]),
    ("Options", True, [
        "Select switches",
        "the sound.",
    ]),
]
SOUND_ON = "Sound: on"
SOUND_OFF = "Sound: off"


def utf(text):
    data = text.encode("ascii")
    return struct.pack(">H", len(data)) + data


def colours():
    out = struct.pack(">B", len(COLOURS))
    for colour in COLOURS:
        out += struct.pack(">i", colour)
    return out


def pages():
    out = struct.pack(">B", SOUND_DEFAULT) + utf(FOOTER) + struct.pack(">B", len(PAGES))
    for title, has_sound, lines in PAGES:
        out += utf(title) + struct.pack(">BB", 1 if has_sound else 0, len(lines))
        for line in lines:
            out += utf(line)
        if has_sound:
            out += utf(SOUND_ON) + utf(SOUND_OFF)
    return out


def main():
    folder = os.path.join(os.path.dirname(os.path.abspath(__file__)), "..", "src", "main", "resources")
    os.makedirs(folder, exist_ok=True)
    for name, data in (("module0.dat", colours()), ("module1.dat", pages())):
        with open(os.path.join(folder, name), "wb") as f:
            f.write(data)


if __name__ == "__main__":
    main()
