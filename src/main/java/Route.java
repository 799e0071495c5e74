/**
 * Runs the per-frame update of every actor, and also holds a route whose nodes are expressions.
 * The static updateAll walks seven linked actor lists, ticks sprites, flags moved actors and then
 * branches on the actor type. The hero reads input, slides between free tiles, dashes, or follows
 * a path from GameState.pathSearch, and on arrival fires script events of nearby child actors;
 * other types follow a leader, step through waypoints, point an off-screen marker or tween another
 * actor. Most state lives in static fields of Actor and GameState that every actor in the loop
 * shares. The instance side, built with a Navigator, uses refresh to mark which node groups
 * evaluate true, and findRoute to map an index through those marks to a node.
 */
public final class Route
{
	/**
	 * Set to false by the Navigator constructor; no method shown reads them.
	 */
	boolean active, ready;
	Expression[] nodes;
	/**
	 * Parallel to reached: findRoute passes nodeIds[l] to world.getNode, and a negative id yields
	 * null.
	 */
	short[] nodeIds;
	/**
	 * One expression group per reached entry; refresh indexes it by the same j, so it must be at
	 * least as long as reached.
	 */
	Expression[][] nodeGroups;
	/**
	 * Filled by refresh: an entry is true when its group evaluates true, or when the group is
	 * null.
	 */
	boolean[] reached;
	/**
	 * Number of true entries in reached after the last refresh; zero when reached is null.
	 */
	int reachedCount;
	Navigator world;

	/**
	 * Leaves every field at its default, so world and reached stay null until assigned; findRoute
	 * returns null while reached is null.
	 */
	public Route()
	{
	}
	
	/*------------------------------------------------------------------------*/
	/*                        Actor Update Loop                              */
	/*------------------------------------------------------------------------*/

