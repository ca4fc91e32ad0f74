#!/usr/bin/env python3
"""Writes placeholder game data (every file the code opens except text and fonts) into
src/main/resources. Run: python3 tools/make_data.py. Layouts: shared/notes/data-formats.md."""
import math, os, re, struct, zlib

HERE = os.path.dirname(os.path.abspath(__file__))
OUT = os.path.join(HERE, '..', 'src', 'main', 'resources')
ASSETS = open(os.path.join(HERE, '..', 'src', 'main', 'java', 'unnamed', 'GameAssets.java')).read()
PATHS = re.findall(r'"/([^"]+)"', ASSETS)
SYMBOLS = [1, 17, 15, 7, 10, 22, 21, 3, 5, 9, 11, 4, 5, 11, 10, 9, 16, 14, 17, 18, 15, 8, 12, 16, 18,
           2, 8, 6, 13, 14, 0, 13]  # SymbolTable.trackTypeIds: track-file type index -> template / marker kind
TYPE_IDX = {v: SYMBOLS.index(v) for v in SYMBOLS}


def pk(fmt, *v):
    return struct.pack('>' + fmt, *v)


def fx(v):  # 16.16 fixed point
    return int(round(v * 65536))


def put(name, data):
    with open(os.path.join(OUT, name), 'wb') as f:
        f.write(data)


# ---- color.bin: 155 RGB triplets (0 black, 1 white, 2 red, 3 blue, 4 yellow, 5 green, 6/7 greys, rest a hue ramp)
PAL = [(0, 0, 0), (255, 255, 255), (230, 30, 30), (40, 60, 230), (250, 220, 40), (40, 200, 60), (150, 150, 150),
       (60, 60, 60)]
PAL += [tuple(int(127 + 120 * math.cos(i * 0.7 + k * 2.1)) for k in range(3)) for i in range(8, 155)]

# ---- animdata.bin: 324 animations, each frame a palette colour and filled rectangles
def rect(x, y, w, h):
    return pk('bhhhh', 4, x, y, w, h)


def mark(x, y):  # anchor point, read by findAnchor
    return pk('bhh', 7, x, y)


def frame(ms, col, *acts):
    return pk('hbbB', ms, 1 + len(acts), 10, col) + b''.join(acts)


