/*
 * Runs the game's bytecode scripts and holds the engine code around them: scene changes, actor
 * placement, collision marking, game reset, and the slot and main menu handlers. Scripts live in
 * GameState.scriptBytes; each command is an opcode byte, a count byte giving the number of 16-bit
 * arguments, then those arguments, read with readShort from offset 2. runScript executes every
 * command whose opcode is below 150 or at least 200 straight away, and op 114 calls another script
 * by pushing a packed return frame that popCallFrame later restores. The first command in 150..199
 * ends the loop, is executed once, and leaves the script paused. startScript, trackActor and
 * dispatchEvent are the ways into a script, and the menu handlers take event codes 0 (enter), 1
 * (update), 2 (draw) and 4 or 5.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Script/event engine: opcode interpreter, event dispatch, value utilities.
 */
public final class ScriptEngine {

	/**
	 * Applies a scene or map change requested by op 123. The thread sleeps for half a second
	 * first. targetScene is stored biased by 19 in aliveCount, so scene 3 becomes 22. If
	 * targetScene is -1 or names the scene already in aliveCount, only the map can change: a new
	 * map raises flags, saves and enters stage 4, while the same map with no fade running starts a
	 * 6-tick fade. A different scene restarts timers, tracks and music, clears the connection, and
	 * enters stage 4. A targetMap of -1 keeps the current characterIndex.
	 */
	static void changeScene(int targetMap, int targetScroll, int arg2, int targetScene) {
		try {
			// Any exception from the sleep, an interrupt included, is swallowed and the scene
			// change goes on.
			Thread.sleep(500L);
		} catch (Exception e) {
		}
		Actor.pathCursor = targetScroll;
		Actor.sortKeyCache = arg2;
		// These three resets run on every path, so a pending focus or deferred-save flag from the
		// previous scene never carries over. The branches below raise pendingStateLoad, and
		// tinyState as well on a scene change, again for runScript's deferred save.
		GameState.pendingFocus = -1;
		GameState.tinyState = false;
		GameState.pendingStateLoad = false;
		if (targetScene == -1 || GameState.aliveCount == targetScene + 19) {
			// Example: targetScene -1 with characterIndex 4 and targetMap 6 takes this branch,
			// sets characterIndex to 6 and saves. With targetMap 4 it takes the fade branch
			// instead, but only when fadeState is -1.
			if (GameState.characterIndex != targetMap) {
				GameState.flagAk = true;
				GameState.pendingStateLoad = true;
				GameState.characterIndex = targetMap;
				GameState.flagMenu = true;
				GameState.activeIndices = GameState.fixedTable2;
				GameState.frameCounter2 = 14;
				GameState.isLeaderboard = true;
				Actor.focusId = -1;
				// isLeaderboard is raised before saveGame and isWon after it. Op 132 and the
				// deferred save at the end of runScript use the same bracketing.
				GameLogic.saveGame();
				GameState.isWon = true;
				GameState.resetPending = true;
				GameState.setStage(4);
			} else if (GameState.characterIndex == targetMap && GameState.fadeState == -1) {
				GameState.fadeState = 0;
				GameState.fadeTicks = 6;
			}
		} else {
			if (targetMap != -1) {
				GameState.characterIndex = targetMap;
			}
			// Example: targetScene 1 stores 20. resetGame later reads this value to choose the
			// sound flag: above 20 turns sound on, exactly 20 leaves it, and below 20 turns it
			// off.
			GameState.aliveCount = targetScene + 19;
			LevelRenderer.clearTimers();
			GameStateController.resetTracks();
			GameState.stopMusic();
			GameState.cameraOffset = 0;
			GameState.hasConnection = false;
			GameState.connectionId = -1;
			Actor.focusId = -1;
			GameState.tinyState = true;
			GameState.pendingStateLoad = true;
			GameState.flagAk = false;
			GameState.isLeaderboard = true;
			GameLogic.saveGame();
			GameState.isWon = true;
			GameState.activeIndices = GameState.fixedTable2;
			GameState.frameCounter2 = 14;
			GameState.setStage(4);
		}
	}

	/**
	 * Restores the caller after a called script has run out of commands. Each long in
	 * fileTimestamps packs the resume byte position in its upper 32 bits, the remaining command
	 * count in bits 16..31, and the script id in bits 0..15. The loop keeps popping while the
	 * restored count is 0, so a frame saved by a call that was its script's last command is
	 * skipped. Example: frames A (2 left) and B (0 left) on top: popping B gives 0, so A is popped
	 * too and execution resumes with 2 commands. With no frames left the count stays 0.
	 */
	static void popCallFrame() {
		while (GameState.cacheIndex >= 0 && GameState.remainingCommands == 0) {
			GameState.scriptPos = (int) (GameState.fileTimestamps[GameState.cacheIndex] >> 32);
			GameState.remainingCommands = (int) (GameState.fileTimestamps[GameState.cacheIndex] >> 16 & 0xffffL);
			GameState.scriptId = (int) (GameState.fileTimestamps[GameState.cacheIndex] & 0xffffL);
			GameState.cacheIndex--;
		}
	}

