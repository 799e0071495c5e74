/**
 * Runs the per-frame update for entities kept in seven doubly linked lists, whose heads are in
 * Entity.entitySlots; each entity records its list in wayIndex and is joined to its neighbours
 * through prevEntity and nextEntity. updateAllLists walks every list and calls update on each
 * entity, while updateObject branches on typeId. The type-1 entity reads direction input, collects
 * nearby interactable entities from list 1, runs a mode state machine and moves in chunks with
 * tile collision. Other branches drive behaviours for types 2 and 10, place a type-25 marker that
 * moves between lists 1 and 2, and move another entity for type 70. linkObject inserts in sorted
 * order and unlinkObject removes, so an entity must be unlinked before it is linked again; most of
 * the shared state is in static fields of Entity and GameState.
 */
public final class EntityUpdater {

   /**
    * Removes the entity from the list named by its wayIndex in constant time. The entity must
    * currently be linked: with wayIndex -1 and no predecessor, the head store would index
    * entitySlots[-1] and throw.
    */
   static void unlinkObject(Entity entity) {
      if(entity.prevEntity != null) {
         entity.prevEntity.nextEntity = entity.nextEntity;
      } else {
         // An entity with no predecessor is the head, so the list head moves to its successor,
         // which is null when the entity was the only member.
         Entity.entitySlots[entity.wayIndex] = entity.nextEntity;
      }

      if(entity.nextEntity != null) {
         entity.nextEntity.prevEntity = entity.prevEntity;
      }

      // Resetting the index and both links leaves the entity fully detached, so linkObject can
      // insert it again without carrying stale neighbour pointers.
      entity.wayIndex = -1;
      entity.nextEntity = null;
      entity.prevEntity = null;
   }

   /**
    * Maps subtype 1 to variant 1 and subtype 2 to variant 2, and every other subtype to 0. The
    * variant is the column index used in every Entity.spriteTable[row][variant] lookup in this
    * class.
    */
   public static void updateState(Entity entity) {
      if(entity.subtype == 1) {
         entity.variant = 1;
      } else if(entity.subtype == 2) {
         entity.variant = 2;
      } else {
         entity.variant = 0;
      }

   }