	static void updateAll()
	{
		// Slots 0 to 6 of Actor.actorSlots each head a chain linked through nextActor.
		for (int i = 0; i < 7; i++)
		{
			Actor next;

			for (Actor a = Actor.actorSlots[i]; a != null; a = next)
			{
				// Fetch the successor first: the actor may unlink itself below.
				next = a.nextActor;

				// For these six types the screen position is refreshed first, and the next check
				// skips the actor for the rest of the frame when isInView is false; other types
				// are processed whatever their position.
				if (a.type == 6 || a.type == 2 || a.type == 7 || a.type == -14 || a.type == 24 || a.type == 20)
				{
					a.syncScreenPos();


				}

				if (a.type == 6 || a.type == 2 || a.type == 7 || a.type == -14 || a.type == 24 || a.type == 20)
				{
					// Skipping here also skips the prevPos update below, so an actor that moved
					// while out of view is flagged as moved on the first frame it is back in view.
					if (a.isInView() == false) continue;
				}

				// Runs before the frozen check, so frame images of hidden off-screen actors are
				// released even while everything is frozen.
				if (a.isOnScreen() == false && a.frameImages != null && a.hidden == true) a.frameImages = null;

				// With frozenAll set, no sprite ticks, moved flags or type logic run; only the
				// culling and image release above still happen.
				if (GameState.frozenAll) continue;

				// Tick sprite animations for the actor using the global frame delta.
				if (a.type != 7 || !a.hidden)
				{
					// Other types are ticked only when they have a sprite; types 1 and 2 are
					// ticked without a null check, so those actors must carry one.
					if (a.type != 1 && a.type != 2)
					{
						if (a.sprite != null)
						{
							a.sprite.update(GameState.deltaTime);
						}
					}
					else
					{
						// Hidden type-7 actors skip this tick; every other actor reaching this
						// point is ticked once per frame with the same delta.
						a.sprite.update(GameState.deltaTime);
					}
				}

				// Mark the actor as moved when its position changed since the last frame
				if (a.prevPosX != a.posX || a.prevPosY != a.posY)
				{
					// This loop only sets bit 0 and never clears it.
					a.flags = a.flags | 1;
				}
				// The previous position must be overwritten after the comparison, otherwise the
				// check would always find no change.
				a.prevPosX = a.posX;
				a.prevPosY = a.posY;

				// Types -10 to -12 have no per-frame logic beyond the shared steps above.
				if (a.type == -10 || a.type == -11 || a.type == -12)
				{
				}
				else if (a.type == -13)
				{
					if (!GameState.skipUpdate)
					{
					    GameState.camera.updateCamera();
					}
				}
				else if (a.type == -1)
				{
					// Type -1 marks an actor for removal; unlinking it mid-walk works because next
					// was read before this point.
					SpriteQueue.unlink(a);
				}
				// Player-controlled hero
				else if (a.type == 1)
				{

					// Cooldown is not clamped, so it can end up to one frame's delta below zero;
					// pendingFlag, by contrast, is clamped at 0 on the next two lines.
					if (Actor.cooldown > 0) Actor.cooldown -= GameState.deltaTime;

					Actor.pendingFlag -= GameState.deltaTime;
					Actor.pendingFlag = Actor.pendingFlag > 0 ? Actor.pendingFlag : 0;

					// The hero acts only when nothing is paused or pending; during a dialog it
					// must also be the dialog target, or the target must be -2.
					if (GameState.paused == false &&
						 (GameState.effectIndex == 0 || GameState.inDialog == true) &&
						GameState.pauseTimer == 0 && GameState.pendingSub == 0 &&
						 (!GameState.inDialog || (Actor.targetId == a.id) || (Actor.targetId == -2)))
					{
						Targeting.updateTargets(a);
						Actor hero = a;
						// Reset every frame so the percentage applied to it later does not
						// compound from frame to frame.
						Actor.baseSpeed = 110;

						Sprite2 heroSprite = hero.sprite;

						// Read current input direction and encode as a direction bitmask.
						if (GameState.lastHeldKey() != -1)
						{
							// The held key is turned into a direction flag; with no key held,
							// keyState is 0, which makes dirBits 0 as well.
							int dir = GameState.lastHeldKey();
							GameState.keyState = Actor.flagForDirection(dir);
						}
						else
						{
							GameState.keyState = 0;
						}

						// Reduce the heading flags to the movement direction mask.
						int dirBits = Actor.normalizeHeading(GameState.keyState & 0x3fde);

						// Screen regions in which target selection is not handled.
						boolean edgePan = GameLogic.isConditionMet(3, 3, 32, 32)
								|| GameLogic.isConditionMet(285, 205, 64, 32)
								|| GameLogic.isConditionMet(285, 3, 64, 32);

						// Pointer handling runs only when releaseIdleLock succeeds and the pointer
						// is outside the three rectangles tested above.
						if (Actor.releaseIdleLock() && !edgePan)
						{
							boolean follow;
							// In the second state, an idleCounter of at most 300 means the press
							// is fresh, so a target is selected and followed. A larger value
							// resets the counter, clears the marker shake and idles the player.
							if (GameState.isStateSecond())
							{
								if (Actor.idleCounter <= 300)
								{
									Targeting.selectTarget();
									follow = true;
								}
								else
								{
									Actor.idleCounter = 0;
									GameState.isShaking = false;
									Actor.setPhase(0, GameState.player);
									follow = false;
								}
							}
							else
							{
								follow = false;
							}

							if (follow)
							{
								// The destination is the pointer shifted by the horizontal layer
								// offset and getScrollY; the navigation branch divides it by 16 to
								// get a cell, and the marker code subtracts the same offsets
								// again.
								hero.state[5] =  GameState.pointerX+ Sprite2.layerSizes[0][13];
								hero.state[6] =  GameState.pointerY+ Sprite2.getScrollY();
								// Phase 2 is kept as it is; any other phase becomes 1.
								if (Actor.phase != 2) Actor.setPhase(1, hero);
								Actor.idleCounter = 0;
							}
							else if (Targeting.updateIfReady() || GameState.isStateFourth())
							{
								// idleCounter grows by the frame delta while the pointer stays
								// ready. Past 300 the destination tracks the pointer in phase 1,
								// which also enables input-driven movement below; before that the
								// hero idles unless it is in phase 2.
								if (Actor.idleCounter > 300)
								{
									hero.state[5] =  GameState.pointerX+ Sprite2.layerSizes[0][13];
									hero.state[6] =  GameState.pointerY+ Sprite2.getScrollY();
									Actor.setPhase(1, hero);
								}
								else if (Actor.phase != 2)
								{
									Actor.setPhase(0, hero);
								}

								Actor.idleCounter += GameState.deltaTime;
							}

							// While state[8] is positive, state[9] collects frame deltas; once it
							// passes 35000 both are cleared. For example, at a delta of 50 that
							// takes 701 frames.
							if (hero.state[8] > 0)
							{
								if (hero.state[9] > 35000)
								{
									hero.state[9] = 0;
									hero.state[8] = 0;
								}
								else
								{
									hero.state[9] = hero.state[9] + GameState.deltaTime;
								}
							}
						}

						// Process movement based on current state
						int velocity = 0;


						// The label lets phase 3 leave early, so that the re-apply and the
						// speedCounter check at its end are skipped after a heading change or a
						// phase switch.
						phaseLogic:
						if (Actor.phase == 0)
						{
							// Idle state
						}
						else if (Actor.phase == 1)
						{
								// Only phases 1 and 3 set velocity, which enables the
								// pendingAction speed scaling below.
								velocity = 1;
						}
						else if (Actor.phase == 3)
						{

							velocity = 1;
							// Steering applies only when input is present and the current heading
							// still shares bits with lastHeading.
							if (dirBits != 0 && (Actor.headingMask & Actor.lastHeading) != 0)
							{
								if ((Actor.headingMask & dirBits) == 0)
								{
									// A new direction with no bits in common with the heading is
									// adopted at once, unless the combined mask equals either of
									// the two excluded values.
									if (((dirBits | Actor.headingMask) ^ 0xd04) != 0 &&
											((dirBits | Actor.headingMask) ^ 0x32da) != 0)
									{
										Actor.headingMask = dirBits;
										break phaseLogic;
									}
								}
								else if ((Actor.headingMask & dirBits) != 0)
								{
									// Holding a direction that matches the heading for more than
									// 150 delta units switches to phase 2 and resets tempCount;
									// the else branch below does the same toward phase 1.
									if (Actor.tempCount > 150)
									{
										Actor.setPhase(2, hero);
										Actor.tempCount = 0;
										break phaseLogic;
									}
									Actor.tempCount += GameState.deltaTime;
								}
							}
							else if ((Actor.headingMask & dirBits) != 0)
							{
								if (Actor.tempCount > 150)
								{
									Actor.setPhase(1, hero);
									Actor.tempCount = 0;
									break phaseLogic;
								}
								Actor.tempCount += GameState.deltaTime;
							}

							// Phase 3 is re-applied on every frame it persists.
							if (Actor.phase == 3)
							{
								Actor.setPhase(3, hero);
							}

							// Runs after the re-apply, so a zero speedCounter always ends phase 3
							// in idle.
							if (Actor.speedCounter == 0)
							{
								Actor.setPhase(0, hero);
							}

						}
						else if (Actor.phase == 4)
						{
							// Phase 4 is valid only while the sprite plays one of animation rows
							// 71 to 74 for the hero's facing; it ends in phase 0 once the sprite
							// finishes, and is re-applied otherwise.
							int animCode = heroSprite.anim;
							if (animCode != Actor.animTable[71][hero.facing] && animCode != Actor.animTable[72][hero.facing] && animCode != Actor.animTable[73][hero.facing] && animCode != Actor.animTable[74][hero.facing])
							{
								Actor.setPhase(0, hero);
							}

							if (heroSprite.isFinished() == true)
							{
								Actor.setPhase(0, hero);
							}
							else
							{
								Actor.setPhase(4, hero);
							}
						}
						else if (Actor.phase == 7)
						{
							// Dash state
							int animCode = heroSprite.anim;
							// Like phase 4, but with rows 24 to 27. It ends, with a cooldown of
							// 1000, only when the sprite has finished and homing is over.
							if (animCode != Actor.animTable[24][hero.facing] && animCode != Actor.animTable[25][hero.facing] && animCode != Actor.animTable[26][hero.facing] && animCode != Actor.animTable[27][hero.facing])
							{
								Actor.setPhase(0, hero);
							}

							if (heroSprite.isFinished() == true && Actor.alertFlag == false)
							{
								Actor.cooldown = 1000;
								Actor.setPhase(0, hero);
							}
							else
							{
								int oldX = hero.posX;
								int oldY = hero.posY;

								// Homing movement
								if (Actor.alertFlag == true)
								{
									// Each axis moves (18432 * deltaTime) >> 10 sub-pixels and is
									// clamped at the target, so it never overshoots. For example,
									// a delta of 50 gives 900 sub-pixels.
									if (Actor.targetX < hero.posX)
									{
										hero.posX -= (18432 * GameState.deltaTime) >> 10;

										if (hero.posX < Actor.targetX)
										{
											hero.posX = Actor.targetX;
										}
									}
									else if (Actor.targetX > hero.posX)
									{
										hero.posX += (18432 * GameState.deltaTime) >> 10;

										if (hero.posX > Actor.targetX)
										{
											hero.posX = Actor.targetX;
										}
									}

									if (Actor.targetY < hero.posY)
									{
										hero.posY -= (18432 * GameState.deltaTime) >> 10;

										if (hero.posY < Actor.targetY)
										{
											hero.posY = Actor.targetY;
										}
									}
									else if (Actor.targetY > hero.posY)
									{
										hero.posY += (18432 * GameState.deltaTime) >> 10;

										if (hero.posY > Actor.targetY)
										{
											hero.posY = Actor.targetY;
										}
									}

									if (hero.posX == Actor.targetX && hero.posY == Actor.targetY)
									{
										Actor.alertFlag = false;
									}
								}

								// Try to push out to the right
								if (LevelRenderer.isBlocked(((hero.posX + (GameState.fixedOne >> 1) >> 8) - 22) / 16, (hero.posY + (GameState.fixedOne >> 1) >> 8) / 16))
								{
									// 5632 is 22 << 8, so the hero is pushed by exactly the
									// 22-pixel probe distance and away from the blocked side.
									// Positions are rounded by adding half of fixedOne before the
									// shift by 8, then divided by 16 into cells.
									hero.posX += 5632;
									Actor.alertFlag = false;
								}
								else
								{
									// Try to push out to the left
									if (LevelRenderer.isBlocked(((hero.posX + (GameState.fixedOne >> 1) >> 8) + 22) / 16, (hero.posY + (GameState.fixedOne >> 1) >> 8) / 16))
									{
										hero.posX -= 5632;
										Actor.alertFlag = false;
									}
								}

								// Undo the step if the hero ended inside a blocked tile
								if (LevelRenderer.isBlocked((hero.posX + (GameState.fixedOne >> 1) >> 8) / 16, (hero.posY + (GameState.fixedOne >> 1) >> 8) / 16))
								{
									// Dropping into a blocked cell undoes the whole frame's dash
									// step, including any push made above.
									hero.posX = oldX;
									hero.posY = oldY;
									Actor.alertFlag = false;
								}

								// Screen coordinates are recomputed first, because the margin test
								// that follows reads screenX and screenY.
								hero.syncScreenPos();

								// A step that leaves the hero within 10 pixels of a screen edge is
								// reverted.
								if (hero.screenX > (GameState.screenWidth - 10) || hero.screenY > (GameState.screenHeight - 10) ||
									 hero.screenX < 10 || hero.screenY < 10)
								{
									hero.posX = oldX;
									hero.posY = oldY;
									Actor.alertFlag = false;
								}

								// Try to push out to the right
								if (LevelRenderer.isBlocked((((hero.posX + (GameState.fixedOne >> 1) >> 8) - 22) / 16), (hero.posY + (GameState.fixedOne >> 1) >> 8) / 16))
								{
									// Unlike the first pair, these two probes are independent ifs
									// and run after the reverts, so both pushes can apply in the
									// same frame.
									hero.posX += 5632;
									Actor.alertFlag = false;
								}

								// Try to push out to the left
								if (LevelRenderer.isBlocked((((hero.posX + (GameState.fixedOne >> 1) >> 8) + 22) / 16), (hero.posY + (GameState.fixedOne >> 1) >> 8) / 16))
								{
									hero.posX -= 5632;
									Actor.alertFlag = false;
								}

								Actor.setPhase(7, hero);

							}

						}
						else if (Actor.phase == 6)
						{
							// Navigate to target state
							GameState.isShaking = false;

							// If moveTowardTarget returns true, continue moves to the next actor,
							// which skips speed scaling, movement and marker placement for this
							// frame.
							if (hero.moveTowardTarget())
							{
								continue;
							}
						}

						// Apply speed modifier while walking
						if (velocity == 1 && Actor.pendingAction >= 0)
						{
							// pendingAction is a percentage: with baseSpeed 110 and pendingAction
							// 50 the speed becomes 55. A negative value leaves the speed
							// unchanged.
							Actor.baseSpeed = Actor.baseSpeed * Actor.pendingAction / 100;
						}

						// Input-driven movement needs idleCounter above 300 outside a dialog;
						// otherwise the else branch steers along a route. Breaking out of this
						// label jumps to the marker placement.
						movement:
						if (Actor.idleCounter > 300 && GameState.inDialog == false)
						{
							// Input-driven movement
							int timeBudget = Actor.speedCounter;
							// Capping delta at 75 limits how far one long frame can move the hero.
							int timeDelta = Math.min(75, GameState.deltaTime);

							// In free mode (phase 3), reduce the budget to 1/4 unless continuing the same direction.
							if (Actor.phase == 3 &&
								((Actor.headingMask & Actor.lastHeading) == 0))
							{
								// In phase 3, turning away from lastHeading cuts the budget to a
								// quarter, for example from 40 to 10.
								timeBudget = timeBudget >> 2;
							}

							Actor.overlapping = false;
							// The distance in sub-pixels: with a budget of 100, a delta of 40 and
							// a speed of 110, it is 100*40*110/100 = 4400, walked as steps of
							// 2048, 2048 and 304.
							int movRemainder = timeBudget * timeDelta * Actor.baseSpeed / 100;

							// True only for the first sub-step; it is passed to slideHorizontal
							// and cleared after each completed step.
							boolean firstComputed = true;

							while (movRemainder > 0)
							{
								int snapX = 0;
								int snapY = 0;

								int pixelX = hero.posX + (GameState.fixedOne >> 1) >> 8;
								int pixelY = hero.posY + (GameState.fixedOne >> 1) >> 8;

								int moveToX = hero.posX;
								int moveToY = hero.posY;

								// Move in sub-steps of at most 2048 sub-pixels; diagonal slides move ~71% per axis.
								int movStep = movRemainder > 2048 ? 2048 : movRemainder;
								// A diagonal slide moves each axis by 71% of the step, for example
								// 2048 * 71 / 100 = 1454.
								int diagStep = movStep * 71 / 100;

								// Losing the swipe direction mid-move idles the hero and drops the
								// rest of the budget.
								int curDirection = GameState.getSwipeDirection();
								if (curDirection == -1)
								{
									Actor.setPhase(0, hero);
									break;
								}

								// Set before the branches, so the later heading tests in the left
								// and right cases see the current direction.
								Actor.headingMask = curDirection;

								if (curDirection == 1028)
								{
									// Moving up
									if (!GameState.isSwipeDownLeft() && !GameState.isKeyHeld(7) && !GameState.isKeyHeld(3) && !GameState.isKeyHeld(10))
									{
										// The straight move is chosen only when neither diagonal
										// neighbour is requested. Each diagonal axis moves only if
										// the tile halfWidth plus diagStep ahead on that axis is
										// free.
										if (!GameState.isSwipeDownRight() && !GameState.isKeyHeld(9) && !GameState.isKeyHeld(4) && !GameState.isKeyHeld(12))
										{
											moveToY -= movStep;
											// The snap target is the start of the current cell
											// plus halfWidth plus 1. For example, pixelY 37 with
											// halfWidth 6 gives 32 + 7 = 39. It is applied only if
											// slideHorizontal reports a hit.
											pixelY = (pixelY / 16 << 4) + Actor.halfWidth + 1;
											snapY = 1;
										}
										else
										{
											Actor.overlapping = true;
											if (!LevelRenderer.isBlocked((hero.posX + (GameState.fixedOne >> 1) >> 8) / 16, (hero.posY - (diagStep + (Actor.halfWidth << 8)) + (GameState.fixedOne >> 1) >> 8) / 16))
											{
												moveToY -= diagStep;
											}
											if (!LevelRenderer.isBlocked((hero.posX + (diagStep + (Actor.halfWidth << 8)) + (GameState.fixedOne >> 1) >> 8) / 16, (hero.posY + (GameState.fixedOne >> 1) >> 8) / 16))
											{
												moveToX += diagStep;
											}
										}
									}
									else
									{
										Actor.overlapping = true;
										if (!LevelRenderer.isBlocked((hero.posX + (GameState.fixedOne >> 1) >> 8) / 16, (hero.posY - (diagStep + (Actor.halfWidth << 8)) + (GameState.fixedOne >> 1) >> 8) / 16))
										{
											moveToY -= diagStep;
										}
										if (!LevelRenderer.isBlocked((hero.posX - (diagStep + (Actor.halfWidth << 8)) + (GameState.fixedOne >> 1) >> 8) / 16, (hero.posY + (GameState.fixedOne >> 1) >> 8) / 16))
										{
											moveToX -= diagStep;
										}
									}
								}
								else if (curDirection == 2304)
								{
									// Moving down
									if (!GameState.isSwipeUpRight() && !GameState.isKeyHeld(15) && !GameState.isKeyHeld(4) && !GameState.isKeyHeld(12))
									{
										if (!GameState.isSwipeUpLeft() && !GameState.isKeyHeld(13) && !GameState.isKeyHeld(3) && !GameState.isKeyHeld(10))
										{
											moveToY += movStep;
											pixelY = (pixelY / 16 << 4) + Actor.halfWidth + 1;
											snapY = 1;
										}
										else
										{
											Actor.overlapping = true;
											if (!LevelRenderer.isBlocked((hero.posX + (GameState.fixedOne >> 1) >> 8) / 16, (hero.posY + (diagStep + (Actor.halfWidth << 8)) + (GameState.fixedOne >> 1) >> 8) / 16))
											{
												moveToY += diagStep;
											}
											if (!LevelRenderer.isBlocked((hero.posX - (diagStep + (Actor.halfWidth << 8)) + (GameState.fixedOne >> 1) >> 8) / 16, (hero.posY + (GameState.fixedOne >> 1) >> 8) / 16))
											{
												moveToX -= diagStep;
											}
										}
									}
									else
									{
										Actor.overlapping = true;
										if (!LevelRenderer.isBlocked((hero.posX + (GameState.fixedOne >> 1) >> 8) / 16, (hero.posY + (diagStep + (Actor.halfWidth << 8)) + (GameState.fixedOne >> 1) >> 8) / 16))
										{
											moveToY += diagStep;
										}
										if (!LevelRenderer.isBlocked((hero.posX + (diagStep + (Actor.halfWidth << 8)) + (GameState.fixedOne >> 1) >> 8) / 16, (hero.posY + (GameState.fixedOne >> 1) >> 8) / 16))
										{
											moveToX += diagStep;
										}
									}
								}
								else if (curDirection == 4242)
								{
									// Moving left
									if (!GameState.isSwipeDownLeft() && !GameState.isKeyHeld(7) && !GameState.isKeyHeld(1) && !GameState.isKeyHeld(8))
									{
										if (!GameState.isSwipeUpLeft() && !GameState.isKeyHeld(13) && !GameState.isKeyHeld(2) && !GameState.isKeyHeld(14))
										{
											moveToX -= movStep;
											snapX = 1;
										}
										else
										{
											Actor.overlapping = true;
											if (!LevelRenderer.isBlocked((hero.posX + (GameState.fixedOne >> 1) >> 8) / 16, (hero.posY + (diagStep + (Actor.halfWidth << 8)) + (GameState.fixedOne >> 1) >> 8) / 16))
											{
												moveToY += diagStep;
											}
											if (!LevelRenderer.isBlocked((hero.posX - (diagStep + (Actor.halfWidth << 8)) + (GameState.fixedOne >> 1) >> 8) / 16, (hero.posY + (GameState.fixedOne >> 1) >> 8) / 16))
											{
												moveToX -= diagStep;
											}
										}
									}
									else
									{
										Actor.overlapping = true;
										if (!LevelRenderer.isBlocked((hero.posX + (GameState.fixedOne >> 1) >> 8) / 16, (hero.posY - (diagStep + (Actor.halfWidth << 8)) + (GameState.fixedOne >> 1) >> 8) / 16))
										{
											moveToY -= diagStep;
										}
										if (!LevelRenderer.isBlocked((hero.posX - (diagStep + (Actor.halfWidth << 8)) + (GameState.fixedOne >> 1) >> 8) / 16, (hero.posY + (GameState.fixedOne >> 1) >> 8) / 16))
										{
											moveToX -= diagStep;
										}
									}

									if ((Actor.headingMask & 0xd04) == 0)
									{
										pixelX = (pixelX / 16 << 4) + Actor.halfWidth + 1;
									}
								}
								else if (curDirection == 8776)
								{
									// Moving right
									if (!GameState.isSwipeDownRight() && !GameState.isKeyHeld(9) && !GameState.isKeyHeld(1) && !GameState.isKeyHeld(8))
									{
										if (!GameState.isSwipeUpRight() && !GameState.isKeyHeld(15) && !GameState.isKeyHeld(2) && !GameState.isKeyHeld(14))
										{
											moveToX += movStep;
											snapX = 1;
										}
										else
										{
											Actor.overlapping = true;
											if (!LevelRenderer.isBlocked((hero.posX + (GameState.fixedOne >> 1) >> 8) / 16, (hero.posY + (diagStep + (Actor.halfWidth << 8)) + (GameState.fixedOne >> 1) >> 8) / 16))
											{
												moveToY += diagStep;
											}
											if (!LevelRenderer.isBlocked((hero.posX + (diagStep + (Actor.halfWidth << 8)) + (GameState.fixedOne >> 1) >> 8) / 16, (hero.posY + (GameState.fixedOne >> 1) >> 8) / 16))
											{
												moveToX += diagStep;
											}
										}
									}
									else
									{
										Actor.overlapping = true;
										if (!LevelRenderer.isBlocked((hero.posX + (GameState.fixedOne >> 1) >> 8) / 16, (hero.posY - (diagStep + (Actor.halfWidth << 8)) + (GameState.fixedOne >> 1) >> 8) / 16))
										{
											moveToY -= diagStep;
										}
										if (!LevelRenderer.isBlocked((hero.posX + (diagStep + (Actor.halfWidth << 8)) + (GameState.fixedOne >> 1) >> 8) / 16, (hero.posY + (GameState.fixedOne >> 1) >> 8) / 16))
										{
											moveToX += diagStep;
										}
									}

									if ((Actor.headingMask & 0xd04) == 0)
									{
										pixelX = (pixelX / 16 << 4) + Actor.halfWidth + 1;
									}
								}

								// The candidate position is committed before the collision call,
								// which therefore sees the already moved hero.
								hero.posY = moveToY;
								hero.posX = moveToX;

								// In phase 3 the hero also drifts sideways along lastHeading by
								// one full step, and the drift is undone if isPathBlocked reports
								// the path blocked.
								if (Actor.phase == 3)
								{
									int savedX = hero.posX;
									int savedY = hero.posY;

									if (curDirection == 2304 || curDirection == 1028)
									{
										if ((Actor.lastHeading & 0x2248) != 0)
										{
											hero.posX = hero.posX + movStep;
										}

										if ((Actor.lastHeading & 0x1092) != 0)
										{
											hero.posX = hero.posX - movStep;
										}
									}
									else if (curDirection == 8776 || curDirection == 4242)
									{
										if ((Actor.lastHeading & 0x404) != 0)
										{
											hero.posY = hero.posY - movStep;
										}

										if ((Actor.lastHeading & 0x900) != 0)
										{
											hero.posY = hero.posY + movStep;
										}
									}

									if (Actor.isPathBlocked(hero, Actor.lastHeading, false, Actor.halfWidth, false))
									{
										hero.posX = savedX;
										hero.posY = savedY;
									}
								}

								// Collision & interaction for the chosen tile(s).
								boolean collisionResult = Actor.slideHorizontal(hero, curDirection, false, (Actor.phase == 4) ? -Actor.halfWidth : Actor.halfWidth, firstComputed);
								// A hit ends the loop; only an axis that moved straight is
								// snapped, so pixelX values computed in diagonal branches are
								// never used.
								if (collisionResult)
								{
									if (snapX != 0) hero.posX = pixelX << 8;

									if (snapY != 0) hero.posY = pixelY << 8;

									break;
								}

								// The budget shrinks only after a step without a hit.
								movRemainder -= movStep;
								firstComputed = false;
							}
						}
						else if (Actor.releaseIdleLock() && Actor.phase != 0)
						{
							// Auto-navigate to target
							int posCellX = (hero.posX + (GameState.fixedOne >> 1) >> 8) / 16;
							// mapW and mapH from layerSizes[0][2] and [0][3] bound both the hero's
							// cell and the destination cell.
							int posCellY = (hero.posY + (GameState.fixedOne >> 1) >> 8) / 16;

							int targetCellX = hero.state[5] / 16;
							int targetCellY = hero.state[6] / 16;
							int mapW = Sprite2.layerSizes[0][2];
							int mapH = Sprite2.layerSizes[0][3];

							// With isSoundReady false no path is searched or followed, and the
							// hero idles unless it is already within the arrival distance.
							int routing = 1;
							if (!GameState.isSoundReady) routing = 0;

							int markerReset = 0;

							// The target is unusable when either cell is off the map, there is no
							// path search, the destination is (0,0) or its cell is blocked. Only a
							// held pointer in phase 2 sets markerReset and lets the hero keep
							// following its current route.
							if (posCellX < 0 || posCellY < 0 || posCellX >= mapW || posCellY >= mapH ||
								targetCellX < 0 || targetCellY < 0 || targetCellX >= mapW || targetCellY >= mapH ||
								GameState.pathSearch == null || (hero.state[6] == 0 && hero.state[5] == 0) ||
								LevelRenderer.isBlocked(targetCellX, targetCellY))
							{
								// No usable route target
								if (Actor.idleCounter != 0 && Actor.phase == 2 && (Targeting.updateIfReady() || GameState.isStateFourth()))
								{
									GameState.buttons[17].setAnim(9, 1);
									GameState.isShaking = true;
									markerReset = 1;
								}

								if (GameState.isStateSecond())
								{
									GameState.buttons[17].setAnim(9, 1);
									GameState.isShaking = true;
								}
								if (markerReset == 0)
								{
									Actor.setPhase(0, hero);
									// Leaves the movement block directly, so the marker is still
									// placed this frame.
									break movement;
								}
							}

							// Distance to the centre of the target cell
							int centerY = (targetCellY << 4) + 8;
							// Target cell (3,5) has its centre at pixel (56,88), which is
							// (14336,22528) in sub-pixels. Arrival needs both distances below
							// 2048, that is 8 pixels.
							int distY = (centerY << 8) - hero.posY < 0 ? -((centerY << 8) - hero.posY) : (centerY << 8) - hero.posY;
							int centerX = (targetCellX << 4) + 8;
							int distX = (centerX << 8) - hero.posX < 0 ? -((centerX << 8) - hero.posX) : (centerX << 8) - hero.posX;
							if (distY < 2048 && distX < 2048)
							{
								// Destination reached
								Actor.setPhase(0, hero);
								Actor.moved = true;

								Actor targetActor;

								// The interaction runs only when the noTarget key resolves to an
								// actor, and not for characterIndex 14. For type-2 targets
								// characterIndex 3 and 4 are also excluded.
								if (Actor.noTarget != -1 &&
										(targetActor = SpriteQueue.findByKey(Actor.noTarget)) != null &&
										(targetActor.type != 2 || GameState.characterIndex != 3 && GameState.characterIndex != 4) &&
										GameState.characterIndex != 14)
								{
									turnToward(GameState.player, targetActor);
									// state[13] = 1 makes a type-2 actor in mode 0 reset its
									// animation to row state[0] on its own update.
									targetActor.state[13] = 1;
									targetActor.faceTarget();

									Targeting.updateTargets(GameState.player);

									// Scan the player's child slots for an event to fire
									Actor partner = GameState.player;
									// The scan walks the ten child slots and dispatches on the
									// code reverseDirection gives for each. Only the first slot
									// that passes the ordering test acts, after which break ends
									// the scan.
									for (int slot = 0; slot < 10; slot++)
									{
										if (partner.children[slot] != null)
										{
											int offset = Actor.reverseDirection(slot);
											Actor scan = partner.children[slot];

											if (offset == 2)
											{
												// A slot qualifies when it is not before spareIndex,
												// when spareIndex reverses to 55, or when isBefore
												// says so.
												if (slot >= Actor.spareIndex || Actor.reverseDirection(Actor.spareIndex) == 55 || Actor.isBefore(partner, scan))
												{
													turnToward(partner, scan);
													boolean firedEvent = false;
													// spawnTimer ends as the id of the actor whose
													// state[29] or state[6] event was dispatched, or
													// stays -1 when no event was dispatched.
													Actor.spawnTimer = -1;
													Actor.setPhase(0, partner);

													// With the player's state[8] positive and the
													// child's state[26] not positive, state[29] (event)
													// and then state[28] (navigation) take precedence.
													// Otherwise state[6] (event) and then state[5]
													// (navigation) are tried.
													if (partner.state[8] > 0 && 0 >= scan.state[26])
													{
														if (scan.state[29] > 0)
														{
															scan.state[13] = 1;
															scan.faceTarget();

															Actor.spawnTimer = scan.id;
															ScriptEngine.dispatchEvent(scan.state[29]);
															firedEvent = true;
														}
														else if (scan.state[28] > 0)
														{
															scan.state[13] = 1;
															scan.faceTarget();

															GameState.navigateTo(scan.state[28], scan.id);
															firedEvent = true;
														}
													}

													if (!firedEvent)
													{
														if (scan.state[6] > 0)
														{
															scan.state[13] = 1;
															scan.faceTarget();

															Actor.spawnTimer = scan.id;
															ScriptEngine.dispatchEvent(scan.state[6]);
															// Leaves the slot loop directly, just like the break
															// after this block.
															break;
														}
														if (scan.state[5] > 0)
														{
															scan.state[13] = 1;
															scan.faceTarget();

															GameState.navigateTo(scan.state[5], scan.id);
														}
													}

													break;
												}
											}
											else if (offset == 7)
											{
												if (slot >= Actor.spareIndex || Actor.reverseDirection(Actor.spareIndex) == 55 || Actor.isBefore(partner, scan))
												{
													turnToward(partner, scan);
													// An event id counts only if positive for ids below
													// 10000, or above 10000 for ids from 10000 up.
													// Otherwise navigation uses state[3] and the
													// player's id, not the child's.
													if (scan.state[2] > 0 && scan.id < 10000 ||
														 scan.state[2] > 10000 && scan.id >= 10000)
													{
														ScriptEngine.dispatchEvent(scan.state[2]);
													}
													else if (scan.state[3] > 0)
													{
														GameState.navigateTo(scan.state[3], partner.id);
													}
													break;
												}
											}
											else if (offset == 6)
											{
												if (slot >= Actor.spareIndex || Actor.reverseDirection(Actor.spareIndex) == 55 || Actor.isBefore(partner, scan))
												{
													turnToward(partner, scan);
													if (scan.state[2] > 0 && scan.id < 10000 ||
														 scan.state[2] > 10000 && scan.id >= 10000)
													{
														ScriptEngine.dispatchEvent(scan.state[2]);
													}
													else if (scan.state[3] > 0)
													{
														GameState.navigateTo(scan.state[3], partner.id);
													}
													break;
												}
											}
										}
									}

								}
								// The marker shake stops on arrival whether or not an interaction
								// fired.
								GameState.isShaking = false;
							}
							else
							{
								// Continue moving toward destination; recompute the path when the target changed
								if (markerReset == 0 && routing == 1 && GameState.pathSearch != null &&
									(hero.pathEnd[0] == -1 ||
									targetCellX != hero.pathEnd[0] || targetCellY != hero.pathEnd[1]))
								{
									// A new search runs only when no route exists or the
									// destination cell changed. pathStart is kept because
									// waypoints are decoded relative to it.
									hero.pathStart[0] = posCellX;
									hero.pathStart[1] = posCellY;
									hero.pathEnd[0] = targetCellX;
									hero.pathEnd[1] = targetCellY;

									Actor.pathCellX = posCellX;
									Actor.pathCellY = posCellY;
									Actor.targetCellX = targetCellX;
									Actor.targetCellY = targetCellY;
									// The search works on a 70 by 70 window built around the start
									// and target cells, with the hero's radius, size, depth and
									// step settings.
									byte[] mapData = Actor.buildPathMap(hero.mapData, Actor.pathCellX, Actor.pathCellY, Actor.targetCellX, Actor.targetCellY);
									GameState.pathSearch.init(70, 70, mapData,
										hero.pathRadius, hero.pathWidth, hero.pathHeight, hero.pathDepth);
									GameState.pathSearch.findPath(Actor.pathCellX, Actor.pathCellY, hero.pathStep,
										Actor.targetCellX, Actor.targetCellY);
									hero.pathLength = GameState.pathSearch.getPathLength();

									hero.pathData = GameState.pathSearch.path;
									// Waypoints are consumed from the last index down to 0; a
									// length of 0 leaves the index at -1 and nothing to follow.
									hero.animIndex = hero.pathLength - 1;

									// A found path starts marker animation 8 looping and the
									// shake.
									if (hero.animIndex >= 0)
									{
										GameState.isShaking = true;
										GameState.buttons[17].setAnim(8, -1);
									}
								}

								// Follow computed route
								if (routing == 1 && hero.animIndex >= 0)
								{
									// Waypoints are stored as offsets in a 70x70 grid centred on the start cell
									int nextCellX = hero.pathStart[0] - 35 + hero.pathData[hero.animIndex] % 70;
									// An entry is row * 70 + column, offset by 35 from the start
									// cell. With pathStart (40,20), entry 2557 decodes to column
									// 37 and row 36, which is cell (42,21).
									int nextCellY = hero.pathStart[1] - 35 + hero.pathData[hero.animIndex] / 70;
									int nextStep = 0;

									// nextStep is in pixels per frame: phase 1 at a delta of 50
									// gives 73*50 >> 10 = 3, and phase 2 gives 5. Other phases
									// give 0 unless blockedY forces 115.
									if (Actor.phase == 1)
									{
										nextStep = 73 * Math.min(75, GameState.deltaTime) >> 10;
									}
									else if (Actor.phase == 2)
									{
										nextStep = 115 * Math.min(75, GameState.deltaTime) >> 10;
									}
									if (Actor.blockedY == true)
									{
										nextStep = 115;
									}
									int targetTileX = targetCellX;
									int targetTileY = targetCellY;

									// Inside this branch routing is 1, so the waypoint cell always
									// replaces the destination cell.
									if (routing == 1)
									{
										targetTileX = nextCellX;
										targetTileY = nextCellY;
									}

									int moveApplied = 0;
									int tX;
									int tY;

									// The last waypoint is compared in cells, intermediate ones in sub-pixels.
									if (hero.animIndex == hero.pathLength - 1)
									{
										// For the first waypoint followed, at index pathLength-1,
										// the hero's cell is compared with the waypoint cell.
										// Later waypoints compare sub-pixel positions with cell
										// centres.
										tX = (hero.posX + (GameState.fixedOne >> 1) >> 8) / 16;
										tY = (hero.posY + (GameState.fixedOne >> 1) >> 8) / 16;
									}
									else
									{
										tX = hero.posX;
										tY = hero.posY;
										// The shift applies to the whole sum: cell 42 becomes (8 +
										// 672) << 8 = 174080.
										targetTileX = 8 + (targetTileX << 4) << 8;
										targetTileY = 8 + (targetTileY << 4) << 8;
									}

									// Slow down to 3/4 speed when moving diagonally.
									if (tX != targetTileX && tY != targetTileY)
									{
										// A diagonal step is cut to three quarters with integer
										// division, so 5 becomes 3.
										nextStep = nextStep * 3 / 4;
									}

									// Move X towards target
									if (tX != targetTileX)
									{
										if (tX > targetTileX)
										{
											hero.posX -= nextStep << 8;
											// Only sub-pixel waypoints are clamped, so the
											// cell-compared first waypoint can be overshot within
											// its cell.
											if (hero.animIndex != hero.pathLength - 1 && hero.posX < targetTileX) hero.posX = targetTileX;
											// An X move sets the heading first; the Y branch sets
											// it only when X did not move.
											Actor.headingMask = 4242;
										}
										else
										{
											hero.posX += nextStep << 8;
											if (hero.animIndex != hero.pathLength - 1 && hero.posX > targetTileX) hero.posX = targetTileX;
											Actor.headingMask = 8776;
										}
										moveApplied = 1;
									}
									// Move Y towards target
									if (tY != targetTileY)
									{
										if (tY > targetTileY)
										{
											hero.posY -= nextStep << 8;
											if (hero.animIndex != hero.pathLength - 1 && hero.posY < targetTileY) hero.posY = targetTileY;
											if (moveApplied == 0) Actor.headingMask = 1028;
										}
										else
										{
											hero.posY += nextStep << 8;
											if (hero.animIndex != hero.pathLength - 1 && hero.posY > targetTileY) hero.posY = targetTileY;
											if (moveApplied == 0) Actor.headingMask = 2304;
										}
									}

									int nowX;
									int nowY;
									if (hero.animIndex == hero.pathLength - 1)
									{
										nowX = (hero.posX + (GameState.fixedOne >> 1) >> 8) / 16;
										nowY = (hero.posY + (GameState.fixedOne >> 1) >> 8) / 16;
									}
									else
									{
										nowX = hero.posX;
										nowY = hero.posY;
									}

									// Check if the waypoint was reached
									int arrived = 0;
									if (hero.animIndex == hero.pathLength - 1)
									{
										if (routing == 1 && nowY == targetTileY && nowX == targetTileX)
										{
											arrived = 1;
										}
									}
									else if (routing == 1 && (targetTileY - nowY < 0 ? -(targetTileY - nowY) : targetTileY - nowY) < 1024
											&& (targetTileX - nowX < 0 ? -(targetTileX - nowX) : targetTileX - nowX) < 1024)
									{
										arrived = 1;
									}

									// Cell waypoints need an exact cell match; sub-pixel ones need
									// both axes within 1024, that is 4 pixels.
									if (arrived == 1)
									{
										if (hero.animIndex > 0)
										{
											hero.animIndex--;
										}
										else
										{
											// After index 0 the index becomes -1. With an
											// unchanged destination no new search runs, so the
											// hero idles on the next frame unless it is within the
											// arrival distance.
											hero.animIndex = -1;
										}
									}

									// Called after the heading update so the animation matches the
									// new direction.
									Actor.applyPhaseAnim(hero.sprite);
								}
								else
								{
									// No route to follow
									if (GameState.isStateSecond())
									{
										GameState.buttons[17].setAnim(9, 1);
										GameState.isShaking = true;
									}

									Actor.setPhase(0, hero);
								}
							}
						}

						// Position the route marker sprite
						if (Actor.idleCounter != 0 && Actor.phase == 2)
						{
							// While the pointer is still held in phase 2, the marker sits at the
							// pointer and plays animation 8 once; otherwise it is drawn at the
							// stored destination.
							if (Targeting.updateIfReady() || GameState.isStateFourth())
							{
								Sprite2 carAniS = GameState.buttons[17];
								int cameraX = GameState.pointerX;
								int cameraY = GameState.pointerY;
								{
									carAniS.x = cameraX;
									carAniS.y = cameraY;
								}
								GameState.buttons[17].setAnim(8, 1);
								GameState.isShaking = true;
							}
						}
						else
						{
							Sprite2 carAniS = GameState.buttons[17];
							// Subtracting the offsets added when the destination was set turns it
							// back into screen coordinates.
							int cameraX = hero.state[5] - Sprite2.layerSizes[0][13];
							int cameraY = hero.state[6] - Sprite2.getScrollY();
							{
								carAniS.x = cameraX;
								carAniS.y = cameraY;
							}

						}
					}
				}
				else if (a.type == 2)
				{
					if (GameState.pauseTimer == 0)
					{
						// Tile marking is called with 1 before the behaviour runs and with 0 after
						// it, the latter only when unpaused, visible and state[24] is not 3.
						ScriptEngine.setTileBlocked(a, 1);
					}

					// state[34] is the key of a leader. Its pixel offsets are shifted to
					// sub-pixels; state[36] and state[37] both add to Y. For example, a leader at
					// posX 10240 with state[35] 4 puts this actor at 11264.
					if (a.state[34] != -1)
					{
						// Follow another actor with a fixed offset.
						Actor follow = SpriteQueue.findByKey(a.state[34]);
						if (follow != null)
						{
							Actor player = follow;
							a.posX = player.posX + (a.state[35] << 8);
							a.posY = player.posY + (a.state[36] << 8) + (a.state[37] << 8);
						}
					}
					else
					{
						// While paused in mode 1, the selected actor keeps its current state.
						behaviour:
						if (GameState.pauseTimer == 1 && GameState.selectedId == a.id)
						{
							// Selected in the editor: no behaviour update
						}
						else
						{
							Actor bos = a;

							// A positive state[25] ties visibility to the player's state[8].
							if (a.state[25] > 0)
							{
								if (GameState.player.state[8] > 0)
								{
									bos.hidden = false;
								}
								else
								{
									bos.hidden = true;
								}
							}

							// state[9] selects the behaviour; modes 0, 1, 2, 3, 4, 5 and 7 are
							// handled below.
							if (bos.state[9] == 0)
							{
								Actor mov1 = bos;
								// In sequence 4, finishing row 131 loops the idle row state[12];
								// finishing row 132 hides the actor and ends the sequence. A
								// change of the shared headingMask away from state[30] starts row
								// 132.
								if (mov1.state[24] == 4)
								{
									if (mov1.sprite.anim == Actor.animTable[131][mov1.facing] && mov1.sprite.isFinished())
									{
										mov1.playSpriteAnim(Actor.animTable[0 + mov1.state[12]][mov1.facing], -1);
									}

									if (mov1.sprite.anim == Actor.animTable[132][mov1.facing] && mov1.sprite.isFinished())
									{
										mov1.state[24] = 0;
										mov1.hidden = true;
										break behaviour;
									}

									if (mov1.state[30] != Actor.headingMask)
									{
										mov1.playSpriteAnim(Actor.animTable[132][mov1.facing], 1);
										break behaviour;
									}
								}

								if (mov1.state[13] == 1)
								{
									mov1.sprite.setAnim(Actor.animTable[mov1.state[0]][mov1.facing], -1);
									mov1.state[13] = 0;
								}
							}
							else if (bos.state[9] == 1 || bos.state[9] == 2)
							{
								// Modes 1 and 2 are handed to UnitMover.moveUnit.
								UnitMover.moveUnit(bos);
							}
							else if (bos.state[9] == 3)
							{
								Actor mov3 = bos;
								// Advance to the next waypoint of the parent actor when the wait ran out
								if (bos.state[16] <= 0)
								{
									mov3.state[16] = 0;

									// The parent holds up to four waypoints, at state[4p] and
									// state[4p+1]. An X of -1 ends the list, and state[17+p]
									// selects mode 2 instead of mode 1. For example, prog 2 reads
									// state[8], state[9] and state[19].
									Actor parent = Actor.findActorById(mov3.state[15], 1);
									int prog = ++mov3.state[14];

									// The list is exhausted after four entries, or when a parent
									// is missing or its next X is -1.
									if (parent == null || prog >= 4 || parent.state[0 + 4 * (prog)] == -1)
									{
										// Waypoints exhausted - wrap to the first one if allowed
										if (parent == null || parent.state[16] == 0)
										{
											// A missing parent, or a parent whose state[16] is 0,
											// stops the cycle in mode 0 instead of wrapping to
											// entry 0.
											mov3.setState(0);
											break behaviour;
										}
										prog = 0;
										mov3.state[14] = 0;
									}

									mov3.state[10] = parent.state[0 + 4 * (prog)];
									mov3.state[11] = parent.state[1 + 4 * (prog)];
									if (parent.state[17 + prog] == 1)
									{
										mov3.state[23] = 117;
										mov3.setState(2);
									}
									else
									{
										mov3.setState(1);
									}
								}

								// Runs even right after advancing, so the new wait is already
								// shortened by this frame's delta.
								mov3.state[16] -= GameState.deltaTime;
							}
							else if (bos.state[9] == 4)
							{

								Actor mov4 = bos;
								// Cells come from rounded sub-pixels divided by 16; state[10] and
								// state[11] hold the destination in pixels.
								int prevTx = (mov4.posX + (GameState.fixedOne >> 1) >> 8) / 16;
								int prevTy = (mov4.posY + (GameState.fixedOne >> 1) >> 8) / 16;
								int ptxChk = (GameState.player.posX + (GameState.fixedOne >> 1) >> 8) / 16;
								int ptyChk = (GameState.player.posY + (GameState.fixedOne >> 1) >> 8) / 16;
								int stx = (mov4.state[10]) / 16;
								int sty = (mov4.state[11]) / 16;
								// Resume once the player is no longer right ahead in the direction of travel
								boolean blocked = (prevTx != stx) ? (stx < prevTx ? (ptyChk - prevTy < 0 ? -(ptyChk - prevTy) : ptyChk - prevTy) >= 2 || ptxChk >= prevTx || (prevTx - ptxChk) > 2 : (ptyChk - prevTy < 0 ? -(ptyChk - prevTy) : ptyChk - prevTy) >= 2 || ptxChk <= prevTx || (ptxChk - prevTx) > 2) : (sty < prevTy ? (ptxChk - prevTx < 0 ? -(ptxChk - prevTx) : ptxChk - prevTx) >= 2 || ptyChk >= prevTy || (prevTy - ptyChk) > 2 : (ptxChk - prevTx < 0 ? -(ptxChk - prevTx) : ptxChk - prevTx) >= 2 || ptyChk <= prevTy || (ptyChk - prevTy) > 2);
								// The actor waits while the player is within one row or column of
								// it and one or two cells ahead toward the destination. For
								// example, actor (10,5) moving to (4,5) with the player at (8,5)
								// keeps waiting, while a player at (7,5) releases it.
								if (blocked) {
									mov4.setState(1);
									mov4.clearSlot();
								}
							}
							else if (bos.state[9] == 5)
							{
								// Mode 5 falls back to mode 1 as soon as the actor leaves
								// UnitMover's safe list.
								if (!UnitMover.isInSafeList(bos))
								{
									bos.setState(1);
								}
							}
							else if (bos.state[9] == 7)
							{
								// Actor.timerA is static and decremented once per mode-7 actor per
								// frame, so two such actors drain it twice as fast.
								if ((Actor.timerA -= GameState.deltaTime) <= 0)
								{
									bos.setState(1);
								}
							}
						}

						if (GameState.pauseTimer == 0 && !a.hidden && a.state[24] != 3)
						{
							ScriptEngine.setTileBlocked(a, 0);
						}
					}
				}
				else if (a.type == 9)
				{
				}
				else if (a.type == 10)
				{
					if (GameState.pauseTimer == 0)
					{
						ScriptEngine.setTileBlocked(a, 1);
					}

					// Type 10 uses the same marking bracket as type 2, with state[5] == 4
					// suppressing the closing call.
					if (!(GameState.pauseTimer == 1 && GameState.selectedId == a.id))
					{
						a.updateLogic();
					}

					if (GameState.pauseTimer == 0 && !a.hidden && a.state[5] != 4)
					{
						ScriptEngine.setTileBlocked(a, 0);
					}
				}
				else if (a.type == 25)
				{
					// The marker is shown only when unpaused, with a valid trackTarget whose slot
					// does not have field 5 equal to 1.
					if (GameState.pauseTimer != 0)
					{
						a.hidden = true;
					}
					else if (GameState.trackTarget < 0)
					{
						a.hidden = true;
					}
					else if (GameState.trackSlots[GameState.trackTarget][5] == 1)
					{
						a.hidden = true;
					}
					else
					{
						a.hidden = false;
					}

					if (!a.hidden)
					{
						if (a.overlaySprite != null)
						{
							a.overlaySprite.update(GameState.deltaTime);
						}

						{
							// Pulse the fade value while the player is close, otherwise hold it at 150.
							int absX = (a.screenX - GameState.player.screenX) < 0 ? -(a.screenX - GameState.player.screenX) : (a.screenX - GameState.player.screenX);
							int absY = (a.screenY - GameState.player.screenY) < 0 ? -(a.screenY - GameState.player.screenY) : (a.screenY - GameState.player.screenY);
							if (absX < 40 && absY < 40)
							{
								// bossFlag gives the direction: with it set, fadeStep counts down
								// to 0 and then flips to counting up to 150.
								if (Actor.bossFlag) { if ((Actor.fadeStep -= GameState.deltaTime) < 0) { Actor.fadeStep = 0; Actor.bossFlag = false; } }
								else { if ((Actor.fadeStep += GameState.deltaTime) > 150) { Actor.fadeStep = 150; Actor.bossFlag = true; } }
							}
							else
							{
								Actor.fadeStep = 150; Actor.bossFlag = true;
							}

							// Take the position from the first used entry of the current slot
							for (int k = 0; k < 5; k++)
							{
								// Entry k is marked used at index 2 for k = 0, or at 6, 9, 12 or
								// 15 for k = 1 to 4. Its position is read from 18+2k and 19+2k, so
								// entry 4 uses 26 and 27.
								int gp = (k > 0) ? (6 + (k - 1) * 3) : 2;
								if (GameState.trackSlots[GameState.trackTarget][gp] >= 0)
								{
									a.posX = GameState.trackSlots[GameState.trackTarget][18 + (k << 1)] << 8;
									a.posY = GameState.trackSlots[GameState.trackTarget][18 + (k << 1) + 1] << 8;
									break;
								}
							}

							a.syncScreenPos();

							// The target counts as close when it is inside the centre box 75..245
							// by 50..190, or within an approxDistance of 150 pixels.
							boolean playerNearby = (a.screenX > 75 && a.screenX < 245 && a.screenY > 50 && a.screenY < 190);

							if (!playerNearby && approxDistance(GameState.player.posX >> 8, GameState.player.posY >> 8, a.posX >> 8, a.posY >> 8) <= 150)
							{
								playerNearby = true;
							}

							if (playerNearby)
							{
								a.sprite.setAnim(21, -1);

								// Relinking only when the index differs avoids an unlink and
								// re-insert on every frame.
								if (a.index != 1)
								{
									SpriteQueue.unlink(a);
									SpriteQueue.insertSorted(a, 1);
								}
							}
							else if (GameState.player != null)
							{
								// Off-screen indicator: pick the arrow pointing toward the target
								{
									// Animations 22 to 29 are chosen by the screen side the target
									// lies on relative to the player; the corner cases fall
									// through to the diagonal choices.
									if (a.screenX > 5 && a.screenX < 315 && a.screenY < GameState.player.screenY) { { a.sprite.setAnim(22, -1); } }
									else if (a.screenX > 5 && a.screenX < 315 && a.screenY >= GameState.player.screenY) { { a.sprite.setAnim(26, -1); } }
									else if (a.screenY > 35 && a.screenY < 215 && a.screenX > GameState.player.screenX) { { a.sprite.setAnim(24, -1); } }
									else if (a.screenY > 35 && a.screenY < 215 && a.screenX <= GameState.player.screenX) { { a.sprite.setAnim(28, -1); } }
									else if (a.screenX > GameState.player.screenX) {
										if (a.screenY < GameState.player.screenY) { { a.sprite.setAnim(23, -1); } }
										else { { a.sprite.setAnim(25, -1); } }
									}
									else {
										if (a.screenY < GameState.player.screenY) { { a.sprite.setAnim(29, -1); } }
										else { { a.sprite.setAnim(27, -1); } }
									}
								}

								// Screen clamp
								if (a.screenX < 5) a.screenX = 5;
								else if (a.screenX > 315) a.screenX = 315;
								// The clamp limits screenX to 5..315 and screenY to 35..215, and
								// the bottom-left corner below x 27 to 214; posX and posY stay
								// unchanged, so it only affects drawing.
								if (a.screenY < 35) a.screenY = 35;
								else if (a.screenY > 215) a.screenY = 215;

								if (a.screenX < 27 && a.screenY > 214) a.screenY = 214;

								if (a.index != 2)
								{
									SpriteQueue.unlink(a);
									SpriteQueue.insertSorted(a, 2);
								}
							}

							// Any visible type-25 update clears Actor.frozen.
							Actor.frozen = false;

							{
								Sprite2 spr = a.sprite;
								spr.x = a.screenX;
								spr.y = a.screenY;
							}
						}
					}
				}
				// Type 70: Delayed tween/interpolation
				else if (a.type == 70)
				{
					// state[0] keys the moved actor; state[1] and state[2] are the end point,
					// state[3] the elapsed time and state[4] the duration. The start point is this
					// tween's own position.
					Actor target = SpriteQueue.findByKey(a.state[0]);
					if (target != null)
					{
						Actor mover = target;
						// Area marking is cleared before the move and set again after it.
						LevelRenderer.markArea(mover, false);

						// If duration == 0, instant snap
						if (a.state[4] == 0)
						{
							// A zero duration snaps the target and also avoids dividing by zero
							// below.
							mover.posX = a.state[1];
							mover.posY = a.state[2];
						}
						// Interpolate position based on elapsed/duration ratio
						else
						{
							int[] result = new int[2];
							// Interpolation factor in 0..1000 units.
							int timeRatio = Math.min(1000, (a.state[3] * 1000) / a.state[4]);

							// Elapsed 150 of 600 gives a ratio of 250. The cap at 1000 keeps late
							// frames at the end point.
							ScriptEngine.interpolate(result, a.posX, a.posY, a.state[1], a.state[2], timeRatio);
							mover.posX = result[0];
							mover.posY = result[1];
						}

						LevelRenderer.markArea(mover, true);

						// Destroy when elapsed exceeds total duration
						if (a.state[3] > a.state[4])
						{
							// The tween is removed only once elapsed exceeds the duration; it does
							// not advance while its target key resolves to no actor.
							SpriteQueue.unlink(a);
						}
						else
						{
							a.state[3] += GameState.deltaTime;
						}
					}
				}
			}
		}
	}

