/**
 * Finds a lowest-cost grid route with A*, charging a straight or diagonal step cost plus a turn
 * cost whenever the move direction changes. init stores the grid and costs and allocates the
 * per-cell arrays. Each findPath call resets those arrays, expands cells from the start until the
 * target is taken from the open list, and writes the route into path. The open list is a doubly
 * linked list threaded through prevOpen and nextOpen and sorted by cost plus estimate, so openHead
 * is always the next cell to expand. Cells are indexed as y * width + x.
 */
final class AStarSearch {
    /**
     * Holds (dx, dy) pairs: directions 0 to 3 step by (0,-1), (0,1), (-1,0), (1,0) and directions
     * 4 to 7 step diagonally, so a directionCount of 4 allows only straight steps.
     */
    private static int[] DIRECTIONS = new int[]{0, -1, 0, 1, -1, 0, 1, 0, -1, -1, 1, -1, -1, 1, 1, 1};
    private short[] parent;
    private short[] prevOpen;
    private short[] nextOpen;
    private short[] cost;
    private short[] heuristic;
    private int straightCost;
    private int diagonalCost;
    private int turnCost;
    private int directionCount;
    private int width;
    private int height;
    private byte[] blocked;
    private int flagMask;
    /**
     * Cell indices of the route, from the target at entry 0 back to the start.
     */
    short[] path;
    /**
     * Index of the last path entry, or -1 when no route was found.
     */
    private int pathLength;
    private int openHead;

    public AStarSearch() {}

    /**
     * Every per-cell array has 4900 entries, so width * height must not exceed 4900; a cell is
     * impassable when its blocked byte shares a bit with flagMask.
     */
    public final void init(int width, int height, byte[] blocked, int straightCost, int diagonalCost, int turnCost, int directionCount) {
        this.width = width;
        this.height = height;
        this.blocked = blocked;
        this.flagMask = 39;
        this.straightCost = straightCost;
        this.diagonalCost = diagonalCost;
        this.turnCost = turnCost;
        this.directionCount = directionCount;
        this.parent = new short[4900];
        this.prevOpen = new short[4900];
        this.nextOpen = new short[4900];
        this.cost = new short[4900];
        this.heuristic = new short[4900];
        this.openHead = -1;
        this.path = new short[4900];
        this.pathLength = -1;
    }