	/**
	 * Runs the current script from scriptPos until it finishes, pauses on a waiting command, or
	 * hits op 123 or 134. Returns true when the script finished or a scene change ran. Returns
	 * false when it paused on a command in 150..199 or stopped at op 134. scriptPos,
	 * remainingCommands, scriptId and cacheIndex must already describe a valid script, as
	 * startScript or a restored frame sets them. The first opcode byte is read even if no commands
	 * remain.
	 */
	static boolean runScript() {
		int op = GameState.scriptBytes[GameState.scriptPos] & 0xff;
		boolean result = false;
		Actor actor;
		// Commands with opcodes 150..199 never run inside this loop. Reaching one ends the loop,
		// and the block after it executes that one command.
		while (GameState.remainingCommands > 0 && (op >= 200 || op < 150)) {
			int arg0, arg1, arg2, arg3, arg4;
			// The direction argument indexes dirAnimTable by the actor's facing for player-type
			// (1) and type-2 actors, except resource ids 5 and 3. For every other actor it is used
			// directly as an animation index. frameSelect goes through as the second setAnim
			// argument. Type 1 then clears state[18] and updates the heading mask. Type 2 clears
			// state[41], and when frameSelect is -1 it also stores the direction in state[0].
			if (op == 110) {
				// set animation
				short actorId = GameState.readShort(GameState.scriptBytes, GameState.scriptPos + 2);
				short direction = GameState.readShort(GameState.scriptBytes, GameState.scriptPos + 2 + 2);
				short frameSelect = GameState.readShort(GameState.scriptBytes, GameState.scriptPos + 2 + 4);
				if ((actor = SpriteQueue.findByKey(actorId)) != null && actor.sprite != null) {
					if ((actor.type == 2 || actor.type == 1)
							&& actor.resourceId != 5
							&& actor.resourceId != 3) {
						actor.sprite.setAnim(Actor.dirAnimTable[direction][actor.facing], frameSelect);
						if (actor.type == 1) {
							actor.state[18] = -1;
							Actor.setHeadingMask(direction);
						} else if (actor.type == 2) {
							actor.state[41] = -1;
							if (frameSelect == -1) {
								actor.state[0] = direction;
							}
						}
					} else {
						actor.sprite.setAnim(direction, frameSelect);
					}
				}
			} else if (op == 111) {
				// set hidden flag
				short actorId = GameState.readShort(GameState.scriptBytes, GameState.scriptPos + 2);
				short arg1h = GameState.readShort(GameState.scriptBytes, GameState.scriptPos + 2 + 2);
				if ((actor = SpriteQueue.findByKey(actorId)) != null) {
					// Only the value 1 hides the actor; 0, -1 and any other value make it visible.
					actor.hidden = arg1h == 1;
				}
			} else if (op == 112) {
				// actorId indexes GameState.actorTable directly rather than going through findByKey,
				// and only negative ids are filtered out.
				short actorId = GameState.readShort(GameState.scriptBytes, GameState.scriptPos + 2);
				short value = GameState.readShort(GameState.scriptBytes, GameState.scriptPos + 2 + 2);
				// A negative value is ignored as well. Only kinds 52, 53 and 61 are written, each
				// into a different state index; other kinds are left unchanged.
				if (actorId >= 0 && value >= 0) {
					int kind;
					if ((kind = GameState.actorTable[actorId].type) == 52) {
						GameState.actorTable[actorId].state[3] = value;
					} else if (kind == 53) {
						GameState.actorTable[actorId].state[6] = value;
					} else if (kind == 61) {
						GameState.actorTable[actorId].state[4] = value;
					}
				}
			} else if (op == 113) {
				short actorId = GameState.readShort(GameState.scriptBytes, GameState.scriptPos + 2);
				short state = GameState.readShort(GameState.scriptBytes, GameState.scriptPos + 2 + 2);
				// Most kinds take the value in state[0]. Kind 53 instead arms its timer when the
				// value is 1 and otherwise stores it in state[4]. Kind 59 also marks (1) or
				// unmarks (any other value) its area with LevelRenderer.markArea.
				if (actorId >= 0) {
					int kind;
					if ((kind = GameState.actorTable[actorId].type) == 52) {
						GameState.actorTable[actorId].state[0] = state;
					} else if (kind == 55) {
						GameState.actorTable[actorId].state[0] = state;
					} else if (kind == 56) {
						GameState.actorTable[actorId].state[0] = state;
					} else if (kind == 61) {
						GameState.actorTable[actorId].state[0] = state;
					} else if (kind == 62) {
						GameState.actorTable[actorId].state[0] = state;
					} else if (kind == 53) {
						if (state == 1) {
							Actor.armTimer(GameState.actorTable[actorId]);
						} else {
							GameState.actorTable[actorId].state[4] = state;
						}
					} else if (kind == 59) {
						GameState.actorTable[actorId].state[0] = state;
						if (state == 1) {
							// Before marking, the player is stopped only when this object's
							// state[3] is 1, Actor.phase is 1 or 2, idleCounter is at most 300 and
							// no scripted action is pending. All four must hold.
							if (GameState.actorTable[actorId].state[3] == 1
									&& (Actor.phase == 2 || Actor.phase == 1)
									&& Actor.idleCounter <= 300
									&& !GameState.actionPending) {
								Route.stopPlayer();
							}
							LevelRenderer.markArea(actor = GameState.actorTable[actorId], true);
						} else {
							LevelRenderer.markArea(actor = GameState.actorTable[actorId], false);
						}
					}
				}
			} else if (op == 120) {
				int tableId = GameState.readShort(GameState.scriptBytes, GameState.scriptPos + 2);
				int eventId = GameState.readShort(GameState.scriptBytes, GameState.scriptPos + 2 + 2);
				Targeting.linkUnits(tableId, eventId);
			} else if (op == 135) {
				// create a temporary actor carrying five parameters
				int featureId = GameState.readShort(GameState.scriptBytes, GameState.scriptPos + 2);
				int isAiling = GameState.readShort(GameState.scriptBytes, GameState.scriptPos + 2 + 2);
				int delay = GameState.readShort(GameState.scriptBytes, GameState.scriptPos + 2 + 4);
				int slotIdx = GameState.readShort(GameState.scriptBytes, GameState.scriptPos + 2 + 6);
				int facingFrame = GameState.readShort(GameState.scriptBytes, GameState.scriptPos + 2 + 8);
				// The actor gets id -88 and a five-entry state array holding the arguments in
				// order. In this branch it is not inserted into SpriteQueue; its only use is the
				// checkCondition call.
				actor = new Actor();
				actor.id = -88;
				actor.state = new int[5];
				actor.state[0] = featureId;
				actor.state[1] = isAiling;
				actor.state[2] = delay;
				actor.state[3] = slotIdx;
				actor.state[4] = facingFrame;
				actor.checkCondition();
			} else if (op == 117) {
				// -1 means no track, and playTrack is skipped.
				if (GameState.readShort(GameState.scriptBytes, GameState.scriptPos + 2) != -1) {
					GameState.playTrack(GameState.readShort(GameState.scriptBytes, GameState.scriptPos + 2));
				}
			} else if (op == 118) {
				// set hidden flag
				if ((actor = SpriteQueue.findByKey(GameState.readShort(GameState.scriptBytes, GameState.scriptPos + 2))) != null) {
					actor.hidden = GameState.readShort(GameState.scriptBytes, GameState.scriptPos + 2 + 2) == 1;
				}
			} else if (op == 119) {
				// fixedTable1 with frameCounter2 38 followed by stage 4 is the same triple used by
				// the level-6 confirm in updateMainMenu. Op 216 differs only in the value 41.
				GameState.activeIndices = GameState.fixedTable1;
				GameState.frameCounter2 = 38;
				GameState.setStage(4);
			} else if (op == 115) {
				// Passes the eight arguments in order. A fifth argument of 1 teleports an existing
				// actor instead of sending it along a path; see spawnActor.
				spawnActor(GameState.readShort(GameState.scriptBytes, GameState.scriptPos + 2),
						GameState.readShort(GameState.scriptBytes, GameState.scriptPos + 2 + 2),
						GameState.readShort(GameState.scriptBytes, GameState.scriptPos + 2 + 4),
						GameState.readShort(GameState.scriptBytes, GameState.scriptPos + 2 + 6),
						GameState.readShort(GameState.scriptBytes, GameState.scriptPos + 2 + 8),
						GameState.readShort(GameState.scriptBytes, GameState.scriptPos + 2 + 10),
						GameState.readShort(GameState.scriptBytes, GameState.scriptPos + 2 + 12),
						GameState.readShort(GameState.scriptBytes, GameState.scriptPos + 2 + 14));
			} else if (op == 116) {
				// changeScene and resetGame both put this back to 0.
				GameState.cameraOffset = GameState.readShort(GameState.scriptBytes, GameState.scriptPos + 2);
			} else if (op == 121) {
				// fill the first free of three menu rows; a negative map id means the current map
				arg0 = GameState.readShort(GameState.scriptBytes, GameState.scriptPos + 2);
				arg1 = GameState.readShort(GameState.scriptBytes, GameState.scriptPos + 2 + 2);
				arg2 = GameState.readShort(GameState.scriptBytes, GameState.scriptPos + 2 + 4);
				int arg5, arg6, arg7, arg8, arg9, arg10, arg11, arg12, arg13, arg14, arg15, arg16, arg17;
				arg3 = GameState.readShort(GameState.scriptBytes, GameState.scriptPos + 2 + 6);
				arg4 = GameState.readShort(GameState.scriptBytes, GameState.scriptPos + 2 + 8);
				arg5 = GameState.readShort(GameState.scriptBytes, GameState.scriptPos + 2 + 10);
				arg6 = GameState.readShort(GameState.scriptBytes, GameState.scriptPos + 2 + 12);
				arg7 = GameState.readShort(GameState.scriptBytes, GameState.scriptPos + 2 + 14);
				arg8 = GameState.readShort(GameState.scriptBytes, GameState.scriptPos + 2 + 16);
				arg9 = GameState.readShort(GameState.scriptBytes, GameState.scriptPos + 2 + 18);
				arg10 = GameState.readShort(GameState.scriptBytes, GameState.scriptPos + 2 + 20);
				arg11 = GameState.readShort(GameState.scriptBytes, GameState.scriptPos + 2 + 22);
				arg12 = GameState.readShort(GameState.scriptBytes, GameState.scriptPos + 2 + 24);
				arg13 = GameState.readShort(GameState.scriptBytes, GameState.scriptPos + 2 + 26);
				arg14 = GameState.readShort(GameState.scriptBytes, GameState.scriptPos + 2 + 28);
				arg15 = GameState.readShort(GameState.scriptBytes, GameState.scriptPos + 2 + 30);
				arg16 = GameState.readShort(GameState.scriptBytes, GameState.scriptPos + 2 + 32);
				arg17 = GameState.readShort(GameState.scriptBytes, GameState.scriptPos + 2 + 34);
				// activeSlots below 2 is the only room check made here. The empty loop leaves slot
				// at the first of the three rows whose column 0 is -1.
				if (GameState.activeSlots < 2) {
					int slot;
					for (slot = 0; slot < 3 && GameState.edgeTable[slot][0] != -1; slot++) {
					}
					// Columns 4, 8, 11, 14 and 17 hold map ids, and a negative value stands for
					// the current map. Example: arg8 -1 with characterIndex 7 stores 7 in column
					// 8.
					if (arg4 < 0) arg4 = GameState.characterIndex;
					if (arg8 < 0) arg8 = GameState.characterIndex;
					if (arg11 < 0) arg11 = GameState.characterIndex;
					if (arg14 < 0) arg14 = GameState.characterIndex;
					if (arg17 < 0) arg17 = GameState.characterIndex;
					GameState.activeSlots++;
					GameState.edgeTable[slot][0] = arg0;
					GameState.edgeTable[slot][1] = arg1;
					GameState.edgeTable[slot][2] = arg2;
					GameState.edgeTable[slot][3] = arg3;
					GameState.edgeTable[slot][4] = arg4;
					GameState.edgeTable[slot][5] = arg5;
					GameState.edgeTable[slot][6] = arg6;
					GameState.edgeTable[slot][7] = arg7;
					GameState.edgeTable[slot][8] = arg8;
					GameState.edgeTable[slot][9] = arg9;
					GameState.edgeTable[slot][10] = arg10;
					GameState.edgeTable[slot][11] = arg11;
					GameState.edgeTable[slot][12] = arg12;
					GameState.edgeTable[slot][13] = arg13;
					GameState.edgeTable[slot][14] = arg14;
					GameState.edgeTable[slot][15] = arg15;
					GameState.edgeTable[slot][16] = arg16;
					GameState.edgeTable[slot][17] = arg17;
					// The raw arg1, -1 included, is already in column 1. Only the local copy is
					// defaulted here, so -1 behaves like 1: the new row becomes activeSlot, and
					// any previously active row is first released with releaseSlot(-1, row).
					if (arg1 == -1) arg1 = 1;
					if (arg1 == 1) {
						if (GameState.activeSlot >= 0) {
							GameState.releaseSlot(-1, GameState.activeSlot);
						}
						GameState.activeSlot = slot;
					}
					// Each change to the rows ends with the same refresh: fadeStep 150, bossFlag
					// and updateTrackPositions. Adding a row also sets Actor.frozen.
					Actor.fadeStep = 150;
					Actor.bossFlag = true;
					GameStateController.updateTrackPositions();
					Actor.frozen = true;
				}
			} else if (op == 131) {
				// clear one column of a menu row; release the row once all columns are cleared
				arg0 = GameState.readShort(GameState.scriptBytes, GameState.scriptPos + 2);
				arg1 = GameState.readShort(GameState.scriptBytes, GameState.scriptPos + 2 + 2);
				arg2 = GameState.readShort(GameState.scriptBytes, GameState.scriptPos + 2 + 4);
				if (GameState.activeSlots > 0) {
					for (int row = 0; row < 3; row++) {
						if (GameState.edgeTable[row][0] == arg0) {
							// arg1 chooses the column: 0 or a negative value gives column 2, and n
							// > 0 gives 6 + 3 * (n - 1). So 1 gives 6, 2 gives 9, 3 gives 12 and 4
							// gives 15, the same columns checked below.
							int col = 2;
							if (arg1 > 0) {
								col = 6 + 3 * (arg1 - 1);
							}
							// Only arg2 == 1 clears the column. Any other arg2 still runs the
							// release check and the refresh, and only the first row whose column 0
							// matches arg0 is touched.
							if (arg2 == 1) {
								GameState.edgeTable[row][col] = -1;
							}
							// Once all five checked columns are -1, the row is handed to
							// releaseSlot with its id and row index.
							if (GameState.edgeTable[row][2] == -1
									&& GameState.edgeTable[row][6] == -1
									&& GameState.edgeTable[row][9] == -1
									&& GameState.edgeTable[row][12] == -1
									&& GameState.edgeTable[row][15] == -1) {
								GameState.releaseSlot(arg0, row);
							}
							Actor.fadeStep = 150;
							Actor.bossFlag = true;
							GameStateController.updateTrackPositions();
							break;
						}
					}
				}
			} else if (op == 122) {
				GameState.releaseSlot(GameState.readShort(GameState.scriptBytes, GameState.scriptPos + 2), -1);
			} else if (op == 123) {
				// The four arguments are map, scroll, a value stored in Actor.sortKeyCache, and
				// scene.
				changeScene(GameState.readShort(GameState.scriptBytes, GameState.scriptPos + 2),
						GameState.readShort(GameState.scriptBytes, GameState.scriptPos + 2 + 2),
						GameState.readShort(GameState.scriptBytes, GameState.scriptPos + 2 + 4),
						GameState.readShort(GameState.scriptBytes, GameState.scriptPos + 2 + 6));
				// Returns before the decrement and advance at the end of the loop, so
				// remainingCommands and scriptPos still refer to this command.
				return true;
			} else if (op == 124) {
				// swap an actor's sprite definition, keeping the current frame where possible
				arg0 = GameState.readShort(GameState.scriptBytes, GameState.scriptPos + 2);
				arg1 = GameState.readShort(GameState.scriptBytes, GameState.scriptPos + 2 + 2);
				arg2 = GameState.readShort(GameState.scriptBytes, GameState.scriptPos + 2 + 4);
				arg3 = GameState.readShort(GameState.scriptBytes, GameState.scriptPos + 2 + 6);
				// This reads argument 5 (offset +10). Argument 4 at offset +8 is not read by this
				// opcode.
				int arg4h = GameState.readShort(GameState.scriptBytes, GameState.scriptPos + 2 + 10);
				// Dropping frameImages and imageCount clears the actor's per-frame images before
				// the sprite definition is swapped. This happens for every actor found, but only
				// types 2 and 1 get a new sprite.
				if ((actor = SpriteQueue.findByKey(arg0)) != null) {
					actor.frameImages = null;
					actor.imageCount = 0;
					if (actor.type == 2) {
						actor.resourceId = arg1;
						actor.state[43] = arg1;
						actor.state[2] = arg3;
						actor.state[1] = arg2;
						if (arg4h != -1) {
							actor.state[40] = arg4h;
						}
						actor.subType = arg3;
						// The current animation index is saved and restored with frame select 1
						// only if the new sprite has more animations than that index. Example:
						// index 5 with a new sprite of 4 animations keeps whatever setSprite left.
						arg4 = actor.sprite.anim;
						actor.sprite.setSprite(GameState.girlSprites[arg1]);
						SpriteQueue.updateInputState(actor);
						if (GameState.girlSprites[arg1].animationCount() > arg4) {
							actor.sprite.setAnim(arg4, 1);
						}
					} else if (actor.type == 1) {
						actor.state[1] = arg2;
						// For the player type, Actor.focusId also takes the new resource id, and
						// argument 5 goes into state[19] instead of state[40].
						Actor.focusId = arg1;
						actor.resourceId = arg1;
						arg4 = actor.sprite.anim;
						actor.sprite.setSprite(GameState.girlSprites[arg1]);
						SpriteQueue.updateInputState(actor);
						if (GameState.girlSprites[arg1].animationCount() > arg4) {
							actor.sprite.setAnim(arg4, 1);
						}
						if (arg4h != -1) {
							actor.state[19] = arg4h;
						}
						actor.subType = arg3;
						actor.state[2] = arg3;
					}
				}
			} else if (op == 127) {
				dispatchEvent(GameState.readShort(GameState.scriptBytes, GameState.scriptPos + 2));
			} else if (op == 128) {
				// adjust a counter: mode 0 sets, 1 adds, 2 subtracts
				arg0 = GameState.readShort(GameState.scriptBytes, GameState.scriptPos + 2);
				arg1 = GameState.readShort(GameState.scriptBytes, GameState.scriptPos + 2 + 2);
				int arg2h = GameState.readShort(GameState.scriptBytes, GameState.scriptPos + 2 + 4);
				// arg0 indexes scriptVars directly and is not range-checked. Example:
				// scriptVars[3] = 10 with mode 2 and value 4 gives 6. An unknown mode writes the
				// old value back unchanged.
				arg3 = GameState.scriptVars[arg0];
				if (arg1 == 0) {
					arg3 = arg2h;
				} else if (arg1 == 1) {
					arg3 += arg2h;
				} else if (arg1 == 2) {
					arg3 -= arg2h;
				}
				GameState.scriptVars[arg0] = arg3;
			} else if (op == 129) {
				// Only the value 1 turns skip mode on; anything else turns it off.
				GameState.skipMode = GameState.readShort(GameState.scriptBytes, GameState.scriptPos + 2) == 1;
			} else if (op == 132) {
				GameState.isLeaderboard = true;
				GameLogic.saveGame();
				Menu.saveData();
				GameState.isWon = true;
			} else if (op == 133) {
				// -2 stops the music and drops the connection, and -1 does nothing. Any other
				// value queues that screen, with the second argument equal to 1 as its flag.
				if (GameState.readShort(GameState.scriptBytes, GameState.scriptPos + 2) == -2) {
					GameState.stopMusic();
					GameState.hasConnection = false;
					GameState.connectionId = -1;
				} else if (GameState.readShort(GameState.scriptBytes, GameState.scriptPos + 2) != -1) {
					GameStateController.queueScreen(GameState.readShort(GameState.scriptBytes, GameState.scriptPos + 2),
							GameState.readShort(GameState.scriptBytes, GameState.scriptPos + 2 + 2) == 1);
				}
			} else if (op == 134) {
				// Like op 123, this returns before remainingCommands is decremented, but it
				// reports false.
				GameState.lastId = -1;
				return false;
			} else if (op == 136) {
				routeActor(GameState.readShort(GameState.scriptBytes, GameState.scriptPos + 2),
						GameState.readShort(GameState.scriptBytes, GameState.scriptPos + 2 + 2),
						GameState.readShort(GameState.scriptBytes, GameState.scriptPos + 2 + 4),
						GameState.readShort(GameState.scriptBytes, GameState.scriptPos + 2 + 6));
			} else if (op == 137) {
				arg0 = GameState.readShort(GameState.scriptBytes, GameState.scriptPos + 2);
				arg1 = GameState.readShort(GameState.scriptBytes, GameState.scriptPos + 2 + 2);
				arg2 = GameState.readShort(GameState.scriptBytes, GameState.scriptPos + 2 + 4);
				arg3 = GameState.readShort(GameState.scriptBytes, GameState.scriptPos + 2 + 6);
				// Only types 2 and 10 react. Type 2 stores arg1 in state[24]. Type 10 stores it in
				// state[17]; value 5 also resets the mode to 0.
				if ((actor = SpriteQueue.findByKey(arg0)) != null && (actor.type == 2 || actor.type == 10)) {
					if (actor.type == 2) {
						actor.state[24] = arg1;
					} else {
						actor.state[17] = arg1;
						if (arg1 == 5) {
							actor.setMode(0);
						}
						// Values of 8 and above keep the raw value in state[34] and force
						// state[17] to 3. They also take two parameters into state[32] and
						// state[33], reset deathCount to 0 (or to -1 for 13), and call resumeMove.
						// Example: 9 leaves state[17] = 3, state[34] = 9 and one resumeMove call.
						if (arg1 >= 8) {
							Actor.deathCount = 0;
							actor.state[32] = arg2;
							actor.state[33] = arg3;
							actor.state[17] = 3;
							actor.state[34] = arg1;
							actor.resumeMove();
							if (arg1 == 13) {
								Actor.deathCount = -1;
							}
						}
					}
					// Values 3 and 4 send a type-2 actor back to its spawn and make a type-10
					// actor resume moving. For type 10 the value 3 or 4 has already been stored in
					// state[17] above.
					if (arg1 == 3 || arg1 == 4) {
						if (actor.type == 2) {
							actor.resetToSpawn();
						} else {
							actor.resumeMove();
						}
					}
				}
			} else if (op == 140) {
				// add or remove an entry of the 20-slot trigger table
				arg0 = GameState.readShort(GameState.scriptBytes, GameState.scriptPos + 2);
				arg1 = GameState.readShort(GameState.scriptBytes, GameState.scriptPos + 2 + 2);
				arg2 = GameState.readShort(GameState.scriptBytes, GameState.scriptPos + 2 + 4);
				arg3 = GameState.readShort(GameState.scriptBytes, GameState.scriptPos + 2 + 6);
				arg4 = GameState.readShort(GameState.scriptBytes, GameState.scriptPos + 2 + 8);
				// Allocated on first use. The table has 20 rows of [id, value, param, param], with
				// -1, -1, 0, 0 meaning empty.
				if (GameState.triggerTable == null) {
					GameState.triggerTable = new int[20][4];
					for (int t = 0; t < 20; t++) {
						GameState.triggerTable[t][0] = -1;
						GameState.triggerTable[t][1] = -1;
						GameState.triggerTable[t][2] = 0;
						GameState.triggerTable[t][3] = 0;
					}
					GameState.triggerTableCount = 0;
				}
				// A negative id is ignored. arg2 is used only as a switch: 0 removes, and any
				// other value adds. The count never drops below 0.
				if (arg0 >= 0) {
					if (arg2 == 0) {
						for (int t = 0; t < 20; t++) {
							if (GameState.triggerTable[t][0] == arg0) {
								GameState.triggerTable[t][0] = -1;
								GameState.triggerTable[t][1] = -1;
								GameState.triggerTable[t][2] = 0;
								GameState.triggerTable[t][3] = 0;
								if (GameState.triggerTableCount > 0) {
									GameState.triggerTableCount--;
								}
								break;
							}
						}
					} else if (arg1 >= 0) {
						// An add needs a non-negative value. The scan remembers the first empty
						// row and stops on an existing id, so duplicates are not added and a full
						// table drops the request. Example: rows 0 and 1 used, id 5 absent: row 2
						// receives it.
						int freeSlot = -1;
						boolean exists = false;
						for (int t = 0; t < 20; t++) {
							if (freeSlot == -1 && GameState.triggerTable[t][0] == -1) {
								freeSlot = t;
							}
							if (GameState.triggerTable[t][0] == arg0) {
								exists = true;
								break;
							}
						}
						if (!exists && freeSlot != -1) {
							GameState.triggerTable[freeSlot][0] = arg0;
							GameState.triggerTable[freeSlot][1] = arg1;
							GameState.triggerTable[freeSlot][2] = arg3;
							GameState.triggerTable[freeSlot][3] = arg4;
							GameState.triggerTableCount++;
						}
					}
				}
			} else if (op == 142) {
				arg0 = GameState.readShort(GameState.scriptBytes, GameState.scriptPos + 2);
				arg1 = GameState.readShort(GameState.scriptBytes, GameState.scriptPos + 2 + 2);
				arg2 = GameState.readShort(GameState.scriptBytes, GameState.scriptPos + 2 + 4);
				// All three guards must pass, and a zero or negative third argument changes
				// nothing.
				if (arg0 >= 0 && arg1 >= 0 && arg2 > 0 && (actor = SpriteQueue.findByKey(arg0)) != null) {
					actor.state[31] = arg1;
					actor.state[33] = arg2;
				}
			} else if (op == 139) {
				arg0 = GameState.readShort(GameState.scriptBytes, GameState.scriptPos + 2);
				arg1 = GameState.readShort(GameState.scriptBytes, GameState.scriptPos + 2 + 2);
				int arg2h = GameState.readShort(GameState.scriptBytes, GameState.scriptPos + 2 + 4);
				// resetGame sets all three back to 0.
				GameState.cameraTargetId = arg0;
				GameState.cameraTargetX = arg1;
				GameState.cameraTargetY = arg2h;
			} else if (op == 141) {
				// Passes twenty arguments in order; op 169 passes the same layout.
				GameLogic.createObject(GameState.readShort(GameState.scriptBytes, GameState.scriptPos + 2),
						GameState.readShort(GameState.scriptBytes, GameState.scriptPos + 2 + 2),
						GameState.readShort(GameState.scriptBytes, GameState.scriptPos + 2 + 4),
						GameState.readShort(GameState.scriptBytes, GameState.scriptPos + 2 + 6),
						GameState.readShort(GameState.scriptBytes, GameState.scriptPos + 2 + 8),
						GameState.readShort(GameState.scriptBytes, GameState.scriptPos + 2 + 10),
						GameState.readShort(GameState.scriptBytes, GameState.scriptPos + 2 + 12),
						GameState.readShort(GameState.scriptBytes, GameState.scriptPos + 2 + 14),
						GameState.readShort(GameState.scriptBytes, GameState.scriptPos + 2 + 16),
						GameState.readShort(GameState.scriptBytes, GameState.scriptPos + 2 + 18),
						GameState.readShort(GameState.scriptBytes, GameState.scriptPos + 2 + 20),
						GameState.readShort(GameState.scriptBytes, GameState.scriptPos + 2 + 22),
						GameState.readShort(GameState.scriptBytes, GameState.scriptPos + 2 + 24),
						GameState.readShort(GameState.scriptBytes, GameState.scriptPos + 2 + 26),
						GameState.readShort(GameState.scriptBytes, GameState.scriptPos + 2 + 28),
						GameState.readShort(GameState.scriptBytes, GameState.scriptPos + 2 + 30),
						GameState.readShort(GameState.scriptBytes, GameState.scriptPos + 2 + 32),
						GameState.readShort(GameState.scriptBytes, GameState.scriptPos + 2 + 34),
						GameState.readShort(GameState.scriptBytes, GameState.scriptPos + 2 + 36),
						GameState.readShort(GameState.scriptBytes, GameState.scriptPos + 2 + 38));
			} else if (op == 143) {
				// The timer restarts every time. An argument of 1 selects state 1, and any other
				// value selects 2. resetGame sets the state to 0.
				GameState.slideTimer = 0;
				if (GameState.readShort(GameState.scriptBytes, GameState.scriptPos + 2) == 1) {
					GameState.slideState = 1;
				} else {
					GameState.slideState = 2;
				}
			} else if (op == 146) {
				// 0 clears the flag, and any other value sets it. Op 147 uses the same rule for
				// the sound flag.
				if (GameState.readShort(GameState.scriptBytes, GameState.scriptPos + 2) == 0) {
					GameState.flagC = false;
				} else {
					GameState.flagC = true;
				}
			} else if (op == 147) {
				if (GameState.readShort(GameState.scriptBytes, GameState.scriptPos + 2) == 0) {
					GameState.soundOn = false;
				} else {
					GameState.soundOn = true;
				}
			} else if (op == 148) {
				// no action for this opcode
			} else if (op == 149) {
				// Both blocking flags change only while a player exists. Each argument clears its
				// flag when 0 and sets it otherwise.
				if (GameState.player != null) {
					if (GameState.readShort(GameState.scriptBytes, GameState.scriptPos + 2) == 0) {
						Actor.blockedX = false;
					} else {
						Actor.blockedX = true;
					}
					if (GameState.readShort(GameState.scriptBytes, GameState.scriptPos + 2 + 2) == 0) {
						Actor.blockedY = false;
					} else {
						Actor.blockedY = true;
					}
				}
			} else if (op == 201) {
				// teleport an actor to tile coordinates
				arg0 = GameState.readShort(GameState.scriptBytes, GameState.scriptPos + 2);
				arg1 = GameState.readShort(GameState.scriptBytes, GameState.scriptPos + 2 + 2);
				arg2 = GameState.readShort(GameState.scriptBytes, GameState.scriptPos + 2 + 4);
				// The old collision bit or marked area is cleared before the move and restored at
				// the new position afterwards. The actor is also unlinked and reinserted with
				// bucket 1 so its sorted place follows the new coordinates. An unknown id changes
				// nothing.
				if ((actor = SpriteQueue.findByKey(arg0)) != null && (actor.type == 2 || actor.type == 10)) {
					setTileBlocked(actor, 1);
				} else if (actor != null) {
					LevelRenderer.markArea(actor, false);
				}
				if (actor != null) {
					SpriteQueue.unlink(actor);
					// The coordinates are shifted left by 8 into the fixed-point form posX and
					// posY use. setTileBlocked shifts back and divides by 16 to find the cell.
					actor.posX = arg1 << 8;
					actor.posY = arg2 << 8;
					SpriteQueue.insertSorted(actor, 1);
					if (actor.type == 2 || actor.type == 10) {
						setTileBlocked(actor, 0);
					} else {
						LevelRenderer.markArea(actor, true);
					}
				}
			} else if (op == 202) {
				arg0 = GameState.readShort(GameState.scriptBytes, GameState.scriptPos + 2);
				arg1 = GameState.readShort(GameState.scriptBytes, GameState.scriptPos + 2 + 2);
				arg2 = GameState.readShort(GameState.scriptBytes, GameState.scriptPos + 2 + 4);
				arg3 = GameState.readShort(GameState.scriptBytes, GameState.scriptPos + 2 + 6);
				int arg4h = GameState.readShort(GameState.scriptBytes, GameState.scriptPos + 2 + 8);
				// Only type-2 actors take a link. -1 clears it through state[34]. Any other id is
				// stored only if SpriteQueue can find that actor, and then the three parameters
				// fill state[35] to state[37].
				if ((actor = SpriteQueue.findByKey(arg0)) != null && actor.type == 2) {
					if (arg1 == -1) {
						actor.state[34] = -1;
					} else if (SpriteQueue.findByKey(arg1) != null) {
						actor.state[34] = arg1;
						actor.state[35] = arg2;
						actor.state[36] = arg3;
						actor.state[37] = arg4h;
					}
				}
			} else if (op == 204) {
				// no action for this opcode
			} else if (op == 205) {
				arg0 = GameState.readShort(GameState.scriptBytes, GameState.scriptPos + 2);
				arg1 = GameState.readShort(GameState.scriptBytes, GameState.scriptPos + 2 + 2);
				// Only type-64 actors react, and the value always lands in state[0]. Value 1 shows
				// screen 1, blocks Y movement and sets the pending focus. Value 2 shows screen 2
				// and sets the focus. Both skip the screen when characterIndex is 17, and other
				// values change only state[0].
				if ((actor = SpriteQueue.findByKey(arg0)) != null && actor.type == 64) {
					actor.state[0] = arg1;
					if (arg1 == 1) {
						if (GameState.characterIndex != 17) {
							GameStateController.showScreen(1);
						}
						Actor.blockedY = true;
						GameState.pendingFocus = arg0;
					} else if (arg1 == 1 || arg1 == 2) {
						if (GameState.characterIndex != 17) {
							GameStateController.showScreen(2);
						}
						GameState.pendingFocus = arg0;
					}
				}
			} else if (op == 206) {
				// spawn a particle at an actor's position
				arg0 = GameState.readShort(GameState.scriptBytes, GameState.scriptPos + 2);
				arg1 = GameState.readShort(GameState.scriptBytes, GameState.scriptPos + 2 + 2);
				arg2 = GameState.readShort(GameState.scriptBytes, GameState.scriptPos + 2 + 4);
				arg3 = GameState.readShort(GameState.scriptBytes, GameState.scriptPos + 2 + 6);
				// A negative fourth argument or an unknown source actor spawns nothing.
				if (arg3 >= 0 && (actor = SpriteQueue.findByKey(arg0)) != null) {
					// The particle starts at the source actor's position with type 70, id -3333333
					// and depth 200. Its state holds the source id, the two shifted parameters in
					// fixed-point form, 0 and the fourth argument. It joins the sprite queue in
					// bucket 1.
					Actor particle = new Actor();
					particle.type = 70;
					particle.id = -3333333;
					particle.posX = actor.posX;
					particle.posY = actor.posY;
					particle.depth = 200;
					particle.state = new int[5];
					particle.state[1] = arg1 << 8;
					particle.state[2] = arg2 << 8;
					particle.state[4] = arg3;
					particle.state[3] = 0;
					particle.state[0] = arg0;
					particle.resourceId = -1;
					particle.subType = -1;
					SpriteQueue.insertSorted(particle, 1);
				}
			} else if (op == 208) {
				arg0 = GameState.readShort(GameState.scriptBytes, GameState.scriptPos + 2);
				arg1 = GameState.readShort(GameState.scriptBytes, GameState.scriptPos + 2 + 2);
				// cursorRow changes only for arg0 in 1..18 with a non-negative arg1, but
				// GameLogic.saveGame runs in every case.
				if (arg0 >= 1 && arg0 <= 18 && arg1 >= 0) {
					GameState.mapEntryRow = arg1;
				}
				GameLogic.saveGame();
			} else if (op == 209) {
				arg0 = GameState.readShort(GameState.scriptBytes, GameState.scriptPos + 2);
				arg1 = GameState.readShort(GameState.scriptBytes, GameState.scriptPos + 2 + 2);
				if ((actor = SpriteQueue.findByKey(arg0)) != null) {
					// After the depth changes, resortActor moves the actor to its new place in the
					// sorted order.
					actor.depth = arg1;
					Actor.resortActor(actor);
				}
			} else if (op == 210) {
				arg0 = GameState.readShort(GameState.scriptBytes, GameState.scriptPos + 2);
				if ((actor = SpriteQueue.findByKey(arg0)) == null) {
					// an id that no actor holds changes nothing
				} else if (actor.type == 2) {
					actor.setState(0);
				} else if (actor.type == 10) {
					actor.setMode(0);
				} else if (actor.type == 1) {
					Actor.setPhase(0, actor);
				}
			} else if (op == 211) {
				arg0 = GameState.readShort(GameState.scriptBytes, GameState.scriptPos + 2);
				arg1 = GameState.readShort(GameState.scriptBytes, GameState.scriptPos + 2 + 2);
				// resetGame sets both to -1.
				GameState.spawnKind = arg1;
				GameState.spawnSlot = arg0;
			} else if (op == 212) {
				arg0 = GameState.readShort(GameState.scriptBytes, GameState.scriptPos + 2);
				arg1 = GameState.readShort(GameState.scriptBytes, GameState.scriptPos + 2 + 2);
				// Both values must differ from -1 to be stored. Otherwise both are cleared to -1
				// together.
				if (arg0 != -1 && arg1 != -1) {
					GameState.hintId = arg0;
					GameState.hintValue = arg1;
				} else {
					GameState.hintId = -1;
					GameState.hintValue = -1;
				}
			} else if (op == 213) {
				arg0 = GameState.readShort(GameState.scriptBytes, GameState.scriptPos + 2);
				arg1 = GameState.readShort(GameState.scriptBytes, GameState.scriptPos + 2 + 2);
				arg2 = GameState.readShort(GameState.scriptBytes, GameState.scriptPos + 2 + 4);
				// The actor needs a sprite with a loaded sheet. The first call fills linkedIdA,
				// and later calls overwrite linkedIdB until resetGame sets both to -1.
				if ((actor = SpriteQueue.findByKey(arg0)) != null && actor.sprite != null && actor.sprite.sheet != null) {
					if (Actor.linkedIdA == -1) {
						Actor.linkedIdA = arg0;
					} else {
						Actor.linkedIdB = arg0;
					}
					Actor.counterA = arg2;
					// Both branches make the actor visible and copy arg2 into counterA. linkTimer
					// is arg2 plus 200000 for mode 0 and plus 100000 otherwise; example: arg2 30
					// with mode 0 gives 200030.
					if (arg1 == 0) {
						Actor.linkTimer = arg2 + 200000;
						actor.hidden = false;
					} else {
						actor.hidden = false;
						Actor.linkTimer = arg2 + 100000;
					}
				}
			} else if (op == 215) {
				arg0 = GameState.readShort(GameState.scriptBytes, GameState.scriptPos + 2);
				arg1 = GameState.readShort(GameState.scriptBytes, GameState.scriptPos + 2 + 2);
				arg2 = GameState.readShort(GameState.scriptBytes, GameState.scriptPos + 2 + 4);
				// arg0 must be a bit index from 0 to 7. Only argument values of 1 (for flagsA and
				// flagsB) or 2 (for flagsC) set a bit, and negatives pass the bounds but change
				// nothing. Bits are only ever ORed in here; resetGame clears all three masks.
				if (arg0 >= 0 && arg0 <= 7 && arg1 <= 1 && arg2 <= 2) {
					if (arg1 == 1) {
						arg3 = GameLogic.toBit(arg0);
						GameState.flagsA |= arg3;
					}
					if (arg2 == 1 && GameLogic.isPausedTooBig(arg0)) {
						arg3 = GameLogic.toBit(arg0);
						GameState.flagsB |= arg3;
					}
					if (arg2 == 2 && GameLogic.isPausedTooBig(arg0)) {
						arg3 = GameLogic.toBit(arg0);
						GameState.flagsC |= arg3;
					}
				}
			} else if (op == 216) {
				// Same stage-4 entry as op 119, but with frameCounter2 41.
				GameState.activeIndices = GameState.fixedTable1;
				GameState.frameCounter2 = 41;
				GameState.setStage(4);
			} else if (op == 217) {
				GameLogic.saveGame();
			}
			// Counts off the command that just ran, including op 114, which has no branch above.
			GameState.remainingCommands--;
			// op 114 calls another script, pushing a return frame
			boolean jump = op == 114;
			// scriptPos moves on only when more commands remain. A trailing op 114 therefore
			// leaves scriptPos on itself and saves a frame with 0 remaining, which popCallFrame
			// later skips.
			if (GameState.remainingCommands > 0 || jump) {
				int oldPc = GameState.scriptPos;
				if (GameState.remainingCommands > 0) {
					// The step is 2 header bytes plus 2 bytes for each argument. Example: a count
					// byte of 3 advances by 8.
					GameState.scriptPos += 2 + ((GameState.scriptBytes[GameState.scriptPos + 1] & 255) << 1);
				}
				if (jump) {
					// Frames fill indices 0 to 9, so at most ten calls can be nested. When all ten
					// are used, the call still happens but saves no return frame.
					if (GameState.cacheIndex < 9) {
						GameState.cacheIndex++;
						GameState.fileTimestamps[GameState.cacheIndex] = (long) GameState.scriptPos << 32
								| (GameState.remainingCommands & 0xffff) << 16
								| GameState.scriptId & 0xffff;
					}
					short nextId;
					// The target id is read from oldPc because scriptPos may already point at the
					// next command.
					GameState.scriptId = nextId = GameState.readShort(GameState.scriptBytes, oldPc + 2);
					GameState.scriptPos = GameState.scriptOffsets[nextId];
					// Only the low byte of the length is used, so a script runs at most 255
					// commands.
					GameState.remainingCommands = GameState.scriptLengths[nextId] & 0xff;
				}
			} else if (GameState.cacheIndex >= 0) {
				popCallFrame();
			}
			// The next opcode is fetched only when commands remain. Otherwise the while test ends
			// the loop.
			if (GameState.remainingCommands > 0) {
				op = GameState.scriptBytes[GameState.scriptPos] & 0xff;
			}
		}
		// Commands remain, so the loop stopped on an opcode in 150..199. It is executed once here.
		// Neither remainingCommands nor scriptPos is advanced in this method, so this command
		// stays current while the script waits.
		if (GameState.remainingCommands > 0) {
			if (op == 150) {
				int arg0 = GameState.readShort(GameState.scriptBytes, GameState.scriptPos + 2);
				short arg1 = GameState.readShort(GameState.scriptBytes, GameState.scriptPos + 2 + 2);
				if ((actor = SpriteQueue.findByKey(arg0)) != null && actor.sprite != null) {
					if ((actor.type == 2 || actor.type == 1)
							&& actor.resourceId != 5
							&& actor.resourceId != 3) {
						// Switching to Sprite2.idleAnim first makes the target animation start
						// afresh, with frame select 1. The direction is mapped through
						// dirAnimTable by the same rule as op 110.
						actor.sprite.setAnim(Sprite2.idleAnim, 1);
						actor.sprite.setAnim(Actor.dirAnimTable[arg1][actor.facing], 1);
					} else {
						actor.sprite.setAnim(Sprite2.idleAnim, 1);
						actor.sprite.setAnim(arg1, 1);
					}
					if (actor == GameState.player) {
						GameState.focusChanged = true;
						actor.state[18] = -1;
					} else if (actor.type == 7) {
						GameState.focusChanged = true;
					} else if (actor.type == 2) {
						actor.state[41] = -1;
					}
				}
			} else if (op == 151) {
				// Arguments 0 to 3 and 5 are passed; argument 4 at offset +8 is not read.
				GameState.openScreen(GameState.readShort(GameState.scriptBytes, GameState.scriptPos + 2),
						GameState.readShort(GameState.scriptBytes, GameState.scriptPos + 2 + 2),
						GameState.readShort(GameState.scriptBytes, GameState.scriptPos + 2 + 4),
						GameState.readShort(GameState.scriptBytes, GameState.scriptPos + 2 + 6),
						GameState.readShort(GameState.scriptBytes, GameState.scriptPos + 2 + 10));
			} else if (op == 171) {
				GameLogic.setSaveFlag(GameState.readShort(GameState.scriptBytes, GameState.scriptPos + 2));
			} else if (op == 154) {
				// Acts only when argument 4 is 1. Any selected actor is released first, and one
				// still in the queue (index not -1) is reinserted with bucket 4.
				if (GameState.readShort(GameState.scriptBytes, GameState.scriptPos + 2 + 8) == 1) {
					if (GameState.selectedActor != null) {
						if (GameState.selectedActor.index != -1) {
							SpriteQueue.unlink(GameState.selectedActor);
							SpriteQueue.insertSorted(GameState.selectedActor, 4);
						}
						GameState.selectedActor = null;
					}
					// Argument 5 names the dialog actor unless it is -1, in which case argument 0
					// is used. The id is then resolved, and an object of kind 8 is spawned with
					// argument 1 and argument 0.
					if (GameState.readShort(GameState.scriptBytes, GameState.scriptPos + 2 + 10) != -1) {
						GameState.dialogActorId = GameState.readShort(GameState.scriptBytes, GameState.scriptPos + 2 + 10);
					} else {
						GameState.dialogActorId = GameState.readShort(GameState.scriptBytes, GameState.scriptPos + 2);
					}
					GameState.dialogActorId = GameLogic.resolveId(GameState.dialogActorId);
					GameLogic.spawnObject(8, GameState.readShort(GameState.scriptBytes, GameState.scriptPos + 2 + 2), -1,
							GameState.readShort(GameState.scriptBytes, GameState.scriptPos + 2),
							-1, -1, -1, -1, -1);
				}
			} else if (op == 156) {
				int arg0 = GameState.readShort(GameState.scriptBytes, GameState.scriptPos + 2);
				short arg1 = GameState.readShort(GameState.scriptBytes, GameState.scriptPos + 2 + 2);
				short arg2 = GameState.readShort(GameState.scriptBytes, GameState.scriptPos + 2 + 4);
				short arg3 = GameState.readShort(GameState.scriptBytes, GameState.scriptPos + 2 + 6);
				short arg4 = GameState.readShort(GameState.scriptBytes, GameState.scriptPos + 2 + 12);
				short arg5 = GameState.readShort(GameState.scriptBytes, GameState.scriptPos + 2 + 14);
				// Uses arguments 0 to 3 plus 6 and 7. A type-2 actor is sent along its path
				// through spawnActor with no teleport and no state[22] value, then its current
				// cell's collision bit is cleared. Both types mark a scripted action as pending
				// with the moved flag cleared.
				if ((actor = SpriteQueue.findByKey(arg0)) != null) {
					if (actor.type == 2) {
						spawnActor(arg0, arg1, arg2, arg3, 0, -1, arg4, arg5);
						GameState.actionPending = true;
						Actor.moved = false;
						Actor.targetId = arg0;
						setTileBlocked(actor, 1);
					} else if (actor.type == 1) {
						actor.state[5] = arg1;
						actor.state[6] = arg2;
						Actor.setPhase(6, actor);
						GameState.actionPending = true;
						Actor.moved = false;
						Actor.targetId = GameState.player.id;
						if (arg4 != -1) {
							actor.sprite.setAnim(Actor.dirAnimTable[arg4][GameState.player.facing], arg5);
							actor.state[18] = arg4;
						}
						// The speed code in arg3 maps 4 and 2 to 183, 3 to 18 and 1 to 117, and
						// any other value to 126. spawnActor uses the same values for codes 1 to
						// 3.
						if (arg3 == 4) {
							Actor.speedCounter = 183;
						} else if (arg3 == 3) {
							Actor.speedCounter = 18;
						} else if (arg3 == 2) {
							Actor.speedCounter = 183;
						} else if (arg3 == 1) {
							Actor.speedCounter = 117;
						} else {
							Actor.speedCounter = 126;
						}
					}
				}
				// The soft keys change even when no actor matches the id.
				Menu.setSoftKeys(-2, 5, false);
			} else if (op == 162) {
				int actorId = GameState.readShort(GameState.scriptBytes, GameState.scriptPos + 2);
				GameState.actionPending = true;
				Actor.targetId = actorId;
				LevelRenderer.markArea(SpriteQueue.findByKey(actorId), false);
			} else if (op == 153) {
				int arg0 = GameState.readShort(GameState.scriptBytes, GameState.scriptPos + 2);
				short arg1 = GameState.readShort(GameState.scriptBytes, GameState.scriptPos + 2 + 2);
				short arg2 = GameState.readShort(GameState.scriptBytes, GameState.scriptPos + 2 + 4);
				// The three values are stored before changeState(7), so the new state can read
				// them.
				GameState.conversationIndex = arg0;
				GameState.conversationRegion = arg1;
				GameState.spawnFlag = arg2;
				GameState.changeState(7);
			} else if (op == 157) {
				// pick one of the positive event ids at random
				int count = 0;
				// Arguments 4 to 9 sit at offsets (i + 4) << 1; the addition binds before the
				// shift, so i = 0 reads offset 8. count is the number of positive entries among
				// them.
				for (int i = 0; i < 6; i++) {
					if (GameState.readShort(GameState.scriptBytes, GameState.scriptPos + 2 + (i + 4 << 1)) > 0) {
						count++;
					}
				}
				// rnd, drawn with count as the bound, selects argument 4 + rnd as the screen id.
				// Arguments 0 to 2 follow it to openScreen. A type-2 current actor also adds one
				// to bossHits.
				int rnd = GameState.randomRange(0, count);
				if (GameState.currentActor != null && GameState.currentActor.type == 2) {
					GameState.bossHits++;
				}
				GameState.openScreen(GameState.readShort(GameState.scriptBytes, GameState.scriptPos + 2 + (rnd + 4 << 1)),
						GameState.readShort(GameState.scriptBytes, GameState.scriptPos + 2),
						GameState.readShort(GameState.scriptBytes, GameState.scriptPos + 2 + 2),
						GameState.readShort(GameState.scriptBytes, GameState.scriptPos + 2 + 4),
						-1);
			} else if (op == 158) {
				// Arguments 4 and 5 form a low and high bound, and the bound passed is high - low
				// + 1. Example: 10 and 12 give a bound of 3, and the screen id is 10 plus the
				// draw.
				int rnd = GameState.randomRange(0, GameState.readShort(GameState.scriptBytes, GameState.scriptPos + 2 + 10)
						- GameState.readShort(GameState.scriptBytes, GameState.scriptPos + 2 + 8) + 1);
				GameState.openScreen(
						GameState.readShort(GameState.scriptBytes, GameState.scriptPos + 2 + 8) + rnd,
						GameState.readShort(GameState.scriptBytes, GameState.scriptPos + 2),
						GameState.readShort(GameState.scriptBytes, GameState.scriptPos + 2 + 2),
						GameState.readShort(GameState.scriptBytes, GameState.scriptPos + 2 + 4),
						-1);
			} else if (op == 161) {
				int arg0 = GameState.readShort(GameState.scriptBytes, GameState.scriptPos + 2);
				short arg1 = GameState.readShort(GameState.scriptBytes, GameState.scriptPos + 2 + 10);
				// Ops 161 and 159 run identical steps: the player returns to phase 0, combo,
				// cursor, animation and stage counters are reset, and argument 0 is shown with
				// argument 5.
				Actor.setPhase(0, GameState.player);
				GameState.comboTimer = 0;
				GameState.cursorRow = 5;
				GameState.cursorColumn = 220;
				GameState.animating = false;
				GameState.stageCount = 0;
				Menu.showMessage(arg0, arg1, -1);
			} else if (op == 159) {
				int arg0 = GameState.readShort(GameState.scriptBytes, GameState.scriptPos + 2);
				short arg1 = GameState.readShort(GameState.scriptBytes, GameState.scriptPos + 2 + 10);
				Actor.setPhase(0, GameState.player);
				GameState.comboTimer = 0;
				GameState.cursorRow = 5;
				GameState.cursorColumn = 220;
				GameState.animating = false;
				GameState.stageCount = 0;
				Menu.showMessage(arg0, arg1, -1);
			} else if (op == 164) {
				// Argument 0 is not read; the local names are shifted by one, so arg0 here is
				// argument 1 and arg8 is argument 9.
				short arg0 = GameState.readShort(GameState.scriptBytes, GameState.scriptPos + 2 + 2);
				short arg1 = GameState.readShort(GameState.scriptBytes, GameState.scriptPos + 2 + 4);
				short arg2 = GameState.readShort(GameState.scriptBytes, GameState.scriptPos + 2 + 6);
				short arg3 = GameState.readShort(GameState.scriptBytes, GameState.scriptPos + 2 + 8);
				short arg4 = GameState.readShort(GameState.scriptBytes, GameState.scriptPos + 2 + 10);
				short arg5 = GameState.readShort(GameState.scriptBytes, GameState.scriptPos + 2 + 12);
				short arg6 = GameState.readShort(GameState.scriptBytes, GameState.scriptPos + 2 + 14);
				short arg7 = GameState.readShort(GameState.scriptBytes, GameState.scriptPos + 2 + 16);
				boolean arg8 = GameState.readShort(GameState.scriptBytes, GameState.scriptPos + 2 + 18) == 1;
				GameState.tapDoneEvent = arg5;
				GameState.tapEndEvent = arg6;
				GameState.tapKey = arg0;
				GameState.tapTarget = arg1;
				GameState.tapDuration = arg2;
				GameState.tapElapsed = 0;
				GameState.tapCount = 0;
				GameState.tapDecay = arg3;
				GameState.tapDecayInterval = arg4;
				GameState.tapActive = true;
				GameState.tapLeadTime = arg7;
				GameState.tapStartX = 0;
				GameState.tapStartY = 0;
				// A negative lead time shows button 9 with animation 29 or 1, and leaves the tap
				// start at 0. Otherwise it uses 28 or 0 and puts the tap start 160 pixels above
				// the button. In both cases the button sits 100 pixels above the player's screen
				// position, and the last argument picks between the two animations.
				if (GameState.tapLeadTime < 0) {
					GameState.buttons[9].setAnim(arg8 ? 29 : 1, -1);
					GameState.buttons[9].x = GameState.player.screenX;
					GameState.buttons[9].y = GameState.player.screenY - 100;
				} else {
					GameState.buttons[9].setAnim(arg8 ? 28 : 0, -1);
					GameState.buttons[9].x = GameState.player.screenX;
					GameState.buttons[9].y = GameState.player.screenY - 100;
					GameState.tapStartX = GameState.player.screenX;
					GameState.tapStartY = GameState.player.screenY - 100 - 160;
				}
			} else if (op != 155) {
				if (op == 165) {
					int arg0 = GameState.readShort(GameState.scriptBytes, GameState.scriptPos + 2);
					int arg1 = GameState.readShort(GameState.scriptBytes, GameState.scriptPos + 2 + 2);
					int arg2 = GameState.readShort(GameState.scriptBytes, GameState.scriptPos + 2 + 4);
					int arg3 = GameState.readShort(GameState.scriptBytes, GameState.scriptPos + 2 + 6);
					routeActor(arg0, arg1, arg2, arg3);
				} else if (op == 166) {
					// Ops 166 and 167 only set the wait timer; op 167 also stores a drop id.
					GameState.waitTimer = GameState.readShort(GameState.scriptBytes, GameState.scriptPos + 2);
				} else if (op == 167) {
					int arg0 = GameState.readShort(GameState.scriptBytes, GameState.scriptPos + 2);
					int arg1 = GameState.readShort(GameState.scriptBytes, GameState.scriptPos + 2 + 2);
					GameState.waitTimer = arg1;
					GameState.dropId = arg0;
				} else if (op == 168) {
					int arg0 = GameState.readShort(GameState.scriptBytes, GameState.scriptPos + 2);
					int arg1 = GameState.readShort(GameState.scriptBytes, GameState.scriptPos + 2 + 2);
					int arg2 = GameState.readShort(GameState.scriptBytes, GameState.scriptPos + 2 + 4);
					int arg3 = GameState.readShort(GameState.scriptBytes, GameState.scriptPos + 2 + 6);
					// Only 1 turns the skip prompt on. The column array is made once with four
					// entries, while a fresh three-entry text id array is built on every call.
					if (arg0 == 1) {
						GameState.skipPrompt = true;
					} else {
						GameState.skipPrompt = false;
					}
					if (GameState.gridColumns == null) {
						GameState.gridColumns = new int[4];
					}
					GameState.textIds = new int[3];
					GameState.textIds[0] = arg1;
					GameState.textIds[1] = arg2;
					GameState.textIds[2] = arg3;
				} else if (op == 169) {
					GameLogic.createObject(GameState.readShort(GameState.scriptBytes, GameState.scriptPos + 2),
							GameState.readShort(GameState.scriptBytes, GameState.scriptPos + 2 + 2),
							GameState.readShort(GameState.scriptBytes, GameState.scriptPos + 2 + 4),
							GameState.readShort(GameState.scriptBytes, GameState.scriptPos + 2 + 6),
							GameState.readShort(GameState.scriptBytes, GameState.scriptPos + 2 + 8),
							GameState.readShort(GameState.scriptBytes, GameState.scriptPos + 2 + 10),
							GameState.readShort(GameState.scriptBytes, GameState.scriptPos + 2 + 12),
							GameState.readShort(GameState.scriptBytes, GameState.scriptPos + 2 + 14),
							GameState.readShort(GameState.scriptBytes, GameState.scriptPos + 2 + 16),
							GameState.readShort(GameState.scriptBytes, GameState.scriptPos + 2 + 18),
							GameState.readShort(GameState.scriptBytes, GameState.scriptPos + 2 + 20),
							GameState.readShort(GameState.scriptBytes, GameState.scriptPos + 2 + 22),
							GameState.readShort(GameState.scriptBytes, GameState.scriptPos + 2 + 24),
							GameState.readShort(GameState.scriptBytes, GameState.scriptPos + 2 + 26),
							GameState.readShort(GameState.scriptBytes, GameState.scriptPos + 2 + 28),
							GameState.readShort(GameState.scriptBytes, GameState.scriptPos + 2 + 30),
							GameState.readShort(GameState.scriptBytes, GameState.scriptPos + 2 + 32),
							GameState.readShort(GameState.scriptBytes, GameState.scriptPos + 2 + 34),
							GameState.readShort(GameState.scriptBytes, GameState.scriptPos + 2 + 36),
							GameState.readShort(GameState.scriptBytes, GameState.scriptPos + 2 + 38));
				} else if (op == 170) {
					int arg0 = GameState.readShort(GameState.scriptBytes, GameState.scriptPos + 2);
					// Resets the menu script state and marks that a save exists before storing the
					// item and setting its primary flag.
					GameState.menuScriptState = 0;
					GameState.hasSave = true;
					GameState.itemId = arg0;
					GameLogic.setPrimaryFlag(arg0);
				}
			}
			// Renderer mode 1 goes with a paused script and mode 0 with a finished one.
			LevelRenderer.setMode(1);
		} else {
			// The deferred save runs only once the script has finished, no screen mode is pending,
			// no state change or fade is pending, findFreeSlot reports 0, and a scene change raised
			// tinyState or pendingStateLoad (record bytes 53 and 52).
			if (GameState.frameCounter2 == -1
					&& !GameState.needsRedraw
					&& GameState.fadeTicks == 0
					&& LevelRenderer.findFreeSlot() == 0
					&& (GameState.tinyState || GameState.pendingStateLoad)) {
				// Both flags are cleared before saving, so one raise from changeScene causes
				// exactly one save.
				GameState.tinyState = false;
				GameState.pendingStateLoad = false;
				GameState.isLeaderboard = true;
				GameLogic.saveGame();
				Menu.saveData();
				GameState.isWon = true;
			}
			LevelRenderer.setMode(0);
			// The only path in this method that reports success.
			result = true;
		}
		return result;
	}