	/**
	 * Does nothing without a player; otherwise it idles the player and stops the marker shake.
	 */
	public static void stopPlayer()
	{
		if (GameState.player != null)
		{
			Actor.setPhase(0, GameState.player);
			GameState.isShaking = false;
		}
	}

	/** Approximate distance between two points without a square root. */
	public static int approxDistance(int x1, int y1, int x2, int y2)
	{
		// Adds the smaller difference squared, divided by the larger one and scaled by 110/256, to
		// the larger difference. For dx 30 and dy 40 that is 40 + (2475 >> 8) = 49, against a true
		// 50. dx*dx*110 exceeds int range once the smaller difference passes about 4418.
		int dx = x1 - x2;
		int dy = y1 - y2;

		if (dx < 0)
		{
			dx = -dx;
		}

		if (dy < 0)
		{
			dy = -dy;
		}

		if (dy >= dx)
		{
			// The longer axis is zero here only when both are zero, so the division below is never
			// by zero.
			if (dy == 0) return 0;
			return dy + ((dx * dx * 110 / dy) >> 8);
		}
		else
		{
			if (dx == 0) return 0;
			return dx + (((dy * dy * 110 / dx) >> 8) );
		}
	}

	/**
	 * Maps a code to categories 1 to 7 through two fixed tables. Any other table, or a code not
	 * listed, gives 0; table 0 maps code 9 to 4, while table 1 maps it to 0.
	 */
	public static int categoryOf(int table, int code)
	{
		if (table == 0)
		{
			if (code == 5)
			{
				return 2;
			}
			else if (code == 6 || code == 11 || code == 12 || code == 14)
			{
				return 1;
			}
			else if (code == 7 || code == 8 || code == 13)
			{
				return 3;
			}
			else if (code == 9 || code == 10)
			{
				return 4;
			}
			else if (code == 2 || code == 15)
			{
				return 5;
			}
			else if (code == 17)
			{
				return 6;
			}
			else if (code == 18)
			{
				return 7;
			}
		}
		else if (table == 1)
		{
			if (code == 2 || code == 5)
			{
				return 1;
			}
			else if (code == 3)
			{
				return 2;
			}
			else if (code == 4 || code == 6)
			{
				return 3;
			}
			else if (code == 7 || code == 8)
			{
				return 4;
			}
			else if (code == 15)
			{
				return 5;
			}
			else if (code == 19 || code == 20)
			{
				return 7;
			}
		}

		return 0;
	}

