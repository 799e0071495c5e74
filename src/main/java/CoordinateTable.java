/**
 * Declares a constant table of seven integer pairs, shared through the interface.
 */
interface CoordinateTable {
    int[][] coordinates = new int[][]{{30, 70}, {175, 70}, {240, 70}, {160, 105}, {40, 130}, {150, 140}, {255, 140}};
}
