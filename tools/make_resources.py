#!/usr/bin/env python3
"""Writes every resource the game reads into src/main/resources (placeholder art, sound and texts).

Run: python3 tools/make_resources.py   (standard library only)

Files read through GameCanvas.loadResource (/i*, /fs, /fss, /fb, /texts.bin, /a.bin, /m, /sin)
start with a 4-byte little-endian length. /d.png and /gmg are read raw. Inside the files, shorts
and ints are little-endian (readShort/readInt), except /sin, whose ints are big-endian.
"""
import math
import os
import struct
import zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources')


def write(name, data, prefixed=True):
    """prefixed: the loadResource layout, a little-endian int length and then the data."""
    with open(os.path.join(OUT, name), 'wb') as f:
        f.write(struct.pack('<I', len(data)) + data if prefixed else data)


# ---------------------------------------------------------------- images
def chunk(kind, data):
    return struct.pack('>I', len(data)) + kind + data + struct.pack('>I', zlib.crc32(kind + data))


def png(w, h, plte, extra=b'', transparent=False):
    """8-bit paletted PNG, every pixel index 0. IHDR ends at 33, so PLTE data starts at 41."""
    ihdr = chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 3, 0, 0, 0))
    trns = chunk(b'tRNS', b'\x00') if transparent else b''
    idat = chunk(b'IDAT', zlib.compress(b'\x00' * ((w + 1) * h), 9))
    return b'\x89PNG\r\n\x1a\n' + ihdr + chunk(b'PLTE', plte) + extra + trns + idat + chunk(b'IEND', b'')


def pal(rgb, n):
    return bytes(rgb) * n


def plte_block(p):
    """What loadImage copies to offset 41: palette data and the PLTE CRC (3*n+4 bytes)."""
    return p + struct.pack('>I', zlib.crc32(b'PLTE' + p))


def swap_png(w, h, n, rgb, alt_rgb):
    """PLTE of n entries, then a private chunk holding the other palette and its CRC: its data
    starts at 41 + 3n + 4 + 8 (n 127: 434, n 52: 209, n 25: 128), the offsets in loadImage."""
    return png(w, h, pal(rgb, n), chunk(b'paLt', plte_block(pal(alt_rgb, n))))


def swap_png_10(w, h, rgb, rgb6, rgb24):
    """Images 10 and 30: levels 2 and 4 copy 3*129+4 = 391 bytes from 440, level 6 copies
    3*73+4 = 223 bytes from 272, and the PLTE length field (offset 33) is never copied. So the file
    has a 73-entry PLTE (41..264), chunk A (data 272..428) and chunk B (data 440..831). Level 6
    gets a 73-entry palette made of A's data, A's CRC, B's header and B's first bytes. Levels 2 and
    4 get a 73-entry palette, its CRC and a padding chunk X that ends at 432, where B's header
    stays."""
    a_data = pal(rgb6, 52)                                       # 156 bytes
    a = chunk(b'paLt', a_data)
    b_head = struct.pack('>I', 391) + b'paLt'
    p24 = bytearray(pal(rgb24, 73))                              # 219 bytes
    p6 = a_data + a[-4:] + b_head + bytes(p24[:51])              # 219 bytes = file[272:491]
    p24[51:55] = plte_block(p6)[-4:]                              # level 6 reads its CRC at 491
    x = chunk(b'paDd', bytes(156))                               # 168 bytes, lands at 264..432
    b_data = plte_block(bytes(p24)) + x
    return png(w, h, pal(rgb, 73), a + b_head + b_data + struct.pack('>I', zlib.crc32(b'paLt' + b_data)))


def check_png(data):
    """Every chunk's CRC must hold, as a strict decoder demands."""
    pos = 8
    while pos < len(data):
        n, kind = struct.unpack('>I4s', data[pos:pos + 8])
        assert zlib.crc32(data[pos + 4:pos + 8 + n]) == struct.unpack('>I', data[pos + 8 + n:pos + 12 + n])[0]
        pos += 12 + n
    assert pos == len(data) and kind == b'IEND'


def copied(data, offset, n):
    """What loadImage decodes after System.arraycopy(data, offset, data, 41, 3 * n + 4)."""
    d = bytearray(data)
    d[41:41 + 3 * n + 4] = data[offset:offset + 3 * n + 4]
    return bytes(d)


