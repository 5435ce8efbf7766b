#!/usr/bin/env python3
"""Writes the level files /l0 .. /l6 into src/main/resources, in the format Level.load reads.

Run: python3 tools/make_levels.py   (standard library only)

A level file is a loadResource file (a 4-byte little-endian length, then the data) holding one
section per phase the level is played in; Level.java's header comment gives the layout. A level
starts in phase levelPhases[level] (GameCanvas: 3 for levels 3 and 6, else 0). In the party
phases (0, 3, 4) a script with hasGoal ends in handleGoal, which passes the subtype of the first
type 7 actor to startPhase: 0 phase 1, 1 phase 2, 3 the wave puzzle (phase 5), 6 phase 4, and
on level 0 it wins the level. The party loses when a member (type 0) goes, and wins when every
actor with groupFlags bit 0 has gone. Phase 1 and 2 build their own actors (initLevel); their
sections give the map and the one actor slot phase 1 replaces.
"""
import os
import struct

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources')

TILES = 3                       # image 3, the tile strip (loadImage gives it the level's palette)
FLOOR, WALL, TOP = 1, 2 | 0x80, 3   # tiles 1 floor, 2 wall (bit 0x80: blocked), 3 drawn over walls

# script commands (applyScript: params[0] the command, [1] its step, [2] the actor slot or the
# dialog portrait, [3] the actor faced, [4] the dialog text, [8]..[9] path points, [10] facing)
WALK, FACE, SAY, VIEW, OPEN, PARK, BRING, PLACE, EFFECT, SELECT = 0, 1, 2, 4, 5, 6, 7, 8, 9, 10
# the party's stocks: ammo of kinds 0..2 (member 0 cycles through the kinds it has), potions of
# kinds 0..2 (member 1), spells, heal charges
STOCKS = (6, 3, 0, 4, 2, 0, 3, 2)
BEFORE = 1111                   # runs as the bars close, before step 0
TRIGGERER = 255                 # the party actor that started the script; as portrait: the default


def middle(cell):
    return cell[0] * 16 + 8, cell[1] * 16 + 8


def actor(type_, subtype, set_, image, cell, hp=1, team=0, layer=1, group=0, animation=0):
    x, y = middle(cell)
    return struct.pack('<5B3h3B', type_, subtype, set_, animation, image & 0xff, x, y, hp, team, layer, group)


def member(subtype, cell):
    return actor(0, subtype, 0, 6, cell, hp=100, team=1)


def enemy(cell):
    """An enemy to beat: two hits (a shot, a blow, a spell) take its hp."""
    return actor(2, 0, 3, 7, cell, hp=80, team=2, group=1)


def block(cell):
    """A block (an enemy of subtype 3) that member 2 pushes; no need to beat it."""
    return actor(2, 3, 3, 7, cell, hp=40, team=2)


def goal(subtype, cell):
    return actor(7, subtype, 5, 12, cell, layer=0)


def target(cell):
    return actor(13, 0, 1, 15, cell, hp=10, team=2, group=1)


def decoration(cell):
    return actor(9, 0, 6, 16, cell, layer=0)


def cmd(op, step, slot=0, other=0, text=0, first=0, last=0, facing=0):
    return struct.pack('<11h', op, step, slot, other, text, 0, 0, 0, first, last, facing)


def script(trigger, commands, end, path=(), goal_=False, stage=0):
    x, y = middle(trigger)
    data = struct.pack('<3hBhB', x, y, stage, goal_, end, len(path))
    data += b''.join(struct.pack('<2h', *middle(p)) for p in path)
    return data + struct.pack('<B', len(commands)) + b''.join(commands)


def plain_map(cols, rows):
    return [FLOOR] * (cols * rows), [0] * (cols * rows)


def party_map(gap):
    """16 x 16 cells: walls round the edge, a wall down column 6 open only at row `gap`, and a
    sealed chamber (the free cell 12, 4 walled in) whose tops hang over the walls."""
    cols = rows = 16
    back, front = plain_map(cols, rows)
    for c in range(cols):
        for r in range(rows):
            if c in (0, cols - 1) or r in (0, rows - 1) or (c == 6 and r != gap):
                back[r * cols + c] = WALL
            if 11 <= c <= 13 and 3 <= r <= 5 and (c, r) != (12, 4):
                back[r * cols + c] = WALL
                front[r * cols + c] = TOP
    return cols, rows, back, front


def section(phase, level, tiles, party, actors, decorations=(), scripts=(), stocks=STOCKS):
    cols, rows, back, front = tiles
    body = struct.pack('<h2B', TILES, cols, rows) + bytes(back) + bytes(front)
    body += struct.pack('<hB', level, party) + struct.pack('<8h', *stocks)
    body += struct.pack('<h', len(actors)) + b''.join(actors)
    body += struct.pack('<h', len(decorations)) + b''.join(decorations)
    body += struct.pack('<h', len(scripts)) + b''.join(scripts)
    return struct.pack('<Bh', phase, len(body)) + body


