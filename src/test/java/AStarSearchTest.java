import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class AStarSearchTest {
    private static final int W = 5;

    // A 5x5 grid with a wall in column 2 from row 0 to row 3: the way from (0,0) to (4,0)
    // goes down round the wall's end at row 4.
    private static byte[] walled(boolean closeGap) {
        byte[] cells = new byte[W * W];
        for (int y = 0; y < (closeGap ? W : W - 1); y++) {
            cells[y * W + 2] = 1;
        }
        return cells;
    }

    @Test
    public void findsAWayRoundAnObstacle() {
        AStarSearch search = new AStarSearch();
        search.init(W, W, walled(false), 10, 14, 0, 4);
        search.findPath(0, 0, 0, 4, 0);
        int length = search.getPathLength();
        assertEquals(4, search.path[0]);
        assertEquals(0, search.path[length - 1]);
        assertTrue(length >= 13);
        for (int i = 0; i < length; i++) {
            assertTrue(search.path[i] % W != 2 || search.path[i] / W == 4);
        }
    }

    // A 3x5 grid walled in its middle column from row 1 to row 3. From (0,3), facing up, to (2,3):
    // over the wall is 8 steps with two turns, under it 4 steps with three. A turn costing 100
    // makes over the cheaper way, as long as a step up after a step up is no turn.
    @Test
    public void keepsGoingUpWithoutATurn() {
        byte[] cells = new byte[3 * 5];
        for (int y = 1; y <= 3; y++) {
            cells[y * 3 + 1] = 1;
        }
        AStarSearch search = new AStarSearch();
        search.init(3, 5, cells, 10, 14, 100, 4);
        search.findPath(0, 3, 0, 2, 3);
        int length = search.getPathLength();
        assertEquals(9, length);
        assertEquals(2 * 3, search.path[length - 2]);
    }

    @Test
    public void findsNoneWhenTheGoalIsWalledOff() {
        AStarSearch search = new AStarSearch();
        search.init(W, W, walled(true), 10, 14, 0, 8);
        search.findPath(0, 0, 0, 4, 0);
        assertEquals(0, search.getPathLength());
    }
}
