/**
 * Advances one entity per call toward a goal point held in props[10] and props[11] as pixels. The
 * mode in props[24] first decides whether the entity skips the call, waits on animations, or
 * re-aims its goal near the player when the timer in props[42] runs out. Movement then either
 * follows tile cells found by the shared GameState.pathFinder on a 20 by 20 grid, stored in frames
 * and indexed backwards through rotation, or heads straight for the goal tile. isOnCooldown and
 * checkProximity share the five-slot Entity.cooldowns table, and addClampedRect appends rectangles
 * to Entity.pathBoxes.
 */
public final class EntityMover {
    public static void moveEntity(Entity self) {
        // The reset flag puts the entity back at its spawn through EntityAi before anything below
        // reads its position.
        if (GameState.resetEntities) {
            EntityAi.resetToSpawn(self);
        }

        // Modes 1 and 2 switch with a gap between two boxes. Mode 1 becomes 2 once screenX leaves
        // -35..275 or screenY leaves -35..415. Mode 2 returns to 1 only when screenX lies strictly
        // inside 5..235 and screenY inside 5..315, so an entity near an edge does not flip mode on
        // every call.
        if (self.props[24] == 1 || self.props[24] == 2) {
            if (self.props[24] == 1) {
                boolean plTX = self.screenY < -35 || self.screenX < -35 || self.screenY > 415 || self.screenX > 275;
                if (plTX) {
                    self.props[24] = 2;
                }
            }

            if (self.props[24] == 2 && self.screenY > 5 && self.screenY < 315 && self.screenX > 5 && self.screenX < 235) {
                self.props[24] = 1;
            }

            // An entity still in mode 2 after both checks skips all movement this call.
            if (self.props[24] == 2) {
                return;
            }
        } else if (self.props[24] == 3) {
            // For subtype 2 the entity holds while animation 131 is still playing, drops to mode 0
            // and sets wakeFinished once animation 132 has finished, and starts animation 132
            // while props[30] differs from Entity.directionMask; it goes on to move only when
            // props[30] equals it.
            if (self.subtype == 2) {
                if (self.sprite.currentAnim == Entity.spriteTable[131][self.variant] && !self.sprite.isFinished()) {
                    return;
                }

                if (self.sprite.currentAnim == Entity.spriteTable[132][self.variant] && self.sprite.isFinished()) {
                    self.props[24] = 0;
                    self.wakeFinished = true;
                    return;
                }

                if (self.props[30] != Entity.directionMask) {
                    self.playAnim(Entity.spriteTable[132][self.variant], 1);
                    return;
                }
            }

            // When props[42] counts down to zero or below it is reset to 1000 and the goal moves
            // to the player's rounded pixel position. Four props[30] values then offset it: 1028
            // adds 50 to y, 2304 subtracts 50, 4242 adds 60 to x, 8776 subtracts 60; any other
            // value leaves the goal on the player.
            self.props[42] -= GameState.frameTime;
            if (self.props[42] <= 0) {
                self.props[42] = 1000;
                self.props[10] = GameState.player.worldX + (GameState.subPixelUnit >> 1) >> 8;
                self.props[11] = GameState.player.worldY + (GameState.subPixelUnit >> 1) >> 8;
                if (self.props[30] == 1028) {
                    self.props[11] += 50;
                } else if (self.props[30] == 2304) {
                    self.props[11] -= 50;
                } else if (self.props[30] == 4242) {
                    self.props[10] += 60;
                } else if (self.props[30] == 8776) {
                    self.props[10] -= 60;
                }
            }
        }

        // (fixed-point + half unit) >> 8 rounds to pixels, / 16 gives the tile
        int entCol = (self.worldX + (GameState.subPixelUnit >> 1) >> 8) / 16;
        int entRow = (self.worldY + (GameState.subPixelUnit >> 1) >> 8) / 16;
        int plCol = (GameState.player.worldX + (GameState.subPixelUnit >> 1) >> 8) / 16;
        int plRow = (GameState.player.worldY + (GameState.subPixelUnit >> 1) >> 8) / 16;
        // Goal coordinates are already pixels, so only the divide by 16 is needed; a goal x of 120
        // lands in column 7.
        int goalCol = self.props[10] / 16;
        int goalRow = self.props[11] / 16;
        // Map size in tiles is read from the first mapInfo entry and used only for the bounds
        // check below.
        int mapW = Sprite.mapInfo[0][2];
        int mapH = Sprite.mapInfo[0][3];
        int plD_D = 0;
        int plD_U = 0;
        int plD_L = 0;
        int plD_R = 0;
        // For the tracked entity, these flags record on which side of the goal tile it stood
        // before moving, and they are compared with its new tile after the step.
        if (GameState.trackingMode && self.uid == Entity.powerLevel) {
            if (entCol < goalCol) {
                plD_D = 1;
            }

            if (entCol > goalCol) {
                plD_U = 1;
            }

            if (entRow < goalRow) {
                plD_L = 1;
            }

            if (entRow > goalRow) {
                plD_R = 1;
            }
        }

        // props[21] equal to 1 asks for path following; with pathfinding turned off globally the
        // entity heads straight for the goal.
        int usePath = self.props[21];
        if (!GameState.pathfindingEnabled) {
            usePath = 0;
        }

        // Mode 3 asks for path following regardless of props[21], first setting up pathing state
        // through EntityAi when the finder or any of the entity's three path arrays is missing.
        if (self.props[24] == 3) {
            if (GameState.pathFinder == null || self.poseIds == null || self.poseDurations == null || self.rawData == null) {
                EntityAi.initPathing(self);
            }

            usePath = 1;
        }

        // An entity or goal tile outside the map, or a finder that is still missing, falls back to
        // direct movement.
        if (entCol < 0 || entRow < 0 || entCol >= mapW || entRow >= mapH || goalCol < 0 || goalRow < 0 || goalCol >= mapW || goalRow >= mapH || GameState.pathFinder == null) {
            usePath = 0;
        }

        // A new search runs only when none is stored yet (poseDurations[0] is -1) or the goal tile
        // changed. poseIds keeps the tile the search started from and poseDurations the goal it
        // was made for, so later calls reuse frames.
        if (usePath == 1 && GameState.pathFinder != null && (self.poseDurations[0] == -1 || goalCol != self.poseDurations[0] || goalRow != self.poseDurations[1])) {
            self.poseIds[0] = entCol;
            self.poseIds[1] = entRow;
            self.poseDurations[0] = goalCol;
            self.poseDurations[1] = goalRow;
            Entity.centerCol = entCol;
            Entity.centerRow = entRow;
            Entity.targetCol = goalCol;
            Entity.targetRow = goalRow;
            byte[] subMap = Entity.extractNeighborhood(self.rawData, Entity.centerCol, Entity.centerRow, Entity.targetCol, Entity.targetRow);
            // The entity's spawnTick, animFrame, attackPower and defense fields are passed as the
            // straight, diagonal and turn costs and the direction count, and 39 is the mask of
            // blocking bits in each cell.
            GameState.pathFinder.configure(20, 20, subMap, self.spawnTick, self.animFrame, self.attackPower, self.defense, 39);
            // stamina is passed as the starting direction, which only decides whether the first
            // steps pay the turn cost.
            GameState.pathFinder.findPath(Entity.centerCol, Entity.centerRow, self.stamina, Entity.targetCol, Entity.targetRow);
            // The path lists the goal first and the start last, so rotation begins at the start
            // cell and counts down toward the goal; when no path is found the length is 0 and
            // rotation becomes -1.
            self.moveSpeed = GameState.pathFinder.getPathLength();
            self.frames = GameState.pathFinder.pathCells;
            self.rotation = self.moveSpeed - 1;
        }

        int moveCol;
        int moveRow;
        if (usePath == 1) {
            // When frames cannot be read at rotation, for example at -1, the handler only turns
            // the entity and sets animation state 7 for this call.
            try {
                // Cells are row * 20 + col within the search grid, shifted by the start tile minus
                // 10: start (30, 12) and cell 215 give column 30 - 10 + 15 = 35 and row 12 - 10 +
                // 10 = 12.
                moveCol = self.poseIds[0] - 10 + self.frames[self.rotation] % 20;
                moveRow = self.poseIds[1] - 10 + self.frames[self.rotation] / 20;
            } catch (Exception ex) {
                EntityAi.faceDirection(self);
                EntityAi.setAnimState(self, 7);
                return;
            }
        } else {
            moveCol = goalCol;
            moveRow = goalRow;
        }

        // An entity whose props[15] appears in Entity.cooldowns does not move and shows animation
        // state 5.
        if (isOnCooldown(self)) {
            EntityAi.setAnimState(self, 5);
        } else {
            // Speed is in pixels for this call, frame time times a factor over 1024: factor 63 for
            // props[9] 1, props[23] for 2. frameTime 50 gives 50 * 63 >> 10 = 3 pixels.
            int speed = -1;
            if (self.props[9] == 1) {
                speed = GameState.frameTime * 63 >> 10;
            } else if (self.props[9] == 2) {
                speed = GameState.frameTime * self.props[23] >> 10;
            }

            // Inside the goal tile no path is used any more; zeroing props[42] makes a mode 3
            // entity re-aim at the player on its next call.
            if (entCol == goalCol && entRow == goalRow) {
                self.props[42] = 0;
                int pixelX = self.worldX + (GameState.subPixelUnit >> 1) >> 8;
                int pixelY = self.worldY + (GameState.subPixelUnit >> 1) >> 8;
                int goalX = self.props[10];
                int goalY = self.props[11];
                // inside the goal tile: step towards the exact goal point, one axis at a time
                if (pixelX != goalX) {
                    // Each branch clamps onto the goal so a step longer than the remaining
                    // distance lands exactly on it; props[12] records the direction moved: 3 for
                    // decreasing x, 2 increasing x, 0 decreasing y, 1 increasing y.
                    if (pixelX > goalX) {
                        self.worldX -= speed << 8;
                        if (self.worldX < goalX << 8) {
                            self.worldX = goalX << 8;
                        }

                        self.props[12] = 3;
                    } else if (pixelX < goalX) {
                        self.worldX += speed << 8;
                        if (self.worldX > goalX << 8) {
                            self.worldX = goalX << 8;
                        }

                        self.props[12] = 2;
                    }
                } else if (pixelY != goalY) {
                    if (pixelY > goalY) {
                        self.worldY -= speed << 8;
                        if (self.worldY < goalY << 8) {
                            self.worldY = goalY << 8;
                        }

                        self.props[12] = 0;
                    } else if (pixelY < goalY) {
                        self.worldY += speed << 8;
                        if (self.worldY > goalY << 8) {
                            self.worldY = goalY << 8;
                        }

                        self.props[12] = 1;
                    }
                }

                if ((self.worldX + (GameState.subPixelUnit >> 1) >> 8) == goalX && (self.worldY + (GameState.subPixelUnit >> 1) >> 8) == goalY) {
                    // Mode 3 entities stop here without running scripts or changing state, so the
                    // next goal refresh moves them on.
                    if (self.props[24] == 3) {
                        return;
                    }

                    // A script id in props[22] runs once on arrival; props[22] and props[41] are
                    // then set to -1 so it cannot fire again.
                    if (self.props[22] > 0) {
                        ScriptInterpreter.activate(self.props[22]);
                        self.props[22] = -1;
                        self.props[41] = -1;
                    }

                    if (GameState.trackingMode && self.uid == Entity.powerLevel) {
                        Entity.paused = true;
                    }

                    // With a linked id in props[15], state 3 is chosen only when Entity.findEntity
                    // finds it with argument 1; otherwise, or with no link, the entity goes to
                    // state 0.
                    if (self.props[15] > 0) {
                        if (Entity.findEntity(self.props[15], 1) == null) {
                            EntityAi.setAnimState(self, 0);
                            return;
                        }

                        EntityAi.setAnimState(self, 3);
                        return;
                    }

                    EntityAi.setAnimState(self, 0);
                    return;
                }

                // Still short of the exact point, it keeps animating and finishes the approach on
                // later calls.
                EntityAi.updateAnimation(self);
                return;
            }

            ScriptInterpreter.setTileBlocked(self, 1);
            self.flags |= 1;
            // Standing on the current path cell advances to the next one; rotation 0 is the goal
            // cell and is never passed.
            if (usePath == 1 && entCol == moveCol && entRow == moveRow && self.rotation > 0) {
                --self.rotation;
                moveCol = self.poseIds[0] - 10 + self.frames[self.rotation] % 20;
                moveRow = self.poseIds[1] - 10 + self.frames[self.rotation] / 20;
            }

            // Columns are handled first. Before stepping, the entity halts in state 4 when the
            // player's tile is at most 2 columns ahead in that direction and less than 2 rows off,
            // except for the tracked entity: entity at (10, 5) moving left with the player at (8,
            // 6) halts.
            if (entCol != moveCol) {
                if (moveCol < entCol) {
                    if ((plRow < entRow ? -1 * (plRow - entRow) : plRow - entRow) < 2 && plCol < entCol && entCol - plCol <= 2 && (!GameState.trackingMode || Entity.powerLevel != self.uid)) {
                        EntityAi.setAnimState(self, 4);
                        return;
                    }

                    self.worldX -= speed << 8;
                    self.props[12] = 3;
                } else {
                    if ((plRow < entRow ? -1 * (plRow - entRow) : plRow - entRow) < 2 && plCol > entCol && plCol - entCol <= 2 && (!GameState.trackingMode || Entity.powerLevel != self.uid)) {
                        EntityAi.setAnimState(self, 4);
                        return;
                    }

                    self.worldX += speed << 8;
                    self.props[12] = 2;
                }
            }

            // On a path both axes may move in one call; in direct mode rows change only once the
            // column, taken before this call's step, already matches.
            if (entRow != moveRow && (usePath == 1 || entCol == moveCol)) {
                if (moveRow < entRow) {
                    // Same player check as for columns, with the axes swapped.
                    if ((plCol < entCol ? -1 * (plCol - entCol) : plCol - entCol) < 2 && plRow < entRow && entRow - plRow <= 2 && (!GameState.trackingMode || Entity.powerLevel != self.uid)) {
                        EntityAi.setAnimState(self, 4);
                        return;
                    }

                    self.worldY -= speed << 8;
                    self.props[12] = 0;
                } else {
                    if ((plCol < entCol ? -1 * (plCol - entCol) : plCol - entCol) < 2 && plRow > entRow && plRow - entRow <= 2 && (!GameState.trackingMode || Entity.powerLevel != self.uid)) {
                        EntityAi.setAnimState(self, 4);
                        return;
                    }

                    self.worldY += speed << 8;
                    self.props[12] = 1;
                }
            }

            // The flags set before the step reveal a crossing: starting left of the goal column
            // (plD_D set) and ending right of it sets worldX to props[10] << 8.
            if (GameState.trackingMode && self.uid == Entity.powerLevel) {
                int newCol = (self.worldX + (GameState.subPixelUnit >> 1) >> 8) / 16;
                int newRow = (self.worldY + (GameState.subPixelUnit >> 1) >> 8) / 16;
                // snap onto the goal when this step overshot it
                if (newCol < goalCol && plD_U != 0 || newCol > goalCol && plD_D != 0) {
                    self.worldX = self.props[10] << 8;
                }

                if (newRow < goalRow && plD_R != 0 || newRow > goalRow && plD_L != 0) {
                    self.worldY = self.props[11] << 8;
                }
            }

            // Reaching the current path cell advances rotation now, so the next call aims at the
            // following cell.
            if (usePath == 1) {
                int newCol = (self.worldX + (GameState.subPixelUnit >> 1) >> 8) / 16;
                int newRow = (self.worldY + (GameState.subPixelUnit >> 1) >> 8) / 16;
                if (newCol == moveCol && newRow == moveRow && self.rotation > 0) {
                    --self.rotation;
                }
            }

            EntityAi.updateAnimation(self);
        }
    }

