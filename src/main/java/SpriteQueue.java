public final class SpriteQueue {
    /**
     * Unlink actor from its linked list.
     * If prev is null (actor is head), update the array slot to point to next.
     * Otherwise update prev.next.
     * If there is a next actor, update next.prev.
     * Mark actor as removed: set index to -1, clear both list pointers.
     */
    static void unlink(Actor a) {
        // The actor must be linked. An unlinked actor has index -1, and as head it would index
        // actorSlots at -1.
        if (a.prevActor != null) {
            a.prevActor.nextActor = a.nextActor;
        } else {
            Actor.actorSlots[a.index] = a.nextActor;
        }
        if (a.nextActor != null) {
            a.nextActor.prevActor = a.prevActor;
        }
        a.index = -1;
        a.nextActor = null;
        a.prevActor = null;
    }

    // Derive the actor's facing from its sprite kind: 1 and 2 map directly, anything else to 0.
    public static void updateInputState(Actor a) {
        if (a.resourceId == 1) {
            a.facing = 1;
        } else if (a.resourceId == 2) {
            a.facing = 2;
        } else {
            a.facing = 0;
        }
    }

    /**
     * Release all 7 buckets except buckets 4, 5 and 6.
     */
    static void releaseBuckets() {
        // Buckets 4, 5 and 6 keep their actors.
        for (int i = 0; i < 7; i++) {
            if (i == 4 || i == 5 || i == 6)
                continue;
            releaseBucket(i);
        }
    }

    /**
     * Insert an actor into the given bucket list.
     * Walks the linked list to find the insertion point (ascending sortKey order).
     */
    static void insertSorted(Actor a, int bucket) {
        a.index = bucket;
        // The key is cached in bboxLeft, so it is computed once per insert.
        a.bboxLeft = a.sortKey();
        Actor prev = null;
        Actor cur = Actor.actorSlots[bucket];
        // The comparison is strict, so a new actor goes ahead of existing actors with an equal
        // key.
        while (cur != null && a.bboxLeft > cur.sortKey()) {
            prev = cur;
            cur = cur.nextActor;
        }
        a.prevActor = prev;
        a.nextActor = cur;
        if (prev == null) {
            Actor.actorSlots[bucket] = a;
        } else {
            prev.nextActor = a;
        }
        if (cur != null) {
            cur.prevActor = a;
        }
    }

    /**
     * Update each of the 7 layers.
     */
    static void refreshAll() {
        for (int i = 0; i < 7; i++) {
            Actor.updateLayer(i);
        }
    }

    /**
     * Find an actor by key. If key is -2, return the root actor itself.
     * Searches all of the buckets...
     *
     * @return the matching actor, or null if not found.
     */
    static Actor findByKey(int key) {
        if (key == -2) {
            return GameState.player;
        }
        // Buckets are searched in order 0..6, and the first match wins.
        for (int bucket = 0; bucket < 7; bucket++) {
            Actor a = Actor.findActorById(key, bucket);
            if (a != null)
                return a;
        }
        return null;
    }

    /**
     * Handle every actor in bucket 1 that has flag bit 1 set, then clear that bit.
     */
    static void removeFlagged(int bucket) {
        Actor cur = Actor.actorSlots[1];
        while (cur != null) {
            if ((cur.flags & 1) != 0) {
                Actor.resortActor(cur);
                cur.flags &= ~1;
            }
            cur = cur.nextActor;
        }
    }

    /**
     * Remove all actors from a single bucket by unlinking the head until it is empty.
     *
     * @param bucket
     *               the bucket slot index to release.
     */
    static void releaseBucket(int bucket) {
        Actor a;
        // Each unlink moves the head slot to the next actor, so the loop ends once the list is
        // empty.
        while (Actor.actorSlots[bucket] != null) {
            a = Actor.actorSlots[bucket];
            unlink(a);
        }
    }

}
