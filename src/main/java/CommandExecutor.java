/**
 * Runs numbered script functions on top of the navigator and keeps a cache of argument arrays, one
 * per function slot. executeFunction stores or applies the arguments for each id: it copies them
 * into slots, adjusts clamped Actor and GameState values, or reports a value through
 * Expression.setResult. The collect methods probe each route reachable from the current node and
 * read back what a slot holds afterwards. The static fetching and lockedId flags filter what
 * executeFunction does. reset and moveTo zero the cache so values from an earlier node do not
 * carry over.
 */
public final class CommandExecutor extends Navigator {

    // -------------------------------------------------------
    // Navigation override: clear slot cache on reset/move
    // -------------------------------------------------------
    CommandExecutor() {
    }

    /**
     * The base reset runs first, then the cached slots are zeroed and the lock is cleared, so
     * reads made afterwards see 0 and no id is filtered.
     */
    final void reset() {
        super.reset();
        this.resetSlots();
    }

    final void moveTo(int i) {
        // The cache is zeroed and the lock released before the base move, so the slots hold no
        // values from the node being left.
        this.resetSlots();
        super.moveTo(i);
    }

    /** Get the first cached argument of slot 4, or -1 if that slot is empty */
    final int readSlot4() {
        // resetSlots zeroes slot 4 but keeps its array, so once function 4 has stored anything
        // this returns 0 after a reset, not -1.
        return this.slots[4] != null ? this.slots[4][0] : -1;
    }