    /**
     * Sends an event id to whatever listens for it. Ids in GameState.frameOffsets are queued by
     * trackActor, since the flag passed is false. Any other id is looked up as an actor key: type
     * 23 runs its own script and type 24 checks its condition. Unknown ids do nothing beyond the
     * redraw flag.
     */
    static void dispatchEvent(int eventId) {
        if (GameState.isActiveState()) {
            // The redraw flag is raised before dispatch whenever the state is active, whether or
            // not anything handles the id.
            GameState.forceRedraw = true;
        }
        Actor actor;
        if (!trackActor(eventId, false)
                && (actor = SpriteQueue.findByKey(eventId)) != null) {
            if (actor.type == 23) {
                actor.runScript();
                return;
            }
            if (actor.type == 24) {
                actor.checkCondition();
            }
        }
    }

    /**
     * Linear blend between two points, with integer division truncating each result. Example: from
     * (0, 0) to (100, 40) with t 250 gives (25, 10). t outside 0..1000 extrapolates. A null output
     * array is ignored.
     */
    static void interpolate(int[] out, int from0, int from1, int to0, int to1, int t) {
        // t is the weight of the target point in thousandths
        if (out == null) {
            return;
        }
        out[0] = (to0 * t + from0 * (1000 - t)) / 1000;
        out[1] = (to1 * t + from1 * (1000 - t)) / 1000;
    }

