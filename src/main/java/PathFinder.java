/**
 * Finds a cheapest route on a small grid with an A* search whose open list is a doubly linked
 * list, sorted by g + h and threaded through the prev and next arrays. configure must run before
 * findPath, since it allocates every per-cell array at 400 entries, so width times height must not
 * exceed 400. Steps cost straightCost or diagonalCost, plus turnCost when the direction changes,
 * and cells sharing a bit with blockMask cannot be entered. findPath writes the route into
 * pathCells from goal back to start, and getPathLength reports how many cells it holds.
 */
final class PathFinder {
    // dx, dy pairs: four straight moves followed by four diagonal moves
    private static int[] DIRECTIONS = new int[]{0, -1, 0, 1, -1, 0, 1, 0, -1, -1, 1, -1, -1, 1, 1, 1};
    /**
     * Cell each cell was reached from, -1 for none; walked back from the goal to build the route.
     */
    private short[] parents;
    /**
     * Open-list links; a cell is in the list when either link is set or it is the head.
     */
    private short[] prev;
    private short[] next;
    /**
     * Cost from the start, kept as short so totals must stay within 32767; -1 marks a closed cell.
     */
    private short[] gCost;
    /**
     * Estimated remaining cost, set together with gCost whenever a cell is opened or improved.
     */
    private short[] hCost;
    private int straightCost;
    private int diagonalCost;
    /**
     * Added when a step's direction differs from the direction the expanded cell was entered by.
     */
    private int turnCost;
    /**
     * Number of leading DIRECTIONS pairs tried; 4 limits the search to straight moves, 8 adds
     * diagonals.
     */
    private int directionCount;
    private int width;
    private int height;
    private byte[] blockedMap;
    private int blockMask;
    /**
     * Route cells as row * width + col, goal first and start last.
     */
    short[] pathCells;
    /**
     * Index of the last written route cell, or -1 when no route was found.
     */
    private int lastIndex;
    /**
     * Cheapest open cell, or -1 when the open list is empty.
     */
    private int openHead;
    private boolean initialized = false;

    public PathFinder() {
    }

    /**
     * Stores the grid and costs and allocates fresh arrays on every call; the blocked array is
     * kept by reference.
     */
    public final void configure(int w, int h, byte[] blocked, int straight, int diagonal, int turn, int dirs, int mask) {
        this.width = w;
        this.height = h;
        this.blockedMap = blocked;
        this.blockMask = mask;
        this.straightCost = straight;
        this.diagonalCost = diagonal;
        this.turnCost = turn;
        this.directionCount = dirs;
        this.parents = new short[400];
        this.prev = new short[400];
        this.next = new short[400];
        this.gCost = new short[400];
        this.hCost = new short[400];
        this.openHead = -1;
        this.pathCells = new short[400];
        this.lastIndex = -1;
        this.initialized = true;
    }

