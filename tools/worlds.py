#!/usr/bin/env python3
"""Writes src/main/resources/res/s.bin (TileMap.load) and m.bin (Renderer): worlds 0..9.

Flow of one world, as the code runs it (TileMap, Unit, Player, GameScreen):
 * MODULE_INIT: TileMap.load reads s.bin, loadTexts puts texts worldTexts[w] into messages[0..];
   centerCamera puts the camera on the hero's record and calls loadCell(cell 0): every pooled actor
   is switched off, globals (hero = slot 0, first bank-0 instance) and cell 0's links are loaded,
   then cell 0's scripts run (so a message on the hero's start spot fires at once).
 * Every tick the scripts of the camera's cell are checked; each fires once (scriptDone).
   Type 2 (message): showMessage(id) takes the NEXT text in order (messageIndex, 5 slots at most),
   waits in state 1 until hero + every settled unit add waitTicks >= A + B + 1 in one tick, shows
   it 40 ticks (state 2), then messageResults[id]: -1 resume, -2 GameScreen.state 11 (level-up),
   -4..-7 setMode(41..71), else a follow-up: 12 and 16 a special unit starts, the others
   (9,13,17,23,27,33) the hero. Dead ends, avoided here: mode 41 (19 -> -4) unless the boss is
   14/15, type 11 variants 0/1 and 12 variant 0 (no end).
 * Type 0 (wave): spawnEnemies adds each unit to counter A (deaths subtract), camera held on the
   view (bytes 24/25 = 0). Side < 10: `count` units of EACH non-zero kind at once; 2x: 2 units every
   32 ticks, 1x: 3 when A == 0, kinds picked among bytes 18..20 (so all three must be non-zero,
   kind 0 would hand the hero's bank to a Unit cast), the last batch capped at the count.
   When A is 0 again: go-arrow, scrollTarget = map width, the hero may walk on.
 * Type 1 (scene): canSpawn = false, camera held on [x2-176, x2], setMode(mode) -> state 1 wait
   -> state 3. Mode 7: resume. Mode 1/5: each special unit present says 8 / 22, the hero answers
   9 / 23 (-1). Mode 2: the hero says 11, a special unit 12, the hero 13 (-1). Mode 3: the hero
   says 14 (-1). Mode 6: the boss says 26, the hero 27 -> -6 ->
   mode 61: hero (and boss) rise -> -2, no fight. Back in state 0 the boss (aiState 0, waiting in
   onActorNear while canSpawn is true or nextState != 0) joins: target = health bar, leftBound
   -= 176 (the camera may go back a screen).
 * Boss (fixed slot, adds 1 to counter B on load; Unit.battleOn, needed by ANY unit to attack, is
   true from a boss load until a boss dies, so the boss is linked in every cell from cell 0; it
   stands still (11 hovers at the view's right edge) until it joins or is struck):
   11 v2 (stays near the view's right edge) dies -> setMode(21) -> hero rises -> -2.
   11 v3 (the same, on the ground) dies -> 15 at view centre -> it says 16 -> hero 17 -> -2.
   12 v1 dies -> summons unit 11 -> setMode(12) -> it walks off right -> -2.
   13 dies -> -2.   14 dies -> setMode(81) -> hero says 30 -> -2.
   15 dies -> setMode(91) -> 32 at view centre -> hero 33 -> -2.
   15 v5 / v7 at half health inside the view -> 24 / 28 -> mode 51 (rises) / 71 (sinks) -> -2.
 * Worlds 3 and 7 scroll by themselves: the camera never moves and the cell stays 0, so all their
   scripts and actors are in cell 0 inside the first view (no order among them but position).
   There type 11 has no right-hand clamp and every hit sends it right at 14 px/tick, so it leaves
   the view for good: world 3 ends by mode 6 (boss and hero fly off) instead of a fight.
   Level-up of world 9 -> completion screen.
"""
import os, struct