    /**
     * Marks all ten pending event entries empty. freeSlots must already hold at least ten entries.
     */
    static void clearPendingList() {
        for (int i = 0; i < 10; i++) {
            GameState.freeSlots[i] = -1;
        }
    }

    /**
     * Sets (mode 0) or clears (mode 1) bit 0x02 of the collision map under an actor; other modes
     * do nothing. Type 2 takes part only when state[8] is 1 and type 10 only when state[3] is 1.
     * The cell comes from the fixed-point position plus half of fixedOne, shifted right by 8, then
     * divided by 16. Example: a shifted value of 35 gives cell 2.
     */
    static void setTileBlocked(Actor actor, int mode) {
        if (actor != null) {
            if (actor.type == 2) {
                if (actor.type == 2 && actor.state[8] == 1) {
                    int cellX = (actor.posX + (GameState.fixedOne >> 1) >> 8) / 16;
                    int cellY = (actor.posY + (GameState.fixedOne >> 1) >> 8) / 16;
                    // The bounds check uses the first layer's width and height in cells. The
                    // division truncates toward zero, so shifted values from -15 to -1 still land
                    // in cell 0.
                    if (cellX >= 0 && cellX < Sprite2.layerSizes[0][2] && cellY >= 0 && cellY < Sprite2.layerSizes[0][3]) {
                        int index = cellX + Sprite2.layerSizes[0][2] * cellY;
                        if (mode == 0) {
                            GameState.collisionMap[index] |= 0x02;
                        } else if (mode == 1) {
                            GameState.collisionMap[index] &= ~0x02;
                        }
                    }
                }
            } else if (actor.type == 10 && actor.state[3] == 1) {
                // Start and end come from the same expression, so for a centre inside the layer
                // both loops visit one cell. A centre left of or above the layer leaves the end
                // below the start, and nothing is marked.
                int xStart = (actor.posX + (GameState.fixedOne >> 1) >> 8) / 16;
                int xStart_c = Math.max(xStart, 0);
                int yStart = (actor.posY + (GameState.fixedOne >> 1) >> 8) / 16;
                int yStart_c = Math.max(yStart, 0);
                int xEnd = (actor.posX + (GameState.fixedOne >> 1) >> 8) / 16;
                int xEnd_c = Math.min(xEnd, Sprite2.layerSizes[0][2]);
                int yEnd = (actor.posY + (GameState.fixedOne >> 1) >> 8) / 16;
                int yEnd_c = Math.min(yEnd, Sprite2.layerSizes[0][3]);
                for (int x = xStart_c; x <= xEnd_c; x++) {
                    for (int y = yStart_c; y <= yEnd_c; y++) {
                        int index = x + Sprite2.layerSizes[0][2] * y;
                        if (mode == 0) {
                            GameState.collisionMap[index] |= 0x02;
                        } else if (mode == 1) {
                            GameState.collisionMap[index] &= ~0x02;
                        }
                    }
                }
            }
        }
    }