def goal_script(cell, text):
    """At the goal: the view glides to it, a dialog, then handleGoal."""
    return script(cell, [cmd(VIEW, BEFORE), cmd(SAY, 0, TRIGGERER, text=text)], 0, [cell], goal_=True)


def free_phase(level):
    """Phase 1: a wide map the view follows the cursor over; actor 0's slot, 30 enemies come."""
    return section(1, level, (22, 12) + plain_map(22, 12), 1, [member(0, (2, 6))],
                   [decoration((5, 2)), decoration((16, 9))])


def grid_phase(level):
    """Phase 2: the one-screen 3x3 grid (initLevel builds its actors)."""
    return section(2, level, (11, 12) + plain_map(11, 12), 1, [member(0, (5, 10))])


def aim_phase(level, targets, text):
    """Phase 3: one shooter (subtype 3) with 15 shots, out when they are spent, and targets that
    come back when hit; a dialog at once."""
    shooter = (5, 10)
    return section(3, level, (11, 12) + plain_map(11, 12), 1, [member(3, shooter)] + [target(c) for c in targets],
                   [decoration((1, 1))],
                   [script(shooter, [cmd(SAY, 0, TRIGGERER, text=text), cmd(EFFECT, 1, last=0)], 1, [(5, 2)])])


LEVELS = [
    # 0: one member; a dialog and a short walk at the start; the goal wins the level
    [section(0, 0, party_map(7), 1,
             [member(0, (2, 2)), enemy((9, 8)), goal(4, (13, 13))],
             [decoration((3, 12)), decoration((10, 1))],
             [script((2, 2), [cmd(SAY, 0, TRIGGERER, text=67), cmd(WALK, 1, TRIGGERER, first=0, last=1)], 1,
                     [(2, 2), (4, 2)]),
              goal_script((13, 13), 68)])],
    # 1: two members; the goal leads to phase 1
    [section(0, 1, party_map(10), 2,
             [member(0, (2, 3)), member(1, (3, 2)), enemy((9, 4)), enemy((10, 12)), goal(0, (13, 13))],
             [decoration((2, 13))],
             [goal_script((13, 13), 69)]),
     free_phase(1)],
    # 2: a door at the wall's gap opens and its guard leaves when a member comes near; the goal
    # leads to the grid
    [section(0, 2, party_map(8), 2,
             [member(0, (2, 3)), member(1, (2, 5)), actor(14, 0, 1, 14, (6, 8), hp=20, layer=0),
              actor(3, 0, 1, 15, (7, 9), hp=20, team=2), enemy((10, 10)), goal(1, (13, 13))],
             [decoration((3, 12))],
             [script((4, 8), [cmd(SAY, 0, TRIGGERER, text=70), cmd(OPEN, 0, 2), cmd(PARK, 1, 3)], 1),
              goal_script((13, 13), 71)]),
     grid_phase(2)],
    # 3: the shooting phase only
    [aim_phase(3, [(2, 3), (5, 2), (8, 3)], 72)],
    # 4: three members and a block to push; the goal leads to phase 4, whose goal leads to the
    # wave puzzle
    [section(0, 4, party_map(5), 3,
             [member(0, (2, 3)), member(1, (3, 2)), member(2, (3, 4)), enemy((9, 3)), enemy((9, 11)),
              goal(6, (13, 13)), block((3, 6))],
             [decoration((4, 13))],
             [script((2, 3), [cmd(FACE, BEFORE, 1, 0), cmd(SAY, 0, TRIGGERER, text=73), cmd(SELECT, 1, 0)], 1),
              goal_script((13, 13), 74)]),
     section(4, 4, party_map(5), 3,
             [member(0, (2, 3)), member(1, (3, 2)), member(2, (3, 4)), enemy((8, 2)), enemy((9, 7)),
              enemy((8, 12)), goal(3, (13, 13))],
             [decoration((4, 13))],
             [goal_script((13, 13), 75)])],
    # 5: three members (one of subtype 3); the goal leads to the wave puzzle
    [section(0, 5, party_map(12), 3,
             [member(0, (2, 3)), member(1, (3, 2)), member(3, (3, 4)), enemy((9, 5)), enemy((10, 12)),
              goal(3, (13, 13))],
             [decoration((2, 13))],
             [script((2, 3), [cmd(PLACE, BEFORE, 1, last=0, facing=2), cmd(EFFECT, 0, last=1),
                              cmd(SAY, 1, TRIGGERER, text=76)], 1, [(4, 2), (5, 5)]),
              goal_script((13, 13), 77)])],
    # 6: the last level: the shooting phase with four targets
    [aim_phase(6, [(2, 2), (4, 4), (6, 2), (8, 4)], 78)],
]


def main():
    for index, sections in enumerate(LEVELS):
        data = b''.join(sections)
        with open(os.path.join(OUT, 'l%d' % index), 'wb') as f:
            f.write(struct.pack('<I', len(data)) + data)


if __name__ == '__main__':
    main()
