/**
 * Loads a graph of Route objects and entry regions from a GameState segment, then walks the routes
 * starting from a chosen region. load must run first. moveTo picks a region by id and advances
 * through the ready routes, step resumes that walk, and finish applies the current route's nodes.
 * Advancing follows findRoute(0) and refreshes each route it reaches; step pauses on a route that
 * is active or not ready.
 */
public class Navigator {
    private Route[] nodes;
    protected Route current;
    private Route startNode;
    private PendingRef[] regions;
    private PendingRef region;
    protected int depth;

    boolean[] visited = new boolean[1];
    int[] counters = new int[1];
    boolean active = true;

    Navigator() {}

    void reset() {
        this.nodes = null;
        this.regions = null;
        this.current = null;
        this.region = null;
        this.depth = -1;
    }

    /**
     * Reads must follow the segment layout exactly: a route count, then for each route a skipped
     * short, active and ready bytes, a parsed expression and a counted list of id and expression
     * pairs, then the start route index and the region table. A count of zero or less leaves the
     * matching array null.
     */
    final void load(int id) {
        reset();
        GameState.seekSegment(id);
        int i;
        short shortVal;
        if ((shortVal = (short) GameState.readShort()) <= 0) {
            this.nodes = null;
        } else {
            Route[] newNodes = new Route[shortVal];

            for (i = 0; i < shortVal; ++i) {
                newNodes[i] = new Route(this);
            }

            for (i = 0; i < shortVal; ++i) {
                GameState.readShort();
                Route node = newNodes[i];
                int count;
                node.active = GameState.readByte() != 0;
                node.ready = GameState.readByte() != 0;
                node.nodes = Expression.parse(node.world);
                if ((count = GameState.readByte()) > 0) {
                    node.reachedCount = 0;
                    node.nodeIds = new short[count];
                    node.nodeGroups = new Expression[count][];
                    node.reached = new boolean[count];

                    for (int j = 0; j < count; ++j) {
                        node.nodeIds[j] = (short) GameState.readShort();
                        node.nodeGroups[j] = Expression.parse(node.world);
                    }
                }
            }

            this.nodes = newNodes;
        }

        // getNode returns null for an index outside the loaded routes, which leaves no start
        // route.
        this.startNode = getNode((short) GameState.readShort());
        int regionCount;
        if ((regionCount = GameState.readByte()) <= 0) {
            this.regions = null;
        } else {
            PendingRef[] newRegions = new PendingRef[regionCount];
            for (i = 0; i < regionCount; ++i) {
                newRegions[i] = new PendingRef();
                PendingRef ref = newRegions[i];
                ref.primaryIndex = GameState.readInt();
                ref.secondaryIndex = (short) GameState.readShort();
                ref.owner = this;
            }
            this.regions = newRegions;
        }
    }

    /**
     * The start route evaluates its nodes whenever depth is negative, which holds after reset and
     * after every moveTo; id must match the primaryIndex of a loaded region.
     */
    void moveTo(int id) {
        if (this.startNode != null && this.depth < 0) {
            this.startNode.evaluateNodes();
        }

        int i;
        PendingRef ref = null;

        for (i = 0; i < this.regions.length; i++) {
            if (id == this.regions[i].primaryIndex) {
                ref = this.regions[i];
                break;
            }
        }

        this.region = ref;
        this.current = null;
        // Each ready route becomes current and is refreshed, so current ends on the last ready
        // route in the chain, or stays null if the first route is not ready.
        for (Route node = this.region.resolve(); node != null && node.ready;
             node = this.current.findRoute(0)) {
            this.current = node;
            this.current.refresh();
        }

        this.depth = -1;
    }

    /**
     * Returns true once a refresh leaves current not ready. Returns false when there is no region,
     * the current route is still active, or no next route exists. When no next route exists and
     * depth is positive, it first restarts from the region whose id equals depth.
     */
    final boolean step() {
        if (this.region == null) {
            return false;
        }
        do {
            if (this.current == null) {
                if ((this.current = this.region.resolve()) == null) {
                    return false;
                }
            } else {
                if (this.current.active) {
                    return false;
                }
                Route reachable;
                if ((reachable = this.current.findRoute(0)) == null) {
                    if (this.depth <= 0) {
                        return false;
                    }
                    moveTo(this.depth);
                    if (this.current == null && (this.current = this.region.resolve()) == null) {
                        return false;
                    }
                } else {
                    this.current = reachable;
                }
            }
            this.current.refresh();
        } while (this.current.ready);

        return true;
    }

    final void finish() {
        this.current.applyNodes();
    }

    final Route getNode(int index) {
        if (this.nodes != null && index >= 0 && index < this.nodes.length) {
            return this.nodes[index];
        }
        return null;
    }

    void executeFunction(int key, int[] args, boolean result) {
        (new StringBuffer()).append(">>>> Error: ExecuteFunction() - Missing Function Definition for ID: ").append(key);
    }
}