    /**
     * Restores per-game defaults before a session. It clears the menu and a font slot, resets
     * timers, scores and three sprite queue buckets, and rebuilds the label, pair, event and slot
     * tables. It also resets every field the script opcodes set, to their idle values. The string
     * cache is built once and kept across resets.
     */
    public static void resetGame() {
        GameState.fontCache[9] = null;
        GameState.activeMenu = null;
        System.gc();
        GameState.timeoutA = 50;
        GameState.timeoutB = 50;
        GameState.cameraOffset = 0;
        GameState.sceneLoaded = false;
        GameState.selectedSlot = -1;
        GameState.skipPrompt = false;
        GameState.actionPending = false;
        GameState.hasConnection = false;
        GameState.connectionId = -1;
        GameState.slideState = 0;
        GameState.countA = 0;
        GameState.aiState = 0;
        if (GameState.stringCache == null) {
            // Entry 0 is loaded from string 604 and entry 1 is empty. Text lookups elsewhere read
            // this cache for any id below -1, using the negated id, so -2 reads entry 2.
            GameState.stringCache = new String[300];
            GameState.stringCache[0] = GameState.getString(604);
            GameState.stringCache[1] = "";
        }
        Actor.menuSlots[7] = 0;
        GameState.forceReset = true;
        LevelRenderer.clearTimers();
        Actor.resetScores();
        GameState.labels = new String[10];
        GameState.slotPairs = new int[10][2];
        SpriteQueue.releaseBucket(4);
        SpriteQueue.releaseBucket(5);
        SpriteQueue.releaseBucket(6);
        GameState.selectedActor = null;
        GameState.actorHeld = false;
        // 30 rows of 10 entries, each -1 to mean empty.
        GameState.eventTable = new int[30][10];
        for (int i = 0; i < 30; i++) {
            for (int j = 0; j < 10; j++) {
                GameState.eventTable[i][j] = -1;
            }
        }
        GameState.slotIds = new int[3];
        GameState.pendingFocus = -1;
        Actor.blockedY = false;
        Actor.blockedX = false;
        GameState.spawnKind = -1;
        GameState.spawnSlot = -1;
        GameState.hintId = -1;
        GameState.hintValue = -1;
        Actor.linkedIdA = -1;
        Actor.linkedIdB = -1;
        Actor.linkTimer = -1;
        Actor.counterA = -1;
        Actor.focusId = -1;
        GameState.resetPending = false;
        for (int i = 0; i < 7; i++) {
            GameState.achievementDone[i] = false;
        }
        // aliveCount holds the scene plus 19 (see changeScene). Scenes 2 and up turn sound on,
        // scene 1 leaves it as it was, and scene 0 or lower turns it off.
        if (GameState.aliveCount > 20) {
            GameState.soundOn = true;
        } else if (GameState.aliveCount == 20) {
            if (GameState.continueAvailable) {
                // leaves the sound flag unchanged
            }
        } else {
            GameState.soundOn = false;
        }
        GameState.spawnFlag = -1;
        GameState.menuSelect = 0;
        GameState.dialogActorId = -1;
        GameState.mapEntryRow = -1;
        GameState.flagsMain = 0;
        GameState.flagsA = 0;
        GameState.flagsB = 0;
        GameState.flagsC = 0;
        GameState.counterY = 0;
        GameState.cameraTargetX = 0;
        GameState.cameraTargetY = 0;
        GameState.cameraTargetId = 0;
    }