FONT_W = {4: 8, 25: 6, 5: 10}    # glyph cell width = drawGlyph's clip height, per font image
GLYPHS = 74                       # charIndex maps characters to glyphs 0..73
SIZES = {                          # image index -> (width, height); not listed: 64x64 sprite sheet
    0: (176, 220), 1: (176, 220), 2: (176, 56), 20: (176, 220), 37: (176, 220), 44: (176, 220),
    3: (176, 187), 29: (176, 187), 21: (7, 7), 22: (7, 7), 31: (96, 96),
    9: (176, 33), 24: (176, 33), 46: (176, 33), 42: (176, 42), 45: (176, 48),   # sprite sets' frames
    4: (GLYPHS * 8, 8), 25: (GLYPHS * 6, 6), 5: (GLYPHS * 10, 10),
}


def colour(i):
    return (40 + i * 53 % 200, 40 + i * 97 % 200, 40 + i * 151 % 200)


def images():
    for index in range(51):
        if index == 49:
            continue                              # index 49 reads /i9 (see index 8)
        w, h = SIZES.get(index, (64, 64))
        c = (255, 255, 255) if index in FONT_W else colour(index)
        if index in (3, 29):                      # paletteOffset 434 / paletteSize 127: levels 2, 4, 6
            data = swap_png(w, h, 127, c, colour(index + 100))
            check_png(copied(data, 434, 127))
        elif index == 7:                          # image7PaletteOffset 209 / image7PaletteSize 52: levels 3, 5, 6
            data = swap_png(w, h, 52, c, colour(index + 100))
            check_png(copied(data, 209, 52))
        elif index == 8:                          # /i9: image 8 as is, image 49 after a copy from 128
            data = swap_png(w, h, 25, c, colour(49))
            check_png(copied(data, 128, 25))
        elif index in (10, 30):                   # altPaletteOffset / altPaletteSize
            data = swap_png_10(w, h, c, colour(index + 100), colour(index + 120))
            check_png(copied(data, 440, 129))
            check_png(copied(data, 272, 73))
        else:
            data = png(w, h, pal(c, 1), transparent=(index == 31))   # 31: spotlight, blank
        check_png(data)
        write('i%d' % (index + 1), data)
    write('i50', png(64, 64, pal(colour(49), 1)))  # never read (index 49 reads /i9); keeps i1..i51 whole
    write('d.png', png(176, 220, pal(colour(60), 1)), prefixed=False)   # second splash


# ---------------------------------------------------------------- fonts: one width byte per glyph
def fonts():
    write('fs', bytes([FONT_W[4]] * GLYPHS))
    write('fss', bytes([FONT_W[25]] * GLYPHS))
    write('fb', bytes([FONT_W[5]] * GLYPHS))


# ---------------------------------------------------------------- texts
# Characters charIndex maps (loadNextResource step 12); anything else throws in drawGlyph.
CHARS = set('0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ /!:?.-\'",#*+ ') | set(
    map(chr, (234, 233, 232, 231, 246, 224, 250, 241, 226, 243, 170, 161, 237, 242, 228, 252, 236,
              249, 191, 244, 223, 156, 225, 238, 169, 251)))

