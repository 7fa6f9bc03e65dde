#!/usr/bin/env python3
"""Writes the placeholder resources into src/main/resources/res/: string.bin, logo.bin, sound.bin,
f.bin (Font2 sheets 0..13) and a.bin (FrameSets 0..18). Art is plain coloured rectangles."""
import os, struct, zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources', 'res')

def table(entries):
    """int count, count int offsets (from the end of the table, with a final end offset), data."""
    offs, pos = [], 0
    for e in entries:
        offs.append(pos)
        pos += len(e)
    offs.append(pos)
    return struct.pack('<%di' % (len(offs) + 1), len(offs), *offs) + b''.join(entries)

def write(name, data):
    with open(os.path.join(OUT, name), 'wb') as f:
        f.write(data)

# ---- string.bin: section 0 dialog entries, 1 help, 2 about (UTF-16LE after a BOM)
LINES = ['敌人来了！', '小心背后！', '跟我来，前面有路。', '这里好安静……', '打倒他们！',
         '终于到了。', '还有更多敌人！', '休想过去！']
DIALOG = ''.join('=%02d%s' % (len(t), t) for t in
                 ('%02d %s' % (i, LINES[i % len(LINES)]) for i in range(34))) + '\0'
HELP = '\r\n'.join(['方向键：移动', '5键：跳跃', '7 8 9 0 * #', '或确认键：攻击', '6键：投掷武器',
                    '1-4键：切换武器', '左软键：菜单', '右软键：技能表', '',
                    '连按两次方向键奔跑', '跳跃中按5键踢', '打倒敌人得到击点', '击点够了学会新技能',
                    '打破箱子得到道具', '按攻击键拾取道具']) + '\0'
ABOUT = '\r\n'.join(['取经路上', '横版格斗游戏', '', '版本 1.0', '', '本版本的图像与声音', '均为占位色块。']) + '\0'

def strings():
    secs = [s.encode('utf-16-le') for s in (DIALOG, HELP, ABOUT)]
    offs = [0, len(secs[0]), len(secs[0]) + len(secs[1]), sum(map(len, secs))]
    return struct.pack('<5i', 4, *offs) + b'\xff\xfe' + b''.join(secs)

# ---- logo.bin: single-colour PNG images
def png(w, h, rgb):
    def chunk(kind, data):
        return struct.pack('>I', len(data)) + kind + data + struct.pack('>I', zlib.crc32(kind + data))
    row = b'\0' + bytes(((rgb >> 16) & 255, (rgb >> 8) & 255, rgb & 255)) * w
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 2, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(row * h)) + chunk(b'IEND', b''))

LOGOS = [(170, 48, 0x802020), (100, 56, 0x2060c0), (146, 80, 0x40a040), (104, 32, 0xc08030),
         (62, 36, 0xe0e0e0), (48, 12, 0x606060), (110, 100, 0x203050)]

# ---- sound.bin: silent 8-bit mono WAV files
def wav(n=400):
    return (b'RIFF' + struct.pack('<I', 36 + n) + b'WAVEfmt ' + struct.pack('<IHHIIHH', 16, 1, 1, 8000, 8000, 1, 8)
            + b'data' + struct.pack('<I', n) + b'\x80' * n)

# ---- Font2 sheets: palette, frames (w, h, ox, oy, colour index)
def sheet(palette, frames):
    out = struct.pack('<B', len(palette)) + b''.join(bytes(((c >> 16) & 255, (c >> 8) & 255, c & 255)) for c in palette)
    return out + struct.pack('<h', len(frames)) + b''.join(struct.pack('<BBbbB', *f) for f in frames)

WEAPONS = [0xc0c0c0, 0x8b4513, 0xffd700, 0x00c0ff, 0xff4040, 0x40ff40]

def hud():
    """Sheet 9: HUD panel, weapon icons, soft-key icons, digits (bar height = value), dialog parts."""
    f = [(1, 1, 0, 0, 0)] * 41
    f[0] = (176, 24, 0, 0, 0)
    for i in range(6):
        f[1 + i] = (10, 10, 0, 0, 4 + i)
    f[7] = f[9] = (12, 12, 0, 0, 10)
    for d in range(10):
        f[11 + d] = (6, d + 1, 0, 9 - d, 2)
        f[22 + d] = (10, d + 2, 0, 10 - d, 3)
    f[21] = (5, 5, 0, 2, 14)
    f[32] = (8, 10, 0, 1, 15)
    f[35] = (12, 8, 0, 0, 11)
    for i in range(36, 40):
        f[i] = (9, 7, 0, 0, 12)
    f[40] = (10, 8, 0, 0, 13)
    pal = [0x202040, 0x505070, 0xf8c000, 0xff6020] + WEAPONS + [0xf89000, 0xffff00, 0xffe0a0, 0xf8a000, 0xffffff, 0xffffff]
    return sheet(pal, f)