    /**
     * Draws one of eight fixed messages inside a dialog frame titled by string 8517; other ids
     * draw nothing. Each message uses two consecutive strings: msgId 3 uses 8524 as its heading
     * and 8525 as its body. The body is wrapped to 198 pixels and placed one font height below the
     * heading.
     */
    public static void showMessage(int msgId) {
        if (msgId >= 0 && msgId < 8) {
            GameState.drawDialogFrame(GameState.getString(8517), null, null, true);
            int id;
            LevelRenderer.drawText(
                    0x17, 0x0, (id = 8518 + (msgId << 1)) == -1 ? "Error" : id < -1 ? GameState.stringCache[-id] : GameState.getString(id),
                    160, 93, 0x11);
            int id1;
            LevelRenderer.drawText(
                    0x17, 0x0, GameState.fontCache[0x17].wrapText((id1 = id + 1) == -1 ? "Error" : id1 < -1 ? GameState.stringCache[-id1] : GameState.getString(id1), 198),
                    58, 102 + GameState.fontCache[0x17].getHeight(), 0x14);
        }
    }

    /**
     * Moves or routes the actor with the given id. A hidden value of 1 teleports an existing actor
     * to the fixed-point form of scrollX and scrollY, clearing and restoring its collision bit or
     * marked area around the move, then re-sorts it. Otherwise the coordinates become a path
     * target and type encodes speed. arg5 > 0 sets a per-type extra value, and arg6 other than -1
     * sets a direction animation using pathStep as its frame select.
     */
    private static void spawnActor(int id, int scrollX, int scrollY, int type, int hidden, int arg5, int arg6, int pathStep) {
        Actor actor;
        if (hidden == 1) {
            if ((actor = SpriteQueue.findByKey(id)) == null) {
                // an id that no actor holds changes nothing
                return;
            } else if (actor.type == 2 || actor.type == 10) {
                setTileBlocked(actor, 1);
            } else {
                LevelRenderer.markArea(actor, false);
            }
            actor.posX = scrollX << 8;
            actor.posY = scrollY << 8;
            if (actor.type == 2 || actor.type == 10) {
                setTileBlocked(actor, 0);
            } else {
                LevelRenderer.markArea(actor, true);
            }
            Actor.resortActor(actor);
        } else {
            // The lookup passes 1 as its second argument. Only a type-2 result is handled in this
            // block; types 10 and 1 are handled below.
            if ((actor = Actor.findActorById(id, 1)) != null && actor.type == 2) {
                actor.state[10] = scrollX;
                actor.state[11] = scrollY;
                // Type 0 selects state 1. Codes 1 to 3 set the speed to 117, 183 or 18, and codes
                // above 3 are stored as the speed directly before state 2. Example: type 5 stores
                // 5. A negative code reaches state 2 with the speed unchanged.
                if (type == 0) {
                    actor.setState(1);
                } else if (type <= 3) {
                    if (type == 3) {
                        actor.state[23] = 18;
                    }
                    if (type == 2) {
                        actor.state[23] = 183;
                    } else if (type == 1) {
                        actor.state[23] = 117;
                    }
                    actor.setState(2);
                } else {
                    actor.state[23] = type;
                    actor.setState(2);
                }
                // The target is stored before setState is called. state[15] is cleared afterwards.
                actor.state[15] = -1;
                if (arg5 > 0) {
                    actor.state[22] = arg5;
                }
                if (arg6 != -1) {
                    actor.sprite.setAnim(Actor.dirAnimTable[arg6][actor.facing], pathStep);
                    actor.state[41] = arg6;
                }
            }
            if (actor != null && actor.type == 10) {
                actor.state[6] = scrollX;
                actor.state[7] = scrollY;
                // Type-10 actors use mode 1 for code 0. Code 2 gives speed 183 and every other
                // code 117 before mode 2.
                if (type == 0) {
                    actor.setMode(1);
                } else {
                    if (type == 2) {
                        actor.state[16] = 183;
                    } else {
                        actor.state[16] = 117;
                    }
                    actor.setMode(2);
                }
                actor.state[11] = -1;
                if (arg5 > 0) {
                    actor.state[15] = arg5;
                }
            } else if (actor != null && actor.type == 1) {
                // The player type stores the target and enters phase 6. Its direction animation is
                // mapped through the player's facing.
                actor.state[5] = scrollX;
                actor.state[6] = scrollY;
                Actor.setPhase(6, actor);
                if (arg6 != -1) {
                    actor.sprite.setAnim(Actor.dirAnimTable[arg6][GameState.player.facing], pathStep);
                    actor.state[18] = arg6;
                }
            }
        }
    }