from makeres import OUT, table

CW, CH, TOP, BOTTOM = 176, 208, 120, 200       # cell = one screen; walkable band of the feet
HERO, BOSS, CRATE = 0, 1, 2                     # fixed slots
POOL = {0: 2, 11: 1, 12: 1, 13: 1, 14: 1, 15: 1, 16: 15, 17: 10, 18: 30}  # as splash creates them

# boss kind (TileMap.targetKinds[w][0]), variant, scene mode, message ids of the type-2 scripts,
# wave (kind, kind, kind, count, side/pacing, health), crate item, sky / floor / mark colours
WORLDS = [
    (11, 3, 7, [0], (1, 0, 0, 3, 2, 4), 2, (0x88c8f0, 0x9c8050, 0x5a4020)),
    (12, 1, 1, [7], (2, 3, 0, 2, 1, 4), 5, (0xa0d8a0, 0x6a8c3c, 0x2f4a1c)),
    (11, 2, 2, [10], (3, 4, 0, 2, 0, 5), 3, (0xf0d890, 0xc09050, 0x704820)),
    (11, 2, 6, [14, 14], (4, 5, 0, 2, 2, 5), 6, (0x70a8f8, 0xe8f0ff, 0xffffff)),
    (13, 0, 5, [18], (5, 6, 0, 2, 3, 6), 4, (0x604878, 0x585058, 0x302830)),
    (15, 5, 5, [21], (6, 7, 6, 6, 22, 6), 7, (0xf8a070, 0xa06040, 0x502010)),
    (15, 0, 7, [25], (7, 8, 7, 6, 12, 6), 2, (0x406090, 0x707880, 0x303840)),
    (15, 7, 7, [], (8, 9, 8, 6, 21, 6), 8, (0x5878c8, 0xd0d8f0, 0xffffff)),
    (14, 0, 7, [29], (9, 10, 9, 6, 22, 7), 3, (0x303050, 0x504040, 0x902020)),
    (15, 9, 7, [31], (10, 1, 5, 6, 12, 7), 9, (0x200818, 0x402828, 0xc04000)),
]
SCROLLS = (3, 7)


def cue_kinds(boss, variant):
    """Units a boss (not 11) calls in when it attacks while counter A is 0 (Unit.callReinforcements)."""
    if boss == 11:
        return []
    return [1, 2, 3, 4] if variant in (1, 2) else [5, 6, 7, 8, 9, 10] if variant in (4, 5, 6, 8, 9) else []


def script(kind, x1, x2, tail):
    """Byte 0 type, 1 unused, 2..9 the trigger rectangle (pixels), 10..17 unused, 18.. tail."""
    return struct.pack('<BBhhhh8x', kind, 0, x1, 0, x2, CH) + bytes(tail)


def record(kind, x, y, b7):
    """Fixed slot: byte 0 bank/kind, x, y (feet) in pixels, two zero bytes, byte 7."""
    return struct.pack('<BhhhB', kind, x, y, 0, b7)