   /**
    * Per-frame update for one entity, doing nothing at all while GameState.frozen is set. It
    * advances the sprite, notes whether the entity moved since the last call, and then branches on
    * typeId; the type-1 branch covers input, interaction and movement, and the other branches
    * cover scripted and placed objects.
    */
   static void updateObject(Entity entity) {
      if(GameState.frozen) {
         return;
      }

      // Inactive type-7 entities skip animation. Types 1 and 2 advance their sprite without a null
      // check, so those entities must always have a sprite, or a NullPointerException follows.
      if(entity.typeId != 7 || !entity.inactive) {
         if(entity.typeId != 1 && entity.typeId != 2) {
            if(entity.sprite != null) {
               entity.sprite.advance(GameState.frameTime);
            }
         } else {
            entity.sprite.advance(GameState.frameTime);
         }
      }

      // hpMax and mpMax act as the position seen on the previous call. Bit 1 of flags is set
      // whenever worldX or worldY changed since then and is never cleared here, and the copies are
      // refreshed just below.
      if(entity.hpMax != entity.worldX || entity.mpMax != entity.worldY) {
         entity.flags |= 1;
      }

      entity.hpMax = entity.worldX;
      entity.mpMax = entity.worldY;
      // Types -10, -11 and -12 get only the shared animation and moved-flag steps above. Type -13
      // and type -1 return right after their single action.
      if(entity.typeId != -10 && entity.typeId != -11 && entity.typeId != -12) {
         if(entity.typeId == -13) {
            if(!GameState.blockInput) {
               // The camera update works on GameState.cameraEntity, not on this entity, and is
               // skipped entirely while blockInput is set.
               EntityAi.updateFollowCamera(GameState.cameraEntity);
            }

            return;
         }

         if(entity.typeId == -1) {
            // A type -1 entity removes itself. updateAllLists reads nextEntity before calling
            // update, so this removal does not break the walk of the list.
            unlinkObject(entity);
            return;
         }

         if(entity.typeId == 1) {
            // ticksLeft counts down only while it is positive, so it can end up to one frameTime
            // below zero. pendingCount, by contrast, is clamped to 0.
            if(Entity.ticksLeft > 0) {
               Entity.ticksLeft -= GameState.frameTime;
            }

            Entity.pendingCount -= GameState.frameTime;
            if(Entity.pendingCount <= 0) {
               Entity.pendingCount = 0;
            }

            // Each of these gates ends the type-1 update after the timers above have run but
            // before any scanning, input or movement.
            if(GameState.scrollLocked) {
               return;
            }

            if(GameState.lockCount != 0 && !GameState.editMode) {
               return;
            }

            if(GameState.sceneType != 0) {
               return;
            }

            if(GameState.subState != 0) {
               return;
            }

            // In edit mode, only the entity whose uid equals Entity.powerLevel goes on, or any
            // type-1 entity when powerLevel is -2.
            if(GameState.editMode && Entity.powerLevel != entity.uid && Entity.powerLevel != -2) {
               return;
            }

            // collect the nearest interactable object of each kind
            Entity.swayOffset = 0;

            // children works as ten slots indexed by Entity.toCode(typeId), one candidate per
            // kind, and is rebuilt from scratch every frame. swayOffset ends the scan as the
            // highest code among all active coded entities in list 1, whether or not they were
            // near enough to be chosen.
            for(int i = 0; i < 10; ++i) {
               entity.children[i] = null;
            }

            // Only list 1 is searched for interaction candidates.
            Entity other = Entity.entitySlots[1];

            while(other != null) {
               int code;
               // A negative code leaves a type out of the scan, and inactive entities are skipped
               // as well.
               if((code = Entity.toCode(other.typeId)) >= 0 && !other.inactive) {
                  if(other.typeId == 2) {
                     // A type-2 entity qualifies only if it carries at least one of props 29, 28,
                     // 5 or 6, the same fields the interaction code below uses to run a script or
                     // raise an event.
                     if(other.props[29] > 0 || other.props[28] > 0 || other.props[5] > 0 || other.props[6] > 0) {
                        // dx and dy are absolute differences. The entity must lie within 11520
                        // units on both axes, which is 45 pixels given the 8-bit fixed point used
                        // by the >> 8 shifts, and Entity.isBefore(player, other) must also hold.
                        int dx = entity.worldX - other.worldX < 0?-(entity.worldX - other.worldX):entity.worldX - other.worldX;
                        int dy = entity.worldY - other.worldY < 0?-(entity.worldY - other.worldY):entity.worldY - other.worldY;
                        if(dx <= 11520 && dy <= 11520 && Entity.isBefore(GameState.player, other)) {
                           // When Entity.selectedId matches this uid, the entity takes the slot
                           // outright. Otherwise the nearest wins, but only while selectedId is
                           // -1, so with any other selection, type-2 entities that are not
                           // selected are never picked.
                           if(other.uid != Entity.selectedId) {
                              if(Entity.selectedId == -1) {
                                 int distance = ObjectGroup.approxDistance(entity.worldX, entity.worldY, other.worldX, other.worldY);
                                 // Because the comparison is >=, a later entity in the list at the
                                 // same approximate distance replaces the earlier one.
                                 if(entity.children[code] == null || ObjectGroup.approxDistance(entity.worldX, entity.worldY, entity.children[code].worldX, entity.children[code].worldY) >= distance) {
                                    entity.children[code] = other;
                                 }
                              }
                           } else {
                              entity.children[code] = other;
                           }
                        }
                     }
                  } else if(other.typeId == 7) {
                     // Type 7 qualifies if props[3] is positive, or if props[2] is valid for its
                     // uid range: above 0 for uid below 10000, above 10000 otherwise. For uid
                     // 12000 with props[2] 500 it fails; with 10500 it passes. Any qualifying
                     // entity within 11520 overwrites the slot, so the last one in the list wins.
                     if((other.props[3] > 0 || (other.props[2] > 0 || other.uid >= 10000) && (other.props[2] > 10000 || other.uid < 10000)) && ObjectGroup.approxDistance(entity.worldX, entity.worldY, other.worldX, other.worldY) <= 11520) {
                        entity.children[code] = other;
                     }
                  } else if(other.typeId == 9) {
                     // The distance for type 9 is measured to a point 10240 units (40 pixels)
                     // below its worldY, and the last match in the list wins.
                     if(ObjectGroup.approxDistance(entity.worldX, entity.worldY, other.worldX, other.worldY + 10240) <= 11520) {
                        entity.children[code] = other;
                     }
                  } else if(other.typeId == 6) {
                     int distance;
                     // Type 6 uses the same eligibility rule as type 7 but keeps the nearest
                     // entity, with ties going to the later one.
                     if((other.props[3] > 0 || (other.props[2] > 0 || other.uid >= 10000) && (other.props[2] > 10000 || other.uid < 10000)) && (distance = ObjectGroup.approxDistance(entity.worldX, entity.worldY, other.worldX, other.worldY)) <= 11520 && (entity.children[code] == null || ObjectGroup.approxDistance(entity.worldX, entity.worldY, entity.children[code].worldX, entity.children[code].worldY) >= distance)) {
                        entity.children[code] = other;
                     }
                  } else if(other.typeId == 55) {
                     // The test is against the player's position rather than this entity's. It
                     // checks a rectangle from the object's corner spanning props[1] by props[2]
                     // pixels, widened by 5120 units (20 pixels) on every side.
                     boolean inside = other.worldX - GameState.player.worldX <= 5120 && GameState.player.worldX - (other.worldX + (other.props[1] << 8)) <= 5120
                           && other.worldY - GameState.player.worldY <= 5120 && GameState.player.worldY - (other.worldY + (other.props[2] << 8)) <= 5120;

                     // A type-55 entity inside the rectangle is taken unless its props[4] is -1.
                     if(inside && (other.typeId != 55 || other.props[4] != -1)) {
                        entity.children[code] = other;
                     }
                  }

                  // This update runs for every active coded entity that is visited, so a distant
                  // object of a high code still raises swayOffset.
                  if(Entity.swayOffset < code) {
                     Entity.swayOffset = code;
                  }
               }

               other = other.nextEntity;
            }

            // moveSpeed is a percentage reset to 110 each frame. Below it may be scaled by
            // lastCoord and then feeds the distance moved.
            Entity.moveSpeed = 110;
            Sprite sprite = entity.sprite;
            // Each axis reads its direction input, and -1 means none. Only viewX feeds the
            // movement keys below.
            if(GameState.getDirX() != -1) {
               Entity.viewX = Entity.typeToFlag(GameState.getDirX());
            } else {
               Entity.viewX = 0;
            }

            if(GameState.getDirY() != -1) {
               Entity.viewY = Entity.typeToFlag(GameState.getDirY());
            } else {
               Entity.viewY = 0;
            }

            // 16350 is the union of the four heading masks 1028, 2304, 4242 and 8776, so the
            // masking keeps only direction bits before normalizeMask is applied.
            int keys = Entity.normalizeMask(Entity.viewX & 16350);
            boolean walking = false;
            // A state machine on Entity.mode. Mode 0 starts walking or interacts, 1 walks, 3 moves
            // beside a wall given by lastDirection, 4 and 7 wait for animations (7 also slides),
            // and 6 auto-walks to a pixel target. Leaving the block goes on to the shared movement
            // code.
            modeBlock: {
               if(Entity.mode == 0) {
                  if(keys != 0) {
                     // The heading is replaced only when the new keys share no bit with it, so
                     // pressing an extra key keeps the current direction.
                     if((Entity.directionMask & keys) == 0) {
                        setKeyMask(keys);
                     }

                     Entity.updateMode(1, entity);
                  } else if(GameState.isHeld(5) || GameState.isHeld(11)) {
                     for(int slot = 0; slot < 10; ++slot) {
                        if(entity.children[slot] != null) {
                           int type = Entity.fromCode(slot);
                           Entity target = entity.children[slot];
                           if(type == 2) {
                              // A slot below swayOffset is used only if the highest-coded kind
                              // seen is 55 or isBefore(entity, target) holds; otherwise the loop
                              // moves on to the next slot.
                              if(slot >= Entity.swayOffset || Entity.fromCode(Entity.swayOffset) == 55 || Entity.isBefore(entity, target)) {
                                 ObjectGroup.chooseDirection(entity, target);
                                 boolean handled = false;
                                 // elapsed is cleared to -1 and set to the target's uid only when
                                 // a script is started from props 29 or 6.
                                 Entity.elapsed = -1;
                                 Entity.updateMode(0, entity);
                                 // Scripts and events from props 29 and 28 need this entity's
                                 // props[8] to be positive and the target's props[26] to be at
                                 // most 0; otherwise props 6 and 5 are tried instead.
                                 if(entity.props[8] > 0 && 0 >= target.props[26]) {
                                    if(target.props[29] > 0) {
                                       // props[13] set to 1 marks the target as interacted with;
                                       // the type-2 idle behaviour later restores its base frame
                                       // and clears the mark.
                                       target.props[13] = 1;
                                       EntityAi.faceDirection(target);
                                       Entity.elapsed = target.uid;
                                       int script = target.props[29];
                                       // With the key still held, a repeat on the script stored in
                                       // lastSelected clears it and runs nothing. For script 12:
                                       // the first interaction runs it and stores 12, the second
                                       // clears to -1, and the third runs it again.
                                       if((GameState.isHeld(5) || GameState.isHeld(11)) && Entity.lastSelected == script) {
                                          Entity.lastSelected = -1;
                                          break;
                                       }

                                       Entity.lastSelected = script;
                                       ScriptInterpreter.activate(script);
                                       handled = true;
                                    } else if(target.props[28] > 0) {
                                       target.props[13] = 1;
                                       EntityAi.faceDirection(target);
                                       // The event receives the target's uid, whereas the type-6
                                       // and type-7 branches pass this entity's uid.
                                       GameState.triggerEvent(target.props[28], target.uid, -1, -1);
                                       handled = true;
                                    }
                                 }

                                 if(!handled) {
                                    if(target.props[6] > 0) {
                                       target.props[13] = 1;
                                       EntityAi.faceDirection(target);
                                       Entity.elapsed = target.uid;
                                       int script = target.props[6];
                                       // The same alternation applies to props[6]: the script runs
                                       // unless the key is held and it was the last one activated,
                                       // in which case lastSelected is cleared.
                                       if(!GameState.isHeld(5) && !GameState.isHeld(11) || Entity.lastSelected != script) {
                                          Entity.lastSelected = script;
                                          ScriptInterpreter.activate(script);
                                          break;
                                       }

                                       Entity.lastSelected = -1;
                                       break;
                                    }

                                    // props[5] is the fallback event and is raised only when props
                                    // 6, 29 and 28 produced nothing.
                                    if(target.props[5] > 0) {
                                       target.props[13] = 1;
                                       EntityAi.faceDirection(target);
                                       GameState.triggerEvent(target.props[5], target.uid, -1, -1);
                                    }
                                 }
                                 break;
                              }
                           } else if(type == 7) {
                              if(slot >= Entity.swayOffset || Entity.fromCode(Entity.swayOffset) == 55 || Entity.isBefore(entity, target)) {
                                 ObjectGroup.chooseDirection(entity, target);
                                 // This is the same uid-range rule as in the scan. A valid
                                 // props[2] script takes priority, and the props[3] event runs
                                 // only when there is no script.
                                 if(target.props[2] > 0 && target.uid < 10000 || target.props[2] > 10000 && target.uid >= 10000) {
                                    ScriptInterpreter.activate(target.props[2]);
                                    break;
                                 }

                                 if(target.props[3] > 0) {
                                    GameState.triggerEvent(target.props[3], entity.uid, -1, -1);
                                 }
                                 break;
                              }
                           } else if(type == 6 && (slot >= Entity.swayOffset || Entity.fromCode(Entity.swayOffset) == 55 || Entity.isBefore(entity, target))) {
                              ObjectGroup.chooseDirection(entity, target);
                              if(target.props[2] > 0 && target.uid < 10000 || target.props[2] > 10000 && target.uid >= 10000) {
                                 ScriptInterpreter.activate(target.props[2]);
                                 break;
                              }

                              if(target.props[3] > 0) {
                                 GameState.triggerEvent(target.props[3], entity.uid, -1, -1);
                              }
                              break;
                           }
                        }
                     }

                     // slowTimer is reset on every idle frame without direction keys, whether or
                     // not an interaction happened.
                     Entity.slowTimer = 0;
                  }
               } else if(Entity.mode == 1) {
                  // Walking: releasing all keys zeroes speedRate and spawnCounter and drops back
                  // to idle. A new heading restarts speedRate, while holding the same heading adds
                  // frameTime to both cooldownA and speedRate.
                  walking = true;
                  if(keys == 0) {
                     Entity.speedRate = 0;
                     Entity.spawnCounter = 0;
                     Entity.updateMode(0, entity);
                  } else {
                     if((Entity.directionMask & keys) == 0) {
                        setKeyMask(keys);
                        Entity.speedRate = 0;
                     } else {
                        Entity.cooldownA += GameState.frameTime;
                        Entity.speedRate += GameState.frameTime;
                     }

                     if(Entity.speedRate >= 100) {
                        Entity.updateMode(1, entity);
                     } else {
                        Entity.updateMode(1, entity);
                     }
                  }
               } else if(Entity.mode == 3) {
                  // In mode 3, sceneCode accumulates frameTime while pushing along the heading.
                  // Once it exceeds 150 the mode changes, to 2 when the heading overlaps
                  // lastDirection and to 1 otherwise, and sceneCode is reset.
                  walking = true;
                  Entity.speedRate = 0;
                  if(keys != 0 && (Entity.directionMask & Entity.lastDirection) != 0) {
                     if((Entity.directionMask & keys) == 0) {
                        // 3332 is 1028|2304 and 13018 is 4242|8776. A key whose combination with
                        // the current heading forms exactly one of these pairs is ignored, while
                        // any other non-overlapping key becomes the new heading.
                        if(((keys | Entity.directionMask) ^ 3332) != 0 && ((keys | Entity.directionMask) ^ 13018) != 0) {
                           setKeyMask(keys);
                           break modeBlock;
                        }
                     } else if((Entity.directionMask & keys) != 0) {
                        if(Entity.sceneCode > 150) {
                           Entity.updateMode(2, entity);
                           Entity.sceneCode = 0;
                           break modeBlock;
                        }

                        Entity.sceneCode += GameState.frameTime;
                     }
                  } else if((Entity.directionMask & keys) != 0) {
                     if(Entity.sceneCode > 150) {
                        Entity.updateMode(1, entity);
                        Entity.sceneCode = 0;
                        break modeBlock;
                     }

                     Entity.sceneCode += GameState.frameTime;
                  }

                  // Mode 3 is refreshed only if none of the branches above changed it. A
                  // stepProgress of 0 returns the entity to idle.
                  if(Entity.mode == 3) {
                     Entity.updateMode(3, entity);
                  }

                  if(Entity.stepProgress == 0) {
                     Entity.updateMode(0, entity);
                  }
               } else if(Entity.mode == 4) {
                  // If the sprite has left rows 71 to 74 for its variant, the entity is returned
                  // to idle. A finished animation sets cooldownA to 1000 before idling.
                  int frame = sprite.frame;
                  if(frame != Entity.spriteTable[71][entity.variant] && frame != Entity.spriteTable[72][entity.variant] && frame != Entity.spriteTable[73][entity.variant] && frame != Entity.spriteTable[74][entity.variant]) {
                     Entity.updateMode(0, entity);
                  }

                  if(sprite.isFinished()) {
                     Entity.cooldownA = 1000;
                     Entity.updateMode(0, entity);
                  } else {
                     Entity.updateMode(4, entity);
                  }
               } else if(Entity.mode == 7) {
                  // Mode 7 is similar with rows 24 to 27, but it ends only once the animation has
                  // finished and the slide toward hudX/hudY is no longer locked; it then sets
                  // ticksLeft to 1000.
                  int frame = sprite.frame;
                  if(frame != Entity.spriteTable[24][entity.variant] && frame != Entity.spriteTable[25][entity.variant] && frame != Entity.spriteTable[26][entity.variant] && frame != Entity.spriteTable[27][entity.variant]) {
                     Entity.updateMode(0, entity);
                  }

                  if(sprite.isFinished() && !Entity.inputLocked) {
                     Entity.ticksLeft = 1000;
                     Entity.updateMode(0, entity);
                  } else {
                     int oldX = entity.worldX;
                     int oldY = entity.worldY;
                     // slide towards the locked target position
                     if(Entity.inputLocked) {
                        // Each axis moves 18432 * frameTime >> 10 units toward the locked target,
                        // and the clamp prevents overshoot. For frameTime 50 that is 900 units,
                        // about 3.5 pixels. The lock clears once both axes match.
                        if(Entity.hudX < entity.worldX) {
                           entity.worldX -= 18432 * GameState.frameTime >> 10;
                           if(entity.worldX < Entity.hudX) {
                              entity.worldX = Entity.hudX;
                           }
                        } else if(Entity.hudX > entity.worldX) {
                           entity.worldX += 18432 * GameState.frameTime >> 10;
                           if(entity.worldX > Entity.hudX) {
                              entity.worldX = Entity.hudX;
                           }
                        }

                        if(Entity.hudY < entity.worldY) {
                           entity.worldY -= 18432 * GameState.frameTime >> 10;
                           if(entity.worldY < Entity.hudY) {
                              entity.worldY = Entity.hudY;
                           }
                        } else if(Entity.hudY > entity.worldY) {
                           entity.worldY += 18432 * GameState.frameTime >> 10;
                           if(entity.worldY > Entity.hudY) {
                              entity.worldY = Entity.hudY;
                           }
                        }

                        if(entity.worldX == Entity.hudX && entity.worldY == Entity.hudY) {
                           Entity.inputLocked = false;
                        }
                     }

                     // Tile tests use the sprite-centre pixel ((worldX + spriteSize/2) >> 8)
                     // divided by 16. A blocked tile 22 pixels to either side pushes the entity
                     // 5632 units (22 pixels) the other way and ends the slide.
                     if(GameController.isBlocked(((entity.worldX + (GameState.spriteSize >> 1) >> 8) - 22) / 16, (entity.worldY + (GameState.spriteSize >> 1) >> 8) / 16)) {
                        entity.worldX += 5632;
                        Entity.inputLocked = false;
                     } else if(GameController.isBlocked(((entity.worldX + (GameState.spriteSize >> 1) >> 8) + 22) / 16, (entity.worldY + (GameState.spriteSize >> 1) >> 8) / 16)) {
                        entity.worldX -= 5632;
                        Entity.inputLocked = false;
                     }

                     // A blocked centre tile, or a screen position within 10 pixels of an edge,
                     // restores the position from the start of this frame's slide. The side probes
                     // then run once more on the result.
                     if(GameController.isBlocked((entity.worldX + (GameState.spriteSize >> 1) >> 8) / 16, (entity.worldY + (GameState.spriteSize >> 1) >> 8) / 16)) {
                        entity.worldX = oldX;
                        entity.worldY = oldY;
                        Entity.inputLocked = false;
                     }

                     // screenX and screenY are read right after this call and depend on it having
                     // refreshed them from the new world position.
                     entity.updateScreenPos();
                     if(entity.screenX > GameState.screenWidth - 10 || entity.screenY > GameState.screenHeight - 10 || entity.screenX < 10 || entity.screenY < 10) {
                        entity.worldX = oldX;
                        entity.worldY = oldY;
                        Entity.inputLocked = false;
                     }

                     if(GameController.isBlocked(((entity.worldX + (GameState.spriteSize >> 1) >> 8) - 22) / 16, (entity.worldY + (GameState.spriteSize >> 1) >> 8) / 16)) {
                        entity.worldX += 5632;
                        Entity.inputLocked = false;
                     }

                     if(GameController.isBlocked(((entity.worldX + (GameState.spriteSize >> 1) >> 8) + 22) / 16, (entity.worldY + (GameState.spriteSize >> 1) >> 8) / 16)) {
                        entity.worldX -= 5632;
                        Entity.inputLocked = false;
                     }

                     Entity.updateMode(7, entity);
                  }
               } else if(Entity.mode == 6) {
                  // Auto-walk toward the pixel target in props[5] and props[6]. Until the tile
                  // matches, it steps along X first and then Y without clamping; inside the target
                  // tile it steps exactly and clamps. Arrival sets mode 0 and paused, and returns
                  // before the general movement code.
                  GameState.moveStarted = false;
                  int tileX = (entity.worldX + (GameState.spriteSize >> 1) >> 8) / 16;
                  int tileY = (entity.worldY + (GameState.spriteSize >> 1) >> 8) / 16;
                  int targetTileX = entity.props[5] / 16;
                  int targetTileY = entity.props[6] / 16;
                  if(Entity.stepProgress <= 0) {
                     Entity.stepProgress = 63;
                  }

                  // The step is in pixels: stepProgress (63 when unset) times frameTime capped at
                  // 75, shifted right by 10, and at least 1. For 63 and 40: 2520 >> 10 = 2 pixels.
                  int step = Math.max(1, Entity.stepProgress * Math.min(75, GameState.frameTime) >> 10);
                  boolean arrived;
                  if(tileX == targetTileX && tileY == targetTileY) {
                     int posX = entity.worldX + (GameState.spriteSize >> 1) >> 8;
                     int posY = entity.worldY + (GameState.spriteSize >> 1) >> 8;
                     int targetX = entity.props[5];
                     int targetY = entity.props[6];
                     if(posX != targetX) {
                        if(posX > targetX) {
                           entity.worldX -= step << 8;
                           if(entity.worldX < targetX << 8) {
                              entity.worldX = targetX << 8;
                           }

                           // Moving in each direction sets the matching heading mask, which the
                           // general movement code below reads as direction.
                           Entity.directionMask = 4242;
                        } else if(posX < targetX) {
                           entity.worldX += step << 8;
                           if(entity.worldX > targetX << 8) {
                              entity.worldX = targetX << 8;
                           }

                           Entity.directionMask = 8776;
                        }
                     } else if(posY != targetY) {
                        if(posY > targetY) {
                           entity.worldY -= step << 8;
                           if(entity.worldY < targetY << 8) {
                              entity.worldY = targetY << 8;
                           }

                           Entity.directionMask = 1028;
                        } else if(posY < targetY) {
                           entity.worldY += step << 8;
                           if(entity.worldY > targetY << 8) {
                              entity.worldY = targetY << 8;
                           }

                           Entity.directionMask = 2304;
                        }
                     }

                     if((entity.worldX + (GameState.spriteSize >> 1) >> 8) == targetX && (entity.worldY + (GameState.spriteSize >> 1) >> 8) == targetY) {
                        Entity.updateMode(0, entity);
                        Entity.paused = true;
                        arrived = true;
                     } else {
                        Entity.updateWalkAnimation(entity.sprite);
                        arrived = false;
                     }
                  } else {
                     if(tileX != targetTileX) {
                        if(targetTileX < tileX) {
                           entity.worldX -= step << 8;
                           Entity.directionMask = 4242;
                        } else {
                           entity.worldX += step << 8;
                           Entity.directionMask = 8776;
                        }
                     } else if(targetTileY < tileY) {
                        entity.worldY -= step << 8;
                        Entity.directionMask = 1028;
                     } else {
                        entity.worldY += step << 8;
                        Entity.directionMask = 2304;
                     }

                     Entity.updateWalkAnimation(entity.sprite);
                     arrived = false;
                  }

                  if(arrived) {
                     return;
                  }
               }
            }

            // Only modes 1 and 3 set walking. A non-negative lastCoord then scales the percentage,
            // so for lastCoord 50 the 110 becomes 55.
            if(walking && Entity.lastCoord >= 0) {
               Entity.moveSpeed = Entity.moveSpeed * Entity.lastCoord / 100;
            }

            int direction = Entity.directionMask;
            // In edit mode the entity is never moved, and the update ends here.
            if(!GameState.editMode) {
               int speed = Entity.stepProgress;
               int frameStep = Math.min(75, GameState.frameTime);
               // In mode 3, moving in a heading that shares no bit with lastDirection runs at a
               // quarter of stepProgress.
               if(Entity.mode == 3 && (Entity.directionMask & Entity.lastDirection) == 0) {
                  speed >>= 2;
               }

               // locked is cleared every frame and set by any chunk that falls back to diagonal
               // sliding.
               Entity.locked = false;
               // Total distance in world units. For speed 63, a frame step of 40 and moveSpeed
               // 110, 63*40*110/100 = 2772, moved as chunks of 2048 and 724.
               int remaining = speed * frameStep * Entity.moveSpeed / 100;
               boolean firstStep = true;

               // move in chunks of at most 2048, sliding diagonally around corners
               int chunk;
               // Each chunk commits a new position and then calls ObjectGroup.canMove. When that
               // returns true, the snaps are applied and the method returns, dropping any
               // remaining distance; firstStep is true only for the first chunk.
               for(; remaining > 0; remaining -= chunk) {
                  boolean snapX = false;
                  boolean snapY = false;
                  int snapTileX = entity.worldX + (GameState.spriteSize >> 1) >> 8;
                  int snapTileY = entity.worldY + (GameState.spriteSize >> 1) >> 8;
                  int newX = entity.worldX;
                  int newY = entity.worldY;
                  chunk = remaining > 2048?2048:remaining;
                  // 71/100 is close to 1/√2, so a slid chunk covers about the same distance as a
                  // straight one: 2048 gives 1454 on each axis.
                  int diagonal = chunk * 71 / 100;
                  // 1028 lowers worldY and 2304 raises it. If none of the listed hasExit codes
                  // hold, the whole chunk is moved straight. Otherwise each axis of the diagonal
                  // is applied only if the tile diagonal plus maxLevel pixels ahead is free.
                  if(direction == 1028) {
                     if(!GameState.hasExit(7) && !GameState.hasExit(3) && !GameState.hasExit(10)) {
                        if(!GameState.hasExit(9) && !GameState.hasExit(4) && !GameState.hasExit(12)) {
                           newY -= chunk;
                           // Snapping puts the centre on pixel maxLevel + 1 within its current
                           // tile. At pixel 40 with maxLevel 4: 40/16 = 2, 2 << 4 = 32, and 32 + 5
                           // = 37.
                           snapTileY = (snapTileY / 16 << 4) + Entity.maxLevel + 1;
                           snapY = true;
                        } else {
                           Entity.locked = true;
                           if(!GameController.isBlocked((entity.worldX + (GameState.spriteSize >> 1) >> 8) / 16, (entity.worldY - (diagonal + (Entity.maxLevel << 8)) + (GameState.spriteSize >> 1) >> 8) / 16)) {
                              newY -= diagonal;
                           }

                           if(!GameController.isBlocked((entity.worldX + (diagonal + (Entity.maxLevel << 8)) + (GameState.spriteSize >> 1) >> 8) / 16, (entity.worldY + (GameState.spriteSize >> 1) >> 8) / 16)) {
                              newX += diagonal;
                           }
                        }
                     } else {
                        Entity.locked = true;
                        if(!GameController.isBlocked((entity.worldX + (GameState.spriteSize >> 1) >> 8) / 16, (entity.worldY - (diagonal + (Entity.maxLevel << 8)) + (GameState.spriteSize >> 1) >> 8) / 16)) {
                           newY -= diagonal;
                        }

                        if(!GameController.isBlocked((entity.worldX - (diagonal + (Entity.maxLevel << 8)) + (GameState.spriteSize >> 1) >> 8) / 16, (entity.worldY + (GameState.spriteSize >> 1) >> 8) / 16)) {
                           newX -= diagonal;
                        }
                     }
                  } else if(direction == 2304) {
                     if(!GameState.hasExit(15) && !GameState.hasExit(4) && !GameState.hasExit(12)) {
                        if(!GameState.hasExit(13) && !GameState.hasExit(3) && !GameState.hasExit(10)) {
                           newY += chunk;
                           snapTileY = (snapTileY / 16 << 4) + Entity.maxLevel + 1;
                           snapY = true;
                        } else {
                           Entity.locked = true;
                           if(!GameController.isBlocked((entity.worldX + (GameState.spriteSize >> 1) >> 8) / 16, (entity.worldY + (diagonal + (Entity.maxLevel << 8)) + (GameState.spriteSize >> 1) >> 8) / 16)) {
                              newY += diagonal;
                           }

                           if(!GameController.isBlocked((entity.worldX - (diagonal + (Entity.maxLevel << 8)) + (GameState.spriteSize >> 1) >> 8) / 16, (entity.worldY + (GameState.spriteSize >> 1) >> 8) / 16)) {
                              newX -= diagonal;
                           }
                        }
                     } else {
                        Entity.locked = true;
                        if(!GameController.isBlocked((entity.worldX + (GameState.spriteSize >> 1) >> 8) / 16, (entity.worldY + (diagonal + (Entity.maxLevel << 8)) + (GameState.spriteSize >> 1) >> 8) / 16)) {
                           newY += diagonal;
                        }

                        if(!GameController.isBlocked((entity.worldX + (diagonal + (Entity.maxLevel << 8)) + (GameState.spriteSize >> 1) >> 8) / 16, (entity.worldY + (GameState.spriteSize >> 1) >> 8) / 16)) {
                           newX += diagonal;
                        }
                     }
                  } else if(direction == 4242) {
                     // 4242 lowers worldX and 8776 raises it, with the same structure as the
                     // vertical case: a straight move with X snapping, or a guarded diagonal slide
                     // with locked set.
                     if(!GameState.hasExit(7) && !GameState.hasExit(1) && !GameState.hasExit(8)) {
                        if(!GameState.hasExit(13) && !GameState.hasExit(2) && !GameState.hasExit(14)) {
                           newX -= chunk;
                           snapX = true;
                        } else {
                           Entity.locked = true;
                           if(!GameController.isBlocked((entity.worldX + (GameState.spriteSize >> 1) >> 8) / 16, (entity.worldY + (diagonal + (Entity.maxLevel << 8)) + (GameState.spriteSize >> 1) >> 8) / 16)) {
                              newY += diagonal;
                           }

                           if(!GameController.isBlocked((entity.worldX - (diagonal + (Entity.maxLevel << 8)) + (GameState.spriteSize >> 1) >> 8) / 16, (entity.worldY + (GameState.spriteSize >> 1) >> 8) / 16)) {
                              newX -= diagonal;
                           }
                        }
                     } else {
                        Entity.locked = true;
                        if(!GameController.isBlocked((entity.worldX + (GameState.spriteSize >> 1) >> 8) / 16, (entity.worldY - (diagonal + (Entity.maxLevel << 8)) + (GameState.spriteSize >> 1) >> 8) / 16)) {
                           newY -= diagonal;
                        }

                        if(!GameController.isBlocked((entity.worldX - (diagonal + (Entity.maxLevel << 8)) + (GameState.spriteSize >> 1) >> 8) / 16, (entity.worldY + (GameState.spriteSize >> 1) >> 8) / 16)) {
                           newX -= diagonal;
                        }
                     }

                     if((Entity.directionMask & 3332) == 0) {
                        snapTileX = (snapTileX / 16 << 4) + Entity.maxLevel + 1;
                     }
                  } else if(direction == 8776) {
                     if(!GameState.hasExit(9) && !GameState.hasExit(1) && !GameState.hasExit(8)) {
                        if(!GameState.hasExit(15) && !GameState.hasExit(2) && !GameState.hasExit(14)) {
                           newX += chunk;
                           snapX = true;
                        } else {
                           Entity.locked = true;
                           if(!GameController.isBlocked((entity.worldX + (GameState.spriteSize >> 1) >> 8) / 16, (entity.worldY + (diagonal + (Entity.maxLevel << 8)) + (GameState.spriteSize >> 1) >> 8) / 16)) {
                              newY += diagonal;
                           }

                           if(!GameController.isBlocked((entity.worldX + (diagonal + (Entity.maxLevel << 8)) + (GameState.spriteSize >> 1) >> 8) / 16, (entity.worldY + (GameState.spriteSize >> 1) >> 8) / 16)) {
                              newX += diagonal;
                           }
                        }
                     } else {
                        Entity.locked = true;
                        if(!GameController.isBlocked((entity.worldX + (GameState.spriteSize >> 1) >> 8) / 16, (entity.worldY - (diagonal + (Entity.maxLevel << 8)) + (GameState.spriteSize >> 1) >> 8) / 16)) {
                           newY -= diagonal;
                        }

                        if(!GameController.isBlocked((entity.worldX + (diagonal + (Entity.maxLevel << 8)) + (GameState.spriteSize >> 1) >> 8) / 16, (entity.worldY + (GameState.spriteSize >> 1) >> 8) / 16)) {
                           newX += diagonal;
                        }
                     }

                     if((Entity.directionMask & 3332) == 0) {
                        snapTileX = (snapTileX / 16 << 4) + Entity.maxLevel + 1;
                     }
                  }

                  // Both coordinates are committed before the wall probing and canMove see them.
                  entity.worldY = newY;
                  entity.worldX = newX;
                  if(Entity.mode == 3) {
                     // The saved values are the position after the chunk, so a revert below undoes
                     // only the sideways push toward lastDirection.
                     int savedX = entity.worldX;
                     int savedY = entity.worldY;
                     if(direction != 2304 && direction != 1028) {
                        if(direction == 8776 || direction == 4242) {
                           if((Entity.lastDirection & 1028) != 0) {
                              entity.worldY -= chunk;
                           }

                           if((Entity.lastDirection & 2304) != 0) {
                              entity.worldY += chunk;
                           }
                        }
                     } else {
                        if((Entity.lastDirection & 8776) != 0) {
                           entity.worldX += chunk;
                        }

                        if((Entity.lastDirection & 4242) != 0) {
                           entity.worldX -= chunk;
                        }
                     }

                     // probe the tiles along the wall being pushed against
                     int wall = Entity.lastDirection;
                     int reach = Entity.maxLevel;
                     int spreadX = 0;
                     int spreadY = 0;
                     int probeX = entity.worldX + (GameState.spriteSize >> 1) >> 8;
                     int probeY = entity.worldY + (GameState.spriteSize >> 1) >> 8;
                     // For a wall along the Y-facing masks (3332), the probe is moved reach pixels
                     // toward the wall and spread along X; for the X-facing masks (13018), the
                     // same is done on the other axis. The spread is maxLevel minus the
                     // half-sprite-plus-Step.size pixel width.
                     if((wall & 3332) != 0) {
                        spreadX = Entity.maxLevel - (Step.size + (GameState.spriteSize >> 1) >> 8);
                        if((wall & 1028) != 0) {
                           probeY -= reach;
                        } else {
                           probeY += reach - 1;
                        }
                     } else if((wall & 13018) != 0) {
                        spreadY = Entity.maxLevel - (Step.size + (GameState.spriteSize >> 1) >> 8);
                        if((wall & 8776) != 0) {
                           probeX += reach - 1;
                        } else {
                           probeX -= reach;
                        }
                     }

                     // If any probed tile is blocked, the sideways push is undone, leaving only
                     // the forward move of this chunk.
                     if(GameController.isBlocked(probeX / 16, probeY / 16) || GameController.isBlocked((probeX + spreadX) / 16, (probeY + spreadY) / 16) || GameController.isBlocked((probeX - spreadX) / 16, (probeY - spreadY) / 16) || GameController.isBlocked((probeX + spreadX) / 16, (probeY - spreadY) / 16) || GameController.isBlocked((probeX - spreadX) / 16, (probeY - spreadY) / 16)) {
                        entity.worldX = savedX;
                        entity.worldY = savedY;
                     }
                  }

                  if(ObjectGroup.canMove(entity, direction, false, firstStep)) {
                     if(snapX) {
                        entity.worldX = snapTileX << 8;
                     }

                     if(snapY) {
                        entity.worldY = snapTileY << 8;
                     }

                     return;
                  }

                  firstStep = false;
               }

               return;
            }

            return;
         }

         // For type 2 in scene 0, setTileBlocked is called with 1 before the behaviour and with 0
         // afterwards, but only while the entity stays active and props[24] is not 3. The early
         // return for attached entities skips the second call.
         if(entity.typeId == 2) {
            if(GameState.sceneType == 0) {
               ScriptInterpreter.setTileBlocked(entity, 1);
            }

            // An entity with props[34] set follows the entity with that id, offset by props[35]
            // pixels in X and props[36]+props[37] in Y. It skips all behaviour even when the
            // parent is not found.
            if(entity.props[34] != -1) {
               Entity parent;
               if((parent = findObjectById(entity.props[34])) != null) {
                  entity.worldX = parent.worldX + (entity.props[35] << 8);
                  entity.worldY = parent.worldY + (entity.props[36] << 8) + (entity.props[37] << 8);
               }

               return;
            }

            behavior: {
               // The behaviour is suspended while scene 1 focuses on this entity.
               if(GameState.sceneType != 1 || GameState.focusId != entity.uid) {
                  // With props[25] set, the entity is active only while the player's props[8] is
                  // positive.
                  if(entity.props[25] > 0) {
                     if(GameState.player.props[8] > 0) {
                        entity.inactive = false;
                     } else {
                        entity.inactive = true;
                     }
                  }

                  // props[9] selects the behaviour: 0 idle with animation handling, 1 or 2
                  // moveEntity, 3 patrol route, 4 followRoute, 5 waiting on a cooldown, 7 a shared
                  // countdown. Other values do nothing.
                  if(entity.props[9] == 0) {
                     // With props[24] at 4, a finished row-131 animation switches to row
                     // props[12]. A finished row 132 clears props[24] and deactivates the entity,
                     // and a heading that differs from props[30] starts row 132.
                     if(entity.props[24] == 4) {
                        if(entity.sprite.frame == Entity.spriteTable[131][entity.variant] && entity.sprite.isFinished()) {
                           entity.playAnim(Entity.spriteTable[0 + entity.props[12]][entity.variant], -1);
                        }

                        if(entity.sprite.frame == Entity.spriteTable[132][entity.variant] && entity.sprite.isFinished()) {
                           entity.props[24] = 0;
                           entity.inactive = true;
                           break behavior;
                        }

                        if(entity.props[30] != Entity.directionMask) {
                           entity.playAnim(Entity.spriteTable[132][entity.variant], 1);
                           break behavior;
                        }
                     }

                     if(entity.props[13] == 1) {
                        entity.sprite.setFrame(Entity.spriteTable[entity.props[0]][entity.variant], -1);
                        entity.props[13] = 0;
                     }
                  } else if(entity.props[9] != 1 && entity.props[9] != 2) {
                     if(entity.props[9] == 3) {
                        // advance to the next waypoint of the patrol route
                        if(entity.props[16] <= 0) {
                           // props[16] is the wait before the next waypoint. The route entity (id
                           // props[15], list 1) holds up to four waypoints of four props each, x
                           // at 4k and y at 4k+1. Index 4 or an x of -1 ends the route: it wraps
                           // to 0 if route.props[16] is non-zero, else goes to animation state 0.
                           // For index 2, props 8 and 9 are read.
                           entity.props[16] = 0;
                           Entity route = Entity.findEntity(entity.props[15], 1);
                           entity.props[14]++;
                           if(route == null || entity.props[14] >= 4 || route.props[0 + 4 * entity.props[14]] == -1) {
                              if(route == null || route.props[16] == 0) {
                                 EntityAi.setAnimState(entity, 0);
                                 break behavior;
                              }

                              entity.props[14] = 0;
                           }

                           entity.props[10] = route.props[0 + 4 * entity.props[14]];
                           entity.props[11] = route.props[1 + 4 * entity.props[14]];
                           // route.props[17 + k] equal to 1 selects animation state 2 with
                           // props[23] set to 125; otherwise state 1 is used.
                           if(route.props[17 + entity.props[14]] == 1) {
                              entity.props[23] = 125;
                              EntityAi.setAnimState(entity, 2);
                           } else {
                              EntityAi.setAnimState(entity, 1);
                           }
                        }

                        // The wait shrinks by frameTime every frame, including the frame on which
                        // it was just reset.
                        entity.props[16] -= GameState.frameTime;
                     } else if(entity.props[9] == 4) {
                        EntityMover.followRoute(entity);
                     } else if(entity.props[9] == 5) {
                        if(!EntityMover.isOnCooldown(entity)) {
                           EntityAi.setAnimState(entity, 1);
                        }
                     } else if(entity.props[9] == 7 && (Entity.questCount -= GameState.frameTime) <= 0) {
                        EntityAi.setAnimState(entity, 1);
                     }
                  } else {
                     EntityMover.moveEntity(entity);
                  }
               }
            }

            if(GameState.sceneType == 0 && !entity.inactive && entity.props[24] != 3) {
               ScriptInterpreter.setTileBlocked(entity, 0);
               return;
            }
         } else if(entity.typeId != 9) {
            // Type 10 uses the same tile bracketing as type 2, here skipping the second call when
            // props[5] is 4. Type 9 has no branch past the shared steps.
            if(entity.typeId == 10) {
               if(GameState.sceneType == 0) {
                  ScriptInterpreter.setTileBlocked(entity, 1);
               }

               if(GameState.sceneType != 1 || GameState.focusId != entity.uid) {
                  EntityAi.tickBehavior(entity);
               }

               if(GameState.sceneType == 0 && !entity.inactive && entity.props[5] != 4) {
                  ScriptInterpreter.setTileBlocked(entity, 0);
                  return;
               }
            } else {
               // The marker is shown only in scene 0, with a valid level index, and when column 5
               // of that level's data is not 1.
               if(entity.typeId == 25) {
                  if(GameState.sceneType != 0) {
                     entity.inactive = true;
                  } else if(GameState.levelIndex < 0) {
                     entity.inactive = true;
                  } else if(GameState.levelData[GameState.levelIndex][5] == 1) {
                     entity.inactive = true;
                  } else {
                     entity.inactive = false;
                  }

                  if(entity.inactive) {
                     return;
                  }

                  if(entity.overlay != null) {
                     entity.overlay.advance(GameState.frameTime);
                  }

                  int dx = entity.screenX - GameState.player.screenX < 0?-(entity.screenX - GameState.player.screenX):entity.screenX - GameState.player.screenX;
                  int dy = entity.screenY - GameState.player.screenY < 0?-(entity.screenY - GameState.player.screenY):entity.screenY - GameState.player.screenY;
                  // blink while the player stands close
                  if(dx < 40 && dy < 40) {
                     // Near the player, the overlay blinks. While it is shown, timeLimit falls
                     // from 150 to 0; while hidden, it climbs back above 150. Each phase lasts 150
                     // frameTime units, and moving away resets it to shown at 150.
                     if(Entity.showOverlay) {
                        if((Entity.timeLimit -= GameState.frameTime) < 0) {
                           Entity.timeLimit = 0;
                           Entity.showOverlay = false;
                        }
                     } else if((Entity.timeLimit += GameState.frameTime) > 150) {
                        Entity.timeLimit = 150;
                        Entity.showOverlay = true;
                     }
                  } else {
                     Entity.timeLimit = 150;
                     Entity.showOverlay = true;
                  }

                  // Takes the first of five entries whose column (2, 6, 9, 12 or 15) is
                  // non-negative and places the marker at the pixel pair in columns 18+2i and
                  // 19+2i. For i = 2, column 9 is tested and columns 22 and 23 are read. If no
                  // entry matches, the position is kept.
                  for(int i = 0; i < 5; ++i) {
                     int column = 2;
                     if(i > 0) {
                        column = 6 + 3 * (i - 1);
                     }

                     if(GameState.levelData[GameState.levelIndex][column] >= 0) {
                        entity.worldX = GameState.levelData[GameState.levelIndex][18 + (i << 1)] << 8;
                        entity.worldY = GameState.levelData[GameState.levelIndex][18 + (i << 1) + 1] << 8;
                        break;
                     }
                  }

                  entity.updateScreenPos();
                  // Close to the player (inside the central screen box or within 150 pixels), the
                  // marker shows frame 21 in list 1. Otherwise it shows one of frames 22 to 29 by
                  // side, clamped to screen bounds, in list 2.
                  if(entity.screenX > 90 && entity.screenX < 150 && entity.screenY > 100 && entity.screenY < 220 || ObjectGroup.approxDistance(GameState.player.worldX >> 8, GameState.player.worldY >> 8, entity.worldX >> 8, entity.worldY >> 8) <= 150) {
                     entity.sprite.setFrame(21, -1);
                     // linkObject overwrites the links without removing, so the entity is unlinked
                     // first, and the move happens only when the list actually changes.
                     if(entity.wayIndex != 1) {
                        unlinkObject(entity);
                        linkObject(entity, 1);
                     }
                  } else if(GameState.player != null) {
                     if(entity.screenX > 10 && entity.screenX < 230) {
                        if(entity.screenY < GameState.player.screenY) {
                           entity.sprite.setFrame(22, -1);
                        } else {
                           entity.sprite.setFrame(26, -1);
                        }
                     } else if(entity.screenY > 70 && entity.screenY < 270) {
                        if(entity.screenX > GameState.player.screenX) {
                           entity.sprite.setFrame(24, -1);
                        } else {
                           entity.sprite.setFrame(28, -1);
                        }
                     } else if(entity.screenX > GameState.player.screenX) {
                        if(entity.screenY < GameState.player.screenY) {
                           entity.sprite.setFrame(23, -1);
                        } else {
                           entity.sprite.setFrame(25, -1);
                        }
                     } else if(entity.screenY < GameState.player.screenY) {
                        entity.sprite.setFrame(29, -1);
                     } else {
                        entity.sprite.setFrame(27, -1);
                     }

                     // Clamping changes only the screen position copied into the sprite below;
                     // worldX and worldY keep the level coordinates.
                     if(entity.screenX < 10) {
                        entity.screenX = 10;
                     } else if(entity.screenX > 230) {
                        entity.screenX = 230;
                     }

                     if(entity.screenY < 70) {
                        entity.screenY = 70;
                     } else if(entity.screenY > 270) {
                        entity.screenY = 270;
                     }

                     if(entity.screenX < 53 && entity.screenY > 268) {
                        entity.screenY = 268;
                     }

                     if(entity.wayIndex != 2) {
                        unlinkObject(entity);
                        linkObject(entity, 2);
                     }
                  }

                  Entity.interacting = false;
                  entity.sprite.x = entity.screenX;
                  entity.sprite.y = entity.screenY;
                  return;
               }

               // Moves the entity whose id is props[0]. The interpolated result from this entity's
               // position, props[1..2] and a per-mille progress is written to the target, with its
               // collision flags turned off during the move. A missing target stops the timer from
               // advancing.
               if(entity.typeId == 70) {
                  Entity target;
                  if((target = findObjectById(entity.props[0])) == null) {
                     return;
                  }

                  GameController.setCollisionFlags(target, false);
                  if(entity.props[4] == 0) {
                     target.worldX = entity.props[1];
                     target.worldY = entity.props[2];
                  }

                  int[] position = new int[2];
                  // progress = props[3] * 1000 / props[4], capped at 1000; for 250 of 1000 that
                  // gives 250. A zero duration snaps the target to props[1], props[2] and uses
                  // 1000, which also avoids dividing by zero.
                  int progress = entity.props[4] == 0?1000:Math.min(1000, entity.props[3] * 1000 / entity.props[4]);
                  ScriptInterpreter.interpolate(position, entity.worldX, entity.worldY, entity.props[1], entity.props[2], progress);
                  target.worldX = position[0];
                  target.worldY = position[1];
                  GameController.setCollisionFlags(target, true);
                  // Completion is checked after placement, so the entity unlinks itself on the
                  // first frame after elapsed time exceeds the duration.
                  if(entity.props[3] > entity.props[4]) {
                     unlinkObject(entity);
                     return;
                  }

                  entity.props[3] += GameState.frameTime;
               }
            }
         }
      }
   }