TEXTS = {
    0: 'Texts', 1: 'Select', 2: 'Back', 3: 'Language',
    4: 'English', 5: 'Deutsch', 6: 'Fran\xe7ais', 7: 'Espa\xf1ol', 8: 'Italiano',
    10: 'Sound on', 11: 'Sound off', 13: 'Vibration on', 14: 'Vibration off',
    15: 'Menu', 16: 'New game', 17: 'Continue', 18: 'Select level', 19: 'Save game',
    20: 'Load game', 21: 'More games', 22: 'High scores', 23: 'Options', 24: 'Help',
    25: 'About', 26: 'Exit', 27: 'Levels', 28: 'Paused', 29: 'Restart level', 30: 'Story',
    31: 'How to play', 32: 'New game', 33: 'Start over?', 34: 'Save game?',
    35: 'Load saved game?', 36: 'Enter your name', 37: 'Mission', 38: 'Exit game?',
    52: 'Yes', 53: 'No', 54: 'Next', 55: 'Previous', 56: 'Change', 57: 'Done', 58: 'Start',
    59: 'Cancel', 60: 'Skip', 61: 'Next level', 63: 'Well done!', 66: 'Quit to menu?',
    96: 'Level failed', 97: 'Your score',
    98: 'About this game.', 99: 'A MIDP game for 176x220 screens.',
    100: 'Art, sound and texts are placeholders.', 101: 'Runs in MicroEmulator 2.0.4.',
    102: 'Version ', 103: 'Thanks for playing!', 104: 'Press Back to return.',
    # help pages: text 119 lists them, one group of letters per page, each group ending in a
    # space; letter a picks text 105. In play, key 1 opens page 0 (phase 0), 1 (phase 4, 2 or
    # flags[19]), 2 (phase 3) or 4 (phase 1).
    105: 'Party turn: arrows move the cursor.', 106: '5 gives the order the cursor shows.',
    107: '0 picks the next member, # forms a formation, the left soft key turns.',
    108: 'Grid: arrows pick a cell.', 109: '5 strikes the cell.',
    110: 'Aim: arrows move the sight.', 111: '5 fires.',
    112: 'The right soft key opens the pause menu.', 113: '1 shows this help.',
    114: '* switches the view mode.',
    115: 'Free move: arrows steer.', 116: '5 shows or hides the marker.',
    117: 'The left soft key skips scenes.', 118: 'Good luck!',
    119: 'abc de fg hij klmn ',
    142: 'Bonus 1', 143: 'Bonus 2', 144: 'Bonus 3', 145: 'Bonus 4', 146: 'Penalty',
    147: 'Level points', 148: 'Total score',
    161: 'Press 5 to go on', 163: 'No retries bonus!', 178: 'Match found!',
    179: 'Level 1 complete.', 191: 'Match the two waves.', 192: 'Match the waves again.',
    202: 'Report',
}
for i in range(7):
    TEXTS[39 + i] = 'Level %d' % (i + 1)                       # level select items
    for k in range(3):
        TEXTS[120 + 3 * i + k] = 'Level %d briefing, part %d of 3.' % (i + 1, k + 1)
for i in range(1, 6):                                          # end texts: 179 + 2L + lost - (L > 0)
    TEXTS[178 + 2 * i] = 'Level %d complete.' % (i + 1)        # 180 also ends a lost level 1
    TEXTS[179 + 2 * i] = 'Level %d failed.' % (i + 1)
for i in range(67, 96):                                        # story screen, script dialogs
    TEXTS[i] = 'Story text %d of 29.' % (i - 66)
COUNT = 204                                                    # ids 0..203

# Entries 1..3 of each block, in the block's language: on screen 0 the highlighted block's
# entry 3 is the title and its entry 1 the left soft key; elsewhere 1 and 2 are the soft keys.
LANGUAGES = [('Select', 'Back', 'Language'), ('W\xe4hlen', 'Zur\xfcck', 'Sprache'),
             ('Choisir', 'Retour', 'Langue'), ('Elegir', 'Atr\xe1s', 'Idioma'),
             ('Scegli', 'Indietro', 'Lingua')]


def texts():
    blocks = []
    for words in LANGUAGES:
        block = b''
        for i in range(COUNT):
            t = words[i - 1] if 1 <= i <= 3 else TEXTS.get(i, 'Text %d' % i)
            assert set(t) <= CHARS and max(len(w) for w in t.split()) <= 14, t
            b = t.encode('latin-1')
            block += struct.pack('<h', len(b)) + b
        blocks.append(block)
    write('texts.bin', struct.pack('<h5i', COUNT, *map(len, blocks)) + b''.join(blocks))


# ---------------------------------------------------------------- sprite sets
# The set record Menu.loadSet reads, at offset spriteSetOffsets[set] of the data:
# short image, short parts, parts x (short x, y, w, h), short frames, frames x (byte originX,
# originY, short width, height, byte n, n x (short part, byte x, byte y)), short anims, anims x
# (byte loop, byte n, n x (short frame, short duration)).
SETS = 32     # sets 0..31 are used (cursor set 31, rankSprite set 27); cleanup unloads i < spriteSetCount
FRAMES = 4    # set 15 animation 0 needs 4 frames, set 31 needs 3; every animation has them all
ANIMS = 96    # animation indexes go up to 68 + 7 + 16 and 83..88
SET_SPEC = {  # set: (image, frame width, height, origin x, y, loops); others: no image, 16x16
    0: (6, 16, 16, 8, 8, 1), 2: (48, 16, 16, 8, 8, 1), 3: (7, 16, 16, 8, 8, 1),
    7: (23, 16, 16, 8, 8, 0), 8: (26, 16, 16, 8, 8, 0), 9: (27, 16, 16, 8, 8, 1),
    10: (11, 16, 16, 8, 8, 1), 11: (36, 40, 40, 0, 0, 1), 13: (39, 40, 40, 0, 0, 1),
    14: (40, 32, 32, 0, 0, 1), 15: (42, 176, 42, 0, 0, 1), 16: (43, 24, 24, 0, 0, 1),
    12: (24, 176, 33, 0, 0, 1), 18: (46, 176, 33, 0, 0, 1), 24: (9, 176, 33, 0, 0, 1),
    27: (50, 16, 16, 0, 0, 1), 31: (45, 176, 48, 0, 0, 1),
}