    public final void findPath(int startX, int startY, int startDirection, int targetX, int targetY) {
        int width = this.width;
        int height = this.height;
        int direction = startDirection;

        for (int i = 0; i < 4900; ++i) {
            this.parent[i] = -1;
            this.prevOpen[i] = -1;
            this.nextOpen[i] = -1;
            this.cost[i] = 0;
            this.heuristic[i] = 0;
            this.path[i] = 0;
        }

        this.openHead = -1;
        int node = startY * width + startX;

        while (node != -1) {
            this.removeOpen(node);
            short nodeCost = this.cost[node];
            // a cost of -1 marks the cell as closed
            this.cost[node] = -1;
            this.heuristic[node] = -1;
            int x = node % width;
            int y = node / width;
            // The search ends when the target is taken for expansion, not when it is first
            // reached, so a cheaper route found in the meantime can still replace it.
            if (x == targetX && y == targetY) {
                break;
            }

            for (int dir = 0; dir < this.directionCount; ++dir) {
                int nextX = x + DIRECTIONS[dir << 1];
                int nextY = y + DIRECTIONS[(dir << 1) + 1];
                // Skipping out-of-grid neighbours also keeps the corner checks below in range,
                // because each corner cell shares the neighbour's row or column.
                if (nextX < 0 || nextX >= width || nextY < 0 || nextY >= height) {
                    continue;
                }

                int neighbor = nextY * width + nextX;
                if (this.cost[neighbor] == -1) {
                    continue;
                }

                int stepCost = this.straightCost;
                if (dir >= 4) {
                    stepCost = this.diagonalCost;
                    int cellX = node % width;
                    int cellY = node / width;
                    // diagonal steps may not cut past a blocked corner
                    if (dir == 4) {
                        if ((this.blocked[cellY * this.width + (cellX - 1)] & this.flagMask) != 0 || (this.blocked[(cellY - 1) * this.width + cellX] & this.flagMask) != 0) {
                            continue;
                        }
                    } else if (dir == 5) {
                        if ((this.blocked[cellY * this.width + (cellX + 1)] & this.flagMask) != 0 || (this.blocked[(cellY - 1) * this.width + cellX] & this.flagMask) != 0) {
                            continue;
                        }
                    } else if (dir == 6) {
                        if ((this.blocked[cellY * this.width + (cellX - 1)] & this.flagMask) != 0 || (this.blocked[(cellY + 1) * this.width + cellX] & this.flagMask) != 0) {
                            continue;
                        }
                    } else if (dir == 7 && ((this.blocked[cellY * this.width + (cellX + 1)] & this.flagMask) != 0 || (this.blocked[(cellY + 1) * this.width + cellX] & this.flagMask) != 0)) {
                        continue;
                    }
                }

                if ((this.blocked[nextY * this.width + nextX] & this.flagMask) == 0) {
                    // The turn cost applies when dir differs from the direction of the step into
                    // this cell; for the start cell that direction is startDirection.
                    int newCost = nodeCost + stepCost + (direction == dir ? 0 : this.turnCost);
                    int dx = Math.abs(nextX - targetX);
                    int dy = Math.abs(nextY - targetY);
                    int estimate;
                    // The estimate is Manhattan distance for four directions and octile distance
                    // otherwise: dx 5, dy 2, straight 10 and diagonal 14 give 14 * 2 + 10 * 3 =
                    // 58.
                    if (this.directionCount == 4) {
                        estimate = this.straightCost * (dx + dy);
                    } else if (dx > dy) {
                        estimate = this.diagonalCost * dy + this.straightCost * (dx - dy);
                    } else {
                        estimate = this.diagonalCost * dx + this.straightCost * (dy - dx);
                    }

                    // A cell is open when it has a link or is the head. A cheaper route updates
                    // parent and cost, and removing then reinserting restores the sort order; the
                    // estimate is kept because it depends only on the cell and the target.
                    if (this.prevOpen[neighbor] != -1 || this.nextOpen[neighbor] != -1 || this.openHead == neighbor) {
                        if (this.cost[neighbor] > newCost) {
                            this.parent[neighbor] = (short) node;
                            this.cost[neighbor] = (short) newCost;
                            this.removeOpen(neighbor);
                            this.insertOpen(neighbor);
                        }
                    } else {
                        this.parent[neighbor] = (short) node;
                        this.cost[neighbor] = (short) newCost;
                        this.heuristic[neighbor] = (short) estimate;
                        this.insertOpen(neighbor);
                    }
                }
            }

            // The direction of the next cell's last step comes from its parent: a change in x
            // gives 3 or 2, otherwise a change in y gives 1 or 0, so a diagonal step counts as
            // horizontal.
            if ((node = this.openHead) != -1) {
                short from = this.parent[node];
                if (node % width != from % width) {
                    if (node % width > from % width) {
                        direction = 3;
                    } else {
                        direction = 2;
                    }
                } else if (node / width != from / width) {
                    if (node / width > from / width) {
                        direction = 1;
                    } else {
                        direction = 0;
                    }
                } else {
                    direction = 0;
                }
            }
        }

        // An open list that empties before the target is reached means there is no route, and
        // getPathLength then returns 0.
        if (node == -1) {
            this.pathLength = -1;
            return;
        }

        for (this.pathLength = 0; node != -1; node = this.parent[node]) {
            int x = node % width;
            int y = node / width;
            this.path[this.pathLength++] = (short) (y * this.width + x);
        }

        // Turns the count into the last index: a start beside the target gives path [target,
        // start] and getPathLength 2.
        --this.pathLength;
    }

    public final int getPathLength() {
        return this.pathLength + 1;
    }

    /**
     * Inserts before the first cell whose cost plus estimate is strictly greater, so cells of
     * equal priority keep their insertion order; with no such cell it appends at the tail. The
     * cell must not already be in the list.
     */
    private void insertOpen(int node) {
        if (this.openHead == -1) {
            this.openHead = node;
        } else {
            int priority = this.cost[node] + this.heuristic[node];

            int prev;
            for (int other = this.openHead; other != -1; other = this.nextOpen[other]) {
                if (priority < this.cost[other] + this.heuristic[other]) {
                    if (this.prevOpen[other] == -1) {
                        this.openHead = node;
                    } else {
                        prev = this.prevOpen[other];
                        this.nextOpen[prev] = (short) node;
                    }

                    this.prevOpen[node] = this.prevOpen[other];
                    this.nextOpen[node] = (short) other;
                    this.prevOpen[other] = (short) node;
                    return;
                }

                if (this.nextOpen[other] == -1) {
                    this.nextOpen[other] = (short) node;
                    this.prevOpen[node] = (short) other;
                    return;
                }
            }

        }
    }

    /**
     * Relinks the neighbours and then clears both links; for a cell not in the list it only resets
     * links that are already -1.
     */
    private void removeOpen(int node) {
        if (this.nextOpen[node] != -1) {
            short next = this.nextOpen[node];
            this.prevOpen[next] = this.prevOpen[node];
        }

        if (this.openHead == node) {
            this.openHead = this.nextOpen[node];
        } else if (this.prevOpen[node] != -1) {
            short prev = this.prevOpen[node];
            this.nextOpen[prev] = this.nextOpen[node];
        }

        this.prevOpen[node] = -1;
        this.nextOpen[node] = -1;
    }
}
