/*
 * Drives one game canvas through a message-coded entry point: message 0 prepares a screen, 1
 * advances one frame, 2 draws the script-specific overlay, 4 resumes and 5 hides. All state is
 * held in static fields shared by every step, and frameDelta is the time step that all timers
 * consume. A frame first matches secret key sequences and pause requests. It then either updates
 * the actors or executes one instruction of the bytecode script in codeBuffer, depending on
 * busyTimer. Next it runs the mode-specific logic selected by cameraShake and finally advances the
 * screen transition machine held in bonusScore. The draw message reads the same script opcode, so
 * drawing always matches the current instruction.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Implements several callback interfaces but routes its work through the single message dispatcher
 * below; every field is static, so all instances share one game state.
 */
public final class Game extends Canvas implements Drawable, Updatable2, Runnable, Updatable {
	private static int[][] layoutTable;
	public static int currentScreen2;
	private static boolean readyFlag;
	public static int frameCounter;
	private static boolean visibleFlag;
	private static boolean busy;
	private static int[] eventQueue;
	private static int[] activeIds;
	private static boolean loadedFlag;
	private static boolean pausedFlag;
	private static boolean hiddenFlag;
	private static boolean lockedFlag;
	private static String titleText;
	private static byte[][] levelData;
	private static short[][] mapLayers;
	private static int[] keyCodes;
	private static byte[] byteBuffer;
	private static int[] listValues;
	private static int[] nodeIds;
	private static int[] offsetsX;
	private static int[] offsetsY;
	private static int[] rowValues;
	private static int[] sizeValues;
	private static int[] timerValues;
	private static int[] unitIds;
	private static int[] valueTable;
	private static int[] xPositions;
	private static int[] zOrder;
	private static int actionCode;
	private static boolean actionPending;
	private static boolean keyLocked;
	private static boolean menuOpen;
	private static String statusText;
	private static boolean notifyFlag;
	private static boolean overlayFlag;
	private static int fadeTimer;
	private static int elapsed;
	public static boolean soundOn;
	public static boolean paused;
	private static boolean autoInteract;
	private static int dragOriginX;
	private static int dragStartX;
	private static int fadeDuration;
	private static int cinematicCount;
	private static boolean[] activeFlags;
	private static byte[] activeFlagBits;
	private static Unit[] units;
	private static int cinematicRange;
	private static int cinematicStart;
	private static boolean cinematicLooping;
	private static int cinematicId;
	public static int lastKey;
	private static int dialogStage;
	private static int boxY;
	private static int boxH;
	private static int boxW;
	private static int boxTextH;
	private static int busyTimer2;
	private static int slideSpeed;
	private static boolean boxOpen;
	private static String dialogText2;
	private static short[] shortTable;
	private static Unit currentLayer;
	private static int selectedIndex;
	private static int battleState;
	private static int dialogTotalWidth;
	public static int scoreValue;
	public static int levelIndex;
	public static int livesCount;
	private static int pathLength;
	private static boolean pathTimerRunning;
	private static int bonusBox;
	private static int choice2;
	private static int dialogLineOneWidth;
	private static int dialogLineTwoWidth;
	private static String labelText;
	private static int animProgress;
	private static Image cursorImage;
	public static Unit selectedItem;
	private static int soundOnId;
	private static int soundOffId;
	private static int spriteOffX;
	private static int spriteH;
	private static int progressX;
	private static int progressTotal;
	private static int progressCurrent;
	private static int progressStep;
	private static int progressInterval;
	private static int progressTick;
	private static int progressWidth;
	private static int progressStartX;
	private static int progressY;
	private static boolean isGameOver;
	private static int resumeMode;
	public static boolean drawPending;
	private static String[][] menuTexts;
	private static boolean[][] menuFlags;
	private static Unit targetUnit;
	/**
	 * Key codes that must be released in this exact order to trigger a secret action; the matching
	 * sequenceIndex fields hold how many keys have matched so far.
	 */
	private static int[] inputSequenceA;
	private static int[] inputSequenceB;
	private static int sequenceIndexA;
	private static int sequenceIndexB;
	public static boolean cheatToggled;
	/**
	 * Script bytecode: each instruction is an opcode byte, then a byte giving its count of 16-bit
	 * arguments, then the arguments, read with readShortAt at scriptOffset + 2 + 2k.
	 */
	private static byte codeBuffer[];
	private static long callStack[];
	/**
	 * Depth of nested script calls; a finished block returns through returnFromCall while it is
	 * zero or more, and the script ends once it is negative.
	 */
	private static int callDepth;
	private static int scriptOffset;
	/**
	 * Instructions still pending in the current script block; actors are only stepped in free mode
	 * while this is zero or less.
	 */
	private static int activeSlots;
	static Unit actors[];
	static Unit activeBitmap;
	static Unit playerObject;
	/**
	 * Selects the frame mode: 0 lets actors run freely, 1 runs the script in codeBuffer one
	 * instruction at a time.
	 */
	static int busyTimer;
	private static Image cursorImage2;
	public static String inputBuffer;
	private static boolean bonusEarned;
	private static int inputLength;
	private static int cursorCharCode;
	private static boolean blinkPaused;
	public static Node widgets[];
	public static boolean[] slotFlags;
	private static int delayTimer;
	private static int delayedObjectId;
	private static int dialogCode;
	public static boolean hasAlpha;
	private static boolean hasPendingEvent;
	private static String pendingText;
	private static int[] choiceOffsets;
	public static int slotCount;
	public static int slotIndex;
	public static boolean isInputLocked;
	private static boolean isAnimRequested;
	public static boolean isLooping;
	public static boolean isFullscreen;
	public static Sprite buttons[];
	/**
	 * Selects the per-frame mode switch (0, 1, 2, 3, 7, 8) and gates HUD refresh, pause requests
	 * and several script wait opcodes.
	 */
	public static int cameraShake;
	private static int exitTimer;
	/**
	 * State of the screen transition machine; 0 means no transition is running.
	 */
	public static int bonusScore;
	private static int pendingCount;
	private static boolean transitionCancelled;
	private static boolean transitionFinished;
	private static int fadeMode;
	private static boolean bonusFlag;
	private static int tickCounter;
	private static boolean cinematicSkipRequested;
	private static int cinematicStateId;
	private static int dialogMsgCode;
	private static int cursorY2;
	private static boolean isItemMenuOpen;
	private static int animProgressX;
	private static int barSize;
	public static int barMode;
	private static boolean confirmDialogOpen;
	private static boolean isTalkable;
	private static int soundTimer;
	private static int[] choiceYOffsets;
	public static String[] stringTable;
	public static boolean fillFlag;
	public static boolean dialogActive;
	public static int pendingFlag;
	private static int pauseTimer;
	public static int screenId;
	private static boolean isFadeIn;
	private static int fadeFromColor;
	private static int fadeToColor;
	public static boolean hasLoadedSprites;
	private static boolean isNewGame;
	private static int focusedWidget;
	public static final int[] frameDurations = { -1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1 };
	public static int loopIndex;
	private static int[][] colorPalette;
	public static Graphics screenGraphics = null;
	private static Graphics backBuffer2 = null;
	/**
	 * Time step added to every timer, counter and movement computation in a frame.
	 */
	static int frameDelta;
	/**
	 * Half of this value is added as a rounding bias before the fixed-point shifts by 8 that turn
	 * positions into cells.
	 */
	static final int cellSize = 256;
	/**
	 * Bit 2 makes the draw message swap screenGraphics to the second buffer instead of rendering.
	 */
	static int cameraMode;