    /**
     * Applies the same player check as moveEntity toward the goal tile; when the player is within
     * 2 tiles ahead it returns with nothing changed. Otherwise it sets animation state 1 and
     * clears every cooldowns slot equal to props[15], so isOnCooldown reports false for this
     * entity afterwards.
     */
    public static void checkProximity(Entity self) {
        int entCol = (self.worldX + (GameState.subPixelUnit >> 1) >> 8) / 16;
        int entRow = (self.worldY + (GameState.subPixelUnit >> 1) >> 8) / 16;
        int plCol = (GameState.player.worldX + (GameState.subPixelUnit >> 1) >> 8) / 16;
        int plRow = (GameState.player.worldY + (GameState.subPixelUnit >> 1) >> 8) / 16;
        int goalCol = self.props[10] / 16;
        int goalRow = self.props[11] / 16;
        if (entCol != goalCol) {
            if (goalCol < entCol) {
                if ((plRow < entRow ? -1 * (plRow - entRow) : plRow - entRow) < 2 && plCol < entCol && entCol - plCol <= 2) {
                    return;
                }
            } else if ((plRow < entRow ? -1 * (plRow - entRow) : plRow - entRow) < 2 && plCol > entCol && plCol - entCol <= 2) {
                return;
            }
        } else if (goalRow < entRow) {
            if ((plCol < entCol ? -1 * (plCol - entCol) : plCol - entCol) < 2 && plRow < entRow && entRow - plRow <= 2) {
                return;
            }
        } else if ((plCol < entCol ? -1 * (plCol - entCol) : plCol - entCol) < 2 && plRow > entRow && plRow - entRow <= 2) {
            return;
        }

        EntityAi.setAnimState(self, 1);

        for (int i = 0; i < 5; ++i) {
            if (Entity.cooldowns[i] == self.props[15]) {
                Entity.cooldowns[i] = -1;
            }
        }

    }