    /**
     * Looks up id in GameState.frameOffsets and returns false when it is absent. With flag true it
     * starts the script at the matching index. With flag false it appends the id to the first
     * empty entry of the ten-entry pending list, which is made on first use. It returns true even
     * when the list is full and the id is dropped.
     */
    static boolean trackActor(int id, boolean flag) {
        for (int i = 0; i < GameState.frameOffsets.length; i++) {
            if (id == GameState.frameOffsets[i]) {
                if (!flag) {
                    if (GameState.freeSlots == null) {
                        GameState.freeSlots = new int[10];
                        clearPendingList();
                    }
                    for (int j = 0; j < 10; j++) {
                        if (GameState.freeSlots[j] == -1) {
                            GameState.freeSlots[j] = id;
                            return true;
                        }
                    }
                    return true;
                } else {
                    startScript(i);
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Builds a copy of text with a newline before each wrapped line after the first. layoutLines
     * returns the line count in entry 0, followed by three entries per line whose first is the
     * line's end offset. No newline is added where a line already starts with '\n'. Example: "ab
     * cd" split at 2 becomes "ab", newline, " cd". Null or empty text is returned as given.
     */
    public static final String wrapText(Sprite font, String text, int width) {
        if (text == null || text.equals("")) {
            return text;
        }
        String wrapped = "";
        short[] lines = font.layoutLines(text, width, false);
        short start = 0;
        // lines[0] holds the line count; each line takes three entries, the first being its end offset
        for (int i = 0; i < lines[0]; i++) {
            if (start != 0 && (start >= text.length() || text.charAt(start) != '\n')) {
                wrapped = new StringBuffer().append(wrapped).append("\n").toString();
            }
            wrapped = new StringBuffer().append(wrapped).append(text.substring(start, lines[i * 3 + 1])).toString();
            start = lines[i * 3 + 1];
        }
        return wrapped;
    }

    /**
     * Starts a script from its first command, with at most 255 commands taken from the length's
     * low byte. cacheIndex is left as it was, so saved return frames still apply when this script
     * ends.
     */
    static boolean startScript(int scriptId) {
        GameState.scriptId = scriptId;
        GameState.scriptPos = GameState.scriptOffsets[scriptId];
        GameState.remainingCommands = GameState.scriptLengths[scriptId] & 255;
        return runScript();
    }

    /**
     * Points the camera at an actor, or at a position when id is -1. For an existing actor the
     * route coordinates are also stored in GameState; a position gets a fresh unlisted actor at
     * the fixed-point coordinates instead. arg3 other than -1 follows with that delay, unless the
     * queue is disabled. An unknown id does nothing.
     */
    private static void routeActor(int id, int routeX, int routeY, int arg3) {
        Actor actor;
        if (id != -1) {
            if ((actor = SpriteQueue.findByKey(id)) == null) {
                return;
            }
            GameState.routeX = routeX;
            GameState.routeY = routeY;
        } else {
            actor = new Actor();
            actor.posX = routeX << 8;
            actor.posY = routeY << 8;
        }
        if (arg3 != -1 && !GameState.queueDisabled) {
            GameState.camera.followWithDelay(actor, arg3);
        } else {
            GameState.camera.followActor(actor);
        }
    }

    /**
     * Takes the last id off the pending list that trackActor fills front to back, so ids come back
     * newest first. Example: [5, 8, -1, ...] returns 8 and leaves [5, -1, ...]. A list whose first
     * two entries are -1 returns -1. A full list returns entry 9. freeSlots must already exist.
     */
    static int popQueue() {
        for (int i = 0; i < 9; i++) {
            if (GameState.freeSlots[i + 1] == -1) {
                int value = GameState.freeSlots[i];
                GameState.freeSlots[i] = -1;
                return value;
            }
        }
        int last = GameState.freeSlots[9];
        GameState.freeSlots[9] = -1;
        return last;
    }

    /**
     * Draws the eight-cell slot grid: four cells per row, the first row at y 40 and the second at
     * y 133, with x starting at 10 and stepping by 15. The title is drawn with a full-screen clip,
     * and the grid is clipped to a height of 220. The cell under menuCursor2 is filled, and only
     * cells whose flag is set show a label, taken from string 8449 plus the cell index. The full
     * clip is restored at the end.
     */
    private static void drawSlotMenu() {
        GameState.setClipMirrored(GameState.screenGraphics, 0, 0, 320, 240);
        LevelRenderer.drawText(0x17, 0x4, GameState.getString(8448), 160, 10, 0x11);
        GameState.setClipMirrored(GameState.screenGraphics, 0, 0, 320, 220);
        int x = 10;
        int y = 40;
        int row = 0;
        for (int i = 0; i < 8; i++) {
            if (i >= 4 && row == 0) {
                y = 133;
                x = 10;
                row = 1;
            }
            GameState.screenGraphics.setColor(8242129);
            // Same cell rectangle as the hit test in updateSlotMenu, so drawing and touch areas
            // match.
            GameState.drawRectAt(GameState.screenGraphics, x - 4, y - 4, 8, 71);
            if (i == GameState.menuCursor2) {
                GameState.screenGraphics.setColor(8242129);
                GameState.fillRectMirrored(GameState.screenGraphics, x - 4, y - 4, 8, 71);
            }
            if (GameLogic.hasFlag(i)) {
                int id;
                LevelRenderer.drawText(0x17, 0x3, (id = i + 8449) == -1 ? "Error" : id < -1 ? GameState.stringCache[-id] : GameState.getString(id),
                        x, y + 31, 0x3);
            }
            x += 15;
        }
        GameState.setClipMirrored(GameState.screenGraphics, 0, 0, 320, 240);
    }

    /**
     * Handles the slot screen by event code. 0 resets it and 1 processes input. 2 draws the grid,
     * a detail page (menuState 1) or a locked notice (menuState 2), and 5 stops the music.
     * menuState 0 is the grid, and selecting a cell moves to 1 when its flag is set or 2 when it
     * is not.
     */
    public static void updateSlotMenu(GameState state, int event) {
        if (event == 0) {
            GameState.menuState = 0;
            GameState.menuCursor2 = -1;
            GameLogic.loadSettings();
            Menu.setSoftKeys(2, -1, false);
        }
        if (event == 1) {
            if (GameState.menuState == 0) {
                int x = 10;
                int y = 40;
                int row = 0;
                GameState.menuCursor2 = -1;
                for (int i = 0; i < 8; i++) {
                    if (i >= 4 && row == 0) {
                        y = 133;
                        x = 10;
                        row = 1;
                    }
                    // Uses the same cell layout as drawSlotMenu. A cell under the pointer becomes
                    // the cursor only while one of the four state checks holds. A hit with pointer
                    // code 2 opens that cell's page and hides the soft keys.
                    if (GameState.isInRegion(x - 4, y - 4, 8, 71)) {
                        if (GameState.isStateFirst() || GameState.isStateSecond() || GameState.isStateThird() || GameState.isStateFourth()) {
                            GameState.menuCursor2 = i;
                        }
                        if (GameState.isPointerInRegion(2, x - 4, y - 4, 8, 71)) {
                            GameStateController.showScreen(0x27);
                            Menu.setSoftKeys(-1, -1, false);
                            if (GameLogic.hasFlag(i)) {
                                GameState.menuState = 1;
                            } else {
                                GameState.menuState = 2;
                            }
                        }
                    }
                    x += 15;
                }
                int key = GameState.lastReleasedKey();
                // Soft key 2 or key 19 leaves the grid for screen and stage 0x26.
                if (Menu.getSoftKey() == 2 || key == 19) {
                    GameStateController.showScreen(0x26);
                    GameState.setStage(0x26);
                }
            } else if (GameState.isStateFirst()) {
                GameStateController.showScreen(0x27);
                GameState.menuCursor2 = -1;
                GameState.menuState = 0;
                Menu.setSoftKeys(2, -1, false);
                GameState.clearKeys();
            }
        }
        if (event == 2) {
            GameState.screenGraphics.setColor(0);
            GameState.fillRectMirrored(GameState.screenGraphics, 0, 0, 320, 240);
            if (GameState.menuState == 0) {
                drawSlotMenu();
            } else if (GameState.menuState == 2) {
                drawSlotMenu();
                String text = GameState.getString(8551);
                int id;
                // The notice pairs string 8543 plus the cursor with the fixed string 8551, drawn
                // over the grid.
                GameState.showPair((id = 8543 + GameState.menuCursor2) == -1
                                ? "Error" : id < -1 ? GameState.stringCache[-id] : GameState.getString(id),
                        text);
            } else if (GameState.menuState == 1) {
                GameState.screenGraphics.setColor(0xffffff);
                GameState.fillRectMirrored(GameState.screenGraphics, 5, 5, 310, 219);
                GameState.screenGraphics.setColor(0);
                GameState.fillRectMirrored(GameState.screenGraphics, 10, 10, 300, 209);
                String title;
                String desc;
                int cu;
                int id;
                // The title uses string 8294 plus the cursor and the description 8302 plus the
                // cursor, so cells 0 to 7 use 8294..8301 and 8302..8309 without overlap. Both are
                // wrapped to 287 pixels.
                title = (id = (cu = GameState.menuCursor2) + 8294) == -1
                        ? "Error" : id < -1 ? GameState.stringCache[-id] : GameState.getString(id);
                int id1;
                desc = (id1 = cu + 8302) == -1
                        ? "Error" : id1 < -1 ? GameState.stringCache[-id1] : GameState.getString(id1);
                LevelRenderer.drawText(0x17, 0x4, wrapText(GameState.fontCache[0x17], title, 287), 26, 27, 0x14);
                LevelRenderer.drawText(0x17, 0x7, wrapText(GameState.fontCache[0x17], desc, 287), 18, 77, 0x14);
                // The prompt blinks with bit 512 of the clock, about every half second, and only
                // while blinkTarget is -1. It is drawn twice, one pixel apart, in two colour
                // indexes.
                if (GameState.blinkTarget == -1 && (System.currentTimeMillis() & 512L) != 0L) {
                    LevelRenderer.drawText(0x17, 0x0, GameState.getString(439), 160, 228, 0x11);
                    LevelRenderer.drawText(0x17, 0x4, GameState.getString(439), 161, 229, 0x11);
                }
            }
        }
        if (event == 5) {
            GameState.stopMusic();
        }
    }

    /**
     * Handles the main menu by event code. 0 sets it up, 1 processes input and confirm or cancel
     * actions for the current level, 2 draws it, and 4 resets the selection. GameState.health
     * serves as the selected item index into menuFlags. Masking off the top four bits leaves the
     * item's action: 6 confirms and 7 cancels.
     */
    public static void updateMainMenu(GameState state, int event) {
        if (event == 0) {
            // Level 4 sets menu data entry 35 to 0, and every other level sets it to 6.
            if (GameState.level == 4) {
                GameState.menuData[35] = 0;
            } else {
                GameState.menuData[35] = 6;
            }
            GameState.colorPalette[10] = 1;
            Menu.setMenu(10, GameState.ghostIds, 6);
            GameState.health = 1;
            Menu.setSoftKeys(-1, -1, false);
            GameState.demoLevel = 1;
            GameState.fadeTarget = 0;
            GameState.isHorizontal = true;
        }
        if (event == 1) {
            if (GameState.isNewMenu) {
                GameState.isNewMenu = false;
                GameState.fadeTarget = 0;
                GameState.demoLevel = 1;
                // Level 9's confirm below stores this same value in levelIndex, so the next fresh
                // menu goes straight to stage 8.
                if (GameState.levelIndex == 0x4e) {
                    GameState.setStage(8);
                    return;
                }
            } else {
                GameState.handleSelection();
                int key = GameState.lastReleasedKey();
                // While the pause timer runs, input is dropped by treating the key as 0.
                if (GameState.pauseTimer != 0) {
                    key = 0;
                }
                if (!GameState.isMenuOpen && key != 18 && key != 5 && key != 11) {
                    // && binds tighter than ||, so soft key 2 always backs out, while key 19 does
                    // so only outside level 5.
                    if (Menu.getSoftKey() == 2 || key == 19 && GameState.level != 5) {
                        GameStateController.showScreen(38);
                        GameState.pauseTimer = 4;
                        GameState.frameCounter2 = GameState.menuSelection;
                    }
                } else {
                    GameState.isMenuOpen = false;
                    // Reached when a menu item is open or key 18, 5 or 11 was released. The item's
                    // masked flag then decides between confirm (6) and cancel (7).
                    if ((GameState.menuFlags[GameState.health] & 268435455) == 6) {
                        if (GameState.level == 5) {
                            GameState.pauseTimer = 4;
                            GameState.frameCounter2 = 3;
                            GameState.exitFlag = true;
                        } else {
                            if (GameState.level == 8) {
                                if (GameState.hasSaveKey) {
                                    // Saved records are written only for the data marked pending:
                                    // the map bytes, the secondary save buffer, and the string
                                    // cache, whose flag is cleared after saving.
                                    GameState.saveRecord("VAMP23", GameState.mapBytes);
                                }
                                if (GameState.isDead) {
                                    GameState.saveRecord("VAMP23MS", GameState.saveBuffer);
                                }
                                if (GameState.isWon) {
                                    GameState.saveStringCache();
                                    GameState.isWon = false;
                                }
                                GameState.lastId = -1;
                                return;
                            }
                            if (GameState.level == 7) {
                                // The scene-change flags are cleared only when no timers, fades,
                                // slots or map change are pending.
                                if (GameState.bossTimer == 0
                                        && GameState.blockTimer == 0
                                        && LevelRenderer.findFreeSlot() == 0
                                        && !GameState.flagMenu
                                        && GameState.fadeTicks == 0) {
                                    GameState.tinyState = false;
                                    GameState.pendingStateLoad = false;
                                }
                                // Level 7 ends with frameCounter2 42 and no index table. It writes
                                // the same pending records as level 8, then returns before the
                                // transition update.
                                GameState.activeIndices = null;
                                GameState.frameCounter2 = 42;
                                GameState.pauseTimer = 4;
                                GameStateController.showScreen(0x27);
                                if (GameState.hasSaveKey) {
                                    GameState.saveRecord("VAMP23", GameState.mapBytes);
                                }
                                if (GameState.isDead) {
                                    GameState.saveRecord("VAMP23MS", GameState.saveBuffer);
                                }
                                if (GameState.isWon) {
                                    GameState.saveStringCache();
                                    GameState.isWon = false;
                                }
                                return;
                            }
                            if (GameState.level == 6) {
                                if (GameState.bossTimer == 0
                                        && GameState.blockTimer == 0
                                        && LevelRenderer.findFreeSlot() == 0
                                        && !GameState.flagMenu
                                        && GameState.fadeTicks == 0) {
                                    GameState.tinyState = false;
                                    GameState.pendingStateLoad = false;
                                }
                                // Level 6 enters stage 4 with the same table and counter as op
                                // 119, and marks the scene unloaded and the intro skipped.
                                GameState.skipIntro = true;
                                GameState.sceneLoaded = false;
                                GameState.activeIndices = GameState.fixedTable1;
                                GameState.frameCounter2 = 38;
                                GameState.setStage(4);
                                GameStateController.showScreen(0x27);
                                return;
                            }
                            if (GameState.level == 9) {
                                GameLogic.clearSession();
                                GameState.pauseTimer = 2;
                                GameState.gameType = 0;
                                // The label is wrapped to 310 pixels in font 0x19 and loaded into
                                // that font as the title.
                                GameState.levelIndex = 0x4e;
                                GameState.currentLabel = GameState.getString(0x4e);
                                GameState.title = GameState.fontCache[0x19].wrapText(GameState.currentLabel, 310);
                                GameState.fontCache[0x19].setText(GameState.title, null);
                                GameState.isHorizontal = true;
                            } else if (GameState.level == 4) {
                                GameState.pauseTimer = 4;
                                GameLogic.loadSettings();
                                GameLogic.startNewGame();
                                // 19 is scene 0 in changeScene's bias of 19, so the new game
                                // starts at scene 0.
                                GameState.aliveCount = 19;
                            }
                        }
                        GameStateController.showScreen(0x27);
                    } else if ((GameState.menuFlags[GameState.health] & 268435455) == 7) {
                        GameState.pauseTimer = 4;
                        // Cancel returns to the saved menu selection, or to 3 on level 5, and
                        // shows screen 0x26.
                        GameState.frameCounter2 = GameState.menuSelection;
                        if (GameState.level == 5) {
                            GameState.frameCounter2 = 3;
                        }
                        GameStateController.showScreen(0x26);
                    }
                }
            }
            // Runs on every update frame that didn't return early above.
            Menu.updateTransition();
        }
        if (event == 2) {
            // The horizontal flag is held true only while the menu draws and is cleared at the
            // end.
            GameState.isHorizontal = true;
            if (GameState.level == 5) {
                Graphics gfx;
                gfx = GameState.screenGraphics;
                GameState.activeMenu.drawFrame(gfx, 0, 320, 240, 3, 0, 0);
            }
            if (!GameState.gameOver2) {
                Menu.drawBackground();
                if (!GameState.needsRedraw) {
                    String text = "";
                    String text1 = "";
                    // Each level has a title and body string pair. Levels 8 and 7 share theirs,
                    // and any other level draws empty text.
                    if (GameState.level == 5) {
                        text = GameState.getString(29);
                        text1 = GameState.getString(28);
                    } else if (GameState.level == 8) {
                        text = GameState.getString(73);
                        text1 = GameState.getString(39);
                    } else if (GameState.level == 7) {
                        text = GameState.getString(73);
                        text1 = GameState.getString(39);
                    } else if (GameState.level == 6) {
                        text = GameState.getString(60);
                        text1 = GameState.getString(86);
                    } else if (GameState.level == 9) {
                        text = GameState.getString(74);
                        text1 = GameState.getString(77);
                    } else if (GameState.level == 4) {
                        text = GameState.getString(62);
                        text1 = GameState.getString(42);
                    }
                    LevelRenderer.drawText(0x19, 0x3, text.toUpperCase(), 160, 45, 0x3);
                    GameState.setClipMirrored(GameState.screenGraphics, 0, 0, 320, 240);
                    // Offsets are added to 120, so the body's y is 60 by default, 98 on level 4
                    // and 99 on level 9. The item list sits at 132, or 139 on level 4. The body is
                    // wrapped to 240 pixels.
                    int y = -60;
                    int row = 12;
                    if (GameState.level == 4) {
                        y = -22;
                        row = 19;
                    } else if (GameState.level == 9) {
                        y = -21;
                    }
                    LevelRenderer.drawText(0x18, 0x4, wrapText(GameState.fontCache[0x18], text1, 240), 160, y + 120, 0x11);
                    GameState.drawItemList(160, row + 120, 3, 1, 0, 50);
                }
                GameState.setClipMirrored(GameState.screenGraphics, 0, 0, 320, 240);
            }
            GameState.isHorizontal = false;
        }
        if (event == 4) {
            // Event 4 puts the selection back on item 1, as event 0 does.
            GameState.health = 1;
        }
    }
}
