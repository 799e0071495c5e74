#!/usr/bin/env python3
"""Writes the placeholder resources of the 320x240 build into src/main/resources.

    python3 tools/make_resources.py

Art is plain: every sprite frame is a filled rectangle in one colour per sheet, the font draws
digits and capitals from a 3x5 pixel pattern, and every text entry reads "table.index". The
layouts are the ones the readers take (GameState.openArchive and seekSegment, Sprite.loadData,
Sprite2.loadTileset, GameState.readObject, readStringEntry, the level readers in LevelRenderer
and Navigator); each is described where it is written below.
"""
import os
import struct
import zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources')


def u8(v):
    return struct.pack('<B', v & 0xff)


def u16(v):
    return struct.pack('<H', v & 0xffff)


def s16(v):
    return struct.pack('<h', v)


def u32(v):
    return struct.pack('<I', v & 0xffffffff)


def write(name, data):
    path = os.path.join(OUT, name.lstrip('/'))
    with open(path, 'wb') as f:
        f.write(data)


def archive(resources):
    """An archive of one segment: u16 resource count, u16 segment count (1), u16 first index of
    the segment (0), then count + 1 u32 offsets from the start of the file, then the resources.
    Each resource is (tag, payload): the reader keeps the tag byte apart and hands on the rest.
    None is an empty resource."""
    head = u16(len(resources)) + u16(1) + u16(0)
    offset = len(head) + 4 * (len(resources) + 1)
    table = b''
    body = b''
    for r in resources:
        table += u32(offset + len(body))
        if r is not None:
            body += u8(r[0]) + r[1]
    table += u32(offset + len(body))
    return head + table + body


def png(width, height, pixels):
    """An RGBA PNG; pixels is a list of rows of 0xAARRGGBB values."""
    raw = b''
    for row in pixels:
        raw += b'\0' + b''.join(struct.pack('>BBBB', p >> 16 & 0xff, p >> 8 & 0xff, p & 0xff, p >> 24 & 0xff) for p in row)

    def chunk(kind, data):
        return struct.pack('>I', len(data)) + kind + data + struct.pack('>I', zlib.crc32(kind + data) & 0xffffffff)
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', width, height, 8, 6, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(raw)) + chunk(b'IEND', b''))


# Ten palettes of one colour each, so that a sheet drawn with palette p shows colour p.
COLOURS = [0xffd8c090, 0xffe04040, 0xff40c040, 0xff4060e0, 0xfff0e040,
           0xffe080e0, 0xff40e0e0, 0xffffffff, 0xff909090, 0xffe09040]