    /**
     * Returns true only when props[15] is not -1 and appears in one of the five cooldowns slots;
     * -1 means no link, since cleared slots also hold -1 and would otherwise match.
     */
    public static boolean isOnCooldown(Entity self) {
        if (self.props[15] == -1) {
            return false;
        } else {
            for (int i = 0; i < 5; ++i) {
                if (Entity.cooldowns[i] == self.props[15]) {
                    return true;
                }
            }

            return false;
        }
    }

    /**
     * Treats rect as left, top, right, bottom and keeps it only if it overlaps the 240 by 320
     * area, edges included. It is clipped in place and copied into the next pathBoxes row: {-10,
     * 300, 50, 400} becomes {0, 300, 50, 320}.
     */
    static void addClampedRect(int[] rect) {
        if (rect[0] <= 240 && rect[2] >= 0 && rect[1] <= 320 && rect[3] >= 0) {
            if (rect[0] < 0) {
                rect[0] = 0;
            }

            if (rect[2] > 240) {
                rect[2] = 240;
            }

            if (rect[1] < 0) {
                rect[1] = 0;
            }

            if (rect[3] > 320) {
                rect[3] = 320;
            }

            for (int i = 0; i < 4; ++i) {
                Entity.pathBoxes[Entity.pathCount][i] = rect[i];
            }

            Entity.pathCount++;
        }
    }
}
