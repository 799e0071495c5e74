/**
 * Holds three fixed x, y coordinate pairs, all sharing y 280.
 */
interface AnchorTable {
    int[][] anchors = new int[][]{{120, 280}, {35, 280}, {205, 280}};
}
