/**
 * Chooses which nearby actors an owner can interact with, and turns a pointer tap on an actor into
 * a walkable tile beside it. updateTargets fills the owner's ten children slots by per-type rules.
 * selectTarget stores the tapped actor's id in Actor.noTarget, after which updateTargets gives a
 * type 2 slot only to that actor. linkUnits ties a unit to a type 21 actor by copying values from
 * it into the unit's state.
 */
public final class Targeting {
    /**
     * An existing dialogs array is kept, with only entries 8 and 9 cleared; the other tables are
     * always replaced.
     */
    static void initTables() {
        GameState.buttonEnabled = new boolean[28];
        GameState.girlSprites = new Sprite[7];
        if (GameState.dialogs == null) {
            GameState.dialogs = new Sprite[10];
        }
        GameState.dialogs[8] = null;
        GameState.dialogs[9] = null;
        Actor.visited = new boolean[7][30];
        GameState.menuStack = new Sprite[28];
        GameState.panels = new Sprite[14];
    }

    public static final void updateTargets(Actor owner) {
        // spareIndex ends as the highest slot code among visible actors that have a code, whether
        // or not those actors were chosen.
        Actor.spareIndex = 0;

        int idx;
        for (idx = 0; idx < 10; ++idx) {
            owner.children[idx] = null;
        }

        for (Actor actor = Actor.actorSlots[1]; actor != null; actor = actor.nextActor) {
            idx = Actor.directionCode(actor.type);
            // An actor with a negative slot code, or a hidden actor, is skipped; where no distance
            // comparison applies, a later actor overwrites the slot.
            if (idx >= 0 && !actor.hidden) {
                if (actor.type == 2) {
                    // Needs one of these entries positive, both axis gaps within 11520, and
                    // isBefore to pass. When no actor is selected the nearest wins, and >= lets a
                    // later actor at equal distance replace an earlier one.
                    if (actor.state[29] > 0 || actor.state[28] > 0 || actor.state[5] > 0 || actor.state[6] > 0) {
                        int dx = owner.posX - actor.posX < 0 ? -(owner.posX - actor.posX) : owner.posX - actor.posX;
                        int dy = owner.posY - actor.posY < 0 ? -(owner.posY - actor.posY) : owner.posY - actor.posY;
                        if (dx <= 11520 && dy <= 11520 && Actor.isBefore(GameState.player, actor)) {
                            if (actor.id != Actor.noTarget) {
                                if (Actor.noTarget == -1) {
                                    int distance = Route.approxDistance(owner.posX, owner.posY, actor.posX, actor.posY);
                                    if (owner.children[idx] == null || Route.approxDistance(owner.posX, owner.posY, owner.children[idx].posX, owner.children[idx].posY) >= distance) {
                                        owner.children[idx] = actor;
                                    }
                                }
                            } else {
                                owner.children[idx] = actor;
                            }
                        }
                    }
                } else if (actor.type == 7) {
                    // Passes when state[3] is positive, or when state[2] exceeds 0 for ids below
                    // 10000 and exceeds 10000 for larger ids: id 10005 fails with state[2] of 5000
                    // and passes with 12000.
                    if ((actor.state[3] > 0 || (actor.state[2] > 0 || actor.id >= 10000) && (actor.state[2] > 10000 || actor.id < 10000)) && Route.approxDistance(owner.posX, owner.posY, actor.posX, actor.posY) <= 11520) {
                        owner.children[idx] = actor;
                    }
                } else if (actor.type == 9) {
                    // Distance is measured to a point 10240 units past the actor's posY.
                    if (Route.approxDistance(owner.posX, owner.posY, actor.posX, actor.posY + 10240) <= 11520) {
                        owner.children[idx] = actor;
                    }
                } else if (actor.type == 6) {
                    // Same state test as type 7, but here the nearest qualifying actor keeps the
                    // slot.
                    if (actor.state[3] > 0 || (actor.state[2] > 0 || actor.id >= 10000) && (actor.state[2] > 10000 || actor.id < 10000)) {
                        int distance = Route.approxDistance(owner.posX, owner.posY, actor.posX, actor.posY);
                        if (distance <= 11520 && (owner.children[idx] == null || Route.approxDistance(owner.posX, owner.posY, owner.children[idx].posX, owner.children[idx].posY) >= distance)) {
                            owner.children[idx] = actor;
                        }
                    }
                } else if (actor.type == 55 && actor.isNearPlayer() && (actor.type != 55 || actor.state[4] != -1)) {
                    owner.children[idx] = actor;
                }

                if (Actor.spareIndex < idx) {
                    Actor.spareIndex = idx;
                }
            }
        }
    }

    /**
     * Runs selectTarget only in the first or third state, and reports whether it ran.
     */
    public static boolean updateIfReady() {
        if (!GameState.isStateFirst() && !GameState.isStateThird()) {
            return false;
        } else {
            selectTarget();
            return true;
        }
    }