	/**
	 * Dispatches on msg: 0 prepares the screen, 1 runs one frame of logic, 2 draws, 4 resumes
	 * after being shown, and 5 pauses when hidden. The if-blocks are independent, so only the
	 * block for the given code runs.
	 */
	private void updateState(int msg) {
		if (msg == 0) {
			if (barMode == 3) {
				// In bar mode 3 the codes are applied with 5 as the second argument, otherwise
				// with -1.
				applyCodes(-2, 5, false);
			} else {
				applyCodes(-2, -1, false);
			}
			activeIds = null;
			// The two shared buttons are moved back to their default places, because the opcode
			// 170 draw path also repositions them.
			final Sprite buttonA = buttons[43];
			buttonA.x = 103;
			buttonA.y = 192;
			final Sprite buttonB = buttons[44];
			buttonB.x = 103;
			buttonB.y = 108;
			// A pending dialog object is activated at most once; resetting it to -1 keeps the next
			// screen preparation from firing it again.
			if (dialogCode != -1) {
				activateObject(dialogCode);
				dialogCode = -1;
			}
			// bonusEarned survives only one preparation: when set, the input buffer is kept and
			// the flag is consumed; otherwise the buffer is emptied, so inputLength becomes 0 and
			// the default cursor code 95 is used.
			if (!bonusEarned) {
				inputBuffer = "";
				if ((inputLength = "".length()) == 50) {
					cursorCharCode = inputBuffer.getBytes()[49];
				} else {
					cursorCharCode = 95;
				}
				if (inputLength < 0) {
					inputLength = 0;
				}
			} else {
				bonusEarned = false;
			}
		}
		if (msg == 1) {
			// secret key sequences; completing the first one skips the check of the second
			sequences: {
				// -1 means no key was released this frame, so progress is kept; any other key that
				// does not match resets the sequence to its first entry.
				final int d = findJustReleasedKey();
				if (d == inputSequenceA[sequenceIndexA]) {
					sequenceIndexA++;
					if (sequenceIndexA == inputSequenceA.length) {
						sequenceIndexA = 0;
						actionCode = 2;
						setMessage(getCachedString(92));
						// Leaving the labelled block skips the second sequence check for this
						// frame, so one key release cannot advance both sequences to completion.
						break sequences;
					}
				} else if (d != -1) {
					sequenceIndexA = 0;
				}
				if (d == inputSequenceB[sequenceIndexB]) {
					sequenceIndexB++;
					if (sequenceIndexB == inputSequenceB.length) {
						sequenceIndexB = 0;
						// The flag flips on each completion, so entering the second sequence twice
						// restores the earlier setting.
						cheatToggled = !cheatToggled;
						Unit.setStage(3);
						actionCode = 2;
						setMessage(getCachedString(93));
					}
				} else if (d != -1) {
					sequenceIndexB = 0;
				}
			}
			final int d2 = findJustReleasedKey();
			final int i2;
			// A pause request (handleKeys returning -2 or key 19 released) is honoured unless mode
			// 7 is active with hasAlpha set and battleState equal to 2.
			if (((i2 = handleKeys()) == -2 || d2 == 19) && (cameraShake != 7
					|| !hasAlpha || battleState != 2)) {
				// The player is released only in free play with no script running, so a scripted
				// sequence keeps control of the player through the pause.
				if (cameraShake == 0
						&& busyTimer != 1) {
					Unit.releasePlayer();
				}
				blinkPaused = true;
				requestState(11);
			}
			// Result 5 acts as a skip signal: it zeroes the wait counter and sets isInputLocked,
			// which wait opcodes 156, 166 and 167 test to finish early.
			if (i2 == 5) {
				cursorY2 = 0;
				isInputLocked = true;
				activeBitmap.setFollowTarget(activeBitmap.partner);
			}
			switch (busyTimer) {
				case 0: {
					// While a script block still has pending instructions (activeSlots above
					// zero), no actor moves in free mode.
					if (activeSlots <= 0) {
						for (int i = 0; i < actors.length; i++) {
							Unit.updateEntity(actors[i]);
						}
					}
					break;
				}
				case 1: {
					// one step of the running script
					boolean finished2 = false;
					boolean disposeScript = false;
					// The opcode is masked with 0xff so values above 127 compare correctly; the
					// instruction is re-run every frame until it sets finished2.
					final int opcode = codeBuffer[scriptOffset] & 0xff;
					boolean clearKeys = false;
					switch (opcode) {
						case 150: {
							// Waits for the actor's second sprite to finish its animation; if the
							// actor or that sprite is absent, the step stays unfinished and is
							// polled again on the next frame.
							final int id = readShortAt(codeBuffer, scriptOffset + 2 + 0);
							final Unit item = Unit.findActor(id);
							if (item != null && item.sprite2 != null) {
								if (item.sprite2.isFinished()) {
									fillFlag = false;
									finished2 = true;
								}
							} else {
								finished2 = false;
							}
							break;
						}

						case 151: {
							final int destCol = readShortAt(codeBuffer, scriptOffset + 2 + 2);
							final int destRow = readShortAt(codeBuffer, scriptOffset + 2 + 8);
							// advanceTurn is polled each frame with the destination read from the
							// arguments, and its result decides whether the script moves on.
							finished2 = advanceTurn(destCol, destRow);
							break;
						}
						case 171: {
							if (pollSelection(false, false) == 3) {
								finished2 = true;
								playTrackIndex(0, 39, false);
							}
							break;
						}
						case 152: {
							// Waits until mode 2 is left, and until mode 1 is left or its item
							// menu is closed.
							finished2 = cameraShake != 2
									&& (cameraShake != 1 || !isItemMenuOpen);
							break;
						}
						case 153: {
							// Waits until mode 7 is over and no confirm dialog is open.
							finished2 = cameraShake != 7
									&& !confirmDialogOpen;
							break;
						}
						case 154: {
							finished2 = updateBonusRound();
							break;
						}
						case 155: {
							finished2 = true;
							break;
						}

						case 156: {
							final int id = readShortAt(codeBuffer, scriptOffset + 2 + 0);
							Unit target = Unit.findActor(id);
							final int currKey = findJustReleasedKey();
							// For kind 1 a skip key snaps the player to its cell, and the step
							// ends when Unit.alerted is raised; until then the player is held in
							// phase 6. Other kinds resync their position on a skip and end on the
							// same signal.
							if (target.kind == 1) {
								if ((currKey == 18 && busy)
										|| handleKeys() == 5 || isInputLocked) {
									playerObject.snapToCell();
								}
								if (Unit.alerted) {
									dialogActive = false;
									Unit.applyState(0, playerObject);
									target.attributes[18] = -1;
									finished2 = true;
								} else {
									if (Unit.phase != 6) {
										Unit.applyState(6, playerObject);
									}
								}
							} else {
								if (currKey == 18 || handleKeys() == 5
										|| isInputLocked) {
									if (target.kind == 2) {
										if (target.kind == 2) {
											target.attributes[41] = -1;
										}
										target.syncPositionFromCell();
									} else if (target.kind == 10) {
										target.syncPosition2();
									} else {
										if (target.kind == 12) {
											target.resetAnimation();
										}
									}
								}
								if (Unit.alerted) {
									dialogActive = false;
									if (target.kind == 2) {
										target.attributes[41] = -1;
									}
									finished2 = true;
								}
							}
							// Setting clearKeys lets a pending skip lock survive this opcode; see
							// the mask after the switch.
							clearKeys = true;
							break;
						}
						case 157: {
							final int destCol = readShortAt(codeBuffer, scriptOffset + 2 + 0);
							final int destRow = readShortAt(codeBuffer, scriptOffset + 2 + 6);
							finished2 = advanceTurn(destCol, destRow);
							break;
						}
						case 158: {
							final int destCol = readShortAt(codeBuffer, scriptOffset + 2 + 0);
							final int destRow = readShortAt(codeBuffer, scriptOffset + 2 + 6);
							finished2 = advanceTurn(destCol, destRow);
							break;
						}
						case 159: {
							// two-choice dialog box
							final int dialogId1 = readShortAt(codeBuffer, scriptOffset + 2 + 2);
							final int dialogId2 = readShortAt(codeBuffer, scriptOffset + 2 + 4);
							final int extraId = readShortAt(codeBuffer, scriptOffset + 2 + 6);
							final int color = readShortAt(codeBuffer, scriptOffset + 2 + 10);
							final int rawBasicX = readShortAt(codeBuffer, scriptOffset + 2 + 12);
							final int rawBasicY = readShortAt(codeBuffer, scriptOffset + 2 + 14);
							final int soundId = readShortAt(codeBuffer, scriptOffset + 2 + 16);
							final int iconId = readShortAt(codeBuffer, scriptOffset + 2 + 18);
							// Stage 0 measures both lines and opens the box, stage 1 handles the
							// choice and slides the box, and stage 2 waits for advanceTurn before
							// finishing.
							switch (bonusBox) {
								case 0: {
									if (advanceTurn(-1, -1) || dialogStage == 1) {
										// Text ids follow one rule throughout: -1 gives "Error",
										// ids below -1 index stringTable by their negation (so -5
										// reads stringTable[5]), and other ids come from
										// getCachedString.
										final String s1 = wrapText(widgets[23], dialogId1 == -1 ? "Error" : (dialogId1 < -1 ? stringTable[-dialogId1] : getCachedString(dialogId1)), 300);
										final String s2 = wrapText(widgets[23], dialogId2 == -1 ? "Error" : (dialogId2 < -1 ? stringTable[-dialogId2] : getCachedString(dialogId2)), 300);
										widgets[23]
												.setText(expandMarkers(
														widgets[23], s1), null);
										// Node.lastWidth holds the measure of the text last set on
										// the widget, so each setText must directly precede its
										// read; 10 is added as padding.
										dialogLineOneWidth = Node.lastWidth + 10;
										widgets[23]
												.setText(expandMarkers(
														widgets[23], s2), null);
										dialogLineTwoWidth = Node.lastWidth + 10;
										dialogStage = 2;
										bonusBox = 1;
										dialogText2 = ((dialogId1 == -1 ? "Error"
												: (dialogId1 < -1 ? stringTable[-dialogId1] : getCachedString(dialogId1)))
												+ "\n" + ((dialogId2 == -1 ? "Error"
												: (dialogId2 < -1 ? stringTable[-dialogId2] : getCachedString(dialogId2)))));
										boxH = 325;
										boxW = 300;
										boxTextH = 80;
										boxY = 80;
										dialogTotalWidth = dialogLineOneWidth + dialogLineTwoWidth;
										// When both lines together overflow the space, the box
										// scrolls (boxOpen); otherwise it is centred. For example,
										// widths 15 and 17 give 32, 80 + 32 = 112 is not above
										// 124, so boxY becomes 80 + (12 >> 1) = 86.
										if (80 + dialogTotalWidth > 124) {
											boxOpen = true;
										} else {
											boxOpen = false;
											boxY += (44 - dialogTotalWidth) >> 1;
										}
										setDialogTarget(-2, playerObject.y, -1, -1);
										vibrate(300);
									}
									break;
								}
								case 1: {
									actionPending = false;
									if (actionPending
											|| isKeyJustReleased(5)
											|| isKeyJustReleased(11)) {
										// The confirmed choice picks its target pair: choice 0
										// uses the fourth and fifth argument words, and choice 1
										// uses the last two; both are passed with the colour word
										// to setDialogTarget before stage 2 begins.
										actionPending = false;
										final int i21 = choice2 == 0 ? rawBasicX
												: soundId;
										final int i21_ = choice2 == 0 ? rawBasicY
												: iconId;
										bonusBox = 2;
										boxH = 14;
										boxW = 132;
										boxOpen = false;
										setDialogTarget(i21, color, i21_, -1);
									} else if (isKeyJustReleased(1)
											|| isKeyJustReleased(8)) {
										choice2 = 0;
										if (boxOpen) {
											// Choosing the first line raises the scroll target by
											// the first line's width, capped at 80, and restarts
											// the slide speed.
											boxTextH += dialogLineOneWidth;
											slideSpeed = 0;
											if (boxTextH > 80) {
												boxTextH = 80;
											}
										}
									} else if (isKeyJustReleased(2)
											|| isKeyJustReleased(14)) {
										choice2 = 1;
										if (boxOpen) {
											// Choosing the second line lowers the target by the
											// second line's width, but never so far that boxTextH
											// plus the total width drops below 124.
											boxTextH -= dialogLineTwoWidth;
											slideSpeed = 0;
											if ((boxTextH + dialogTotalWidth) < 124) {
												boxTextH += 124
														- (boxTextH + dialogTotalWidth);
											}
										}
									} else if (dialogStage == 2) {
										boxH = 325;
										boxW = 300;
									}
									if (boxOpen) {
										final Sprite choiceNext = buttons[2];
										choiceNext.update(frameDelta);
										// ease the box towards its target position
										if (boxY != boxTextH) {
											// The speed grows by frameDelta up to 1000, so the box
											// accelerates; the step is that fraction of the
											// remaining gap in 8-bit fixed point. For example,
											// speed 500 gives (500 << 8) / 1000 = 128, and a gap
											// of 40 moves 128 * 40 >> 8 = 20 (ignoring the bias).
											// A zero step becomes ±1, and a sign change means the
											// box overshot, so it snaps to the target.
											slideSpeed += frameDelta;
											if (slideSpeed > 1000) {
												slideSpeed = 1000;
											}
											final int i15 = ((boxTextH
													- boxY) < 0 ? -1 : 1);
											final int step = ((((slideSpeed << 8)
													/ 1000) * (boxTextH - boxY)) + (Game.cellSize >> 1)) >> 8;
											boxY += step != 0 ? step : i15;
											if (i15 != ((boxTextH
													- boxY) < 0 ? -1 : 1)) {
												boxY = boxTextH;
											}
										}
									}
									break;
								}
								case 2: {
									final boolean finished = advanceTurn(-1, -1);
									if (finished) {
										finished2 = true;
									}
									break;
								}
							}
							break;
						}
						case 161: {
							final int key1 = readShortAt(codeBuffer, scriptOffset + 2 + 2);
							final int key2 = readShortAt(codeBuffer, scriptOffset + 2 + 4);
							final int keyIgy = readShortAt(codeBuffer, scriptOffset + 2 + 6);
							final int icId = readShortAt(codeBuffer, scriptOffset + 2 + 8);
							// The four argument words are passed to updateDialog, which reports
							// when the dialog is done.
							finished2 = updateDialog(key1, key2, keyIgy, icId);
							break;
						}
						case 162: {
							// move a unit towards a cell at the given speed
							final int unitId = readShortAt(codeBuffer, scriptOffset + 2 + 0);
							final int destCol = readShortAt(codeBuffer, scriptOffset + 2 + 2);
							final int destRow = readShortAt(codeBuffer, scriptOffset + 2 + 4);
							final int speed = readShortAt(codeBuffer, scriptOffset + 2 + 6);
							final Unit target = Unit.findActor(unitId);
							// Positions are fixed point with 8 fractional bits, and the cell is
							// found by adding half of cellSize and shifting by 8. Reaching the
							// cell marks tiles, clears dialogActive and resets Unit.playerId
							// before finishing.
							if (destCol == ((target.posX + (cellSize >> 1)) >> 8)
									&& destRow == ((target.posY + (cellSize >> 1)) >> 8)) {
								markTiles(target, true);
								dialogActive = false;
								Unit.playerId = -1;
								finished2 = true;
							} else if (speed >= 2000) {
								target.posX = destCol << 8;
								target.posY = destRow << 8;
								markTiles(target, true);
								dialogActive = false;
								Unit.playerId = -1;
								finished2 = true;
							} else {
								int a_x = (destCol << 8)
										- target.posX;
								int a_y = (destRow << 8)
										- target.posY;
								// Velocity is split in proportion to each axis's share of the
								// Manhattan distance. For example, with dx = 300, dy = 100 and
								// speed 400, the x part is 400 * 300 / 400 = 300 and the y part is
								// 100. Each part is then scaled by frameDelta as (v << 8) *
								// frameDelta >> 10.
								int i20 = (speed * a_x)
										/ ((a_x < 0 ? -((destCol << 8) - target.posX) : (destCol << 8)
												- target.posX) + (a_y < 0 ? -((destRow << 8) - target.posY)
												: (destRow << 8)
												- target.posY));
								int i21 = (speed * a_y)
										/ ((a_x < 0 ? -((destCol << 8) - target.posX) : (destCol << 8)
												- target.posX) + (a_y < 0 ? -((destRow << 8) - target.posY)
												: (destRow << 8)
												- target.posY));
								int i22 = ((i20 << 8)
										* frameDelta) >> 10;
								int i23 = ((i21 << 8)
										* frameDelta) >> 10;
								// If the combined step would pass the remaining distance, the unit
								// is put on the destination instead; the step finishes on a later
								// frame, once the cell check above matches.
								if (i22 + i23 > Unit
										.distance(target.posX, target.posY,
												destCol << 8, destRow << 8)) {
									target.posX = (destCol << 8);
									target.posY = (destRow << 8);
								} else {
									target.posX += ((i20 << 8)
									* frameDelta) >> 10;
									target.posY += ((i21 << 8)
									* frameDelta) >> 10;
									// After moving, an axis whose cell difference is under 8 is
									// snapped onto the destination coordinate.
									if ((((target.posX + (cellSize >> 1)) >> 8) - destCol < 0 ? -(((target.posX
											+ (cellSize >> 1)) >> 8) - destCol)
											: (((target.posX + (cellSize >> 1)) >> 8) - destCol)) < 8) {
										target.posX = (destCol << 8);
									}
									if ((((target.posY + (cellSize >> 1)) >> 8) - destRow < 0 ? -(((target.posY
											+ (cellSize >> 1)) >> 8) - destRow)
											: (((target.posY + (cellSize >> 1)) >> 8) - destRow)) < 8) {
										target.posY = (destRow << 8);
									}
								}
							}
							break;
						}
						case 163: {
							// Waits while a transition is marked as cancelled.
							finished2 = !transitionCancelled;

							break;
						}

						case 164: {
							boolean done = false;
							boolean running = false;
							// Timed press challenge: running out of time (progressCurrent reaching
							// progressTotal) sets done. Pressing key spriteOffX or 5 adds one to
							// progressX, unless the challenge is still in its opening window
							// (progressWidth > 0 and time before total minus width), which also
							// ends it. Any other key in that mode ends it too.
							if (progressCurrent >= progressTotal) {
								done = true;
							} else {

								if (!isKeyJustPressed(spriteOffX)
										&& !isKeyJustPressed(5)) {
									if (progressWidth > 0
											&& findPressedKey() != -1) {
										done = true;
									}
								} else if (progressWidth > 0
										&& progressCurrent < (progressTotal
												- progressWidth)) {
									done = true;
								} else {
									progressX++;
								}
								// While progressX stays below spriteH, the counter decays by
								// progressStep each time progressTick passes progressInterval,
								// clamped at 0, and both timers advance by frameDelta.
								if (progressX < spriteH && !done) {
									if (progressWidth > 0
											&& progressCurrent < (progressTotal
													- progressWidth)) {
										int[] pos = new int[2];
										final int percentage = (progressCurrent * 1000)
												/ (progressTotal - progressWidth);
										interpolatePoint(pos,
												progressStartX, progressY,
												buttons[9].x,
												buttons[9].y,
												percentage);
									}
									if (progressTick > progressInterval) {

										progressX -= progressStep;
										if (progressX < 0) {
											progressX = 0;
										}
										progressTick = 0;
									}
									progressCurrent += frameDelta;
									progressTick += frameDelta;
									running = true;
								}
							}
							// Still running keeps the step open; ending by time or by a wrong or
							// early key activates soundOffId; reaching spriteH presses activates
							// soundOnId. In every case the game-over indicator is cleared.
							if (running) {
								finished2 = false;
							} else if (done) {
								isGameOver = false;
								if (soundOffId != -1) {
									activateObject(soundOffId);
								}

								finished2 = true;
							} else {
								isGameOver = false;
								if (soundOnId != -1) {
									activateObject(soundOnId);
								}

								finished2 = true;
							}

							break;
						}
						case 165: {
							// Waits until the active bitmap reports mode 1.
							finished2 = activeBitmap.mode == 1;
							clearKeys = true;
							break;
						}
						case 166: {
							// Counts cursorY2 down by frameDelta and finishes at zero; a pending
							// skip zeroes it at once.
							if (isInputLocked) {
								cursorY2 = 0;
							}
							if ((cursorY2 -= frameDelta) <= 0) {
								cursorY2 = 0;
								finished2 = true;
							}
							clearKeys = true;
							break;
						}
						case 167: {
							if (isInputLocked) {
								cursorY2 = 0;
							}
							if ((cursorY2 -= frameDelta) <= 0) {
								cursorY2 = 0;
								finished2 = true;
							}
							clearKeys = true;
							break;
						}
						case 168: {
							// three-option choice menu
							final int txtId1 = readShortAt(codeBuffer, scriptOffset + 2 + 2);
							final int txtId2 = readShortAt(codeBuffer, scriptOffset + 2 + 4);
							final int txtId3 = readShortAt(codeBuffer, scriptOffset + 2 + 6);
							final int tId = readShortAt(codeBuffer, scriptOffset + 2 + 8);
							final int arg5 = readShortAt(codeBuffer, scriptOffset + 2 + 10);
							final int arg6 = readShortAt(codeBuffer, scriptOffset + 2 + 12);
							final int arg7 = readShortAt(codeBuffer, scriptOffset + 2 + 14);

							// Draws the player's panel before reading input, so the menu shows
							// every frame it is open.
							drawPanelAt(playerObject.sprite, 1);

							if (pathLength > 0) {
								// The path countdown only runs while its timer flag is set, and it
								// stops at 0.
								if (pathTimerRunning) {
									pathLength -= frameDelta;
									if (pathLength <= 0) {
										pathLength = 0;
									}
								}
							}
							int action = -1;
							// A confirm key (11 or 5) takes the highlighted entry; with hasAlpha
							// set, the pending text is built by inserting inputBuffer into the
							// prompt instead of using the option text.
							if (isKeyJustReleased(11) || isKeyJustReleased(5)) {
								action = selectedIndex;
							}
							if (action >= 0 && action < 3) {
								selectedIndex = action;
								if (hasAlpha) {
									pendingText = insertText(tId == -1 ? "Error" : (tId < -1 ? stringTable[-tId] : getCachedString(tId)), inputBuffer, false);
								} else {
									final int id = action == 0 ? txtId1 : action == 1 ? txtId2 : action == 2 ? txtId3 : txtId1;
									pendingText = ((id == -1 ? "Error" : (id < -1 ? stringTable[-id] : getCachedString(id))));
								}
							}
							if (action >= 0 || isKeyJustReleased(5) || isKeyJustReleased(11)) {
								playTrackIndex(0, 19, false);
								int targ = -1;
								// The matching target argument (the fifth to seventh words) is
								// activated. Any option past the first also starts the sound
								// timer, and the selection resets to 0 for the next menu.
								targ = action == 0 ? arg5
										: (action == 1 ? arg6
												: (action == 2 ? arg7 : targ));
								activateObject(targ);
								if (action > 0) {
									soundTimer = 1000;
								}
								startSequence(80);
								selectedIndex = 0;
								finished2 = true;
							} else {
								// Up keys (1, 8) and down keys (2, 14) move the highlight within
								// 0..2 without wrapping.
								if ((selectedIndex > 0)
										&& (isKeyJustReleased(1)
												|| isKeyJustReleased(8))) {
									selectedIndex--;
								} else if (selectedIndex < 2
										&& (isKeyJustReleased(2)
												|| isKeyJustReleased(14))) {
									selectedIndex++;
								}
								if ((busyTimer2 -= frameDelta) < 0) {
									busyTimer2 = 0;
								}
								addTicks(frameDelta);
							}
							break;
						}
						case 169: {
							// Waits until the talk state is cleared.
							finished2 = !isTalkable;
							break;
						}
						case 170: {
							// Until a widget is focused, a confirm press opens panel state 3.
							// Afterwards the step finishes at once, unless a new game is in
							// progress, in which case the menu is updated each frame.
							if (focusedWidget == 0) {
								if (isKeyJustPressed(5)
										|| isKeyJustPressed(11)) {
									setPanelState(3);
									focusedWidget = 1;
									playTrackIndex(0, 39, false);
								}
							} else if (!isNewGame) {
								finished2 = true;
							} else {
								updateMenu();
							}
							break;
						}
						default: {
							// Unknown opcodes finish immediately, so the script never stalls on
							// them.
							finished2 = true;
							break;
						}
					}
					// The skip lock survives only opcodes that set clearKeys (156, 165, 166, 167);
					// any other opcode drops it, so a skip cannot carry across unrelated steps.
					isInputLocked &= clearKeys;
					if (finished2) {
						// When a block still has instructions, the offset jumps past this one, by
						// 2 + 2 * argCount bytes (3 arguments move it 8 bytes), and executeScript
						// runs what follows. An empty block returns to its caller while callDepth
						// is zero or more; otherwise script mode ends.
						if (--activeSlots > 0) {
							if (activeSlots > 0) {
								scriptOffset += 2
										+ ((codeBuffer[scriptOffset + 1]) << 1);
							}
							disposeScript = executeScript();
						} else if (callDepth >= 0) {
							returnFromCall();
							disposeScript = executeScript();
						} else {
							setMode2(0);
							disposeScript = true;
						}
					}
					// When the script is over, the player state and the camera bitmap are reset to
					// normal play.
					if (disposeScript) {
						Unit.applyState(0, playerObject);
						activeBitmap.resetToPlayer();
					}
					break;
				}
			}
			switch (barMode) {
			// Bar mode 1 grows barSize from 0 to 176 over 500 time units, then settles in mode 3;
			// mode 2 shrinks it back and settles in mode 0. The fraction is passed in thousandths,
			// so 250 elapsed gives 500.
			case 1:
				animProgressX += frameDelta;
				if (animProgressX > 500) {
					barMode = 3;
				} else {
					final int[] pos = new int[2];
					interpolatePoint(pos, 0, 0, 176, 0, (animProgressX * 1000) / 500);
					barSize = pos[0];
				}
				break;
			case 2:
				animProgressX += frameDelta;
				if (animProgressX > 500) {
					barMode = 0;
				} else {
					final int[] pos = new int[2];
					interpolatePoint(pos, 176, 0, 0, 0, (animProgressX * 1000) / 500);
					barSize = pos[0];
				}
				break;
			}
			addTicks(frameDelta);
			boolean updateAnim = false;
			// Animation steps fire every 41 accumulated units, keeping the remainder: 30 + 30 = 60
			// sets the flag and leaves 19.
			tickCounter += frameDelta;
			if (tickCounter >= 41)
			{
				tickCounter %= 41;
				updateAnim = true;
			}
			int key = findJustReleasedKey();
			if (cameraShake == 0 || cameraShake == 8
				|| isTalkable) {
				// The HUD refreshes in modes 0 and 8 or while talkable, never in mode 1, and
				// during a script only if the current opcode is 169.
				if (cameraShake != 1
						&& (busyTimer != 1 || (scriptOffset >= 0 
						&& codeBuffer != null
						&& (codeBuffer[scriptOffset] & 0xff) == 169))) {
					refreshHud();
				}
			}
			
			Unit.updateCooldowns();
			switch (cameraShake) {
				case 0: {
					Unit.updateEntities();
					if (buttons[36] != null) {
						buttons[36].update(frameDelta);
					}
					if (isGameOver) {
						buttons[9].update(frameDelta);
					}
					buttons[17].update(frameDelta);
					buttons[23].update(frameDelta);
					if (playerObject.moveState == 0) {
						buttons[26].update(frameDelta);
						// Automatic interaction only happens while the player is idle and no
						// script is running.
						if (autoInteract && Unit.canInteract(playerObject) && busyTimer == 0) {
							Unit.interact(playerObject);
						}
					}
					// The delayed object fires once, on the frame its timer crosses zero; the
					// timer then stays at zero or below, so it does not fire again.
					if (delayTimer > 0 && (delayTimer -= frameDelta) <= 0) {
						activateObject(delayedObjectId);
					}
					break;
				}
				case 1: {
					if (confirmDialogOpen) {
						updateDialog(543, 544, -20, -30);
					}
					Unit item;
					if ((item = currentLayer).kind == 2) {
						if (item.sprite == null) {
							animProgress = 0;
						}
					}
					// Mode 1 moves the cursor at the current layer's horizontal speed and redraws
					// its panel while a key is held (lastKey of zero or more).
					moveCursor(currentLayer.getHorizontalSpeed());
					if (lastKey >= 0) {
						drawPanelAt(currentLayer.sprite, currentLayer.kind);
					}
					Unit.updateEntities();
					paused = false;
					break;
				}
				case 2: {
					if (updateAnim) {
						// On each animation step, background cinematics outside the foreground
						// range [cinematicStart, cinematicStart + cinematicRange) are stepped. A
						// finished one restarts when bit 2 of its flag bits is set and is released
						// otherwise.
						for (int i = 0; i < cinematicCount; ++i) {
							if (activeFlags[i]
									&& (i < cinematicStart || i >= cinematicStart + cinematicRange)) {
								boolean result = stepScript(i);
								if (result) {
									final byte f = activeFlagBits[i];
									if ((f & 2) != 0) {
										setFlag(i, true);
									} else {
										releaseEntry(i);
										new StringBuffer().append(
												"Background Cinematic ")
												.append(i).append(" Stopped");
									}
								}
							}
						}
						// A looping cinematic restarts from the start on a skip key; otherwise it
						// ends once all its tracks report completion.
						if (cinematicLooping
								&& (isKeyJustPressed(18)
										|| handleKeys() == 5)) {
							endCinematic();
							startCinematic(cinematicId, false);
						} else if (stepAllTracks()) {
							endCinematic();
						}
					}
					if (key == 18 || handleKeys() == 5) {
						cinematicSkipRequested = true;
					}
					paused = false;
					break;
				}
				case 3: {
					if (updateAnim) {
						// Mode 3 counts cinematicStateId down once per animation step and returns
						// to screen 0 at zero, re-following the player when the partner's y is -1.
						--cinematicStateId;
						if (cinematicStateId <= 0) {
							cinematicStateId = 0;
							Unit.updateEntities();
							if (cinematicStateId <= 0) {
								changeScreen(0);
								if (activeBitmap.partner.y == -1) {
									activeBitmap.setFollowTarget(playerObject);
								}
							}
						}
					}
					break;
				}
				case 7: {
					if (isFadeIn) {
						// Equal colours end the fade; with looping on, the next palette entry
						// (four values) starts a new fade, wrapping by the palette length.
						if (fadeFromColor == fadeToColor) {
							isFadeIn = false;
							if (isLooping) {
								loopIndex = (loopIndex + 1)
										% colorPalette.length;
								showDialog(colorPalette[loopIndex][0],
										colorPalette[loopIndex][1],
										colorPalette[loopIndex][2],
										colorPalette[loopIndex][3]);
							}
						} else {
							// step each ARGB channel of the current color towards the target color
							final int tr = (fadeToColor >> 16) & 0xFF;
							final int tg = (fadeToColor >> 8) & 0xFF;
							final int tb = fadeToColor & 0xff;
							final int ta = fadeToColor >>> 24;
							final int fr = (fadeFromColor >> 16) & 0xFF;
							final int fg = (fadeFromColor >> 8) & 0xFF;
							final int fb = fadeFromColor & 0xff;
							final int fa = fadeFromColor >>> 24;
							final int dr = fr - tr < 0 ? -(fr - tr) : fr - tr;
							final int dg = fg - tg < 0 ? -(fg - tg) : fg - tg;
							final int db = tb - fb < 0 ? -(tb - fb) : tb - fb;
							final int da = ta - fa < 0 ? -(ta - fa) : ta - fa;
							final int dsum = dr + dg + db + da;

							final int amountMS = 192 * frameDelta;
							final int ms = amountMS >> 10;
							final int ddr = fr > tr ? (fr - tr < ((ms * (fr - tr)) / dsum) ? fr
									- tr
									: ((ms * (fr - tr)) / dsum))
									: (fr - tr > ((ms * (fr - tr)) / dsum) ? fr
											- tr : ((ms * (fr - tr)) / dsum));
							final int ddg = fg > tg ? (fg - tg < ((ms * (fg - tg)) / dsum) ? fg
									- tg
									: ((ms * (fg - tg)) / dsum))
									: (fg - tg > ((ms * (fg - tg)) / dsum) ? fg
											- tg : ((ms * (fg - tg)) / dsum));
							final int ddb = fb > tb ? (fb - tb < ((ms * (fb - tb)) / dsum) ? fb
									- tb
									: ((ms * (fb - tb)) / dsum))
									: (fb - tb > ((ms * (fb - tb)) / dsum) ? fb
											- tb : ((ms * (fb - tb)) / dsum));
							final int dda = fa > ta ? (fa - ta < ((ms * (fa - ta)) / dsum) ? fa
									- ta
									: ((ms * (fa - ta)) / dsum))
									: (fa - ta > ((ms * (fa - ta)) / dsum) ? fa
											- ta : ((ms * (fa - ta)) / dsum));
							fadeToColor = (((ta + dda) & 0xFF) << 24)
									| (((tr + ddr) & 0xFF) << 16)
									| (((tg + ddg) & 0xFF) << 8)
									| ((tb + ddb) & 0xFF);
						}
					}
					moveCursor(1);
					updateTransitionTick();
					Unit.smoothScroll();
					// The event indicator switches to animation 3 while an event is pending and
					// errors outnumber flushes.
					if (hasPendingEvent
							&& Unit.errorCount > Unit.flushCount) {
						buttons[24].setAnimation(3, -1);
					}
					Unit.smoothRotation();
					paused = false;
					break;
				}
				case 8: {
					// Mode 8 goes back to screen 0 as soon as the bonus round reports completion.
					if (updateBonusRound()) {
						int i3 = Unit.errorCount;
						int i4 = Unit.dropCount;
						changeScreen(0);
					}
					break;
				}
				default:
					break;
			}
			if (buttons[18] != null) {
				buttons[18].update(frameDelta);
			}
			if (buttons[19] != null) {
				buttons[19].update(frameDelta);
			}
			if (buttons[21] != null) {
				buttons[21].update(frameDelta);
			}
			Unit.resortFlagged(1);
			// A pending flag (zero or more, and not -3) waits for pauseTimer to run out, is set
			// once, and then both values are cleared to -1.
			if (pendingFlag >= 0 && pendingFlag != -3) {
				if (pauseTimer > 0) {
					pauseTimer -= frameDelta;
				} else {
					setFlag2(pendingFlag, 0, true);
					pendingFlag = -1;
					pauseTimer = -1;
				}
			}
			// screen transitions
			if (bonusScore != 0) {
				// Elapsed time is frozen while paused and capped at 200 per frame, so one long
				// frame cannot skip a whole fade.
				if (!blinkPaused) {
					elapsed += frameDelta < 200 ? frameDelta : 200;
				}
				switch (bonusScore) {
					// Codes 1, 3 and 7 are closing phases; they end the transition once
					// fadeDuration has passed. Codes 2, 4 and 8 are opening phases; at their end
					// they change to screen exitTimer and move to the matching closing phase (8 to
					// 7, 2 to 1, 4 to 3), unless cancelled.
					case 1:
					case 3:
					case 7: {
						fadeTimer += 3;
						if (fadeTimer > 255) {
							fadeTimer = 0;
						}
						transitionFinished = false;
						transitionCancelled = false;
						if (elapsed > fadeDuration) {
							bonusScore = 0;
							exitTimer = -1;
						}
						break;
					}
					case 2:
					case 4:
					case 8: {
						fadeTimer += 3;
						if (fadeTimer > 255) {
							fadeTimer = 0;
						}
						if (elapsed > fadeDuration) {
							elapsed = 0;
							if (transitionCancelled) {
								bonusScore = 0;
								transitionCancelled = false;
								transitionFinished = true;
							} else {
								changeScreen(exitTimer);
								if (bonusScore == 8) {
									bonusScore = 7;
								} else if (bonusScore == 2) {
									bonusScore = 1;
								} else if (bonusScore == 4) {
									bonusScore = 3;
								}
							}
						}
						break;
					}
					// Codes 6 and 5 form a pair: 6 changes the screen and hands over to 5, and a
					// cancel or the end of 5 applies fadeMode, where 0 clears bonusFlag and 1 sets
					// it and copies the drag origin.
					case 5: {
						if (elapsed > fadeDuration) {
							transitionCancelled = false;
							transitionFinished = false;
							bonusScore = 0;
							exitTimer = -1;
							if (fadeMode == 0) {
								bonusFlag = false;
							} else if (fadeMode == 1) {
								bonusFlag = true;
								dragStartX = dragOriginX;
							}
						}
						break;
					}
					case 6: {
						if (elapsed > fadeDuration) {
							elapsed = 0;
							if (transitionCancelled) {
								bonusScore = 0;
								transitionCancelled = false;
								transitionFinished = true;
								if (fadeMode == 0) {
									bonusFlag = false;
								} else if (fadeMode == 1) {
									bonusFlag = true;
									dragStartX = dragOriginX;
								}
							} else {
								changeScreen(exitTimer);
								bonusScore = 5;
								Unit.applyState(0, playerObject);
							}
						}
						break;
					}
				}
			}
			if (isFullscreen) {
				activeBitmap.trackTarget();
			}
			refreshSidePanels();
			buttons[28].update(frameDelta);
			buttons[29].update(frameDelta);
			buttons[30].update(frameDelta);
			pendingCount += frameDelta;
			// Pickups are only processed in free mode, taking the first filled slot.
			if (busyTimer == 0) {
				if (findFreeSlot() > 0) {
					tryPickup(takeFirstSlot(), true);
				}
			}

			isAnimRequested = false;
			addTicks(frameDelta);
			// On frames where frameCounter % 10 is 9, the screen's sprites load once, with the
			// count taken from frameDurations[screenId]; hasLoadedSprites prevents a second load.
			if (frameCounter % 10 == 9) {
				if (!hasLoadedSprites) {
					hasLoadedSprites = true;
					for (int i = 0; i < frameDurations[screenId]; i++) {
						Sprite.loadSprite(i);
					}
				}
			}

		}

		if (msg == 2) {
			// With bit 2 of cameraMode set, drawing only swaps the target graphics to the second
			// buffer and renders nothing.
			if ((cameraMode & 2) != 0) {
				screenGraphics = backBuffer2;
			} else {
				renderFrame();
				final int opcode;
				// While a script runs, the overlay is chosen by the same opcode the logic step is
				// executing.
				if (busyTimer == 1) {
					switch (opcode = codeBuffer[scriptOffset] & 0xff) {
						case 154: {
							final int progress = readShortAt(codeBuffer, scriptOffset + 2 + 0);
							final int item1 = readShortAt(codeBuffer, scriptOffset + 2 + 2);
							final int item2 = readShortAt(codeBuffer, scriptOffset + 2 + 4);
							final int order = readShortAt(codeBuffer, scriptOffset + 2 + 6);
							drawStatusCodes(progress, item1, item2, order);
							break;
						}
						case 171: {
							final int helpTxt = readShortAt(codeBuffer, scriptOffset + 2 + 0);
							drawHelpPanel(helpTxt);
							break;
						}
						case 167: {
							if (dialogMsgCode >= 0) {
								widgets[25]
										.drawString(screenGraphics,
												((dialogMsgCode == -1) ? "Error"
														: (dialogMsgCode < -1 ? stringTable[-dialogMsgCode]
																: getCachedString(dialogMsgCode)))
														.toUpperCase(),
												88, 103, 3);
							}
							break;
						}
						case 168: {
							final int option1 = readShortAt(codeBuffer, scriptOffset + 2 + 2);
							final int option2 = readShortAt(codeBuffer, scriptOffset + 2 + 4);
							final int option3 = readShortAt(codeBuffer, scriptOffset + 2 + 6);
							final int helpId = readShortAt(codeBuffer, scriptOffset + 2 + 8);
							// The bottom strip is blacked out unless hasAlpha is set with
							// battleState 2; with hasAlpha, the whole screen becomes the help view
							// and the player sprite is drawn clipped to the top 120 rows before
							// returning.
							if (!hasAlpha || battleState != 2) {
								screenGraphics.setColor(0);
								fillRect(screenGraphics, 0, 192, 176, 14);
							}
							if (hasAlpha) {
								screenGraphics.setColor(0);
								fillRect(screenGraphics, 0, 0, 176, 206);
							}
							final int y = hasAlpha ? 122 : 14;
							if (hasAlpha) {
								setClipRect(screenGraphics, 0, 0, 176, 206);
								drawPending = true;
								drawHelpText(helpId == -1 ? "Error" : (helpId < -1 ? stringTable[-helpId] : getCachedString(helpId)));
								flushPanel();
							}
							if (hasAlpha) {
								setClipRect(screenGraphics, 0, 0, 176, 120);
							}
							{
								final Node node = playerObject.sprite.node;
								final Graphics gfx = screenGraphics;
								final int y2 = playerObject.sprite.y
										+ 10 - y + 2;
								node.drawFrame(gfx, 0, 100, y2, 0, 0, 0);
							}
							setClipRect(screenGraphics, 0, 0, 176, 206);
							
							if (hasAlpha) {
								flushPanel();
								break;
							}
							screenGraphics.setColor(0);
							final int textTop = 2;
							int offsetY = textTop;
							// Every frame the options are re-laid 38 pixels apart from y 2;
							// choiceOffsets[i + 1] records each bottom, so that array needs four
							// entries.
							choiceYOffsets[0] = -1;
							choiceYOffsets[1] = -1;
							choiceYOffsets[2] = -1;
							for (int i = 0; i < 3; i++) {
								String menuText;
								final int textId = i == 0 ? option1
										: (i == 1 ? option2
												: option3);
								
								menuText = ((textId == -1 ? "Error" : (textId < -1 ? stringTable[-textId] : getCachedString(textId))));
								menuText = wrapText(widgets[23], menuText, 140);
								widgets[23]
										.setText(expandMarkers(
												widgets[23], menuText),
												null);

								choiceOffsets[i] = offsetY;
								// An option is highlighted when either the selector or
								// selectedIndex points at it.
								final int highlight = (chooseOption(true) != i && selectedIndex != i) ? 0 : 1;
								final int anchorSel = layoutItem(0, 29,
										offsetY, 0, highlight, false) + 10;
								choiceYOffsets[i] = offsetY;
								int textY = offsetY + 2;
								widgets[23]
										.setText(expandMarkers(
												widgets[23], menuText),
												null);
								// Text that fits within one widget width is pushed down by half
								// that width plus 4; text exactly two widths long is pushed down
								// by 5.
								if (Node.lastWidth <= widgets[23].getWidth()) {
									textY += (widgets[23].getWidth() >> 1) + 4;
								} else if (Node.lastWidth / widgets[23].getWidth() == 2) {
									textY += 5;
								}
								drawFormattedText(23, 0, menuText,
										anchorSel - 7, textY,
										Graphics.LEFT | Graphics.TOP);
								offsetY += 38;
								choiceOffsets[i + 1] = offsetY;
							}
							// Scroll arrows appear below when a later option exists and at the top
							// when an earlier one does.
							if (selectedIndex < 2) {
								Node node = widgets[13];
								final Graphics gfx2 = screenGraphics;
								final int y3 = offsetY - 3;
								node.drawFrame(gfx2, 89, 88, y3, 0, 0, 0);
							}
							if (selectedIndex > 0) {
								Node node = widgets[13];
								final Graphics gfx2 = screenGraphics;
								node.drawFrame(gfx2, 88, 88, -5, 0, 0, 0);
							}
							setClipRect(screenGraphics, 0, 0, 176, 206);
							break;
						}
						case 170: {
							final int item1 = readShortAt(codeBuffer, scriptOffset + 2 + 0);
							// Before a widget is focused, the prompt shows the name from id item1
							// + 258 joined with a fixed cached string; afterwards, the shared
							// buttons are placed and the current screen is drawn.
							if (focusedWidget == 0) {
								final int nameId = item1 + 258;
								showMessage(
										((nameId == -1) ? "Error"
												: (nameId < -1 ? stringTable[-nameId]
														: getCachedString(nameId))) + getCachedString(8310),
										getCachedString(827), null, null, -1,
										-1);
								break;
							}
							final Sprite buttonA = buttons[43];
							buttonA.x = 103;
							buttonA.y = 192;
							final Sprite buttonB = buttons[44];
							buttonB.x = 103;
							buttonB.y = 108;
							drawCurrentScreen();
							break;
						}
						default:
							break;
					}
				}
			}
		
		}
		if (msg == 4) {
			// Resuming clears fillFlag and restarts elapsed-time counting when resumeMode is
			// non-zero, except on screen 11.
			fillFlag = false;
			if ((resumeMode != 0) && currentScreen2 != 11) {
				blinkPaused = false;
			}
		}
		if (msg == 5) {
			// Hiding stops transition timing, releases sprites and the player, and marks a full
			// redraw; it requests state 11 under the same condition as the pause key.
			blinkPaused = true;
			Sprite.release();
			drawPending = true;
			fillFlag = true;
			Unit.releasePlayer();
			if ((cameraShake != 7
					|| !hasAlpha || battleState != 2)) {
				requestState(11);
			}
		}
	}

}