def world(w):
    boss, variant, mode, msgs, wave, item, _ = WORLDS[w]
    scroll = w in SCROLLS
    cells = 3 if scroll else 4
    width = cells * CW
    # positions: start spot of the hero, wave trigger, crate, boss, type-2 scripts, scene strip
    if scroll:
        wave_x, crate_x, boss_x, msg_x, scene = 70, 120, 150, [0, 110], (150, CW)
    else:
        wave_x, crate_x, boss_x, msg_x, scene = 100, 150, width - 34, [0, 320, 500, 560], (600, width)
    assert len(msgs) <= len(msg_x)

    def cell_of(x):  # the camera's cell while the hero (centred, body +-8 px) reaches x
        return 0 if scroll else max(0, min(cells - 1, (x - 8 - CW // 2) // CW))

    scripts, where = [], []
    for i, mid in enumerate(msgs):
        x = msg_x[i]
        scripts.append(script(2, x, x + (40 if x == 0 else 16), [mid]))
        where.append(cell_of(x))
    scripts.append(script(0, wave_x, wave_x + 16, list(wave) + [0, 0]))
    where.append(cell_of(wave_x))
    scripts.append(script(1, scene[0], scene[1], [mode]))
    where.append(cells - 1 if not scroll else 0)

    slots = [record(0, 30, 160, 0), record(boss, boss_x, 160, variant), record(16, crate_x, 170, item)]
    links = [[] for _ in range(cells)]
    links[0].append(CRATE)
    # the boss waits from the start (this also turns Unit.battleOn on, so the wave attacks), in
    # every cell: a linked actor is released when the camera leaves its cells and never reloads
    for c in range(1 if scroll else cells):
        links[c].append(BOSS)

    banks = [0] + sorted(set(k for k in wave[:3] if k) | set(cue_kinds(boss, variant))) + [16, 17, 18, boss]
    if boss == 12 and variant == 1:
        banks.append(11)                     # the unit it summons when it falls

    out = struct.pack('<hhBBB', CW, CH, 1, 0, 1 if scroll else 0)
    out += bytes([len(banks)]) + b''.join(bytes([b, 0, POOL.get(b, 6)]) for b in banks)
    out += bytes([len(scripts)]) + b''.join(bytes([len(s) - 18]) + s for s in scripts)
    out += bytes([len(slots)]) + b''.join(bytes([len(r) - 7]) + r for r in slots)
    for c in range(cells):
        ids = [i for i, cc in enumerate(where) if cc == c]
        out += bytes([len(ids)] + ids)
    out += bytes([1, HERO])                  # globals: the hero only
    for c in range(cells):
        out += bytes([len(links[c])] + sorted(links[c]))
    return out, width


def check(w, data, width):
    """Reads an entry back in TileMap.load's order (signed bytes where readByte is used)."""
    pos = [0]

    def take(n):
        pos[0] += n
        return data[pos[0] - n:pos[0]]

    def sb():
        return struct.unpack('<b', take(1))[0]

    ts, gs = struct.unpack('<hh', take(4))
    layer = take(1)[0]
    if layer == 2:
        take(2)
    take(1), sb()
    banks = [(sb(), sb(), sb())[0::2] for _ in range(take(1)[0])]
    assert banks[0][0] == 0 and all(0 <= b < 19 and p > 0 for b, p in banks)
    scripts = [take(sb() + 18) for _ in range(sb())]
    slots = [take(sb() + 7) for _ in range(take(1)[0])]
    cells = (CH // gs) * (width // ts)
    sprites = [take(sb()) for _ in range(cells)]
    glob = take(sb())
    links = [take(take(1)[0]) for _ in range(cells)]
    assert pos[0] == len(data) and width % ts == 0 and glob[0] == 0 and slots[0][0] == 0
    assert all(i < len(scripts) for s in sprites for i in s)
    assert all(list(l) == sorted(l) and all(0 < i < len(slots) for i in l) for l in links)
    assert all(len(r) >= 8 for r in slots) and all(len(s) >= 19 for s in scripts)
    n = sum(1 for s in scripts if s[0] == 2)
    assert n <= 5


def main():
    s, m = [], []
    for w in range(len(WORLDS)):
        data, width = world(w)
        check(w, data, width)
        s.append(data)
        colours = b''.join(struct.pack('>I', c)[1:] for c in WORLDS[w][6])
        m.append(struct.pack('<hhhh', width, CH, TOP, BOTTOM) + colours)
    os.makedirs(OUT, exist_ok=True)
    for name, entries in (('s.bin', s), ('m.bin', m)):
        with open(os.path.join(OUT, name), 'wb') as f:
            f.write(table(entries))
    print('s.bin %d bytes, m.bin %d bytes, %d worlds' % (len(table(s)), len(table(m)), len(s)))


if __name__ == '__main__':
    main()