def sprite_set(s):
    """Part 0 is the whole frame, part 1 a small box. Every frame shows part 0, except set 18
    frame 2, whose two parts place the panel counters. Every animation runs frames 0..3, so a
    frame index carries over to another animation (setAnimation(dir, sprite.frame)). A frame
    lasts 3 updates; in set 31 it lasts 1, as drawScreenArt restarts the frame's time on every
    paint and keeps only the frame. Sets 7 and 8 (effects) play once, the others loop."""
    image, w, h, ox, oy, loop = SET_SPEC.get(s, (-1, 16, 16, 8, 8, 1))
    iw, ih = SIZES.get(image, (64, 64))
    assert image < 0 or (w <= iw and h <= ih), s        # drawRegion needs the part inside the image
    parts = [(0, 0, w, h), (0, 0, w // 4, h // 3)]
    rec = struct.pack('<hH', image, len(parts)) + b''.join(struct.pack('<4H', *p) for p in parts)
    rec += struct.pack('<H', FRAMES)
    for f in range(FRAMES):
        places = [(1, 8, 4), (1, 100, 4)] if (s, f) == (18, 2) else [(0, 0, 0)]
        rec += struct.pack('<BBHHB', ox, oy, w, h, len(places)) + b''.join(struct.pack('<HBB', *p) for p in places)
    rec += struct.pack('<H', ANIMS)
    duration = 1 if s == 31 else 3
    for a in range(ANIMS):
        rec += struct.pack('<BB', loop, FRAMES) + b''.join(struct.pack('<HH', f, duration) for f in range(FRAMES))
    return rec


def sprite_sets():
    records = [sprite_set(s) for s in range(SETS)]
    offsets = [2 + 4 * SETS]                  # offsets count from the start of the data
    for r in records[:-1]:
        offsets.append(offsets[-1] + len(r))
    write('a.bin', struct.pack('<h', SETS) + struct.pack('<%di' % SETS, *offsets) + b''.join(records))


# ---------------------------------------------------------------- sound
TRACKS = 21   # playTrack uses 0..20; 0..4 are MIDI, 5 and up WAV


def midi(track):
    notes = [48 + track + d for d in (0, 4, 7, 12)]
    ev = b'\x00\xc0\x00' + b''.join(b'\x00\x90' + bytes([n, 100]) + b'\x30\x80' + bytes([n, 0]) for n in notes)
    ev += b'\x00\xff\x2f\x00'
    return b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96) + b'MTrk' + struct.pack('>I', len(ev)) + ev


def wav(track):
    rate, freq = 8000, 400 + 40 * track
    samples = bytes(200 if (i * freq * 2 // rate) % 2 else 56 for i in range(rate // 8))
    fmt = struct.pack('<HHIIHH', 1, 1, rate, rate, 1, 8)
    return (b'RIFF' + struct.pack('<I', 36 + len(samples)) + b'WAVEfmt ' + struct.pack('<I', 16) + fmt
            + b'data' + struct.pack('<I', len(samples)) + samples)


def sounds():
    streams = [midi(t) if t <= 4 else wav(t) for t in range(TRACKS)]
    offsets = [0]
    for s in streams:
        offsets.append(offsets[-1] + len(s))
    # count = streams + 1 (mode = count - 1); offsets count from the end of the header
    write('m', struct.pack('<h', len(offsets)) + struct.pack('<%di' % len(offsets), *offsets) + b''.join(streams))


# ---------------------------------------------------------------- tables
def sine():
    write('sin', b''.join(struct.pack('>i', round(math.sin(math.radians(a)) * 10000000)) for a in range(91)))


def gmg():
    write('gmg', b't\r\nhttp://localhost:8080/more.html', prefixed=False)


if __name__ == '__main__':
    os.makedirs(OUT, exist_ok=True)
    images()
    fonts()
    texts()
    sprite_sets()
    sounds()
    sine()
    gmg()