    /**
     * A found unit whose link is missing gets its link entry cleared and its mode or state set to
     * 0; type 10 units keep link data at different state indices from other units.
     */
    public static void linkUnits(int unitId, int linkId) {
        Actor unit = Actor.findActorById(unitId, 1);
        Actor link = Actor.findActorById(linkId, 1);
        if (unit != null && link == null) {
            if (unit.type == 10) {
                unit.state[11] = 0;
                unit.setMode(0);
            } else {
                unit.state[15] = 0;
                unit.setState(0);
            }
        }

        // Only type 2 or 10 units linked to a type 21 actor are updated: the link id is stored, a
        // companion entry is zeroed, and link state 0 and 1 are copied. A link state[17] of 1
        // stores 117 and selects 2; any other value selects 1.
        if (unit != null && (unit.type == 2 || unit.type == 10) && link != null && link.type == 21) {
            if (unit.type == 10) {
                unit.state[11] = linkId;
                unit.state[10] = 0;
                unit.state[6] = link.state[0];
                unit.state[7] = link.state[1];
            } else {
                unit.state[15] = linkId;
                unit.state[14] = 0;
                unit.state[10] = link.state[0];
                unit.state[11] = link.state[1];
            }

            if (link.state[17] == 1) {
                if (unit.type == 10) {
                    unit.state[16] = 117;
                    unit.setMode(2);
                } else {
                    unit.state[23] = 117;
                    unit.setState(2);
                }
            } else if (unit.type == 10) {
                unit.setMode(1);
            } else {
                unit.setState(1);
            }

            if (unit.type == 2 && unit.state[21] == 1) {
                unit.initPath();
            } else if (unit.type == 10 && unit.state[14] == 1) {
                unit.reinitPath();
            }

        }
    }

    /**
     * A tile is clear when isBlocked returns false for it and no cell in the three rows around it
     * has the 2 bit set in collisionMap; the check covers one column, or three when wide. Cells
     * off the map count as open. With wide at (5, 7) the cells x 4 to 6, y 6 to 8 are checked.
     */
    private static boolean isClearLine(int tileX, int tileY, boolean wide) {
        if (LevelRenderer.isBlocked(tileX, tileY)) {
            return false;
        } else {
            int fromX = tileX - (wide ? 1 : 0);
            int toX = tileX + (wide ? 1 : 0);

            for (int x = fromX; x <= toX; ++x) {
                for (int y = tileY - 1; y <= tileY + 1; ++y) {
                    boolean solid;
                    if (x >= 0 && y >= 0 && x < Sprite2.layerSizes[0][2] && y < Sprite2.layerSizes[0][3]) {
                        int index = x + Sprite2.layerSizes[0][2] * y;
                        solid = (GameState.collisionMap[index] & 2) != 0;
                    } else {
                        solid = false;
                    }

                    if (solid) {
                        return false;
                    }
                }
            }

            return true;
        }
    }

    /**
     * The first type 2 actor in view, in list order, whose frame box contains the pointer becomes
     * noTarget, and the pointer moves beside it. With no hit, noTarget becomes -1. With a hit but
     * no clear side tile, the method returns and leaves both unchanged.
     */
    public static void selectTarget() {
        int[] bounds = new int[4];
        Actor actor = Actor.actorSlots[1];

        while (actor != null) {
            if (actor.type == 2 && actor.sprite != null && actor.isInView()) {
                try {
                    Sprite frames = actor.sprite.sheet;
                    int frameIndex = actor.sprite.anim;
                    int frameOffset = actor.sprite.frame;
                    int moduleIndex = frames.animOffsets[frameIndex] + frameOffset;
                    int module = frames.frameIndices[moduleIndex] & 255;
                    bounds[0] = frames.frameLeft(module) + actor.screenX;
                    bounds[1] = frames.frameTop(module) + actor.screenY;
                    bounds[2] = frames.frameWidth(module) + bounds[0];
                    bounds[3] = frames.frameHeight(module) + bounds[1];
                } catch (Exception e) {
                }

                if (GameState.pointerX >= bounds[0] && GameState.pointerY >= bounds[1] && GameState.pointerX <= bounds[2] && GameState.pointerY <= bounds[3]) {
                    // The addition binds before the shift, so half of fixedOne is added before 8
                    // bits are dropped; dividing by 16 then yields a tile.
                    int tileX = actor.posX + (GameState.fixedOne >> 1) >> 8;
                    tileX /= 16;
                    int tileY = actor.posY + (GameState.fixedOne >> 1) >> 8;
                    tileY /= 16;
                    boolean moveVertically = false;
                    // Tries the tile two steps toward the player first, then the tile two steps
                    // the other way. Only if both fail are the tiles above and below tried, again
                    // on the player's side first.
                    if (GameState.player.posX > actor.posX) {
                        if (isClearLine(tileX + 2, tileY, true)) {
                            tileX += 2;
                        } else if (isClearLine(tileX - 2, tileY, true)) {
                            tileX -= 2;
                        } else {
                            moveVertically = true;
                        }
                    } else if (isClearLine(tileX - 2, tileY, true)) {
                        tileX -= 2;
                    } else if (isClearLine(tileX + 2, tileY, true)) {
                        tileX += 2;
                    } else {
                        moveVertically = true;
                    }

                    if (moveVertically) {
                        if (GameState.player.posY > actor.posY) {
                            if (isClearLine(tileX, tileY + 2, false)) {
                                tileY += 2;
                            } else {
                                if (!isClearLine(tileX, tileY - 2, false)) {
                                    return;
                                }

                                tileY -= 2;
                            }
                        } else if (isClearLine(tileX, tileY - 2, false)) {
                            tileY -= 2;
                        } else {
                            if (!isClearLine(tileX, tileY + 2, false)) {
                                return;
                            }

                            tileY += 2;
                        }
                    }

                    // Converts the tile back to pointer coordinates by subtracting
                    // layerSizes[0][13] and getScrollY().
                    GameState.pointerX = tileX * 16 - Sprite2.layerSizes[0][13];
                    GameState.pointerY = tileY * 16 - Sprite2.getScrollY();
                    Actor.noTarget = actor.id;
                    return;
                }

                actor = actor.nextActor;
            } else {
                actor = actor.nextActor;
            }
        }

        Actor.noTarget = -1;
    }
}