    /**
     * Resets all per-cell state first, so one finder can serve any number of searches in turn.
     */
    public final void findPath(int startCol, int startRow, int startDir, int endCol, int endRow) {
        int mapWidth = this.width;
        int mapHeight = this.height;

        for (int idx = 0; idx < 400; ++idx) {
            this.parents[idx] = -1;
            this.prev[idx] = -1;
            this.next[idx] = -1;
            this.gCost[idx] = 0;
            this.hCost[idx] = 0;
            this.pathCells[idx] = 0;
        }

        this.openHead = -1;
        int lastDir = startDir;

        // The start is expanded first with cost 0 without entering the open list; removeOpen on it
        // changes nothing.
        int currentIndex = startRow * mapWidth + startCol;
        while (currentIndex != -1) {
            this.removeOpen(currentIndex);
            short g = this.gCost[currentIndex];
            // a cost of -1 marks a closed cell
            this.gCost[currentIndex] = -1;
            this.hCost[currentIndex] = -1;

            int curCol = currentIndex % mapWidth;
            int curRow = currentIndex / mapWidth;
            // The search ends when the goal is taken as the cheapest cell, leaving currentIndex on
            // it for the route walk.
            if (curCol == endCol && curRow == endRow) {
                break;
            }

            for (int dir = 0; dir < this.directionCount; ++dir) {
                int nCol = curCol + DIRECTIONS[dir << 1];
                int nRow = curRow + DIRECTIONS[1 + (dir << 1)];
                if (nCol >= 0 && nCol < mapWidth && nRow >= 0 && nRow < mapHeight) {
                    int nIdx = nRow * mapWidth + nCol;
                    if (this.gCost[nIdx] != -1) {
                        boolean blocked = false;
                        int stepCost = this.straightCost;
                        // Diagonal steps use diagonalCost. Their side-cell reads need no own
                        // bounds check, because the target lying inside the grid keeps bCol ± 1
                        // and bRow ± 1 inside too.
                        if (dir >= 4) {
                            stepCost = this.diagonalCost;
                            int bCol = currentIndex % mapWidth;
                            int bRow = currentIndex / mapWidth;
                            // a diagonal step may not cut past a blocked neighbouring cell
                            if (dir == 4) {
                                blocked = (this.blockedMap[bCol - 1 + bRow * this.width] & this.blockMask) != 0
                                        || (this.blockedMap[bCol + (bRow - 1) * this.width] & this.blockMask) != 0;
                            } else if (dir == 5) {
                                blocked = (this.blockedMap[bCol + 1 + bRow * this.width] & this.blockMask) != 0
                                        || (this.blockedMap[bCol + (bRow - 1) * this.width] & this.blockMask) != 0;
                            } else if (dir == 6) {
                                blocked = (this.blockedMap[bCol - 1 + bRow * this.width] & this.blockMask) != 0
                                        || (this.blockedMap[bCol + (bRow + 1) * this.width] & this.blockMask) != 0;
                            } else if (dir == 7) {
                                blocked = (this.blockedMap[bCol + 1 + bRow * this.width] & this.blockMask) != 0
                                        || (this.blockedMap[bCol + (bRow + 1) * this.width] & this.blockMask) != 0;
                            }
                        }

                        if (!blocked && (this.blockedMap[nCol + nRow * this.width] & this.blockMask) == 0) {
                            // After the first expansion lastDir holds only 0 to 3, so from then on
                            // every diagonal step pays turnCost.
                            int turnCostAdj = dir == lastDir ? 0 : this.turnCost;
                            int tentativeG = g + stepCost + turnCostAdj;
                            int dx = Math.abs(nCol - endCol);
                            int dy = Math.abs(nRow - endRow);
                            int heuristic;
                            // Four directions use Manhattan distance; otherwise the shorter axis
                            // is covered diagonally and the rest straight: dx 5, dy 2 gives 2 *
                            // diagonalCost + 3 * straightCost.
                            if (this.directionCount == 4) {
                                heuristic = this.straightCost * (dx + dy);
                            } else if (dx > dy) {
                                heuristic = this.diagonalCost * dy + this.straightCost * (dx - dy);
                            } else {
                                heuristic = this.diagonalCost * dx + this.straightCost * (dy - dx);
                            }

                            // A cell already open keeps its entry unless the new route is strictly
                            // cheaper.
                            if ((this.prev[nIdx] != -1 || this.next[nIdx] != -1 || this.openHead == nIdx)
                                && this.gCost[nIdx] <= tentativeG) {
                                continue;
                            }

                            this.parents[nIdx] = (short) currentIndex;
                            this.gCost[nIdx] = (short) tentativeG;
                            this.hCost[nIdx] = (short) heuristic;
                            // An improved open cell is unlinked and reinserted so the list stays
                            // sorted by its new g + h.
                            if (this.prev[nIdx] == -1 && this.next[nIdx] == -1 && this.openHead != nIdx) {
                                this.insertOpen(nIdx);
                            } else {
                                this.removeOpen(nIdx);
                                this.insertOpen(nIdx);
                            }
                        }
                    }
                }
            }

            // continue with the cheapest open cell and remember the direction it was entered from
            currentIndex = this.openHead;
            // Direction is taken from parent to chosen cell, column first, so a diagonal entry
            // counts as 2 or 3.
            if (currentIndex != -1) {
                short parentIndex = this.parents[currentIndex];
                int openCol = currentIndex % mapWidth;
                int openRow = currentIndex / mapWidth;
                int parCol = parentIndex % mapWidth;
                int parRow = parentIndex / mapWidth;
                if (openCol != parCol) {
                    lastDir = openCol > parCol ? 3 : 2;
                } else {
                    lastDir = openRow > parRow ? 1 : 0;
                }
            }
        }

        // An empty open list before reaching the goal means no route, and getPathLength then
        // returns 0.
        if (currentIndex == -1) {
            this.lastIndex = -1;
        } else {
            this.lastIndex = 0;

            // Parent links lead from the goal back to the start, whose parent stays -1, which ends
            // the walk.
            for (; currentIndex != -1; currentIndex = this.parents[currentIndex]) {
                int col = currentIndex % mapWidth;
                int row = currentIndex / mapWidth;
                this.pathCells[this.lastIndex++] = (short) (row * this.width + col);
            }

            // Steps back from one past the end to the last written slot.
            --this.lastIndex;
        }
    }

    /**
     * Counts start and goal both, so a search whose start is the goal gives 1.
     */
    public final int getPathLength() {
        return this.lastIndex + 1;
    }

    // keeps the open list sorted by g + h
    private void insertOpen(int idx) {
        // The new cell goes before the first entry with strictly greater g + h, so among ties
        // earlier cells stay ahead; reaching the tail appends it.
        if (this.openHead != -1) {
            int startF = this.gCost[idx] + this.hCost[idx];
            int current = this.openHead;

            while (current != -1) {
                int currentF = this.gCost[current] + this.hCost[current];
                if (startF < currentF) {
                    // Inserting before the head makes the new cell the head.
                    if (this.prev[current] == -1) {
                        this.openHead = idx;
                    } else {
                        short p = this.prev[current];
                        this.next[p] = (short) idx;
                    }

                    this.prev[idx] = this.prev[current];
                    this.next[idx] = (short) current;
                    this.prev[current] = (short) idx;
                    return;
                }

                if (this.next[current] == -1) {
                    this.next[current] = (short) idx;
                    this.prev[idx] = (short) current;
                    return;
                }

                current = this.next[current];
            }

        } else {
            // Its links are already -1, either never set or cleared by removeOpen.
            this.openHead = idx;
        }
    }

    /**
     * Unlinks idx and clears both its links; for a cell not in the list only the clearing has any
     * effect.
     */
    private void removeOpen(int idx) {
        if (this.next[idx] != -1) {
            short n = this.next[idx];
            this.prev[n] = this.prev[idx];
        }

        if (this.openHead == idx) {
            this.openHead = this.next[idx];
        } else if (this.prev[idx] != -1) {
            short p = this.prev[idx];
            this.next[p] = this.next[idx];
        }

        this.prev[idx] = -1;
        this.next[idx] = -1;
    }
}
