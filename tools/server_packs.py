#!/usr/bin/env python3
"""Writes the games that the stand-in server (stubs/server.py) offers for download into
stubs/packs. Run from the repository root: python3 tools/server_packs.py

Each game is assembled with tools/script.py, the same way the built-in game is, into a script
pack (base 25001) and a data pack (base 25051) in GameEngine.openResource's index layout.

stubs/packs/<code>.pack is what GameEngine.processDownload stores as the slot (record set 2 and up):
  short value (the slot's id; equal to the code here, 2 and up), UTF label (the name in the
  lists), then the payload: a pack in the same index layout whose entries are the two whole pack
  files, keyed by their base ids:
    int 0, byte 2, short 25001, short 25051, int start of 25001, int start of 25051, int end,
    the 25001 pack file, the 25051 pack file.
  SaveRecord finds a record id in it as openResource finds a resource: the entry with the
  largest base not above the id, whole when the id is the base, else looked up in that pack's
  own index.
stubs/packs/names.txt: the preview names the server sends in each answer's header (one a line;
  the "Next game" screen before a game shows one of them).
"""
import os
import struct

import packs
import script

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'stubs', 'packs')

# The lines every game starts with: bar colours, the button ids, the markers.
PRELUDE = r'''
do 37 1 0
do 37 2 1
do 37 3 2
do 44 1 2 3 -1
do 25 1 0
do 25 2 1
do 62 1
'''

MOON = PRELUDE + r'''
do 35 -1 -1 "Moon night"
dispatch

part 0
do 19 1 "Guide"
do 15 901 0                  # (0,901) is the score
do 30 "Moon night" "Two questions about the Moon." -1 -1

part 1
do 12 "What lights up the Moon?" 0 -1
do 13 "Its own fire" 0 1 0
do 13 "The Sun" 10 1 1
do 13 "The stars" 0 1 0
push 901
call 14 1
dor 15 2                     # (0,901) = the answer's value
do 65 25001 2                # back to part 2 ...
do 34 25002 0                # ... after the crater screen
end

part 2
push "Game over"
push "Moon night: %d points."
call 16 901
callr 5 2                    # temporary slot 0
dor 28 2
end
'''

# Screen 25002 of the moon night: called in from part 1.
CRATER = PRELUDE + r'''
do 35 -1 -1 "Crater"
dispatch

part 0
do 40 "The telescope shows a crater." 1
push 901
call 16 901
push 5
add
dor 15 2
end
'''

COMET = PRELUDE + r'''
do 35 -1 -1 "Comet hunt"
dispatch

part 0
do 19 1 "Guide"
do 15 901 0
do 30 "Comet hunt" "One question about comets." -1 -1

part 1
do 40 "A comet is made of ice and dust." 1
do 12 "Where does its tail point?" 0 -1
do 13 "Away from the Sun" 10 1 1
do 13 "Toward the Sun" 0 1 0
push 901
call 14 1
dor 15 2

part 2
push "Game over"
push "Comet hunt: %d points."
call 16 901
callr 5 2
dor 28 2
end
'''

# code: (label, {screen id: (script, data table for call 25)})
GAMES = {
    2: ('Moon night', {25001: (MOON, [0, 1]), 25002: (CRATER, [0, 1])}),
    3: ('Comet hunt', {25001: (COMET, [0, 1])}),
}

NAMES = ['Tip: the Moon rises later each night.', 'Tip: comets are best seen away from city lights.']


def game_pack(screens):
    """The payload: the script and data packs as built-in, in one pack keyed by their bases."""
    scripts, data = [], []
    for sid, (source, values) in sorted(screens.items()):
        body = script.script_body(source)[0]
        scripts.append(body if sid == 25001 else (sid, body))
        values = script.data_body(values)
        data.append(values if sid == 25001 else (sid + 50, values))
    return packs.pack({25001: script.pack(scripts), 25051: script.pack(data)})


def main():
    os.makedirs(OUT, exist_ok=True)
    for code, (label, screens) in sorted(GAMES.items()):
        blob = struct.pack('>h', code) + script.utf(label) + game_pack(screens)
        with open(os.path.join(OUT, '%d.pack' % code), 'wb') as f:
            f.write(blob)
        print('%d.pack' % code, len(blob), 'bytes')
    with open(os.path.join(OUT, 'names.txt'), 'w', encoding='utf-8') as f:
        f.write(''.join(n + '\n' for n in NAMES))


if __name__ == '__main__':
    main()
