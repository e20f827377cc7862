#!/usr/bin/env python3
"""Assembles the built-in game's screen scripts into the packs 25001 (scripts) and 25051 (data).

Run from the repository root: python3 tools/script.py

Pack layout (read by GameEngine.openResource): int first, byte entry count, the entry ids (shorts), then
count + 1 int offsets from the file start; entry i runs from offset i to offset i + 1. The pack
file read whole is the record of its base id (25001, 25051), so its first int is the offset of
that record's body; every indexed entry starts with int 4 (its body follows at once).

Script record body (ScriptBase.load): byte string count, the strings (writeUTF), short code
length, code. Data record body (ScriptBase.loadExtra): short count, that many shorts.

Opcodes: 0 end, 1 push short, 2 pop, 3 dup, 4 jmp short, 5 jz short (pops), 6 call byte fn,
byte n, 7 add, 8 eq, 9 lt.

Source syntax, one statement per line ('#' starts a comment outside strings):
  name:               label
  push X | pop | dup | add | eq | lt | end
  jmp L | jz L
  call FN args...     push the arguments, call; the result stays on the stack
  do FN args...       the same, then pop the result
  callr FN N / dor FN N   call with the N arguments already pushed (dor pops the result)
  part N              start of part N: label part_N, then (0,900) = N
  dispatch            jump to the part that (0,900) names (falls into part 0)
Arguments: a number, "text" (an entry of the string table), $name (a string variable: a table
entry that starts empty and that calls 1, 2 and 27 write).
"""
import os
import re
import struct

OPS = {'end': 0, 'pop': 2, 'dup': 3, 'add': 7, 'eq': 8, 'lt': 9}

# Every call id of Engine2.run; the game must use each one.
ALL_CALLS = {1, 2, 3, 4, 5, 6, 7, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 25,
             27, 28, 29, 30, 31, 32, 34, 35, 37, 40, 41, 42, 43, 44, 45, 47, 58, 60, 61, 62,
             63, 64, 65}

TOKEN = re.compile(r'"((?:[^"\\]|\\.)*)"|(#.*)|(\S+)')


def tokens(line):
    out = []
    for m in TOKEN.finditer(line):
        if m.group(2) is not None:
            break
        if m.group(1) is not None:
            out.append(('s', m.group(1).replace('\\"', '"')))
        else:
            out.append(('w', m.group(3)))
    return out


def assemble(source):
    """Returns (strings, code bytes, call ids used)."""
    strings, index = [], {}
    code = bytearray()
    labels, fixups, calls = {}, [], set()
    parts = [int(t[1][1]) for t in map(tokens, source.splitlines()) if t and t[0][1] == 'part']

    def string(key, text):
        if key not in index:
            index[key] = len(strings)
            strings.append(text)
        return index[key]

    def push(tok):
        kind, v = tok
        if kind == 's':
            n = string(('s', v), v)
        elif v.startswith('$'):
            n = string(('v', v), '')
        else:
            n = int(v)
        code.append(1)
        code.extend(struct.pack('>h', n))

    def jump(op, label):
        code.append(op)
        fixups.append((len(code), label))
        code.extend(b'\0\0')

    def call(fn, n):
        calls.add(fn)
        code.extend([6, fn, n])

    for line in source.splitlines():
        t = tokens(line)
        if not t:
            continue
        word = t[0][1]
        args = t[1:]
        if word.endswith(':'):
            labels[word[:-1]] = len(code)
        elif word in OPS:
            code.append(OPS[word])
        elif word == 'push':
            push(args[0])
        elif word in ('jmp', 'jz'):
            jump(4 if word == 'jmp' else 5, args[0][1])
        elif word in ('call', 'do'):
            for a in args[1:]:
                push(a)
            call(int(args[0][1]), len(args) - 1)
            if word == 'do':
                code.append(2)
        elif word in ('callr', 'dor'):
            call(int(args[0][1]), int(args[1][1]))
            if word == 'dor':
                code.append(2)
        elif word == 'part':
            n = int(args[0][1])
            labels['part_%d' % n] = len(code)
            push(('w', '900'))
            push(('w', str(n)))
            call(15, 2)
            code.append(2)
        elif word == 'dispatch':
            # (0,900) == n jumps to part n; otherwise the code goes on into part 0.
            push(('w', '900'))
            call(16, 1)
            for n in parts:
                if n == 0:
                    continue
                code.append(3)
                push(('w', str(n)))
                code.append(8)
                jump(5, 'skip_%d' % n)
                code.append(2)
                jump(4, 'part_%d' % n)
                labels['skip_%d' % n] = len(code)
            code.append(2)
        else:
            raise SyntaxError(line)
    for pos, label in fixups:
        code[pos:pos + 2] = struct.pack('>h', labels[label])
    assert len(strings) < 256
    return strings, bytes(code), calls