   /**
    * Sets the heading mask that the movement code reads as direction.
    */
   static void setKeyMask(int mask) {
      Entity.directionMask = mask;
   }

   /**
    * Empties lists 0 to 3 and keeps lists 4, 5 and 6 intact.
    */
   static void clearLists() {
      for(int list = 0; list < 7; ++list) {
         if(list != 4 && list != 5 && list != 6) {
            clearList(list);
         }
      }

   }

   /**
    * Inserts into a list kept in ascending packedPosition order, caching the entity's own key in
    * tempFlags. The loop stops at the first entry whose key is not smaller, so the new entity goes
    * before equal keys. The entity must not already be linked; entities that move later are not
    * re-sorted by this method.
    */
   static void linkObject(Entity entity, int list) {
      entity.wayIndex = list;
      entity.tempFlags = entity.packedPosition();
      Entity previous = null;

      // keep each list sorted by packed position
      Entity next;
      for(next = Entity.entitySlots[list]; next != null && entity.tempFlags > next.packedPosition(); next = next.nextEntity) {
         previous = next;
      }

      entity.prevEntity = previous;
      entity.nextEntity = next;
      if(previous == null) {
         Entity.entitySlots[list] = entity;
      } else {
         previous.nextEntity = entity;
      }

      if(next != null) {
         next.prevEntity = entity;
      }

   }