	/**
	 * Sets the shared headingMask from the relative position and refreshes only the first actor's
	 * animation.
	 */
	public static final void turnToward(Actor monster, Actor hero)
	{
		// The vertical heading is chosen only when the vertical gap is strictly larger and the
		// first actor has the greater Y. For example, (0,5000) against (1000,0) picks 1028;
		// otherwise X decides, and ties go to 4242.
		if ((monster.posY - hero.posY < 0 ? -(monster.posY - hero.posY) : monster.posY - hero.posY) > (monster.posX - hero.posX < 0 ? -(monster.posX - hero.posX) : monster.posX - hero.posX) && monster.posY > hero.posY)
		{
			Actor.headingMask = 1028;
		}
		else if (monster.posX < hero.posX)
		{
			Actor.headingMask = 8776;
		}
		else
		{
			Actor.headingMask = 4242;
		}

		Actor.applyPhaseAnim(monster.sprite);
	}

	/**
	 * Keeps the Navigator that findRoute asks for nodes.
	 */
	Route(Navigator r)
	{
		active = false;
		ready = false;
		world = r;
	}

	/**
	 * Resets the count and rebuilds reached and reachedCount, then applies nodes. With reached
	 * null, it only applies nodes.
	 */
	final void refresh()
	{
		Route r = this;
		reachedCount = 0;
		if (r.reached != null)
		{
			for (int j = 0; j < r.reached.length; j++) {
				r.reached[j] = r.nodeGroups[j] != null ? Expression.evaluateAllWriting(r.nodeGroups[j]) : true;
				if (r.reached[j]) reachedCount++;
			}
		}
		applyNodes();
	}

	/**
	 * Evaluates nodes with evaluateAllWriting, the variant refresh also uses for the groups, and
	 * ignores the result.
	 */
	final void applyNodes()
	{
		Expression.evaluateAllWriting(nodes);
	}

	/**
	 * Uses Expression.evaluateAll instead and ignores its result.
	 */
	final void evaluateNodes()
	{
		Expression.evaluateAll(nodes);
	}

	/**
	 * Returns the node of the i-th true entry in reached, counted from zero. With reached
	 * {false,true,true} and i 1, index 2 is chosen.
	 */
	final Route findRoute(int i)
	{
		if (reached == null) return null;
		int j = 0;
		int k = 0;
		do
		{
			// j counts false entries up to index l, so l - j is the number of true entries up to l
			// minus one.
			if (!reached[k]) j++;
			int l = k;
			k++;
			// If the end is reached first, the last index is checked instead, so an i past the
			// count still returns the last node when that entry is true.
			if (k >= reached.length || l - j >= i)
			{
				// A false entry or a negative id yields null.
				if (nodeIds[l] < 0 || !reached[l]) return null;
				return world.getNode(nodeIds[l]);
			}
		} while (true);
	}

}