    // -------------------------------------------------------
    // ExecuteFunction — core dispatch
    // -------------------------------------------------------
    final void executeFunction(int functionId, int[] args, boolean yesSelected) {
        // Most cases begin with the same lock filter: when lockedId is -1 every id passes,
        // otherwise only the locked id goes on. Cases 12, 17, 24, 25 and 27 skip the filter.
        switch (functionId) {
            case 0:
                if (lockedId != -1 && functionId != lockedId) break;
                // Function 0 writes slot 22, which function 22 also writes, so whichever ran last
                // is cached. Unlike 22, it still stores while fetching is set.
                this.storeSlot(22, args);
                break;

            case 1:
                if (lockedId != -1 && functionId != lockedId) break;
                // fetching is true only while collectStates applies a route, so functions 1, 4,
                // 18, 21, 22, 23 and 28 leave their slots untouched during that probe.
                if (fetching) break;
                this.storeSlot(functionId, args);
                break;

            case 2:
                if (lockedId != -1 && functionId != lockedId) break;
                break;

            case 4:
                if (lockedId != -1 && functionId != lockedId) break;
                if (fetching) break;
                this.storeSlot(functionId, args);
                break;

            case 3:
                if (lockedId != -1 && functionId != lockedId) break;
                // Function 3 shares slot 21 with function 21.
                this.storeSlot(21, args);
                break;

            case 5:
                if (lockedId != -1 && functionId != lockedId) break;
                if (yesSelected) break;
                break;

            case 6:
                if (lockedId != -1 && functionId != lockedId) break;
                Actor.bonusA = args[0];
                return;

            case 7:
                if (lockedId != -1 && functionId != lockedId) break;
                this.storeSlot(functionId, args);
                counters[0] += args[0];
                // counters[0] is clamped to 0..100. For example, 95 plus 10 gives 105, which
                // becomes 100.
                counters[0] = (0 > counters[0] ? 0 : counters[0]);
                counters[0] = (100 < counters[0] ? 100 : counters[0]);
                if (yesSelected) {
                    Actor.scoreC += args[0];
                    Actor.scoreC = (Actor.scoreC < 0 ? 0 : Actor.scoreC);
                    // scoreC is clamped to 0..targetScore. For example, 40 plus -50 gives -10,
                    // which becomes 0.
                    Actor.scoreC = (Actor.scoreC < Actor.targetScore ? Actor.scoreC : Actor.targetScore);
                }
                break;

            case 8:
                if (lockedId != -1 && functionId != lockedId) break;
                break;

            case 9:
                if (lockedId != -1 && functionId != lockedId) break;
                this.storeSlot(functionId, args);
                if (yesSelected) {
                    Actor.counterB += args[0];
                }
                break;

            case 10:
                if (lockedId != -1 && functionId != lockedId) break;
                break;

            case 11:
                if (lockedId != -1 && functionId != lockedId) break;
                Actor.targetScore = args[0];
                return;

            case 12:
                return;

            case 13:
                if (lockedId != -1 && functionId != lockedId) break;
                Actor.displayScore = Actor.scoreC = args[0];
                return;

            case 14:
                if (lockedId != -1 && functionId != lockedId) break;
                this.storeSlot(functionId, args);
                if (yesSelected) {
                    Actor.scoreA += args[0];
                    // The sign of the argument is counted before clamping. For example, scoreA 98
                    // with argument 5 adds one to positiveCount, then 103 is clamped to 100.
                    if (args[0] > 0) GameState.positiveCount++;
                    else if (args[0] == 0) GameState.zeroCount++;
                    else GameState.negativeCount++;
                    Actor.scoreA = (Actor.scoreA < 0 ? 0 : Actor.scoreA);
                    Actor.scoreA = (100 < Actor.scoreA ? 100 : Actor.scoreA);
                }
                break;

            case 15:
                if (lockedId != -1 && functionId != lockedId) break;
                break;

            case 16:
                if (lockedId != -1 && functionId != lockedId) break;
                if (!yesSelected) break;
                // This needs at least four arguments, and it only runs when yesSelected is true.
                GameState.setOverlayColor(args[0], args[1], args[2], args[3]);
                break;

            case 17:
                // Function 17 ignores both the lock and its arguments and reports the current
                // bonusA.
                Expression.setResult(Actor.bonusA);
                return;

            case 18:
                if (lockedId != -1 && functionId != lockedId) break;
                if (fetching) break;
                this.storeSlot(functionId, args);
                break;

            case 20:
                if (lockedId != -1 && functionId != lockedId) break;
                if (!yesSelected) break;
                GameState.frameCounter2 = args[0];
                break;

            case 21:
            case 23:
            case 28:
                // This applies the same lock and fetching tests as the other caching cases,
                // written as one condition.
                if ((lockedId == -1 || functionId == lockedId) && !fetching) {
                    this.storeSlot(functionId, args);
                }
                break;

            case 22:
                if (lockedId != -1 && functionId != lockedId) break;
                if (fetching) break;
                this.storeSlot(22, args);
                break;

            case 24:
                // args[0] must be a valid index into GameState.scriptVars.
                Expression.setResult(GameState.scriptVars[args[0]]);
                return;

            case 25:
                Expression.setResult(Actor.scoreC);
                return;

            case 26:
                if (lockedId != -1 && functionId != lockedId) break;
                GameState.scriptValue = args[0];
                break;

            case 27:
                return;

            case 29:
                if (lockedId != -1 && functionId != lockedId) break;
                Actor.displayBonus = args[0];
                return;

            case 31:
                if (lockedId != -1 && functionId != lockedId) break;
                break;

            default:
                new StringBuffer().append(">>>> Error: ExecuteFunction() - Missing Function Definition for ID: ").append(functionId);
                break;
        }
    }

    // -------------------------------------------------------
    // Cache slot management
    // -------------------------------------------------------
    private int[][] slots = new int[32][];
    /**
     * fetching is static, so it is shared by every instance. It is set only inside collectStates.
     */
    private static boolean fetching;
    /**
     * lockedId is static. resetSlots sets it to -1, which disables the lock filter.
     */
    private static int lockedId;

    private void clearSlot(int i) {
        // A slot that already has length 1 is reused, so repeated clears do not allocate.
        if (this.slots[i] == null || this.slots[i].length != 1) {
            this.slots[i] = new int[1];
        }
        this.slots[i][0] = 0;
    }