# ---- FrameSets. A part is (w, h, colour index, x, y) relative to the anchor at the feet.
def man(W, H, hd, cb, ch, cl):
    """Returns pose(kind, t, n, reach, armY) for a rectangle figure facing right."""
    def pose(kind, t, n, R=0, ay=0):
        body, head = (W, H, cb, -W // 2, -H), (hd, hd, ch, -hd // 2, -H - hd)
        if kind == 'lie':
            lift = (n - 1 - t) * 4
            return [(H, W * 2 // 3, cb, -H // 2, -W * 2 // 3 - lift), (hd, hd, ch, -H // 2 - hd, -hd - lift)]
        if kind == 'crouch':
            c = H * 2 // 3 + t
            return [(W, c, cb, -W // 2, -c), (hd, hd, ch, -hd // 2, -c - hd), (4, 8, cl, W // 2, -c + 2)]
        if kind == 'hurt':
            return [(W, H, cb, -W // 2 - 2, -H), (hd, hd, ch, -hd // 2 - 5 + t, -H - hd + 2), (4, 10, cl, -W // 2 - 6, -H + 2)]
        if kind == 'walk':
            leg = [-W // 2 - 4, -2, W // 2, -2][t % 4]
            return [body, (hd, hd, ch, -hd // 2 + 1, -H - hd - t % 2), (4, 8, cl, leg, -8), (4, 8, cl, -leg - 4, -H + 4)]
        if kind == 'reach':
            w = 2 + (R - W // 2) * (t + 1) // n
            return [body, head, (w, 4, cl, W // 2 - 2, ay - 2)]
        if kind == 'up':
            return [body, head, (4, 6 + 6 * t, cl, W // 2 - 4, -H - hd - 6 * t)]
        return [body, (hd, hd, ch, -hd // 2, -H - hd + t % 2), (4, H // 2, cl, W // 2 - 2, -H + 4 + t % 2)]
    return pose

def human(W, H, hd, cb, ch, cl, anims):
    """anims: (kind, steps, reach, armY or None, attack box or None); attack = arm's sweep if reach."""
    pose, out = man(W, H, hd, cb, ch, cl), []
    stand, lying = (-W // 2 - 1, -(H + hd + 4), W // 2 + 1, 0), (-H // 2 - hd, -W * 2 // 3 - 2, H // 2, 0)
    for kind, n, R, ay, atk in anims:
        if atk is None and R:
            atk = (W // 2 - 2, ay - 10, R, ay + 10)
        out.append(([pose(kind, t, n, R, ay) for t in range(n)], lying if kind == 'lie' else stand, atk))
    return out, (-W // 2 - 2, -(H + hd), W // 2 + 2, 0)

def hero():
    H, lo, mid, hi = 30, -10, -22, -32
    return human(14, H, 10, 0, 1, 2, [
        ('idle', 2, 0, 0, None), ('walk', 4, 0, 0, (4, -30, 14, -10)), ('hurt', 2, 0, 0, None), ('lie', 3, 0, 0, None),
        ('lie', 2, 0, 0, None), ('crouch', 2, 0, 0, None), ('crouch', 2, 0, 0, None), ('crouch', 3, 0, 0, None),
        ('reach', 3, 28, mid, None), ('reach', 2, 32, mid, None), ('reach', 3, 32, mid, None), ('reach', 4, 36, lo, None),
        ('reach', 4, 40, hi, None), ('reach', 3, 30, -6, None), ('reach', 3, 30, mid, None), ('reach', 4, 24, mid, None),
        ('idle', 2, 0, 0, None), ('reach', 4, 30, mid, (-20, -44, 30, 0)), ('up', 4, 0, 0, (-100, -120, 100, 10))])

def fighter(W, H, hd, cb, R):
    """Units and bosses: idle, hurt, knocked down, down, attack, walk, special attack, slam."""
    return human(W, H, hd, cb, -2, -1, [
        ('idle', 2, 0, 0, None), ('hurt', 2, 0, 0, None), ('lie', 3, 0, 0, None), ('lie', 2, 0, 0, None),
        ('reach', 3, R, -H * 2 // 3, None), ('walk', 4, 0, 0, None), ('reach', 4, R + 8, -H // 3, None),
        ('reach', 3, R + 12, -4, None)])

def rects(specs, hits=()):
    """Non-human banks: per animation (y centre, or None to stand on the anchor; steps of (w, h, colour))."""
    anims = []
    for i, (yc, sizes) in enumerate(specs):
        steps = [[(w, h, c, -w // 2, -h if yc is None else yc - h // 2) for (w, h, c) in s] for s in sizes]
        xs = [(p[3], p[4], p[3] + p[0], p[4] + p[1]) for s in steps for p in s]
        body = (min(x[0] for x in xs), min(x[1] for x in xs), max(x[2] for x in xs), max(x[3] for x in xs))
        anims.append((steps, body, body if i in hits else None))
    return anims, tuple(min(a[1][k] for a in anims) if k < 2 else max(a[1][k] for a in anims) for k in range(4))

def one(ci, *sizes):
    return [[(w, h, ci)] for (w, h) in sizes]

def items():
    crate = [[(16, 16, 0)]]
    opened = [[(16, 5, 0), (4, 9, 1)]]
    heal = [one(2, (6, 6)), one(2, (8, 8)), one(2, (10, 10))]
    return rects([(None, crate), (None, opened)] + [(None, h) for h in heal]
                 + [(None, one(3 + i, (12, 4))) for i in range(6)])

def missiles():
    return rects([(None, [[(10, 3, 9)], [(10, 2, 10)]]), (None, [[(6, 6, 11)], [(6, 6, 11), (2, 3, 2)]]),
                  (None, [[(5, 5, 10)], [(6, 4, 10)]])], hits=(0, 1, 2))

def effects():
    grow = lambda c, *s: one(c, *[(v, v) for v in s])
    return rects([(0, one(0, (16, 4))), (0, one(0, (28, 6))), (0, one(0, (20, 5))),
                  (0, one(1, (44, 10), (44, 8))), (None, grow(1, 6, 10, 14, 18)), (None, one(2, (10, 6), (8, 6))),
                  (None, grow(2, 12, 16)), (None, grow(3, 20, 24)), (None, grow(4, 16, 8)),
                  (-30, grow(2, 10, 6)), (-20, grow(3, 6, 12, 6)), (-20, grow(4, 8, 14, 8)),
                  (-16, grow(1, 10, 12)), (-20, grow(2, 8, 16, 10)), (-24, grow(5, 6, 5)),
                  (None, grow(3, 12, 22, 32, 40)), (-30, one(1, (24, 30), (20, 26)))], hits=(5, 6, 7, 8, 15))

UNIT_COLOURS = [0x30a030, 0x3060d0, 0x909090, 0x8040a0, 0x00a0a0, 0xc0c020, 0x804020, 0xe06080, 0x206040, 0xb06040]
BOSS_COLOURS = [0xa00000, 0x4000a0, 0x006060, 0x606000, 0xd06000]
SKIN, LIMB = 0xf0c090, 0xe0e0e0
SHEETS = {0: [0xd08020, SKIN, 0xc03020, 0x8040c0], 1: UNIT_COLOURS + [SKIN, LIMB], 10: BOSS_COLOURS + [SKIN, LIMB],
          11: [0x8b5a2b, 0x5a3a1a, 0xff3030] + WEAPONS + [0xe0e0e0, 0x909090, 0x202020],
          12: [0x303030, 0xf0f0f0, 0xffff40, 0xff9020, 0xff3020, 0x80e0ff]}

def banks():
    out = [(0, hero())]
    out += [(1, fighter(12, 26 + 2 * (b % 4), 9, b - 1, 24)) for b in range(1, 11)]
    out += [(10, fighter(22, 46, 14, b - 11, 40)) for b in range(11, 16)]
    return out + [(11, items()), (11, missiles()), (12, effects())]

def build():
    frames = {s: {} for s in SHEETS}
    abin = []
    for sid, (anims, bounds) in banks():
        n = len(SHEETS[sid])
        fsf, fs_index, body = [], {}, b''
        for steps, bb, atk in anims:
            idx = []
            for parts in steps:
                key = tuple((frames[sid].setdefault((w, h, ci % n), len(frames[sid])), x, y) for (w, h, ci, x, y) in parts)
                if key not in fs_index:
                    fs_index[key] = len(fsf)
                    fsf.append(key)
                idx.append(fs_index[key])
            body += struct.pack('<8bh', *(bb + (atk or (0, 0, 0, 0))), len(idx)) + bytes(idx)
        data = struct.pack('<BBh', 0, sid, len(fsf))
        data += b''.join(struct.pack('<h', len(k)) + b''.join(struct.pack('<Bbb', *p) for p in k) for k in fsf)
        abin.append(data + b'\0' * 4 + struct.pack('<h', len(anims)) + body + struct.pack('<4h', *bounds))
    f = [sheet([0], [])] * 14
    for s, fr in frames.items():
        f[s] = sheet(SHEETS[s], [(w, h, 0, 0, c) for (w, h, c) in sorted(fr, key=fr.get)])
    f[9] = hud()
    f[13] = sheet([0xffff00, 0xff2020], [(24, 8, 0, 0, 0)])
    return f, abin

if __name__ == '__main__':
    os.makedirs(OUT, exist_ok=True)
    write('string.bin', strings())
    write('logo.bin', table([png(*l) for l in LOGOS]))
    write('sound.bin', table([wav()] * 4))
    f, a = build()
    write('f.bin', table(f))
    write('a.bin', table(a))