def utf(text):
    b = text.encode('utf-8')
    return struct.pack('>H', len(b)) + b


def script_body(source):
    strings, code, calls = assemble(source)
    body = bytes([len(strings)]) + b''.join(utf(s) for s in strings)
    return body + struct.pack('>h', len(code)) + code, calls


def data_body(values):
    return struct.pack('>h', len(values)) + b''.join(struct.pack('>h', v) for v in values)


def pack(bodies):
    """bodies[0] is the base record's body, the rest are (id, body) entries."""
    base, entries = bodies[0], bodies[1:]
    head = 4 + 1 + 2 * len(entries) + 4 * (len(entries) + 1)
    out = struct.pack('>iB', head, len(entries))
    out += b''.join(struct.pack('>h', i) for i, _ in entries)
    off = head + len(base)
    offsets = []
    for _, b in entries:
        offsets.append(off)
        off += 4 + len(b)
    offsets.append(off)
    out += b''.join(struct.pack('>i', o) for o in offsets) + base
    out += b''.join(struct.pack('>i', 4) + b for _, b in entries)
    return out


def main():
    used = set()
    scripts, data = [], []
    for sid, (source, values) in sorted(SCREENS.items()):
        body, calls = script_body(source)
        used |= calls
        scripts.append(body if sid == 25001 else (sid, body))
        db = data_body(values)
        data.append(db if sid == 25001 else (sid + 50, db))
    missing = ALL_CALLS - used
    assert not missing, 'calls not used: %s' % sorted(missing)
    out = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources')
    os.makedirs(out, exist_ok=True)
    for name, blob in (('25001', pack(scripts)), ('25051', pack(data))):
        with open(os.path.join(out, name), 'wb') as f:
            f.write(blob)
        print(name, len(blob), 'bytes')