    /**
     * Store a copy of the arguments in the slot for the given function ID.
     */
    private void storeSlot(int i, int[] blob) {
        // The slot is reallocated only when the argument length changes, so its length always
        // matches the most recent store.
        if (this.slots[i] == null || this.slots[i].length != blob.length) {
            this.slots[i] = new int[blob.length];
        }
        try {
            GameState.copyArray(blob, this.slots[i], blob.length);
        } catch (Exception ex2) {
            new StringBuffer().append("SetCacheArray: ").append(ex2.toString());
        }
    }

    /**
     * Read the first value from a cached slot (0 if the slot is empty)
     */
    final int getSlotValue(int i) {
        return this.getSlotOrDefault(i, 0);
    }

    final int getSlotOrDefault(int i, int val) {
        // A null or zero-length slot yields val. A zeroed slot yields 0, so after resetSlots
        // getSlotOrDefault(i, 7) returns 0 for a slot that was used before.
        if (this.slots[i] != null) {
            if (this.slots[i].length > 0) {
                return this.slots[i][0];
            }
        }
        return val;
    }

    private int[] loadSlot(int i) {
        if (this.slots[i] != null) {
            // A fresh array is returned, so writes by the caller do not reach the cached slot.
            final int[] array = new int[this.slots[i].length];
            try {
                GameState.copyArray(this.slots[i], array, array.length);
            } catch (Exception ex2) {
                new StringBuffer().append("GetCacheArray: ").append(ex2.toString());
            }
            return array;
        }
        return null;
    }

    private void resetSlots() {
        // The arrays are kept and only their contents are zeroed, so existing slots stay non-null.
        lockedId = -1;
        for (int i = 0; i < this.slots.length; i++) {
            if (this.slots[i] != null) {
                for (int j = 0; j < this.slots[i].length; ++j) {
                    this.slots[i][j] = 0;
                }
            }
        }
    }

    final int[] collectValues(final int n) {
        if (this.current == null || !this.current.active) {
            return null;
        }
        // The result holds one entry per reachable route, in route order.
        final int[] array = new int[this.current.reachedCount];
        int n2 = 0;
        for (int i = 0; i < this.current.reachedCount; ++i) {
            // Clearing before each route means a route that does not write slot n yields 0 instead
            // of the previous route's value.
            this.clearSlot(n);
            this.current.findRoute(i).applyNodes();
            if (this.loadSlot(n) != null) {
                array[n2++] = this.loadSlot(n)[0];
            } else {
                array[n2++] = 0;
            }
        }
        // After probing, the current node's own nodes are applied again.
        this.current.applyNodes();
        return array;
    }

    // Collect the first value of slot 14 for each reachable entry, without storing other slots
    final int[] collectStates(final int n) {
        if (this.current == null || !this.current.active) {
            return null;
        }
        final int[] array = new int[this.current.reachedCount];
        int n2 = 0;
        for (int i = 0; i < this.current.reachedCount; ++i) {
            this.clearSlot(14);
            // fetching stays true only while the route is applied, so only unfiltered functions
            // such as 14 update the cache during the probe.
            fetching = true;
            this.current.findRoute(i).applyNodes();
            fetching = false;
            if (this.loadSlot(14) != null) {
                array[n2++] = this.loadSlot(14)[0];
            } else {
                array[n2++] = 0;
            }
        }
        return array;
    }

    final int getListCount() {
        // With no active current node there are no items.
        if (this.current == null || !this.current.active)
            return 0;
        return this.current.reachedCount;
    }

    final void selectItem(int i) {
        if (this.current == null || i < 0 || i >= this.current.reachedCount || !this.current.active)
            return;
        // The chosen route's nodes are applied without changing current.
        this.current.findRoute(i).applyNodes();
    }

    final boolean moveToItem(int i) {
        if (this.current == null || !this.current.active || i < 0 || i >= this.current.reachedCount)
            return false;
        // The navigator descends into the chosen route and refreshes it. Out-of-range or inactive
        // cases return false and leave current as it was.
        this.current = this.current.findRoute(i);
        this.current.refresh();
        return true;
    }
}