   /**
    * For each list: when rebuildRequested is set, pathCount is reset, layers are cleared for each
    * -10 entity, and type-6 entities with props[5] at 0 are updated once with flag bit 4 set.
    * Every entity is then updated in order.
    */
   static void updateAllLists() {
      for(int list = 0; list < 7; ++list) {
         Entity current = Entity.entitySlots[list];
         if(GameState.rebuildRequested) {
            Entity.pathCount = 0;

            for(; current != null; current = current.nextEntity) {
               if(current.typeId == -10) {
                  for(int layer = 0; layer < GameState.slotSizes[GameState.currentSlot]; ++layer) {
                     Sprite.clearLayer(null, 0, 0, layer);
                  }
               }

               if(current.typeId == 6 && current.props[5] == 0) {
                  current.flags |= 4;
                  current.update();
                  current.flags &= ~4;
               }
            }
         }

         Entity next;
         for(Entity item = Entity.entitySlots[list]; item != null; item = next) {
            // next is read before update, so an entity may unlink itself. One relinked into a
            // higher-numbered list is updated again when that list is walked.
            next = item.nextEntity;
            if(item.typeId == -11) {
               for(int layer = 0; layer < GameState.slotSizes[GameState.currentSlot]; ++layer) {
                  Sprite.clearLayer(null, 0, 0, layer);
               }
            }

            item.update();
         }
      }

   }

   /**
    * Id -2 always means the player. Otherwise lists 0 to 6 are searched in order, returning the
    * first match or null.
    */
   static Entity findObjectById(int id) {
      if(id == -2) {
         return GameState.player;
      } else {
         for(int list = 0; list < 7; ++list) {
            Entity found;
            if((found = Entity.findEntity(id, list)) != null) {
               return found;
            }
         }

         return null;
      }
   }

   /**
    * Unlinking the head always promotes its successor, so the loop ends when the list is empty,
    * with every former member reset to wayIndex -1.
    */
   static void clearList(int list) {
      while(Entity.entitySlots[list] != null) {
         unlinkObject(Entity.entitySlots[list]);
      }

   }
}