# Screen 25001: the star night. The lines before 'dispatch' run on every (re)start of the screen.
MAIN = r'''
do 37 1 0                    # bar colours from the colour table
do 37 2 1
do 37 3 2
do 44 1 2 3 -1               # button ids 1..3 light mask bits 0..2
do 25 1 0                    # the Guide's marker: data value 0 (normal frame)
do 25 2 1                    # your marker: data value 1 (alternate frame)
do 62 1                      # the Guide's marker is on the left
do 35 -1 -1 "Star night"
dispatch

part 0
do 19 1 "Guide"              # text slots 1..3: the speaker and button names
do 19 2 "You"
do 19 3 "Notice"
do 17 "$guest" "stargazer"
do 15 901 0                  # (0,901) is the score
do 22 1 5 0                  # (1,5) the last answer
push 40                      # setting 40 counts the games; -32766 while unset
call 61 40
dup
push -32766
eq
jz counted
pop
push 0
counted:
push 1
add
dor 60 2
do 30 "Night at the Observatory" "A short quiz under the stars." -1 -1 0 0 1 2

part 1
do 40 "Welcome, $guest! I am your guide for tonight." 1
do 41 "Tonight" "Three questions, a trip to the roof, then your score." 3
do 43 "How to look: let your eyes rest in the dark for a while before you start. Stars get brighter as your eyes adjust. Do not look at a bright screen in between, or you have to wait again. Look a little to the side of a faint star and it shows up better than when you look straight at it. This note is longer than one page: press select to read on."
do 42 -2 "You" "You wave to the guide." 1 0 2 0

part 2
call 18 "$best" "0" -1       # the best score property; "0" is stored the first time
pop
call 27 1 $who               # $who = text slot 1
pop
do 2 $who " Vega"            # $who = $who + " Vega"
push 4
push -2
push "%s has a name of %d letters."
push $who
call 4 $who
callr 5 4                    # formatted into temporary slot 1
dor 19 2                     # text slot 4 = that line
call 27 4 -2                 # read back into temporary slot 1
push 1
dor 40 2
do 1 $sky "Tonight %d of %d parts of the sky are clear." 3 4
do 40 $sky 1
call 6 3                     # one of three facts at random
dup
jz fact0
push 1
eq
jz fact2
do 40 "Fact: moonlight is sunlight." 1
jmp facts
fact0:
pop
do 40 "Fact: stars twinkle because the air moves." 1
jmp facts
fact2:
do 40 "Fact: a comet's tail points away from the Sun." 1
facts:
push "System"
push -3
push "Network: %d. Demo: %d. Test: %d."
call 32 7
call 32 9
call 63
callr 5 5                    # temporary slot 2
push 3
dor 41 3

part 3
do 35 -1 -1 "Question 1"
do 12 "Which one is a star?" 0 -1
do 13 "Jupiter" 0 1 0
do 13 "Polaris" 10 1 1       # the right answer, worth 10
do 13 "The Moon" 0 0 0       # shown, but cannot be chosen
do 13 "Mars" 0 1 0
push 1
push 5
call 14 1                    # shuffled; waits for the chosen value
dor 22 3                     # (1,5) = value
push 901
call 16 901
call 23 1 5
add
dor 15 2                     # score += value
call 23 1 5
push 10
eq
jz wrong1
do 20 1 6 0 1                # bit 0 of (1,6): knew the star
do 7 8 1                     # sound 8001 now
do 40 "Right: Polaris is a star. +10" 1
jmp q1done
wrong1:
do 20 1 6 0 0
do 40 "Not quite: Polaris is the star." 1
q1done:

part 4
do 35 -1 -1 "Quick!"
push 1
push 7
call 11 "A light moves fast!" "Follow it|Blink" 0 3000
dor 22 3                     # (1,7) = choice; a time-out takes the lit one
call 23 1 7
jz followed
do 43 "You blinked and lost it."
jmp q2done
followed:
push 901
call 16 901
push 2
add
dor 15 2
do 43 "You followed it: a satellite! +2"
q2done:

part 5
do 35 -1 -1 "Meteor"
do 12 "Select when Meteor is lit!" 700 6000
do 13 "Cloud" 0 1 0
do 13 "Meteor" 5 1 1
do 13 "Plane" 0 1 0
push 901
call 16 901
call 14 0                    # not shuffled; the highlight moves by itself
add
dor 15 2
do 7 1 2                     # sound 8002, deferred
do 43 "The meteor shower is over."

part 6
do 10 "Hold still: long exposure."
do 40 "Picture taken. Now a short break." 1
do 64                        # opens the pause screen
do 40 "Break over. Up to the roof!" 1
do 47 3                      # wipe effect 3 ...
do 58                        # ... started now
do 29                        # wait until the screen is covered
do 65 25001 7                # back to part 7 ...
do 34 25002 0                # ... after the roof screen
end

part 7
do 40 "Back inside. Time to count." 1
call 21 1 6 0
jz nostar
do 43 "You knew the star. Well done."
nostar:
call 18 "$best" "0" -1
callr 3 1
call 16 901
lt
jz nobest
push "$best"
push -1
push "%d"
call 16 901
callr 5 3                    # temporary slot 0
dor 17 2
do 40 "A new best score!" 1
nobest:
push "Game over"
push "Score: %d. Best: $best. Games: %d."
call 16 901
call 61 40
callr 5 3
dor 28 2                     # game over with this header and body
end
'''

# Screen 25002: the roof, called in from part 6 of 25001.
ROOF = r'''
do 62 2                      # your marker is on the left here
do 45 1 2 3 4 5 6
do 25 1 2                    # the Guide's marker: data value -1 (none)
do 25 2 0                    # your marker: data value 0
do 35 0 -1 "Roof"            # bar colours of theme 0
dispatch

part 0
do 31 -1 "On the roof" -1 -2
do 40 "The telescope is ready. The ring planet is up." 2
push 901
call 16 901
push 3
add
dor 15 2
do 43 "+3 for the trip to the roof."
end
'''

# screen id: (script, data table for call 25)
SCREENS = {
    25001: (MAIN, [0, 1]),
    25002: (ROOF, [0, 1, -1]),
}

if __name__ == '__main__':
    main()