def sheet(width, height, frames, anims, colour, left=None, top=None, steps=1, image=None, parts=None):
    """Sprite.loadData's layout, little-endian:
    u8 module count; per module u16 x, y, width, height
    u16 frame count; per frame u8 part count; per part u8 module, s16 dx, s16 dy, u8 flags
    u16 anim count; per anim u8 step count; per step u8 frame, s16 dx, s16 dy, u8 time in 10 ms,
        u8 flags
    u8 palette count, u8 colours per palette; u32 ARGB each
    u8 1 and u32 length and a PNG when the modules are cut from an image."""
    if not parts:
        left = -(width // 2) if left is None else left
        top = -height if top is None else top
    modules = parts or [(0, 0, width, height)]
    data = u8(len(modules)) + b''.join(u16(x) + u16(y) + u16(w) + u16(h) for x, y, w, h in modules)
    data += u16(frames)
    for f in range(frames):
        m = f % len(modules)
        if parts:
            data += u8(1) + u8(m) + s16(left if left is not None else 0) + s16(-modules[m][3] if top is None else top) + u8(0)
        else:
            data += u8(1) + u8(0) + s16(left) + s16(top) + u8(0)
    data += u16(anims)
    for a in range(anims):
        data += u8(steps)
        for s in range(steps):
            data += u8((a + s) % min(frames, 256)) + s16(0) + s16(0) + u8(10) + u8(0)
    data += u8(10) + u8(1) + u32(colour) + b''.join(u32(c) for c in COLOURS[1:])
    if image is None:
        data += u8(0)
    else:
        data += u8(1) + u32(len(image)) + image
    return data


GLYPHS = {
    '0': '111101101101111', '1': '010110010010111', '2': '111001111100111', '3': '111001111001111',
    '4': '101101111001001', '5': '111100111001111', '6': '111100111101111', '7': '111001001001001',
    '8': '111101111101111', '9': '111101111001111', '.': '000000000000010', ':': '000010000010000',
    '-': '000000111000000', '/': '001001010100100', '?': '111001011000010', ' ': '000000000000000',
    'A': '010101111101101', 'B': '110101110101110', 'C': '111100100100111', 'D': '110101101101110',
    'E': '111100110100111', 'F': '111100110100100', 'G': '111100101101111', 'H': '101101111101101',
    'I': '111010010010111', 'J': '001001001101111', 'K': '101101110101101', 'L': '100100100100111',
    'M': '101111111101101', 'N': '111101101101101', 'O': '111101101101111', 'P': '111101111100100',
    'Q': '111101101111001', 'R': '111101110101101', 'S': '111100111001111', 'T': '111010010010010',
    'U': '101101101101111', 'V': '101101101101010', 'W': '101101111111101', 'X': '101101010101101',
    'Y': '101101010010010', 'Z': '111001010100111',
}


INK = 0xff202020


def font():
    """The font sheet: one 6 by 10 glyph per character (a 3 by 5 pattern drawn twice as large),
    cut from a PNG in INK, with its origin at the bottom left; and the character map, a short[256]
    from character code to glyph frame (-1 for none). INK is palette 0, the dark one that a
    shadowed text draws under its palette 4; the other palettes recolour it."""
    chars = sorted(GLYPHS)
    rows = [[0] * (6 * len(chars)) for _ in range(10)]
    for i, c in enumerate(chars):
        for p, bit in enumerate(GLYPHS[c]):
            if bit == '1':
                for dy in range(2):
                    for dx in range(2):
                        rows[(p // 3) * 2 + dy][i * 6 + (p % 3) * 2 + dx] = INK
    image = png(6 * len(chars), 10, rows)
    data = sheet(6, 10, len(chars), 1, INK, image=image, parts=[(i * 6, 0, 6, 10) for i in range(len(chars))])
    charmap = []
    for code in range(256):
        c = chr(code).upper()
        charmap.append(chars.index(c) if c in GLYPHS else (chars.index('?') if code > 32 else -1))
    return data, obj_shorts(charmap)


def obj_shorts(values):
    """GameState.readObject's layout of a short[]: a header byte (element kind 1 in the high
    nibble, 8 for a u16 length, type 1), the u16 length, then u16 elements."""
    return u8(0x10 | 8 | 1) + u16(len(values)) + b''.join(u16(v) for v in values)


def obj_bytes(values):
    """GameState.readObject's layout of a byte[]: header 8 (u16 length, type 0), length, bytes."""
    return u8(8) + u16(len(values)) + bytes(v & 0xff for v in values)


def text_table(table, count=256):
    """A string table resource (readStringEntry): the tag is the table id; then a u32 count,
    count u32 end offsets, and the bytes. Entry i reads "table.i"."""
    strings = [('%d.%d' % (table, i)).encode('ascii') for i in range(count)]
    ends = []
    total = 0
    for s in strings:
        total += len(s)
        ends.append(total)
    return (table, u32(count) + b''.join(u32(e) for e in ends) + b''.join(strings))


def wav():
    """A silent 8 kHz 8-bit WAV of 50 ms."""
    samples = b'\x80' * 400
    fmt = struct.pack('<HHIIHH', 1, 1, 8000, 8000, 1, 8)
    return (b'RIFF' + u32(36 + len(samples)) + b'WAVE' + b'fmt ' + u32(16) + fmt
            + b'data' + u32(len(samples)) + samples)


def front_end():
    # /5: the system sheets (buttons, icons, markers); /6 the menu backdrop; /7 the splash layer.
    write('/5', archive([(0, sheet(24, 24, 256, 64, COLOURS[(i % 9) + 1])) for i in range(15)]))
    write('/6', archive([(0, sheet(320, 240, 1, 1, 0xff302040, left=0, top=0))]))
    write('/7', archive([(0, sheet(320, 240, 1, 1, 0xff203040, left=0, top=0))]))
    glyphs, charmap = font()
    write('/3', archive([(0, charmap), (0, glyphs)]))
    write('/1', archive([(0, obj_bytes([])), (0, obj_bytes([]))]))
    write('/8', archive([(0, png(16, 16, [[0xffe0e040] * 16] * 16))]))
    # /0 is read as it stands: u8 count, then per content type u8 length and the bytes.
    write('/0', u8(1) + u8(11) + b'audio/x-wav')
    write('/4', archive([(0, wav())] * 48))
    write('/EN', archive([text_table(t) for t in range(40)]))
    # /73 entry 0: the screen regions, a run of records of which only type 81 counts; none here.
    write('/73', archive([(0, u8(0))]))


def sprite_packs():
    # The sheets that the sprite requests load: /10 the game's own sheets, /11 the objects, /12
    # the characters (drawn standing on their origin); level() writes the tilesets, /14.
    write('/10', archive([(0, sheet(24, 24, 256, 256, COLOURS[(i % 9) + 1])) for i in range(28)]))
    write('/11', archive([(0, sheet(16, 16, 64, 64, COLOURS[(i % 9) + 1])) for i in range(28)]))
    write('/12', archive([(0, sheet(16, 32, 256, 256, COLOURS[(i % 9) + 1])) for i in range(7)]))



def record(kind, key, a, b, args):
    """A level record: u8 type, s16 key, s16 x, s16 y, s16 argument count, s16 arguments."""
    return u8(kind) + s16(key) + s16(a) + s16(b) + s16(len(args)) + b''.join(s16(v) for v in args)


def script(key, commands):
    """A script record: 101, u16 id, u8 length of a header that is skipped (0 here), then the
    commands, each u8 opcode, u8 argument count and s16 arguments."""
    return u8(101) + u16(key) + u8(0) + b''.join(u8(op) + u8(len(args)) + b''.join(s16(v) for v in args)
                                              for op, args in commands)


MAP_W, MAP_H = 40, 30


def quest():
    """A quest graph (Navigator.load): u16 node count; per node u16 (unused), u8 active, u8 ready,
    its expressions, u8 link count (and per link u16 node and expressions); u16 start node; u8
    region count; per region u32 id and u16 first node. Expressions: u8 count; per expression
    s16 operand count and s32 operands. Its one node sets slot 4, the text shown, to text 5.1:
    an integer operand (0x10000000 | value), then a call of function 4 with one argument
    (0x60000000 | 1 << 16 | 4)."""
    text = 5 << 8 | 1
    node = u16(0) + u8(0) + u8(0) + u8(1) + s16(2) + u32(0x10000000 | text) + u32(0x60000000 | 1 << 16 | 4) + u8(0)
    # Region 0 opens the quest; regions 1 to 4 are its endings, picked by the score.
    return u16(1) + node + u16(0) + u8(5) + b''.join(u32(r) + u16(0) for r in range(5))


def level():
    """A new game starts stage 19 on map 0, a scene with no tiles. A level script's blocks are its
    maps: record 40 names the map a stage starts on, record 41 starts the records of a map and
    names its start script (records with one and two arguments). Stage 19's script (/61) holds
    map 0: the player, a camera zone and the start script,
    which moves on to stage 20 on map 1 (opcode 123: map, x, y, stage - 19). The level script of
    stage 20 (/62) holds map 1: the player anew, its own camera zone and one prop, and its
    start script opens the quest (quest()). Map 1 is a floor
    walled round its edge: /22 holds its tiles, cell flags and tile kinds (Sprite2.loadTileset),
    /21 entry 0 its height nibbles, /14 entry 0 its tileset and /43 its objects. /42 entry 0
    holds the events common to all stages: none."""
    head = record(40, 0, 0, 0, [0]) + record(41, 0, 0, 0, [0, 100])
    # A camera zone (type 58) over the whole map: width, height, x and y offsets, ..., [10] 1 on.
    camera = record(58, 3, 0, 0, [MAP_W * 16, MAP_H * 16, 0, 0, 0, 0, 0, 0, 0, 0, 1])
    start = script(100, [(123, [1, 80, 120, 1])])
    write('/61', archive([(0, head + record(1, 1, 80, 120, [0, 0, 0, 0]) + camera + start)]))
    head = record(40, 0, 0, 0, [1]) + record(41, 0, 0, 0, [1, 101])
    # The start script of stage 20 opens quest graph 0 of /DIA at its region 0 (opcode 153).
    start = script(101, [(153, [0, 0, 0])])
    # A prop (type 6): shown, object sheet 0, frame 0, depth 100.
    prop = record(6, 4, 200, 160, [1, 0, 0, 0, 100, 0, 0, 0, 0, 0, 0, 0])
    # The object the player uses: a character actor (type 2, the kind Targeting.selectTarget picks
    # by touch) with sheet 0, no link (-1) and its script in argument 5: opcode 151 says line 5.2
    # in the dialogue panel (last argument -1), opcode 161 keeps it (-2) and offers 5.3 and 5.4;
    # the first runs script 103, which unlocks the gallery entry of the outcome that this path
    # reaches, 4 (opcode 215: bit 4, flagsA, kept by the save at the map change and at a quit to
    # the main menu), and moves to map 2 (opcode 123, stage 20 again), the second
    # (-1) runs nothing, and the dialogue closes.
    user = record(2, 5, 240, 120, [0, 0, 0, 0, 0, 102, 0, -1] + [0] * 11)
    talk = script(102, [(151, [5 << 8 | 2, 5, -1, -1, 0, -1]), (161, [-2, 5 << 8 | 3, 5 << 8 | 4, 103, -1, 5])])
    move = script(103, [(215, [4, 1, 0]), (123, [2, 80, 120, 1])])
    # A second character, whose script starts a tap challenge (opcode 164: kind, the key that also
    # counts (0, no mapped key), 5 touches to reach, 6000 ms, the count falls by 1 every 4000 ms,
    # done event script 107, end event script 108, no lead-in (-1), box frame 1); script 107 says
    # line 5.5 and script 108 line 5.6.
    tapper = record(2, 7, 160, 200, [0, 0, 0, 0, 0, 106, 0, -1] + [0] * 11)
    tap = script(106, [(164, [0, 0, 5, 6000, 1, 4000, 107, 108, -1, 0])])
    tap += script(107, [(151, [5 << 8 | 5, 7, -1, -1, 0, -1])]) + script(108, [(151, [5 << 8 | 6, 7, -1, -1, 0, -1])])
    # Map 2: the player, a camera zone, and an object whose script ends the game (opcode 216).
    ending = record(41, 0, 0, 0, [2, -1]) + record(1, 2, 80, 120, [0, 0, 0, 0]) + camera
    ending += record(2, 6, 240, 120, [0, 0, 0, 0, 0, 105, 0, -1] + [0] * 11) + script(105, [(216, [])])
    write('/62', archive([(0, head + record(1, 2, 80, 120, [0, 0, 0, 0]) + camera + prop + user + start + talk + move
                          + tapper + tap + ending)]))
    write('/42', archive([(0, b'')]))
    write('/43', archive([(0, b'')]))
    write('/44', archive([(0, b'')]))
    tiles = bytes(1 if x in (0, MAP_W - 1) or y in (0, MAP_H - 1) else 0 for y in range(MAP_H) for x in range(MAP_W))
    # Maps 1 and 2 share the walled floor: /22 and /23, and /21 entries 0 and 1 (animDelays).
    for name in ('/22', '/23'):
        write(name, archive([(0, u16(MAP_W) + u16(MAP_H) + tiles), (0, bytes(MAP_W * MAP_H)), (0, bytes([0, 12]))]))
    write('/21', archive([(0, bytes(MAP_W * MAP_H // 2))] * 2))
    floor = [[0xff306030] * 16 for _ in range(16)]
    wall = [[0xff808080] * 16 for _ in range(16)]
    image = png(32, 16, [floor[y] + wall[y] for y in range(16)])
    tileset = sheet(16, 16, 2, 1, 0xffffffff, left=0, top=0, image=image, parts=[(0, 0, 16, 16), (16, 0, 16, 16)])
    write('/14', archive([(0, tileset)] + [(0, sheet(16, 16, 256, 4, COLOURS[(i % 9) + 1], left=0, top=0)) for i in range(1, 14)]))
    body = png(16, 32, [[COLOURS[1]] * 16] * 32)
    write('/GIRL_MM', archive([(0, body)] * 6))
    write('/BOY_MM', archive([(0, body)] * 3))
    write('/DEMON_MM', archive([(0, body)]))
    # Two images (banks 0 and 1) per object sheet of /11, and the quest graphs of /DIA.
    write('/OBJ_SPRITES_MM', archive([(0, png(16, 16, [[COLOURS[(i // 2 % 9) + 1]] * 16] * 16)) for i in range(56)]))
    write('/DIA', archive([(0, quest())]))


if __name__ == '__main__':
    os.makedirs(OUT, exist_ok=True)
    front_end()
    sprite_packs()
    level()