def box(w, h, col, n=1, ms=100):  # bottom-centred sprite
    return [frame(ms, col, rect(-w // 2, -h, w, h))] * n


def depth(col, sizes, anchor=False):  # 8 frames, 0 = far ... 7 = near; anchor: roof point for cop lights
    return [frame(100, col, rect(-w // 2, -h, w, h), *([mark(0, -h)] if anchor else [])) for w, h in sizes]


CAR_SIZES = [(4 + 4 * f, (4 + 4 * f) * 5 // 8) for f in range(8)]
OBJ_SIZES = [(2 + 2 * f, 2 + 2 * f) for f in range(8)]


ANIM = [[frame(100, 8 + i % 147, rect(0, 0, 16, 16))] for i in range(324)]  # default: one 16x16 square
for i in range(9):
    ANIM[i] = [frame(100, 9, rect(-18 + i - 4, -20, 36, 20))]           # player body, steering 0..8
    ANIM[9 + i] = [frame(100, 7, rect(-19, -5, 6, 5), rect(13, -5, 6, 5))]  # wheel overlay
ANIM[18] = ANIM[19] = [frame(100, 9, rect(-w // 2, -20, w, 20)) for w in (36, 24, 12, 24, 36, 24)]  # spin
ANIM[69] = ANIM[70] = box(36, 20, 9, 3, 150)                             # spin recovery
CARCOL = [10, 20, 30, 40, 50, 60, 70, 80, 3, 90, 100, 110, 120]
for m in range(13):                                                      # car icons A..D, depth frames
    for j in range(4):
        ANIM[71 + 4 * m + j] = depth(CARCOL[m], CAR_SIZES, m == 8)
for f in range(8):                                                       # cop lights by depth frame
    s = 1 + f
    ANIM[67 - f] = [frame(150, c, rect(-s, -s, 2 * s, s)) for c in (2, 3)]
for a in list(range(211, 215)) + list(range(239, 259)) + [210]:          # objects drawn by depth frame
    ANIM[a] = depth(8 + a % 147, OBJ_SIZES)
for a in list(range(215, 239)) + [259]:                                  # scenery drawn scaled (frame 0)
    ANIM[a] = box(40, 64, 8 + a % 147)
ANIM[215] = [frame(100, 1, rect(-152, -4, 304, 4))]                      # start line across the road
for a in range(152, 161):
    ANIM[a] = [frame(100, 6, rect(-20, -3, 40, 3))]                      # tyre squeal
for a in range(161, 171):
    ANIM[a] = [frame(100, 7, rect(-19, -5, 6, 5), rect(13, -5, 6, 5))]   # wheels
for a in range(172, 181):
    ANIM[a] = [frame(100, c, rect(-4, 0, 8, 5)) for c in (2, 4)]          # nitro flames
for a in range(181, 190):
    ANIM[a] = [frame(100, 12, rect(-24, -6, 4, 6), rect(20, -6, 4, 6))]  # gravel
for a in range(190, 200):
    ANIM[a] = [frame(100, c, rect(-20, -24, 40, 2)) for c in (1, 6)]      # boost glow, slipstream
ANIM[171] = [frame(50, c, rect(-3, -3, 6, 6)) for c in (4, 1, 4, 1)]     # sparks
ANIM[203] = [frame(800, c, rect(-20, 0, 40, 12)) for c in (2, 2, 2, 5)]  # start lights
ANIM[200] = [frame(100, 6, rect(0, 0, 60, 6))]                           # timer bar and marks
ANIM[201] = ANIM[202] = [frame(100, 4, rect(-1, -2, 3, 10))]
ANIM[204] = [frame(100, 4, rect(-3, -6, 6, 6))]                          # marker above a car
ANIM[268] = [frame(100, 1 + i, rect(-5, -12, 10, 10)) for i in range(5)]  # soft-key icons
ANIM[269] = [frame(100, 7, rect(0, -14, 15, 14))]                        # soft-key bar, left / right
ANIM[270] = [frame(100, 7, rect(-15, -14, 15, 14))]
for a in range(278, 283):
    ANIM[a] = [frame(100, 8 + a % 147, rect(0, 0, 48, 48))]              # portraits
ANIM[284] = ANIM[285] = [frame(150, 1, rect(0, 0, 48, 48))] * 2          # portrait in / out
ANIM[286] = [frame(100, 5, rect(-58, 2, 4 * (f + 1), 3)) for f in range(10)]  # nitro meter
ANIM[300] = [frame(100, 7, rect(-60, -14, 60, 14))]                      # race board
ANIM[301] = [frame(300, c, rect(-58, -12, 10, 10)) for c in (5, 7)]      # nitro ready
ANIM[302] = [frame(100, 7, rect(-64, 0, 64, 44), mark(-36, 24), mark(-17, 30))]  # dashboard; speed left of the soft key
ANIM[303] = [frame(100, 1, rect(-38, 22, 4, 4))]
ANIM[307] = [frame(100, 7, rect(0, 0, 8, 16))]
ANIM[308] = [frame(100, 7, rect(-60, -20, 120, 40), mark(0, -16), mark(-50, 2), mark(50, 10))]  # loading box
ANIM[309] = [frame(100, 5, rect(0, 0, 6, 8))]                            # loading bar segment
ANIM[318] = [frame(100, 4, rect(0, 2, 6, 6))]
ANIM[321] = ANIM[322] = [frame(100, 1, rect(0, 0, 6, 8))]                # page arrows
for a in range(287, 300):
    ANIM[a] = [frame(100, 8 + a % 147, rect(0, 0, 12, 10))]              # standings labels

# ---- image.bin: 656 regions; nothing draws them, so each is a 1x1 region of slot 0
REGIONS = pk('hhhhh', 0, 0, 0, 1, 1) * 656

# ---- trackimage.bin: road width per row (0 = horizon), linear like the object scale; left offset = half
W = [16 + (r * 288 + 31) // 63 for r in range(64)]
ROAD_W = max(W[r] + W[63 - r] for r in range(64))  # track_packed.png packs row r and mirrored row 63-r
TRACKIMAGE = pk('b', 4) + b''.join(pk('64h', *t) for t in (W, [w // 2 for w in W], W, [w // 2 for w in W]))

# ---- tracks: each piece has its own spline template, placed at the origin unrotated (template = world)
def path(moves):  # moves: ('S', length) or ('T', degrees, radius), + = right; 0 = start heading +z
    x = z = a = 0.0
    pieces = []
    for mv in moves:
        pts = []
        if mv[0] == 'S':
            for k in range(int(mv[1] // 10)):
                pts.append((x - math.sin(a) * 10 * k, z + math.cos(a) * 10 * k, 0))
            x, z = x - math.sin(a) * mv[1], z + math.cos(a) * mv[1]
        else:
            sgn, r = (1 if mv[1] > 0 else -1), mv[2]
            cx, cz = x - sgn * r * math.cos(a), z - sgn * r * math.sin(a)
            for k in range(abs(mv[1]) // 15 + 1):
                b = a + sgn * math.radians(15 * k)
                pts.append((cx + sgn * r * math.cos(b), cz + sgn * r * math.sin(b), sgn))
            (x, z, _), a = pts.pop(), b  # the arc's end point starts the next piece
        pieces.append(pts)
    return pieces


def at(pieces, p, k, lat):  # world point beside point k of piece p, lat units to the right
    (x0, z0, _), (x1, z1, _) = pieces[p][k], pieces[p][k + 1]
    d = math.hypot(x1 - x0, z1 - z0)
    return x0 - lat * (z1 - z0) / d, z0 + lat * (x1 - x0) / d


LOOP = path([('S', 120), ('T', 90, 30), ('S', 80), ('T', 90, 30), ('S', 120), ('T', 90, 30), ('S', 80),
             ('T', 90, 30)])
SPRINT = path([('S', 100), ('T', 90, 40), ('S', 80), ('T', -90, 40), ('S', 100), ('T', -90, 40), ('S', 60),
               ('T', 90, 40), ('S', 100)])
# markers: (piece, point, lateral, kind); kinds 4 cop, 10..18 road objects, 21 start, 22 finish
LOOP_MARKS = [(2, 3, 0.7, 4), (6, 4, -0.7, 4), (4, 3, -0.5, 10), (4, 5, 0.0, 14), (4, 7, 0.5, 15),
              (0, 6, 0.4, 11), (0, 8, -0.4, 16)]
SPRINT_MARKS = [(0, 2, 0.0, 21), (8, 6, 0.0, 22), (4, 4, 0.7, 4), (2, 4, 0.3, 13)]
TRACKS = [(LOOP, LOOP_MARKS, 0), (SPRINT, SPRINT_MARKS, len(LOOP))]  # (pieces, markers, first template)


def template(pieces, i):
    pts = pieces[i] + pieces[i + 1][:1] if i + 1 < len(pieces) else pieces[i]
    xs, zs = [p[0] for p in pts], [p[1] for p in pts]
    return pk('iiiib', fx(min(xs) - 3), fx(min(zs) - 3), fx(max(xs) + 3), fx(max(zs) + 3), len(pieces[i])) + \
        b''.join(pk('iiib', fx(x), 0, fx(z), k) for x, z, k in pieces[i])


def track(pieces, marks, t0):
    out = pk('b', len(pieces))
    for i, pts in enumerate(pieces):
        out += pk('iihbhih', 0, 0, 0, 0, TYPE_IDX[t0 + i], 0, 2 if pts[0][2] == 0 else 0)  # trees on straights
    out += pk('h', len(marks))
    for p, k, lat, kind in marks:
        x, z = at(pieces, p, k, lat)
        out += pk('iih', fx(x), fx(z), TYPE_IDX[kind])
    return out


SPLINES = pk('b', len(LOOP) + len(SPRINT)) + b''.join(template(pc, i) for pc, _, _ in TRACKS for i in range(len(pc)))
# tracks.bin: district (0 downtown, 1 suburbs), trackFileAssetIds index, flags (1 circuit, 2 sprint), name text (104 + index)
TRACKS_BIN = pk('b', 2) + pk('bhbi', 0, 1, 1, 105) + pk('bhbi', 1, 11, 2, 115)

# ---- cars.bin: 0..7 player cars (flags 1), 8 cop, 9..12 traffic (flags 8); image group bits 16 + 2m, 17 + 2m
CARS = b''
BRAND = [142, 143, 144, 145, 146, 147, 143, 148, 149, 151, 151, 151, 151]
for m in range(13):
    groups = 3 << 2 * m if m < 8 else 1 << 16 if m == 8 else 3 << (2 * m - 1)  # (group bits) >> 16
    vmax, acc = (12.5 + 0.5 * m, 3.5 + 0.2 * m) if m < 8 else (15.0, 3.5) if m == 8 else (8.0, 2.0)
    price = [10000, 14000, 18000, 24000, 30000, 38000, 48000, 60000][m] if m < 8 else 0
    CARS += pk('BBBii', BRAND[m], 218 + m, 0, groups, groups)  # brand text, model text, -, image groups
    CARS += bytes(71 + 4 * m + j for j in range(4)) + bytes(range(20))  # icons, 9 steer, 9 wheels, 2 spins
    CARS += pk('iii', price, fx(1 + 0.1 * m) if m < 8 else 65536, 1 if m < 8 else 0 if m == 8 else 8)
    CARS += pk('4i', fx(-0.15), fx(-0.35), fx(0.15), fx(0.35))  # collision box (x across, z along)
    CARS += pk('4i', fx(0.3), fx(8), fx(1), fx(5))  # steer time, brake, max steer, steer return
    CARS += pk('b', 6) + b''.join(pk('ii', fx(acc * (1 - 0.12 * g)), fx(vmax * (g + 1) / 6)) for g in range(6))
CARS = pk('B', 13) + CARS

# ---- objects.bin: per road-object kind 0..24: model (Adjustments.objectCarModels index), flags (0x10 = no spawn),
# mode-4 points, impact (16.16 speed loss)
OBJECTS = pk('b', 25) + b''.join(
    pk('hbhi', 1 if k in (4, 5) else 0, 0 if 4 <= k <= 18 else 16, 100 if k >= 10 else 0,
       13107 if k >= 10 else 32768) for k in range(25))

# ---- tunershop.bin: 4 categories (top speed, acceleration, handling = steer time, nitro; name text 92 + c,
# description 96 + c) x 4 levels (text 100..103): price (x car factor), 16.16 scale
TUNER = pk('b', 4) + b''.join(pk('bbbb', 92 + c, 92 + c, 96 + c, 4) + b''.join(
    pk('bii', 100 + l, 1000 << l, fx(1 + [0.05, 0.1, -0.1, 0.1][c] * (l + 1))) for l in range(4)) for c in range(4))

# ---- events.bin: 2 stages (stageAndTrackIds 4 -> text 134, 9 -> 136); links are stageAndTrackIds indices (24 -> track 0,
# 2 -> track 1); dialogue (slot 0 intro, 2 won, 3 lost: [(dialoguePortraitIds, dialogueTextIds)]); opponents are models 0..7.
# Fields: mode, link, laps (getLapCount), reward, -, seconds / points to win (getTimeLimit / getTargetScore),
# traffic density (getTrafficDensity), opponent skill range (getFirst/LastOpponentDifficulty), kind-6/7 cap (getTrafficLimit),
# traffic-off bits (getTrafficFlags)
def event(mode, link, laps, reward, limit, traffic, refs, talk=()):
    out = pk('bbbihhiiibb', mode, link, laps, reward, 0, limit, fx(traffic), fx(0.3), fx(0.7), 3, 0)
    out += pk('b', len(talk)) + b''.join(pk('bb', s, len(e)) + b''.join(pk('bb', *x) for x in e) for s, e in talk)
    return out + pk('b', len(refs)) + bytes(refs)


def say(j):  # narrator line (no portrait), then the outros
    return ((0, [(5, j)]),) + OUTRO


OUTRO = ((2, [(5, 23)]), (3, [(5, 24)]))  # won / lost (texts 216, 217): the race shows state 11 after the results


STAGES = [(4, [event(7, 24, 1, 0, 0, 0, [], ((0, [(5, 0), (5, 1)]),)), event(0, 24, 2, 2000, 0, 1.5, [1, 2, 3], OUTRO),
               event(1, 2, 1, 2500, 0, 1.5, [1, 2], OUTRO), event(2, 24, 3, 3000, 0, 1, [2, 3], say(22)),
               event(6, 24, 2, 6000, 0, 1, [4], ((0, [(2, 3)]), (2, [(2, 4)]), (3, [(2, 5)])))]),
          (9, [event(3, 24, 0, 3000, 120, 1, [], say(19)), event(4, 24, 1, 3500, 300, 1, [], say(20)),
               event(5, 24, 1, 4000, 0, 1, [5], say(21)),
               event(6, 2, 1, 10000, 0, 1, [7], ((0, [(4, 9)]), (2, [(4, 10)]), (3, [(4, 11)])))])]
EVENTS = pk('b', len(STAGES)) + b''.join(pk('bib', s, 0, len(e)) + b''.join(e) for s, e in STAGES)

# ---- PNGs: one flat colour, 8-bit palette; sizes where the code draws them itself, else 16x16
def png(w, h, rgb):
    chunk = lambda t, d: pk('I', len(d)) + t + d + pk('I', zlib.crc32(t + d) & 0xffffffff)
    return b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', pk('IIbbbbb', w, h, 8, 3, 0, 0, 0)) + chunk(b'PLTE', bytes(rgb)) + \
        chunk(b'IDAT', zlib.compress(b'\0' * ((w + 1) * h), 9)) + chunk(b'IEND', b'')


def png_size(name):
    for key, size in [('track_packed', (ROAD_W, 64)), ('grass_', (360, 1)), ('skyline_fore', (256, 20)),
                      ('skyline_', (256, 40)), ('title.png', (176, 208)), ('_Screen', (176, 208)), ('_over', (176, 208)),
                      ('charspeak', (48, 48)), ('_select', (64, 32)), ('car_', (32, 16))]:
        if key in name:
            return size
    return 16, 16


COLOURS = {'track_packed': (90, 90, 95), '_dark.': (30, 110, 40), '_light.': (60, 150, 60), 'skyline_f': (40, 40, 70),
           'skyline': (70, 80, 120)}
if __name__ == '__main__':
    os.makedirs(OUT, exist_ok=True)
    for name in PATHS:
        if name.endswith('.png'):
            rgb = next((c for k, c in COLOURS.items() if k in name), None) or \
                tuple(zlib.crc32(name.encode()) >> s & 255 for s in (0, 8, 16))
            put(name, png(*png_size(name), rgb))
        elif name.endswith('.mid'):  # header + one empty track (end-of-track event only)
            put(name, b'MThd' + pk('Ihhh', 6, 0, 1, 96) + b'MTrk' + pk('I', 4) + b'\0\xff\x2f\0')
    put('moregames', b'\0')  # no reader in the code: an empty list
    put('animdata.bin', b''.join(pk('b', len(a)) + b''.join(a) for a in ANIM))
    put('color.bin', bytes(c for rgb in PAL for c in rgb))
    put('image.bin', REGIONS)
    put('trackimage.bin', TRACKIMAGE)
    put('splines.bin', SPLINES)
    put('tracks.bin', TRACKS_BIN)
    put('downtown_01.bin', track(*TRACKS[0]))
    put('suburbs_01.bin', track(*TRACKS[1]))
    put('cars.bin', CARS)
    put('objects.bin', OBJECTS)
    put('tunershop.bin', TUNER)
    put('events.bin', EVENTS)
