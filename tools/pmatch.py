# Writes the pattern table net/alromex/engine/montecarlo/pmatch.bin read by PatternBoard.
# Index: the 8 points around an empty point, 2 bits each (0 empty, 1 player to move,
# 2 opponent, 3 off board); the points above, left, right and below sit at bits 2, 6, 8 and 12.
# Entry: 0x10 when an orthogonal neighbour is empty, else 0x04 when all are own or off board
# (own eye), else 0x01 when all are opponent or off board (opponent eye), else 0.
import sys
table = bytearray(1 << 16)
for i in range(len(table)):
    sides = [(i >> s) & 3 for s in (2, 6, 8, 12)]
    if 0 in sides:
        table[i] = 0x10
    elif all(c in (1, 3) for c in sides):
        table[i] = 0x04
    elif all(c in (2, 3) for c in sides):
        table[i] = 0x01
open(sys.argv[1], 'wb').write(table)
