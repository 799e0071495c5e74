/**
 * Holds seven fixed x, y coordinate pairs in a constant table.
 */
interface PointTable {
    int[][] points = new int[][]{{30, 70}, {50, 110}, {185, 120}, {110, 120}, {25, 160}, {110, 190}, {195, 190}};
}
