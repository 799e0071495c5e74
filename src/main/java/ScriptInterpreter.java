/**
 * Runs the level scripts: a bytecode interpreter over Game.bytecode, plus the helpers its opcodes
 * call. runScriptAt points Game.scriptId, Game.opPos and Game.opsLeft at one script and calls
 * runScript. runScript executes opcodes below 0x96 or from 0xC8 up in a loop, treats 0x72 as a
 * call that pushes a return frame onto Game.callStack, and lets restoreFrame pop frames when a
 * batch runs out. The first opcode in 0x96..0xC7 runs once and stops the batch with Display state
 * 1. activate and dispatchKey route an entity id either to a registered script, which is queued or
 * run, or to selector and condition entities. All state lives in static fields of Game, Entity and
 * the other classes, so the order of these calls matters.
 */
public final class ScriptInterpreter {

/** Start level script.
 * @param stageCode Stage to set
 * @param frameTick Level frame tick
 * @param pressCount Level press counter
 * @param levelCode Level to load, -1 keeps the current level
 */
static void startLevel(int stageCode, int frameTick, int pressCount, int levelCode) {
	// The counters are set before any branch, so even a call that ends up changing nothing else
	// still resets them.
	Entity.frameTick = frameTick;
	Entity.pressCount = pressCount;
	Game.spawnTarget = -1;
	Game.redraw = false;
	Game.refresh = false;
	// Level codes are stored with 0x13 added, so a levelCode argument of 2 matches a
	// Game.levelCode of 21. An argument of -1, or the level already loaded, only switches the
	// stage or starts a transition.
	if (levelCode == -1 || Game.levelCode == levelCode + 0x13) {
		// Same level, different stage: the previous stage is kept and screen 14 is requested
		// through state 4, without resetting the display, the items or the pending actions.
		if (Game.stage != stageCode) {
			Game.cameraLocked = true;
			Game.prevStage = Game.stage;
			Game.refresh = true;
			Game.stage = stageCode;
			Game.stageChanged = true;
			Game.pendingScreen = Game.defaultScreen;
			Game.screenId = 14;
			Game.menuDirty = true;
			Entity.activeSubtype = -1;
			Progress.invalidate();
			Game.levelReady = true;
			Game.changeState(4);
		} else if (Game.stage == stageCode && Game.transitionTimer == -1) {
			Game.transitionTimer = 0;
			Game.transitionStep = 6;
		}
	} else {
		// A stageCode of -1 keeps the current stage while the new level loads.
		if (stageCode != -1) {
			Game.prevStage = Game.stage;
			Game.stage = stageCode;
		}
		// Full level load: display, items and pending actions are reset before state 4, so nothing
		// queued for the old level carries over. Unlike the stage-only branch, the camera is left
		// unlocked here.
		Game.levelCode = levelCode + 0x13;
		Display.reset();
		Items.reset();
		Game.resetActions();
		Game.scriptVar = 0;
		Game.actionPending = false;
		Game.pendingIndex = -1;
		Entity.activeSubtype = -1;
		Game.redraw = true;
		Game.refresh = true;
		Game.cameraLocked = false;
		Game.menuDirty = true;
		Progress.invalidate();
		Game.pendingScreen = Game.defaultScreen;
		Game.screenId = 14;
		Game.changeState(4);
	}
}

/** Pop bytecode invocation state from its "stack".
 */
static void restoreFrame() {
	// Frames are popped until one still has ops left, so a callee that was the last op of its
	// caller unwinds both. Each frame packs opPos in the high 32 bits, opsLeft in bits 16-31 and
	// scriptId in bits 0-15. Example: opPos 0x120, opsLeft 3 and scriptId 7 pack to
	// 0x0000012000030007.
	while (Game.stackTop >= 0 && Game.opsLeft == 0) {
		Game.opPos = (int)(Game.callStack[(int)Game.stackTop] >> 32);
		// opsLeft and scriptId come back masked to 16 bits; script lengths are already limited to
		// 8 bits when loaded.
		Game.opsLeft = (int)((Game.callStack[(int)Game.stackTop] >> 16) & 0xFFFF);
		Game.scriptId = (int)(Game.callStack[(int)Game.stackTop] & 0xFFFF);
		Game.stackTop--;
	}
}

/** Script interpreter.
 */
static boolean runScript() {
	
	// Each instruction is an opcode byte, an argument-count byte, then that many 16-bit arguments
	// starting at opPos + 2. The first opcode is read before opsLeft is checked.
	int opcode = Game.bytecode[Game.opPos] & 0xFF;
	// Stays false when the batch stops on a blocking opcode; it becomes true only when every op of
	// the batch and its callers has been used up.
	boolean res = false;
	// opcodes below 0x96 and from 0xC8 on run inline, any other one ends the batch
	while (Game.opsLeft > 0 && (opcode >= 0xC8 || opcode < 0x96)) {
		// For type 1 and type 2 entities, except subtypes 5 and 3, k3 is looked up in spriteTable
		// by the entity's variant rather than played directly. k4 goes to play as its second
		// argument.
		if (opcode == 0x6E) {
			short k2 = Game.readShort(Game.bytecode, Game.opPos + 2);
			short k3 = Game.readShort(Game.bytecode, Game.opPos + 2 + 2);
			short k4 = Game.readShort(Game.bytecode, Game.opPos + 2 + 4);
			Entity gameobject2;
			if ((gameobject2 = World.findObjectById(k2)) != null) {
				if (gameobject2.sprite != null) {
					if ((gameobject2.typeId == 2 || gameobject2.typeId == 1) && gameobject2.subtype != 5 && gameobject2.subtype != 3) {
						gameobject2.sprite.play(Entity.spriteTable[k3][gameobject2.variant], k4);
						if (gameobject2.typeId == 1) {
							gameobject2.props[18] = -1;
							// directionMask changes only for k3 from 0 to 3; any other k3 leaves
							// it as it was.
							if (k3==0) Entity.directionMask = 0x404;
							else if (k3==1) Entity.directionMask = 0x900;
							else if (k3==3) Entity.directionMask = 0x1092;
							else if (k3==2) Entity.directionMask = 0x2248;
						} else if (gameobject2.typeId == 2) {
							gameobject2.props[41] = -1;
							// A type 2 entity keeps k3 in props[0] only when k4 is -1.
							if (k4 == -1) {
								gameobject2.props[0] = k3;
							}
						}
					} else {
						gameobject2.sprite.play(k3, k4);
					}
				}
			}
		} else if (opcode == 0x6F) {
			short k2 = Game.readShort(Game.bytecode, Game.opPos + 2);
			short k3 = Game.readShort(Game.bytecode, Game.opPos + 2 + 2);
			Entity e3;
			if ((e3 = World.findObjectById(k2)) != null) {
				// Only an argument of exactly 1 sets flipped; any other value clears it.
				e3.flipped = (k3 == 1);
			}
		} else if (opcode == 0x70) {
			// sceneEntities is indexed directly by k13, with no id lookup, and negative arguments
			// skip the op. Which prop receives k15 depends on typeId 0x34, 0x35 or 0x3D; any other
			// type ignores it.
			short k13 = Game.readShort(Game.bytecode, Game.opPos + 2);
			short k15 = Game.readShort(Game.bytecode, Game.opPos + 2 + 2);
			int k17;
			if (k13 >= 0 && k15 >= 0) {
				if ((k17 = Game.sceneEntities[k13].typeId) == 0x34) {
					Game.sceneEntities[k13].props[3] = k15;
				} else if (k17 == 0x35) {
					Game.sceneEntities[k13].props[6] = k15;
				} else if (k17 == 0x3D) {
					Game.sceneEntities[k13].props[4] = k15;
				}
			}
		} else if (opcode == 0x71) {
			// Writes a state value. Types 0x34, 0x37, 0x38, 0x3D and 0x3E take it in props[0]. For
			// type 0x35, a value of 1 also sets props[8] to props[5] * 1000, so props[5] 4 gives
			// 4000. Type 0x3B also activates or deactivates the item.
			short k13 = Game.readShort(Game.bytecode, Game.opPos + 2);
			short k16 = Game.readShort(Game.bytecode, Game.opPos + 2 + 2);
			int k17;
			if (k13 >= 0) {
				if ((k17 = Game.sceneEntities[k13].typeId) == 0x34 || k17 == 0x37 || k17 == 0x38 || k17 == 0x3D || k17 == 0x3E) {
					Game.sceneEntities[k13].props[0] = k16;
				} else if (k17 == 0x35) {
					if (k16 == 1) {
						Game.sceneEntities[k13].props[4] = 1;
						Game.sceneEntities[k13].props[8] = Game.sceneEntities[k13].props[5] * 1000;
					} else {
						Game.sceneEntities[k13].props[4] = k16;
					}
				} else if (k17 == 0x3B) {
					Game.sceneEntities[k13].props[0] = k16;
					if (k16 == 1) {
						// The selection is cleared only when props[3] is 1, Entity.mode is 1 or 2,
						// and input is not blocked.
						if (Game.sceneEntities[k13].props[3] == 1 &&
							(Entity.mode == 2 || Entity.mode == 1) && !Game.inputBlocked) {
							ScrollView.clearSelection();
						}
						Items.activateItem(Game.sceneEntities[k13]);
					} else {
						Items.deactivateItem(Game.sceneEntities[k13]);
					}
				}
			}
		} else if (opcode == 0x78) {
			short k13 = Game.readShort(Game.bytecode, Game.opPos + 2);
			short k14 = Game.readShort(Game.bytecode, Game.opPos + 2 + 2);
			Conditions.linkItems(k13,k14);
		} else if (opcode == 0x87) {
			// Builds a throwaway entity with uid -88 whose five props are the arguments, so
			// applyCondition can run on inline data just as activate runs it on a type 0x18
			// entity.
			short k13 = Game.readShort(Game.bytecode, Game.opPos + 2);
			short k15 = Game.readShort(Game.bytecode, Game.opPos + 2 + 2);
			short k16 = Game.readShort(Game.bytecode, Game.opPos + 2 + 4);
			short k17 = Game.readShort(Game.bytecode, Game.opPos + 2 + 6);
			short k18 = Game.readShort(Game.bytecode, Game.opPos + 2 + 8);
			Entity entity;
			(entity = new Entity()).uid = -88;
			entity.props = new int[5];
			entity.props[0] = k13;
			entity.props[1] = k15;
			entity.props[2] = k16;
			entity.props[3] = k17;
			entity.props[4] = k18;
			Conditions.applyCondition(entity);
		} else if (opcode == 0x75) {
			// An argument of -1 means no event is sent.
			if (Game.readShort(Game.bytecode, Game.opPos + 2) != -1) {
				Game.handleEvent(0, Game.readShort(Game.bytecode, Game.opPos + 2), false);
			}
		} else if (opcode == 0x76) {
			Entity e9;
			if ((e9 = World.findObjectById(Game.readShort(Game.bytecode, Game.opPos + 2))) != null) {
				// Has the same effect as 0x6F: flipped is set only for an argument of 1.
				e9.flipped = (Game.readShort(Game.bytecode, Game.opPos + 2 + 2) == 1);
			}
		} else if (opcode == 0x77) {
			// Goes back to the resume screen with screen id 38 through state 4; 0xD8 does the same
			// with 41.
			Game.pendingScreen = Game.resumeScreen;
			Game.screenId = 38;
			Game.changeState(4);
		} else if (opcode == 0x73) {
			// Forwards eight arguments to placeSprite; a fifth argument of 1 selects the direct
			// reposition path.
			placeSprite(Game.readShort(Game.bytecode, Game.opPos + 2),
                Game.readShort(Game.bytecode, Game.opPos + 2 + 2),
                Game.readShort(Game.bytecode, Game.opPos + 2 + 4),
                Game.readShort(Game.bytecode, Game.opPos + 2 + 6),
                Game.readShort(Game.bytecode, Game.opPos + 2 + 8),
                Game.readShort(Game.bytecode, Game.opPos + 2 + 10),
                Game.readShort(Game.bytecode, Game.opPos + 2 + 12),
                Game.readShort(Game.bytecode, Game.opPos + 2 + 14));
		} else if (opcode == 0x74) {
			// activate reads scriptVar for selectors whose props[0] is 1; startLevel and resetGame
			// set it to 0.
			Game.scriptVar = Game.readShort(Game.bytecode, Game.opPos + 2);
		} else if (opcode == 0x79) {
			// Reads 18 arguments; they are copied column by column into one row of slotTable.
			short k19 = Game.readShort(Game.bytecode, Game.opPos + 2);
			short k20 = Game.readShort(Game.bytecode, Game.opPos + 2 + 2);
			short k21 = Game.readShort(Game.bytecode, Game.opPos + 2 + 4);
			short k22 = Game.readShort(Game.bytecode, Game.opPos + 2 + 6);
			int k23 = Game.readShort(Game.bytecode, Game.opPos + 2 + 8);
			short k24 = Game.readShort(Game.bytecode, Game.opPos + 2 + 10);
			short k25 = Game.readShort(Game.bytecode, Game.opPos + 2 + 12);
			short k26 = Game.readShort(Game.bytecode, Game.opPos + 2 + 14);
			int k27 = Game.readShort(Game.bytecode, Game.opPos + 2 + 16);
			short k28 = Game.readShort(Game.bytecode, Game.opPos + 2 + 18);
			short k29 = Game.readShort(Game.bytecode, Game.opPos + 2 + 20);
			int k30 = Game.readShort(Game.bytecode, Game.opPos + 2 + 22);
			short k31 = Game.readShort(Game.bytecode, Game.opPos + 2 + 24);
			short k32 = Game.readShort(Game.bytecode, Game.opPos + 2 + 26);
			int k33 = Game.readShort(Game.bytecode, Game.opPos + 2 + 28);
			short k34 = Game.readShort(Game.bytecode, Game.opPos + 2 + 30);
			short k35 = Game.readShort(Game.bytecode, Game.opPos + 2 + 32);
			int k36 = Game.readShort(Game.bytecode, Game.opPos + 2 + 34);
			// A slot opens only while fewer than two are in use. The loop leaves i1 at the first
			// of three rows whose column 0 is -1.
			if (Game.slotCount < 2) {
				int i1;
				for (i1 = 0; i1 < 3; i1++) {
					if (Game.slotTable[i1][0] == -1)
						break;
				}
				// Negative stage arguments, in columns 4, 8, 11, 14 and 17, default to the current
				// stage.
				if (k23 < 0) k23 = Game.stage;
				if (k27 < 0) k27 = Game.stage;
				if (k30 < 0) k30 = Game.stage;
				if (k33 < 0) k33 = Game.stage;
				if (k36 < 0) k36 = Game.stage;
				Game.slotCount++;
				Game.slotTable[i1][0] = k19;
				Game.slotTable[i1][1] = k20;
				Game.slotTable[i1][2] = k21;
				Game.slotTable[i1][3] = k22;
				Game.slotTable[i1][4] = k23;
				Game.slotTable[i1][5] = k24;
				Game.slotTable[i1][6] = k25;
				Game.slotTable[i1][7] = k26;
				Game.slotTable[i1][8] = k27;
				Game.slotTable[i1][9] = k28;
				Game.slotTable[i1][0xA] = k29;
				Game.slotTable[i1][0xB] = k30;
				Game.slotTable[i1][0xC] = k31;
				Game.slotTable[i1][0xD] = k32;
				Game.slotTable[i1][0xE] = k33;
				Game.slotTable[i1][0xF] = k34;
				Game.slotTable[i1][0x10] = k35;
				Game.slotTable[i1][0x11] = k36;
				// A k20 of -1 is stored as -1 in column 1 and then treated as 1 here. Only 1 makes
				// the new row active, and the previously active slot is closed first.
				if (k20 == -1) {
					k20 = 1;
				}
				if (k20 == 1) {
					if (Game.activeSlot >= 0) {
						Game.closeSlot(-1, Game.activeSlot);
					}
					Game.activeSlot = i1;
				}
				// Opening a slot also restarts the 150 time limit and redraws the overlay.
				Entity.timeLimit = 150;
				Entity.showOverlay = true;
				Items.refreshOverlay();
				Entity.interacting = true;
			}
		} else if (opcode == 0x83) {
			// Finds the row whose column 0 is k19. k20 of 0 picks column 2, and k20 = n > 0 picks
			// column 6 + (n - 1) * 3, so k20 3 gives column 12. Only k21 1 clears that column.
			short k19 = Game.readShort(Game.bytecode, Game.opPos + 2);
			short k20 = Game.readShort(Game.bytecode, Game.opPos + 2 + 2);
			short k21 = Game.readShort(Game.bytecode, Game.opPos + 2 + 4);
			if (Game.slotCount > 0) {
				for (int i1 = 0; i1 < 3; i1++) {
					if (Game.slotTable[i1][0] == k19) {
						int j = 2;
						if (k20 > 0) {
							j = 6 + (k20 - 1) * 3;
						}
						if (k21 == 1) {
							Game.slotTable[i1][j] = -1;
						}
						// The slot is closed once columns 2, 6, 9, 12 and 15 are all -1.
						if (Game.slotTable[i1][2] == -1 && Game.slotTable[i1][6] == -1 && Game.slotTable[i1][9] == -1 && Game.slotTable[i1][0xC] == -1 && Game.slotTable[i1][0xF] == -1) {
							Game.closeSlot(k19, i1);
						}
						Entity.timeLimit = 150;
						Entity.showOverlay = true;
						Items.refreshOverlay();
						break;
					}
				}
			}
		} else if (opcode == 0x7A) {
			short k13;
			// Closes by key; an index of -1 is passed in place of a row.
			Game.closeSlot((k13 = Game.readShort(Game.bytecode, Game.opPos + 2)), -1);
		} else if (opcode == 0x7B) {
			// Forwards four arguments to startLevel; -1 in the last one keeps the current level.
			startLevel(Game.readShort(Game.bytecode, Game.opPos + 2),
                Game.readShort(Game.bytecode, Game.opPos + 2 + 2),
                Game.readShort(Game.bytecode, Game.opPos + 2 + 4),
                Game.readShort(Game.bytecode, Game.opPos + 2 + 6));
		} else if (opcode == 0x7C) {
			// Argument 4 (offset +8) is not read.
			short k13 = Game.readShort(Game.bytecode, Game.opPos + 2);
			short k15 = Game.readShort(Game.bytecode, Game.opPos + 2 + 2);
			short k16 = Game.readShort(Game.bytecode, Game.opPos + 2 + 4);
			short k17 = Game.readShort(Game.bytecode, Game.opPos + 2 + 6);
			short k19 = Game.readShort(Game.bytecode, Game.opPos + 2 + 0xA);
			Entity e7;
			if ((e7 = World.findObjectById(k13)) != null) {
				if (e7.typeId == 2) {
					e7.subtype = k15;
					e7.props[43] = k15;
					e7.props[2] = k17;
					e7.props[1] = k16;
					// A k19 of -1 keeps the stored props[40].
					if (k19 != -1)
						e7.props[40] = k19;
					e7.facing = k17;
					// frameCount is captured before setSource. When the new set has more frames
					// than that old count, animation index equal to the old count is played once.
					int i1 = (e7.sprite).frameCount;
					e7.sprite.setSource(Game.spriteFonts[k15]);
					World.updateState(e7);
					if (Game.spriteFonts[k15].getFrameCount() > i1) {
						e7.sprite.play(i1, 1);
					}
				} else if (e7.typeId == 1) {
					e7.props[1] = k16;
					Entity.activeSubtype = k15;
					e7.subtype = k15;
					int j = (e7.sprite).frameCount;
					e7.sprite.setSource(Game.spriteFonts[k15]);
					World.updateState(e7);
					if (Game.spriteFonts[k15].getFrameCount() > j) {
						e7.sprite.play(j, 1);
					}
					if (k19 != -1)
						e7.props[19] = k19;
					e7.facing = k17;
					e7.props[2] = k17;
				}
			}
		} else if (opcode == 0x7F) {
			// activate may queue a script, run a selector or apply a condition, depending on the
			// id.
			activate(Game.readShort(Game.bytecode, Game.opPos + 2));
		} else if (opcode == 0x80) { 
			// Variable op: k14 0 assigns, 1 adds, 2 subtracts, and any other value stores the
			// value unchanged. Example: variables[2] = 5 with k14 2 and k15 3 leaves 2.
			short k13 = Game.readShort(Game.bytecode, Game.opPos + 2);
			short k14 = Game.readShort(Game.bytecode, Game.opPos + 2 + 2);
			short k15 = Game.readShort(Game.bytecode, Game.opPos + 2 + 4);
			int j = Game.variables[k13];
			if (k14 == 0) {
				j = k15;
			} else if (k14 == 1) {
				j += k15;
			} else if (k14 == 2) {
				j -= k15;
			}
			Game.variables[k13] = j;
		} else if (opcode == 0x81) {
			// scriptFlag is true only for an argument of exactly 1.
			Game.scriptFlag = Game.readShort(Game.bytecode, Game.opPos + 2) == 1;
		} else if (opcode == 0x84) {
			// Forces the menu and progress views to rebuild now, without waiting for the end of
			// the batch.
			Game.menuDirty = true;
			Progress.invalidate();
			Ui.rebuild();
		} else if (opcode == 0x85) {
			// -2 drops every pending action, -1 does nothing, and any other value loads that item
			// level, passing true when the second argument is 1.
			if (Game.readShort(Game.bytecode, Game.opPos + 2) == -2) {
				Game.resetActions();
				Game.actionPending = false;
				Game.pendingIndex = -1;
			} else if (Game.readShort(Game.bytecode, Game.opPos + 2) != -1) {
				Items.loadLevel(Game.readShort(Game.bytecode, Game.opPos + 2), Game.readShort(Game.bytecode, Game.opPos + 2 + 2) == 1);
			}
		} else if (opcode == 0x86) {
			// Returns with opPos and opsLeft still on this instruction and skips the Display state
			// update at the end.
			Game.waitTimer = -1;
			return false;
		} else if (opcode == 0x88) {
			addEntity(Game.readShort(Game.bytecode, Game.opPos + 2),
                Game.readShort(Game.bytecode, Game.opPos + 2 + 2),
                Game.readShort(Game.bytecode, Game.opPos + 2 + 4),
                Game.readShort(Game.bytecode, Game.opPos + 2 + 6));
		} else if (opcode == 0x89) {
			// A type 2 entity stores k15 in props[24], and a type 0xA entity in props[17]. For
			// type 0xA, a value of 5 resets its state to 0. A value of 8 or more stores k16 and
			// k17 in props[32] and props[33], overwrites props[17] with 3 and keeps the original
			// value in props[34]. 0xD also sets specialMove to -1.
			short k13 = Game.readShort(Game.bytecode, Game.opPos + 2);
			short k15 = Game.readShort(Game.bytecode, Game.opPos + 2 + 2);
			short k16 = Game.readShort(Game.bytecode, Game.opPos + 2 + 4);
			short k17 = Game.readShort(Game.bytecode, Game.opPos + 2 + 6);
			Entity e10;
			if ((e10 = World.findObjectById(k13)) != null) {
				if (e10 != null && (e10.typeId == 2 || e10.typeId == 0xA)) {
					if (e10.typeId == 2) {
						e10.props[24] = k15;
					} else {
						e10.props[0x11] = k15;
						if (k15 == 5) EnemyLogic.setState(e10, 0);
						if (k15 >= 8) {
							Entity.specialMove = 0;
							e10.props[0x20] = k16;
							e10.props[0x21] = k17;
							e10.props[17] = 3;
							e10.props[34] = k15;
							EnemyLogic.updateFacing(e10);
							if (k15 == 0xD) Entity.specialMove = -1;
						}
					}
					// For values 3 and 4, a type 2 entity of subtype 2 is placed beside the player
					// according to directionMask. The offset is 0x3200 vertically or 0x3C00
					// horizontally; since positions here are x << 8, that is 50 or 60 whole units.
					if (k15 == 3 || k15 == 4) {
						if (e10.typeId == 2) {
							e10.flipped = false;
							Entity entity;
							if ((entity = e10).subtype == 2) {
								int k45 = Game.player.worldX;
								int k46 = Game.player.worldY;
								entity.props[30] = Entity.directionMask;
								if (Entity.directionMask == 0x404) {
									k46 += 0x3200;
									entity.props[0xC] = 0;
								} else if (Entity.directionMask == 0x900) {
									entity.props[0xC] = 1;
									k46 -= 0x3200;
								} else if (Entity.directionMask == 0x1092) {
									entity.props[0xC] = 3;
									k45 += 0x3C00;
								} else if (Entity.directionMask == 0x2248) {
									entity.props[0xC] = 2;
									k45 -= 0x3C00;
								}
								entity.worldX = k45;
								entity.worldY = k46;
							}
							if (entity.subtype == 2) {
								entity.setAnimState(Entity.spriteTable[0x83][entity.variant], 1);
							}
							// Which animation state is set depends on the props[24] value just
							// written, and on whether the subtype is 2.
							if (entity.props[24] == 3) {
								if (entity.subtype == 2) {
									EnemyLogic.setAnimState(entity, 1);
								} else {
									EnemyLogic.setAnimState(entity, 4);
									entity.props[42] = 500;
								}
							} else if (entity.props[24] == 4) {
								EnemyLogic.setAnimState(entity, 0);
							}
						} else {
							EnemyLogic.updateFacing(e10);
						}
					}
				}
			}
		} else if (opcode == 0x8C) {
			// The wait table is created on first use with 20 rows, and a row is free when column 0
			// is -1. A k16 of 0 removes the row for k13. Otherwise, with k15 >= 0, a row is added
			// unless k13 is already present; when the table is full, nothing is added.
			short k13 = Game.readShort(Game.bytecode, Game.opPos + 2);
			short k15 = Game.readShort(Game.bytecode, Game.opPos + 2 + 2);
			short k16 = Game.readShort(Game.bytecode, Game.opPos + 2 + 4);
			short k17 = Game.readShort(Game.bytecode, Game.opPos + 2 + 6);
			short k18 = Game.readShort(Game.bytecode, Game.opPos + 2 + 8);
			if (Game.waitTable == null) {
				Game.waitTable = new int[20][4];
				for (int i1 = 0; i1 < 20; i1++) {
					Game.waitTable[i1][0] = -1;
					Game.waitTable[i1][1] = -1;
					Game.waitTable[i1][2] = 0;
					Game.waitTable[i1][3] = 0;
				}
				Game.waitCount = 0;
			}
			if (k13 >= 0) {
				if (k16 == 0) {
					for (int i2 = 0; i2 < 20; i2++) {
						if (Game.waitTable[i2][0] == k13) {
							Game.waitTable[i2][0] = -1;
							Game.waitTable[i2][1] = -1;
							Game.waitTable[i2][2] = 0;
							Game.waitTable[i2][3] = 0;
							if (Game.waitCount > 0) Game.waitCount--;
							break;
						}
					}
				} else if (k15 >= 0) {
					int k43 = -1;
					boolean exists = false;
					for (int i1 = 0; i1 < 20; i1++) {
						// k43 records the first free row seen before the key is found; if the key
						// turns up, nothing is added.
						if (k43 == -1 && Game.waitTable[i1][0] == -1) k43 = i1;
						if (Game.waitTable[i1][0] == k13) {
							exists = true;
							break;
						}
					}
					if (!exists && k43 != -1) {
						Game.waitTable[k43][0] = k13;
						Game.waitTable[k43][1] = k15;
						Game.waitTable[k43][2] = k17;
						Game.waitTable[k43][3] = k18;
						Game.waitCount++;
					}
				}
			}
		} else if (opcode == 0x8E) {
			short k13 = Game.readShort(Game.bytecode, Game.opPos + 2);
			short k15 = Game.readShort(Game.bytecode, Game.opPos + 2 + 2);
			short k16 = Game.readShort(Game.bytecode, Game.opPos + 2 + 4);
			Entity e11;
			// Negative ids or offsets, and durations of zero or less, skip the op.
			if (k13 >= 0 && k15 >= 0 && k16 > 0) {
				if ((e11 = World.findObjectById(k13)) != null) {
					e11.props[31] = k15;
					e11.props[33] = k16;
				}
			}
		} else if (opcode == 0x8B) {
			short k13 = Game.readShort(Game.bytecode, Game.opPos + 2);
			short k15 = Game.readShort(Game.bytecode, Game.opPos + 2 + 2);
			short k16 = Game.readShort(Game.bytecode, Game.opPos + 2 + 4);
			Game.focusId = k13;
			Game.focusX = k15;
			Game.focusY = k16;
		} else if (opcode == 0x8D) {
			// Forwards twenty arguments to Progress.addEntry; 0xA9 does the same as a blocking op.
			Progress.addEntry(Game.readShort(Game.bytecode, Game.opPos + 2), Game.readShort(Game.bytecode, Game.opPos + 2 + 2), Game.readShort(Game.bytecode, Game.opPos + 2 + 4), Game.readShort(Game.bytecode, Game.opPos + 2 + 6), Game.readShort(Game.bytecode, Game.opPos + 2 + 8), Game.readShort(Game.bytecode, Game.opPos + 2 + 0xA), Game.readShort(Game.bytecode, Game.opPos + 2 + 0xC), Game.readShort(Game.bytecode, Game.opPos + 2 + 0xE), Game.readShort(Game.bytecode, Game.opPos + 2 + 0x10), Game.readShort(Game.bytecode, Game.opPos + 2 + 0x12), Game.readShort(Game.bytecode, Game.opPos + 2 + 0x14), Game.readShort(Game.bytecode, Game.opPos + 2 + 0x16), Game.readShort(Game.bytecode, Game.opPos + 2 + 0x18), Game.readShort(Game.bytecode, Game.opPos + 2 + 0x1A), Game.readShort(Game.bytecode, Game.opPos + 2 + 0x1C), Game.readShort(Game.bytecode, Game.opPos + 2 + 0x1E), Game.readShort(Game.bytecode, Game.opPos + 2 + 0x20), Game.readShort(Game.bytecode, Game.opPos + 2 + 0x22), Game.readShort(Game.bytecode, Game.opPos + 2 + 0x24), Game.readShort(Game.bytecode, Game.opPos + 2 + 0x26));
		} else if (opcode == 0x8F) {
			// The choice index restarts at 0; mode 1 only for argument 1, otherwise mode 2.
			Game.choiceIndex = 0;
			if (Game.readShort(Game.bytecode, Game.opPos + 2) == 1) Game.choiceMode = 1;
			else Game.choiceMode = 2;
		} else if (opcode == 0x92) {
			// An argument of 0 turns interacting off; any other value turns it on.
			if (Game.readShort(Game.bytecode, Game.opPos + 2) == 0) Game.interacting = false;
			else Game.interacting = true;
		} else if (opcode == 0x93) {
			// An argument of 0 clears skipIntro; any other value sets it.
			if (Game.readShort(Game.bytecode, Game.opPos + 2) == 0) Game.skipIntro = false;
			else Game.skipIntro = true;
		} else if (opcode == 0x95) {
			// Reads the second argument, at offset +4, and acts only while a player exists.
			if (Game.player != null) {
				if (Game.readShort(Game.bytecode, Game.opPos + 2 + 2) == 0) {
					Entity.locked = false;
				} else {
					Entity.locked = true;
				}
			}
		} else if (opcode == 0xC9) {
			// Moves an entity to whole coordinates, shifted left 8. Its collision mark is cleared
			// before unlinking and set again after relinking, so no stale block stays at the old
			// position. Entities other than type 2 and 0xA are deactivated and reactivated
			// instead.
			short k13 = Game.readShort(Game.bytecode, Game.opPos + 2);
			short k15 = Game.readShort(Game.bytecode, Game.opPos + 2 + 2);
			short k16 = Game.readShort(Game.bytecode, Game.opPos + 2 + 4);
			Entity entity;
			if ((entity = World.findObjectById(k13)) != null && (entity.typeId == 2 || entity.typeId == 0xA)) {
				setTileBlocked(entity, 1);
			} else if (entity != null) {
				Items.deactivateItem(entity);
			}
			if (entity != null) {
				World.unlinkObject(entity);
				entity.worldX = k15 << 8;
				entity.worldY = k16 << 8;
				World.linkObject(entity, 1);
				if (entity.typeId == 2 || entity.typeId == 0xA) {
					setTileBlocked(entity, 0);
				} else {
					Items.activateItem(entity);
				}
			}
		} else if (opcode == 0xCA) {
			// A target of -1 clears props[34]. Otherwise the target and three parameters are
			// stored only when the target id exists.
			short k13 = Game.readShort(Game.bytecode, Game.opPos + 2);
			short k15 = Game.readShort(Game.bytecode, Game.opPos + 2 + 2);
			short k16 = Game.readShort(Game.bytecode, Game.opPos + 2 + 4);
			short k17 = Game.readShort(Game.bytecode, Game.opPos + 2 + 6);
			short k18 = Game.readShort(Game.bytecode, Game.opPos + 2 + 8);
			Entity entity;
			if ((entity = World.findObjectById(k13)) != null && entity.typeId == 2) {
				if (k15 == -1) {
					entity.props[34] = -1;
				} else {
					if (World.findObjectById(k15) != null) {
						entity.props[34] = k15;
						entity.props[35] = k16;
						entity.props[36] = k17;
						entity.props[37] = k18;
					}
				}
			}
		} else if (opcode == 0xCD) {
			// Acts only on type 0x40 and stores k15 in props[0]. A value of 1 announces 1 unless
			// the stage is 17, sets Entity.locked and records the id as spawnTarget.
			short k13 = Game.readShort(Game.bytecode, Game.opPos + 2);
			short k15 = Game.readShort(Game.bytecode, Game.opPos + 2 + 2);
			Entity entity;
			if ((entity = World.findObjectById(k13)) != null && entity.typeId == 0x40) {
				entity.props[0] = k15;
				if (k15 == 1) {
					if (Game.stage != 17) {
						Items.announce(1);
					}
					Entity.locked = true;
					Game.spawnTarget = k13;
				} else if (k15 == 1 || k15 == 2) {
					if (Game.stage != 17) {
						Items.announce(2);
					}
					Game.spawnTarget = k13;
				}
			}
		} else if (opcode == 0xCE) {
			// A negative k17 skips the op. Otherwise a marker entity of type 70 with uid -3333333
			// starts at the source entity's position. It carries the target (shifted left 8) in
			// props[1] and props[2], k17 in props[4] and the source id in props[0], and is linked
			// with zOrder 200.
			short k13 = Game.readShort(Game.bytecode, Game.opPos + 2);
			short k15 = Game.readShort(Game.bytecode, Game.opPos + 2 + 2);
			short k16 = Game.readShort(Game.bytecode, Game.opPos + 2 + 4);
			short k17 = Game.readShort(Game.bytecode, Game.opPos + 2 + 6);
			Entity entity;
			if (k17 >= 0 && (entity = World.findObjectById(k13)) != null) {
				Entity marker;
				(marker = new Entity()).typeId = 70;
				marker.uid = -3333333;
				marker.worldX = entity.worldX;
				marker.worldY = entity.worldY;
				marker.zOrder = 200;
				marker.props = new int[5];
				marker.props[1] = k15 << 8;
				marker.props[2] = k16 << 8;
				marker.props[4] = k17;
				marker.props[3] = 0;
				marker.props[0] = k13;
				marker.subtype = -1;
				marker.facing = -1;
				World.linkObject(marker, 1);
			}
		} else if (opcode == 0xD0) {
			short k13 = Game.readShort(Game.bytecode, Game.opPos + 2);
			short k15 = Game.readShort(Game.bytecode, Game.opPos + 2 + 2);
			// The chapter changes only for k13 from 1 to 18 and k15 >= 0, but the selection is
			// cleared in every case.
			if (k13 >= 1 && k13 <= 18 && k15 >= 0) {
				Game.selectedChapter = k15;
			}
			Ui.clearSelection();
		} else if (opcode == 0xD1) {
			short k13 = Game.readShort(Game.bytecode, Game.opPos + 2);
			short k15 = Game.readShort(Game.bytecode, Game.opPos + 2 + 2);
			Entity entity;
			if ((entity = World.findObjectById(k13)) != null) {
				// updateOrder runs after the new zOrder is set, so the entity is re-sorted by the
				// new value.
				entity.zOrder = k15;
				Entity.updateOrder(entity);
			}
		} else if (opcode == 0xD2) {
			short k13;
			Entity entity;
			// Each entity type is sent back to its own state 0: anim state for type 2, enemy state
			// for 0xA, and mode for type 1.
			if ((entity = World.findObjectById(k13 = Game.readShort(Game.bytecode, Game.opPos + 2))) == null) {
				// an id that no entity holds changes nothing
			} else if (entity.typeId == 2) {
				EnemyLogic.setAnimState(entity, 0);
			} else if (entity.typeId == 0xA) {
				EnemyLogic.setState(entity, 0);
			} else if (entity.typeId == 1) {
				Entity.updateMode(0, entity);
			}
		} else if (opcode == 0xD3) {
			short k13 = Game.readShort(Game.bytecode, Game.opPos + 2);
			short k15 = Game.readShort(Game.bytecode, Game.opPos + 2 + 2);
			Game.bindValue = k15;
			Game.bindTarget = k13;
		} else if (opcode == 0xD4) {
			short k13 = Game.readShort(Game.bytecode, Game.opPos + 2);
			short k15 = Game.readShort(Game.bytecode, Game.opPos + 2 + 2);
			// Both ids must differ from -1; otherwise both selections are cleared.
			if (k13 != -1 && k15 != -1) {
				Game.selectEntity = k13;
				Game.selectSlot = k15;
			} else {
				Game.selectEntity = -1;
				Game.selectSlot = -1;
			}
		} else if (opcode == 0xD5) {
			short k13 = Game.readShort(Game.bytecode, Game.opPos + 2);
			short k15 = Game.readShort(Game.bytecode, Game.opPos + 2 + 2);
			short k16 = Game.readShort(Game.bytecode, Game.opPos + 2 + 4);
			Entity entity;
			Sprite es;
			// Needs an entity whose sprite has an image. The first spotlight goes to A while A is
			// -1, and later ones overwrite B. The end time is k16 + 200000 for k15 0 and k16 +
			// 100000 otherwise, so k16 300 with k15 0 gives 200300.
			if ((entity = World.findObjectById(k13)) != null && entity.sprite != null && (es = entity.sprite).image != null) {
				if (Entity.spotlightA == -1) {
					Entity.spotlightA = k13;
				} else {
					Entity.spotlightB = k13;
				}
				Entity.spotlightTime = k16;
				if (k15 == 0) {
					Entity.spotlightEnd = k16 + 200000;
					entity.flipped = false;
				} else {
					entity.flipped = false;
					Entity.spotlightEnd = k16 + 100000;
				}
			}
		} else if (opcode == 0xD7) {
			short k13 = Game.readShort(Game.bytecode, Game.opPos + 2);
			short k15 = Game.readShort(Game.bytecode, Game.opPos + 2 + 2);
			short k16 = Game.readShort(Game.bytecode, Game.opPos + 2 + 4);
			// Only types 0 to 7 are accepted, with k15 at most 1 and k16 at most 2. k15 1 ORs the
			// type's mask into bitsA; k16 1 or 2 ORs it into bitsB or bitsC, but only for special
			// types.
			if (k13 >= 0 && k13 <= 7 && k15 <= 1 && k16 <= 2) {
				if (k15 == 1) {
					int k63 = Progress.bitMask(k13);
					Game.bitsA |= k63;
				}
				if (k16 == 1 && Progress.isSpecialType(k13)) {
					int k63 = Progress.bitMask(k13);
					Game.bitsB |= k63;
				}
				if (k16 == 2 && Progress.isSpecialType(k13)) {
					int k63 = Progress.bitMask(k13);
					Game.bitsC |= k63;
				}
			}
		} else if (opcode == 0xD8) {
			Game.pendingScreen = Game.resumeScreen;
			Game.screenId = 41;
			Game.changeState(4);
		} else if (opcode == 0xD9) {
			Ui.clearSelection();
		}
		// Every inline opcode, including the 0x72 call, uses up one op before the next step is
		// chosen.
		Game.opsLeft--;
		// 0x72 has no branch above; it is handled here as a call whose first argument is the
		// target script id.
		boolean continueScript = opcode == 0x72;
		// When the batch is finished, frames are popped if there are any. With an empty stack,
		// opsLeft stays 0 and the loop ends.
		if (Game.opsLeft <= 0 && !continueScript) {
			if (Game.stackTop >= 0) {
				restoreFrame();
			}
		} else {
			int op = Game.opPos;
			if (Game.opsLeft > 0) {
				// Skips past this instruction only while ops remain. Example: an argument count of
				// 3 moves opPos by 2 + 6 = 8 bytes.
				Game.opPos += 2 + ((Game.bytecode[Game.opPos + 1] & 0xFF) << 1);
			}
			if (continueScript) {
				// The stack holds at most 10 frames, indices 0 to 9. When it is full, the jump
				// still happens but no return frame is pushed.
				if (Game.stackTop < 9) {
					Game.stackTop++;
					// The frame holds the already advanced opPos, so returning resumes at the next
					// instruction. A frame pushed with opsLeft 0 is skipped by restoreFrame.
					Game.callStack[(int)Game.stackTop] = (long) Game.opPos << 32 | (Game.opsLeft & 0xFFFF) << 16 | (Game.scriptId & 0xFFFF);
				}
				short k1;
				// The target id is read from op, the start of the call instruction, because opPos
				// may already have moved.
				Game.scriptId = (k1 = Game.readShort(Game.bytecode, op + 2));
				Game.opPos = Game.scriptOffsets[k1];
				// Script lengths are one byte, so one batch runs at most 255 ops.
				Game.opsLeft = Game.scriptLengths[k1] & 0xFF;
			}
		}
		// When no ops remain, the old opcode is left in place; the loop condition fails on opsLeft
		// anyway.
		if (Game.opsLeft > 0) {
			opcode = Game.bytecode[Game.opPos] & 0xFF;
		}
	}
	// Leaving the loop with ops remaining means the opcode is in 0x96..0xC7. It runs once here,
	// and this section neither decrements opsLeft nor moves opPos.
	if (Game.opsLeft > 0) {
		if (opcode == 0x96) {
			short k3 = Game.readShort(Game.bytecode, Game.opPos + 2);
			short k4 = Game.readShort(Game.bytecode, Game.opPos + 2 + 2);
			Entity e8;
			if ((e8 = World.findObjectById(k3)) != null && e8.sprite != null) {
				// Sprite.frameIndex is played once before the requested animation. For type 1 and
				// type 2 entities, other than subtypes 5 and 3, k4 is mapped through spriteTable.
				if ((e8.typeId == 2 || e8.typeId == 1) && e8.subtype != 5 && e8.subtype != 3) {
					Sprite es;
					(es = e8.sprite).play(Sprite.frameIndex, 1);
					es.play(Entity.spriteTable[k4][e8.variant], 1);
				} else {
					e8.sprite.play(Sprite.frameIndex, 1);
					e8.sprite.play(k4, 1);
				}
				// Moving the player or a type 7 entity marks the camera dirty.
				if (e8 == Game.player) {
					Game.cameraDirty = true;
					e8.props[18] = -1;
				} else if (e8.typeId == 7) {
					Game.cameraDirty = true;
				} else if (e8.typeId == 2) {
					e8.props[41] = -1;
				}
			}
		} else if (opcode == 0x97) {
			// Passes arguments 0 to 3 and argument 5; argument 4 is not read.
			Game.spawnEntity(Game.readShort(Game.bytecode, Game.opPos + 2), Game.readShort(Game.bytecode, Game.opPos + 2 + 2), Game.readShort(Game.bytecode, Game.opPos + 2 + 4), Game.readShort(Game.bytecode, Game.opPos + 2 + 6), Game.readShort(Game.bytecode, Game.opPos + 2 + 0xA));
		} else if (opcode == 0xAB) {
			Progress.setDbFlag(Game.readShort(Game.bytecode, Game.opPos + 2));
		} else if (opcode == 0x9A) {
			// Acts only when argument 4 is 1. A dialog entity that is in the grid is relinked into
			// layer 4 before it is dropped.
			if (Game.readShort(Game.bytecode, Game.opPos + 2 + 8) == 1) {
				if (Game.dialogEntity != null) {
					if (Game.dialogEntity.gridIndex != -1) {
						World.unlinkObject(Game.dialogEntity);
						World.linkObject(Game.dialogEntity, 4);
					}
					Game.dialogEntity = null;
				}
				// The text id comes from argument 5 unless that is -1, in which case argument 0 is
				// used; the result is then resolved.
				if (Game.readShort(Game.bytecode, Game.opPos + 2 + 0xA) != -1) {
					Game.textId = Game.readShort(Game.bytecode, Game.opPos + 2 + 0xA);
				} else {
					Game.textId = Game.readShort(Game.bytecode, Game.opPos + 2);
				}
				Game.textId = Progress.resolveText(Game.textId);
				Progress.addNotice(8, Game.readShort(Game.bytecode, Game.opPos + 2 + 2), -1, Game.readShort(Game.bytecode, Game.opPos + 2), -1, -1, -1, -1, -1);
			}
		} else if (opcode == 0x9C) {
			short k13 = Game.readShort(Game.bytecode, Game.opPos + 2);
			short k14 = Game.readShort(Game.bytecode, Game.opPos + 2 + 2);
			short k15 = Game.readShort(Game.bytecode, Game.opPos + 2 + 4);
			short k16 = Game.readShort(Game.bytecode, Game.opPos + 2 + 6);
			short k18 = Game.readShort(Game.bytecode, Game.opPos + 2 + 0xC);
			short k19 = Game.readShort(Game.bytecode, Game.opPos + 2 + 0xE);
			Entity entity;
			if ((entity = World.findObjectById(k13)) != null) {
				// Type 2 walks through placeSprite with mode 0 and no i5. Type 1 stores its target
				// in props[5] and props[6] and switches to mode 6. Either way, input is blocked
				// and player control is removed.
				if (entity.typeId == 2) {
					placeSprite(k13, k14, k15, k16, 0, -1, k18, k19);
					Game.inputBlocked = true;
					Entity.playerControl = false;
					Entity.powerLevel = k13;
					setTileBlocked(entity, 1);
				} else if (entity.typeId == 1) {
					entity.props[5] = k14;
					entity.props[6] = k15;
					Entity.updateMode(6, entity);
					Game.inputBlocked = true;
					Entity.playerControl = false;
					Entity.powerLevel = Game.player.uid;
					if (k18 != -1) {
						entity.sprite.play(Entity.spriteTable[k18][Game.player.variant], k19);
						entity.props[18] = k18;
					}
					// walkSpeed depends on k16: 4 and 2 give 0xb7, 3 gives 0x12, 1 gives 0x7d, and
					// anything else gives 63.
					if (k16 == 4) {
						Entity.walkSpeed = 0xb7;
					} else if (k16 == 3) {
						Entity.walkSpeed = 0x12;
					} else if (k16 == 2) {
						Entity.walkSpeed = 0xb7;
					} else if (k16 == 1) {
						Entity.walkSpeed = 0x7d;
					} else {
						Entity.walkSpeed = 63;
					}
				}
			}
			// The menu state is set even when the id matches no entity.
			Ui.setMenuState(-2, 5, false);
		} else if (opcode == 0xA2) {
			short k13 = Game.readShort(Game.bytecode, Game.opPos + 2);
			Game.inputBlocked = true;
			Entity.powerLevel = k13;
			// The entity is looked up and passed to deactivateItem even if the id matches nothing.
			Items.deactivateItem(World.findObjectById(k13));
		} else if (opcode == 0x99) {
			short k13 = Game.readShort(Game.bytecode, Game.opPos + 2);
			short k15 = Game.readShort(Game.bytecode, Game.opPos + 2 + 2);
			short k16 = Game.readShort(Game.bytecode, Game.opPos + 2 + 4);
			Game.commandTarget = k13;
			Game.commandX = k15;
			Game.commandY = k16;
			// The target and position are stored before command 7 is requested.
			Game.requestCommand(7);
		} else if (opcode == 0x9D) {
			// Counts positive values among arguments 4 to 9, at offsets (i2 + 4) << 1 past opPos +
			// 2, and uses randomRange(0, count) as an offset from argument 4. Example: arguments 4
			// to 9 of 5, 7, 0, 0, 0, 0 give a count of 2.
			int i1 = 0;
			for (int i2 = 0; i2 < 6; i2++) {
				if (Game.readShort(Game.bytecode, Game.opPos + 2 + (i2 + 4 << 1)) > 0) {
					i1++;
				}
			}
			i1 = Game.randomRange(0, i1);
			if (Game.contactEntity != null && Game.contactEntity.typeId == 2) {
				// Every spawn counts as an encounter while the contact entity is type 2.
				Game.encounterCount++;
			}
			Game.spawnEntity(Game.readShort(Game.bytecode, Game.opPos + 2 + (i1 + 4 << 1)), Game.readShort(Game.bytecode, Game.opPos + 2), Game.readShort(Game.bytecode, Game.opPos + 2 + 2), Game.readShort(Game.bytecode, Game.opPos + 2 + 4), -1);
		} else if (opcode == 0x9E) {
			// Draws from argument 4 up to argument 5 as randomRange(0, hi - lo + 1) + lo. Example:
			// lo 3 and hi 6 give randomRange(0, 4) + 3.
			int i1 = Game.randomRange(0, Game.readShort(Game.bytecode, Game.opPos + 2 + 0xA) - Game.readShort(Game.bytecode, Game.opPos + 2 + 8) + 1);
			Game.spawnEntity(i1 + Game.readShort(Game.bytecode, Game.opPos + 2 + 8), Game.readShort(Game.bytecode, Game.opPos + 2), Game.readShort(Game.bytecode, Game.opPos + 2 + 2), Game.readShort(Game.bytecode, Game.opPos + 2 + 4), -1);
		} else if (opcode == 0xA1) {
			// 0xA1 and 0x9F behave the same: player mode is reset to 0, a fade starts at speed 20
			// over length 180, and the screen opens.
			short k13 = Game.readShort(Game.bytecode, Game.opPos + 2);
			short k20 = Game.readShort(Game.bytecode, Game.opPos + 2 + 0xA);
			Entity.updateMode(0, Game.player);
			Game.screenFadeFrame = 0;
			Game.screenFadeSpeed = 20;
			Game.screenFadeLength = 180;
			Game.screenFadeDone = false;
			Game.screenFadeDelay = 0;
			Ui.openScreen(k13, k20, 0, -1);
		} else if (opcode == 0x9F) {
			short k13 = Game.readShort(Game.bytecode, Game.opPos + 2);
			short k20 = Game.readShort(Game.bytecode, Game.opPos + 2 + 0xA);
			Entity.updateMode(0, Game.player);
			Game.screenFadeFrame = 0;
			Game.screenFadeSpeed = 20;
			Game.screenFadeLength = 180;
			Game.screenFadeDone = false;
			Game.screenFadeDelay = 0;
			Ui.openScreen(k13, k20, 0, -1);
		} else if (opcode == 0xA4) {
			short k13 = Game.readShort(Game.bytecode, Game.opPos + 2);
			short k15 = Game.readShort(Game.bytecode, Game.opPos + 2 + 2);
			short k16 = Game.readShort(Game.bytecode, Game.opPos + 2 + 4);
			short k17 = Game.readShort(Game.bytecode, Game.opPos + 2 + 6);
			short k18 = Game.readShort(Game.bytecode, Game.opPos + 2 + 8);
			short k19 = Game.readShort(Game.bytecode, Game.opPos + 2 + 10);
			short k20 = Game.readShort(Game.bytecode, Game.opPos + 2 + 12);
			short k21 = Game.readShort(Game.bytecode, Game.opPos + 2 + 14);
			short k22 = Game.readShort(Game.bytecode, Game.opPos + 2 + 16);
			boolean k23 = Game.readShort(Game.bytecode, Game.opPos + 2 + 18) == 1;
			// Popup timing and frame restart at 0 each time a popup is shown.
			Game.popupIcon = k20;
			Game.popupDuration = k21;
			Game.popupX = k15;
			Game.popupY = k16;
			Game.popupWidth = k17;
			Game.popupTimer = 0;
			Game.popupFrame = 0;
			Game.popupHeight = k18;
			Game.popupStyle = k19;
			Game.popupVisible = true;
			Game.popupTarget = k22;
			Game.popupAnchorX = 0;
			Game.popupAnchorY = 0;
			// A negative target uses animation 29 or 1. Otherwise animation 28 or 0 is used, and
			// the anchor is set 160 above the popup sprite, which is itself at player screenY -
			// 100.
			if (Game.popupTarget < 0) {
				Game.sprites[9].play(k23 ? 29 : 1, -1);
				Game.sprites[9].x = Game.player.screenX;
				Game.sprites[9].y = Game.player.screenY - 100;
			} else {
				Game.sprites[9].play(k23 ? 28 : 0, -1);
				Game.sprites[9].x = Game.player.screenX;
				Game.sprites[9].y = Game.player.screenY - 100;
				Game.popupAnchorX = Game.player.screenX;
				Game.popupAnchorY = Game.player.screenY - 100 - 160;
			}
		} else if (opcode == 0xA5) {
			short k13 = Game.readShort(Game.bytecode, Game.opPos + 2);
			short k15 = Game.readShort(Game.bytecode, Game.opPos + 2 + 2);
			short k16 = Game.readShort(Game.bytecode, Game.opPos + 2 + 4);
			short k17 = Game.readShort(Game.bytecode, Game.opPos + 2 + 6);
			addEntity(k13, k15, k16, k17);
		} else if (opcode == 0xA6) {
			Game.selectedOption = Game.readShort(Game.bytecode, Game.opPos + 2);
		} else if (opcode == 0xA7) {
			Display.setCursor(Game.readShort(Game.bytecode, Game.opPos + 2), Game.readShort(Game.bytecode, Game.opPos + 2 + 2));
		} else if (opcode == 0xA8) {
			Display.setViewport(Game.readShort(Game.bytecode, Game.opPos + 2), Game.readShort(Game.bytecode, Game.opPos + 2 + 2), Game.readShort(Game.bytecode, Game.opPos + 2 + 4), Game.readShort(Game.bytecode, Game.opPos + 2 + 6));
		} else if (opcode == 0xA9) {
			Progress.addEntry(Game.readShort(Game.bytecode, Game.opPos + 2), Game.readShort(Game.bytecode, Game.opPos + 2 + 2), Game.readShort(Game.bytecode, Game.opPos + 2 + 4), Game.readShort(Game.bytecode, Game.opPos + 2 + 6), Game.readShort(Game.bytecode, Game.opPos + 2 + 8), Game.readShort(Game.bytecode, Game.opPos + 2 + 0xA), Game.readShort(Game.bytecode, Game.opPos + 2 + 0xC), Game.readShort(Game.bytecode, Game.opPos + 2 + 0xE), Game.readShort(Game.bytecode, Game.opPos + 2 + 0x10), Game.readShort(Game.bytecode, Game.opPos + 2 + 0x12), Game.readShort(Game.bytecode, Game.opPos + 2 + 0x14), Game.readShort(Game.bytecode, Game.opPos + 2 + 0x16), Game.readShort(Game.bytecode, Game.opPos + 2 + 0x18), Game.readShort(Game.bytecode, Game.opPos + 2 + 0x1A), Game.readShort(Game.bytecode, Game.opPos + 2 + 0x1C), Game.readShort(Game.bytecode, Game.opPos + 2 + 0x1E), Game.readShort(Game.bytecode, Game.opPos + 2 + 0x20), Game.readShort(Game.bytecode, Game.opPos + 2 + 0x22), Game.readShort(Game.bytecode, Game.opPos + 2 + 0x24), Game.readShort(Game.bytecode, Game.opPos + 2 + 0x26));
		} else if (opcode == 0xAA) {
			// The effect flag is raised before the effect starts; addEntity clears it again.
			Game.effectRunning = true;
			Display.startEffect(Game.readShort(Game.bytecode, Game.opPos + 2));
		}
		// Display state 1 is set for any opcode in the blocking range, including ones with no
		// branch here.
		Display.setState(1);
	} else {
		// With the batch done, the UI is rebuilt only when no screen is pending (-1), the game is
		// not paused, no transition step is running, findFreeSlot returns 0, and a redraw or
		// refresh was asked for. The flags are cleared so that this happens once.
		if (Game.screenId == -1 && !Game.paused && Game.transitionStep == 0 &&
			Display.findFreeSlot() == 0 && (Game.redraw || Game.refresh)) {
			Game.redraw = false;
			Game.refresh = false;
			Game.menuDirty = true;
			Progress.invalidate();
			Ui.rebuild();
		}
		Display.setState(0);
		res = true;
	}
	return res;
}

/** Activation trigger.
 * @param id UID of activated object.
 */
static void activate(int id) {
	// Ids with a registered script go to dispatchKey and are queued; only ids without one fall
	// through to the entity lookup.
	if (!dispatchKey(id, false)) {
		Entity b1 = null;
		if ((b1 = World.findObjectById(id)) != null) {
			if (b1.typeId == 0x17) {
				Entity ge = b1;
				// props[0] of 0 counts consecutive non-zero entries in props[1..12] and stops at
				// the first zero, so i2 ends on that zero or at 13. The pick is random, but with a
				// type 2 contact it is uid % (i2 - 1). Example: three entries give i2 4, so uid 10
				// picks 10 % 3 = 1, which is props[2].
				if (b1.props[0] == 0) {
					int i1, i2;
					for (i1 = 0, i2 = 1; i2 < 13; i2++) {
						if (ge.props[i2] != 0) {
							i1++;
						} else {
							break;
						}
					}
					i1 = Game.randomRange(0, i1);
					if (Game.contactEntity != null && Game.contactEntity.typeId == 2) {
						i1 = Game.contactEntity.uid % (i2 - 1);
					}
					activate(ge.props[i1 + 1]);
					return;
				} else {
					// Other modes take a start index from a source chosen by props[0]: scriptVar
					// for 1, variables[0..6] for 2 to 8, the level number levelCode - 0x13 + 1 for
					// 9, and 0 for 10.
					int i1 = 0;
					if (ge.props[0] == 0) {
						i1 = Game.randomRange(0, 100);
					} else if (ge.props[0] == 1) {
						i1 = Game.scriptVar;
					} else if (ge.props[0] == 2) {
						i1 = Game.variables[0];
					} else if (ge.props[0] == 3) {
						i1 = Game.variables[1];
					} else if (ge.props[0] == 4) {
						i1 = Game.variables[2];
					} else if (ge.props[0] == 5) {
						i1 = Game.variables[3];
					} else if (ge.props[0] == 6) {
						i1 = Game.variables[4];
					} else if (ge.props[0] == 7) {
						i1 = Game.variables[5];
					} else if (ge.props[0] == 8) {
						i1 = Game.variables[6];
					} else if (ge.props[0] == 9) {
						i1 = Game.levelCode - 0x13 + 1;
					} else if (ge.props[0] == 10) {
						i1 = 0;
					}
					// Walks down from that index, skipping entries of -1; the first other entry
					// ends the walk and is activated only if non-zero. Example: index 2 with
					// props[3] -1 and props[2] 45 activates 45.
					for (; i1 >= 0; i1--) {
						if (ge.props[i1 + 1] == -1) {
							continue;
						}
						if (ge.props[i1 + 1] != 0) {
							activate(ge.props[i1 + 1]);
						}
						break;
					}
					return;
				}
			} else if (b1.typeId == 0x18) {
				// A type 0x18 entity's props are its condition data, handed to applyCondition
				// whole.
				Conditions.applyCondition(b1);
				return;
			}
		}
	}
}

/** Linear interpolation between (a, b) and (c, d), t in thousandths. */
static void interpolate(int r[], int a, int b, int c, int d, int t) {
	// A null result array is ignored.
	if (r == null) return;
	// The weighted sum is taken before dividing to keep precision. Example: a 100, c 300 and t 250
	// give (75000 + 75000) / 1000 = 150. Coordinates times 1000 must stay within int range.
	r[0] = (a * (1000 - t) + c * t);
	r[0] /= 1000;
	r[1] = (b * (1000 - t) + d * t);
	r[1] /= 1000;
}

/**
 * Marks all ten queue slots free with -1; entityQueue must already be allocated.
 */
static void clearQueue() {
	for (int i = 0; i < 10; i++) {
		Game.entityQueue[i] = -1;
	}
}

/**
 * Sets (mode 0) or clears (mode 1) bit 2 of the collisionMap cell under an entity; other modes
 * change nothing. This applies only to type 2 entities with props[8] 1 and type 10 entities with
 * props[3] 1.
 */
static void setTileBlocked(Entity e1, int mode) {
	int y;
	int y2;
	int x;
	int x2;
	if (e1 != null) {
		if ((e1.typeId != 2)) {
			if (e1.typeId == 10) {
				if (e1.props[3] != 1) {
					return;
				}
				// The cell comes from the entity's position plus half a cell, shifted right 8,
				// then divided by 16. Example: worldX 0x2800 with cellSize 0x1000 gives (0x2800 +
				// 0x800) >> 8 = 48, and 48 / 16 = 3.
				int mx = Math.max(((e1.worldX + (Game.cellSize >> 1)) >> 8) / 0x10, 0);
				int my = Math.max(((e1.worldY + (Game.cellSize >> 1)) >> 8) / 0x10, 0);
				// Both bounds use the same cell, so exactly one cell is marked; the bounds are
				// clamped by the map width and height from tileDims.
				int mx2 = Math.min(((e1.worldX + (Game.cellSize >> 1)) >> 8) / 0x10, Sprite.tileDims[0][2]);
				int my2 = Math.min(((e1.worldY + (Game.cellSize >> 1)) >> 8) / 0x10, Sprite.tileDims[0][3]);
				for (x = mx; x <= mx2; x++) {
					for (y = my; y <= my2; y++) {
						// Cells are stored row-major as x + width * y. mx is reused as scratch
						// here, since the loop bounds no longer need it.
						mx = x + Sprite.tileDims[0][2] * y;
						if (mode == 0) {
							Game.collisionMap[mx] |= 2;
						} else if (mode == 1) {
							Game.collisionMap[mx] &= ~2;
						}
					}
				}
				return;
			}
		} else if (e1.typeId == 2) {
			if (e1.props[8] != 1) {
				return;
			}
			x = ((e1.worldX + (Game.cellSize >> 1)) >> 8);
			x2 = x / 16;
			y = ((e1.worldY + (Game.cellSize >> 1)) >> 8);
			y2 = y / 16;
			// For type 2, a cell outside the map leaves the collision map untouched.
			if (x2 < 0 || x2 >= Sprite.tileDims[0][2] || y2 < 0 || y2 >= Sprite.tileDims[0][3]) {
				return;
			}
			x = x2 + Sprite.tileDims[0][2] * y2;
			if (mode == 0) {
				Game.collisionMap[x] |= 2;
			} else if (mode == 1) {
				Game.collisionMap[x] &= ~2;
			}
		}
	}
}

public static void resetGame() {
	// Font 9 and image 0 are dropped and System.gc is called before the sprite sets are
	// reallocated, so that their memory can be reclaimed.
	Game.fonts[9] = null;
	Game.images[0] = null;
	System.gc();
	Game.defaultX = 50;
	Game.defaultY = 50;
	Game.menuIndex = 0;
	Game.scriptVar = 0;
	Game.loaded = false;
	Game.selectedItem = -1;
	Game.saveLoaded = false;
	Game.progressSaved = false;
	Game.inputBlocked = false;
	Game.actionPending = false;
	Game.pendingIndex = -1;
	Game.choiceMode = 0;
	Game.messageCounter = 0;
	Game.resetCount = 0;
	// The string table is allocated once; slots 0 and 1 are filled only on that first allocation.
	if (Game.strings == null) {
		Game.strings = new String[300];
		Game.strings[0] = Game.getString(604);
		Game.strings[1] = "";
	}
	Entity.itemCounts[7] = 0;
	Game.cacheReady = true;
	Display.reset();
	Game.fontsB = new SpriteSet[28];
	Game.spriteFonts = new SpriteSet[7];
	// extraSprites survives resets once created, unlike the other sprite sets, which are replaced
	// on every reset.
	if (Game.extraSprites == null) {
		Game.extraSprites = new SpriteSet[10];
	}
	Game.effectSprites = new SpriteSet[14];
	Game.labels = new String[10];
	Game.markers = new int[10][2];
	World.clearLayer(4);
	World.clearLayer(5);
	World.clearLayer(6);
	Game.dialogEntity = null;
	Game.overlayShown = false;
	// Every cell of the 30 by 10 event table starts at -1.
	Game.eventTable = new int[30][10];
	for (int i = 0; i < 30; i++) {
		for (int j = 0; j < 10; j++) {
			Game.eventTable[i][j] = -1;
		}
	}
	Game.indicatorValues = new int[3];
	Game.spawnTarget = -1;
	Entity.locked = false;
	Game.bindValue = -1;
	Game.bindTarget = -1;
	Game.selectEntity = -1;
	Game.selectSlot = -1;
	Entity.spotlightA = -1;
	Entity.spotlightB = -1;
	Entity.spotlightEnd = -1;
	Entity.spotlightTime = -1;
	Entity.activeSubtype = -1;
	Game.levelReady = false;
	for (int i = 0; i < 7; i++) {
		Game.stageFlags[i] = false;
	}
	Game.prevStage = -1;
	// skipIntro is set for level codes above 20, cleared below 20, and left unchanged at exactly
	// 20.
	if (Game.levelCode > 20) {
		Game.skipIntro = true;
	} else if (Game.levelCode == 20) {
		if (Game.bonusMode) {
		}
	} else {
		Game.skipIntro = false;
	}
	Game.commandY = -1;
	Game.bonusCount = 0;
	Game.textId = -1;
	Game.selectedChapter = -1;
	// All four progress bit sets and the pending flags start empty.
	Game.bitsD = 0;
	Game.bitsA = 0;
	Game.bitsB = 0;
	Game.bitsC = 0;
	Game.pendingFlags = 0;
	Game.focusX = 0;
	Game.focusY = 0;
	Game.focusId = 0;
}

public static void showPage(int pageIndex) {
	// Only pages 0 to 7 are shown; any other index returns before pageShown is set.
	if (pageIndex < 0 || pageIndex >= 8) {
		return;
	}
	Game.pageShown = true;
	
	Game.showText(Game.getString(8517), null, null, false);
	
	int mi;
	// Each page uses two strings, a title at 8518 + 2p and a body one above it, so page 3 uses
	// 8524 and 8525. Ids from 8518 up always take the getString branch.
	Display.drawText(23, 0, ((mi = 8518 + (pageIndex << 1)) == -1 ? "Error" : (mi < -1 ? Game.strings[-mi] : Game.getString(mi))), 113, 128, 17);
	// The body is wrapped to width 223 and drawn one line height plus 6 below the title line.
	Display.drawText(23, 0, Game.fonts[23].wrap(((mi = 8518 + (pageIndex << 1) + 1) == -1 ? "Error" : (mi < -1 ? Game.strings[-mi] : Game.getString(mi))), 223), 9, 125 + Game.fonts[23].getLineHeight() + 6, 20);
}

static void placeSprite(int id, int x, int y, int a4, int mode, int i5, int i6, int i7) {
	Entity entity;
	// Mode 1 moves the entity at once: its collision mark is cleared at the old spot, the position
	// becomes x << 8 and y << 8, the mark is set again, and draw order is refreshed.
	if (mode == 1) {
		if ((entity = World.findObjectById(id)) == null) {
			// an id that no entity holds changes nothing
			return;
		} else if (entity.typeId == 2 || entity.typeId == 0xA) {
			setTileBlocked(entity, 1);
		} else {
			Display.setCollisionFlags(entity, false);
		}
		entity.worldX = x << 8;
		entity.worldY = y << 8;
		if ((entity.typeId) == 2 || entity.typeId == 0xA) {
			setTileBlocked(entity, 0);
		} else {
			Display.setCollisionFlags(entity, true);
		}
		Entity.updateOrder(entity);
		return;
	}
	// Any other mode gives a walk target, looking the entity up through findEntity(id, 1).
	if ((entity = Entity.findEntity(id, 1)) != null) {
		if (entity.typeId == 2) {
			entity.props[10] = x;
			entity.props[11] = y;
			// a4 0 selects anim state 1. a4 1, 2 and 3 store 125, 183 and 18 in props[23]. Larger
			// a4 is stored as is. Negative a4 leaves props[23] unchanged and still selects state
			// 2.
			if (a4 == 0) {
				EnemyLogic.setAnimState(entity, 1);
			} else if (a4 <= 3) {
				if (a4 == 3) {
					entity.props[23] = 18;
				}
				if (a4 == 2) {
					entity.props[23] = 183;
				} else if (a4 == 1) {
					entity.props[23] = 125;
				}
				EnemyLogic.setAnimState(entity, 2);
			} else {
				entity.props[23] = a4;
				EnemyLogic.setAnimState(entity, 2);
			}
			entity.props[15] = -1;
			// i5 is stored only when positive, and i6 of -1 keeps the current animation.
			if (i5 > 0) {
				entity.props[22] = i5;
			}
			if (i6 != -1) {
				entity.sprite.play(Entity.spriteTable[i6][entity.variant], i7);
				entity.props[41] = i6;
			}
		}
	}
	// Uses the entity from findEntity. Type 0xA gets its target in props[6] and props[7]; a4 0
	// selects state 1, otherwise props[16] is 183 for a4 2 and 117 for any other value.
	if ((entity) != null && entity.typeId == 0xA) {
		entity.props[6] = x;
		entity.props[7] = y;
		if (a4 == 0) {
			EnemyLogic.setState(entity, 1);
		} else {
			if (a4 == 2) {
				entity.props[16] = 183;
			} else {
				entity.props[16] = 117; 
			}
			EnemyLogic.setState(entity, 2);
		}
		entity.props[11] = -1;
		if (i5 > 0) {
			entity.props[15] = i5;
		}
	} else if (entity != null && entity.typeId == 1) {
		// A type 1 entity gets its target in props[5] and props[6] and switches to mode 6. Its
		// animation is looked up with the player's variant.
		entity.props[5] = x;
		entity.props[6] = y;
		Entity.updateMode(6, entity);
		if (i6 != -1) {
			entity.sprite.play(Entity.spriteTable[i6][Game.player.variant], i7);
			entity.props[18] = i6;
		}
	}
}

/** Queue or run the script registered for an id.
 * @param keyId Id to look up.
 * @param immediate true to run the script at once instead of queueing the id
 */
static boolean dispatchKey(int keyId, boolean immediate) {
	// A linear search of queueIds; the matching index is the script number passed to runScriptAt.
	for (int i = 0; i < Game.queueIds.length; i++) {
		if (keyId == Game.queueIds[i]) {
			// When not immediate, the id goes into the first free of ten queue slots, and the
			// queue is allocated on first use. When the queue is full, the id is not stored, yet
			// true is still returned.
			if (!immediate) {
				int j = keyId;
				if (Game.entityQueue == null) {
					Game.entityQueue = new int[10];
					clearQueue();
				}
				for (int slot = 0; slot < 10; slot++) {
					if (Game.entityQueue[slot] == -1) {
						Game.entityQueue[slot] = j;
						return true;
					}
				}
				return true;
			}
			runScriptAt(i);
			return true;
		}
	}
	// false means no script is registered for the id, which lets activate try the entity types.
	return false;
}

public static final String wrapText(SpriteSet font, String s, int i) {
	short lines[];
	String s1 = "";
	// A null or empty string is returned unchanged.
	if (s == null || s.equals("")) {
		return s;
	}
	if (s != null) {
		// In the result, lines[0] is the line count and each line takes three shorts; lines[k * 3
		// + 1] is where line k ends in s.
		lines = font.breakLines(s, i, false);
	} else {
		lines = font.breakLines("", i, false);
	}
	int j = 0;
	for (int k = 0; k < lines[0]; k++) {
		// A newline goes between segments unless the next segment already starts with '\n'.
		// Example: "ab cd" broken at offsets 2 and 5 becomes "ab\n cd".
		if (j != 0 && (j >= s.length() || s.charAt(j) != '\n')) {
			s1 += "\n";
		}
		s1 += s.substring(j, lines[k * 3 + 1]);
		j = lines[k * 3 + 1];
	}
	return s1;
}

static boolean runScriptAt(int scriptId) {
	Game.scriptId = scriptId;
	Game.opPos = Game.scriptOffsets[scriptId];
	// The length is masked to one byte, matching how 0x72 calls load scripts.
	Game.opsLeft = Game.scriptLengths[scriptId] & 0xff;
	boolean b;
	// true means the script and its callers ran to the end; false means it stopped on a blocking
	// opcode or on 0x86.
	b = runScript();
	return b;
}

static void addEntity(int id, int targetX, int targetY, int i1) {
	Entity entity;
	// With an id, the entity must exist and the camera target is recorded. With -1, a temporary
	// entity is made at targetX << 8 and targetY << 8.
	if (id != -1) {
		if ((entity = World.findObjectById(id)) == null) {
			return;
		}
		Game.cameraTargetX = targetX;
		Game.cameraTargetY = targetY;
	} else {
		(entity = new Entity()).worldX = targetX << 8;
		entity.worldY = targetY << 8;
	}
	// The camera follows with speed i1 unless i1 is -1 or cameraInstant is set, in which case it
	// snaps.
	if (i1 != -1 && !Game.cameraInstant) {
		Game.camera.follow(entity, i1);
	} else {
		Game.camera.snapTo(entity);
	}
	// Both effect flags are cleared after any camera move, ending the effect state raised by 0xAA.
	Game.effectRunning = false;
	Game.effectPending = false;
}

static int popQueue() {
	// Returns the entry just before the first -1 and frees it, so the most recently queued id
	// comes out first. Example: [5, 8, -1, ...] returns 8. An empty queue returns the -1 in slot
	// 0, and a full one returns slot 9.
	for (int i = 0; i < 9; i++) {
		if (Game.entityQueue[i + 1] == -1) {
			int j = Game.entityQueue[i];
			Game.entityQueue[i] = -1;
			return j;
		}
	}
	int last = Game.entityQueue[9];
	Game.entityQueue[9] = -1;
	return last;
}

static void drawMenu() {
	int i;
	int i2;
	int i3;
	Game.setClip(Game.buffer, 0, 0, 240, 320);
	Display.drawText(23, 4, Game.getString(8448), 120, 10, 17);
	// Items are clipped to the band from y 45 to 275; the clip is set back to the full 240 by 320
	// after the loop.
	Game.setClip(Game.buffer, 0, 45, 240, 230);
	for (int i1 = 0; i1 < 8; i1++) {
		// Eight items are laid out in two columns of four rows, 40 apart. The rows scroll up 80
		// for each group of four the cursor passes, so with cursor 5 item 4 is at y 60 + 80 - 80 =
		// 60.
		i = 60 + (i1 / 2) * 40 - 2 * ((Game.menuCursor / 4) * 40);
		i2 = 25 + (i1 % 2) * 40;
		Game.buffer.setColor(8242129);
		Game.drawItemFrame(Game.buffer, i2, i, 0, 0);
		if (i1 == Game.menuCursor) {
			Game.buffer.setColor(8242129);
			Game.drawFrame(Game.buffer, i2, i, 0, 0);
		}
		// A label is drawn only while Ui.isKeyHeld is true for that item; its frame is always
		// drawn.
		if (Ui.isKeyHeld(i1)) {
			Display.drawText(23, 3, ((i3 = 8449 + i1) == -1 ? "Error" : (i3 < -1 ? Game.strings[-i3] : Game.getString(i3))), i2, i, 3);
		}
	}
	Game.setClip(Game.buffer, 0, 0, 240, 320);
	// The two arrow sprites sit at the bottom (y 270) and top (y 35) of the centre column.
	Game.sprites[43].x = 120;
	Game.sprites[43].y = 270;
	Game.sprites[44].x = 120;
	Game.sprites[44].y = 35;
	Game.sprites[43].playAll();
	Game.sprites[44].playAll();
}

}
