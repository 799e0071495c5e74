/**
 * Runs the per-tick behaviour of entities and the follow camera. tickBehavior dispatches on the
 * state code in props[5], and every state change goes through setState, which keeps the previous
 * code in props[13]. Moving states turn world values into 16-pixel cells (shift right 8, then
 * divide by 16) and, when enabled, ask the shared GameState.pathFinder for a path over a 20 by 20
 * neighbourhood. initPathing must have run on an entity while mapReady is set before it can follow
 * a path. setAnimState follows the setState pattern with props[9] and props[20], and
 * updateFollowCamera places, clamps and draws the camera entity.
 */
public final class EntityAi {
	/**
	 * Unless props[17] is 3, places the actor next to the player and copies Entity.directionMask
	 * into props[18]; four mask values each choose a facing in props[8] and an offset.
	 */
	public static void updateFacing(Entity actor) {
            actor.dirty = false;
            if(actor.props[17]!=3) {
            	int targetX=GameState.player.worldX;
            	int targetY=GameState.player.worldY;
            	actor.props[18]=Entity.directionMask;
            	if(Entity.directionMask==1028) {
            		actor.props[8]=0;
            		// 140<<8 is 35840 world units, which is 140 pixels after the >>8 conversion
            		// used throughout.
            		targetY+=140<<8;
            	} else if(Entity.directionMask==2304) {
            		actor.props[8]=1;
            		targetY+=-150<<8;
            	} else if(Entity.directionMask==4242) {
            		actor.props[8]=3;
            		targetX+=140<<8;
            	} else if(Entity.directionMask==8776) {
            		actor.props[8]=2;
            		targetX+=-140<<8;
            	}
            	
            	// A mask matching none of the four values adds no offset, so the actor lands
            	// exactly on the player.
            	actor.worldX=targetX;
            	actor.worldY=targetY;
            }
            // Mode-3 actors skip the repositioning above and only enter state 1; setState ignores
            // the call if they are already in it.
            if(actor.props[17]==3)
            	setState(actor, 1);
            
        }
	
	/**
	 * Runs the state switch inside a labelled block, then the camera/scene reset, then the trigger
	 * countdown; props[34]==14 skips all three.
	 */
	public static void tickBehavior(Entity n)
    {
    	if(n.props[34]==14)
    		return;

        // Every break behavior lands after this block, so the camera/scene handling and the
        // trigger countdown still run.
        behavior: {
        if((n.props[5]==0)) {
        	// idle: nothing to update
        } else if ((n.props[5]== 1) || (n.props[5]== 2)) {
        	Entity actor = n;
        	if(actor.props[17]==1 || actor.props[17]==2) {
        		// Modes 1 and 2 switch with hysteresis: the actor leaves mode 1 beyond a 35-pixel
        		// margin (screenY outside -35..415, screenX outside -35..275) and returns only
        		// when well inside (5..315 by 5..235); in mode 2 it does not move.
        		if(actor.props[17]==1 && (actor.screenY<-35 || actor.screenX<-35  || actor.screenY> (320+95) || actor.screenX > (240 + 35))) {
    			
        			actor.props[17]=2;
        		}

        		if(actor.props[17]==2 && (actor.screenY> 5 && actor.screenY< 315 && actor.screenX> 5 && actor.screenX < 235)) {
        			actor.props[17]=1;
        		}
        		if(actor.props[17]== 2) {
        			break behavior;
        		}
        	} else if(actor.props[17]==3) {
	        	// Mode 3 chases the player by copying the player's pixel position into
	        	// props[6]/props[7] each tick; this pauses while cameraMode is nonzero or
	        	// sceneState is 1.
	        	if((GameState.cameraMode != 0) || (GameState.sceneState==1)) {
	        		break behavior;
	        	}
	        	actor.props[6]=((GameState.player.worldX+(GameState.scaleBias>>1))>>8);
	            actor.props[7]=((GameState.player.worldY+(GameState.scaleBias>>1))>>8);
        	}
            
            // Example with scaleBias 0: worldX 40960 >> 8 = 160 pixels, / 16 = cell 10.
            int cx = (((actor.worldX+(GameState.scaleBias>>1))>>8)/16);
            int cy = (((actor.worldY+(GameState.scaleBias>>1))>>8)/16);
            int cx2=(((GameState.player.worldX+(GameState.scaleBias>>1))>>8)/16);
        	int cy2=(((GameState.player.worldY+(GameState.scaleBias>>1))>>8)/16);
    		int mapW=Sprite.levelSize[0][2];
    		int mapH=Sprite.levelSize[0][3];
    		int sx;
    		int sy;
    		boolean inRange=false;
            
    		// props[6]/props[7] hold the target in pixels, so dividing by 16 gives its cell.
    		int targetX = actor.props[6]/16;
            int targetY = actor.props[7]/16;
            // props[14]==1 asks for path following; the checks below can only clear it: map not
            // ready, player within 12800 distance units, actor or target cell off the map, or no
            // pathFinder.
            int collsisionCheck=actor.props[14];
            
            if(!GameState.mapReady) {      //disable anti wandering
    			collsisionCheck=0;
    		}
    		int dist=ObjectGroup.approxDistance(actor.worldX, actor.worldY, GameState.player.worldX, GameState.player.worldY);
    		
    		if(dist<12800)
    			collsisionCheck=0;
    		
            if(cx<0 || cy<0 || cx>=mapW || cy>=mapH || (targetX<0 || targetY<0 || targetX>=mapW || targetY>=mapH) || GameState.pathFinder==null) {
            	collsisionCheck=0;
        	}
            // recompute the path when the target cell changed
            if(collsisionCheck==1 && GameState.pathFinder != null && (actor.poseDurations[0]==-1 || 
            	(targetX!=actor.poseDurations[0] || targetY!=actor.poseDurations[1])))
            {
                // A search runs when no target is recorded yet (poseDurations[0] is -1 after
                // initPathing) or the target cell changed. props[20] throttles it by counting down
                // by timeStep, and it resets to 1000 after each search.
                if((actor.props[20])>0)
                {
                	actor.props[20]=(actor.props[20])-GameState.timeStep;
                } else {
                	// The start cell becomes the centre of the 20 by 20 grid, so waypoints decode
                	// relative to poseIds.
                	actor.poseIds[0]=cx;
            		actor.poseIds[1]=cy;
            		actor.poseDurations[0]=targetX;
            		actor.poseDurations[1]=targetY;

                    Entity.centerCol=actor.poseIds[0];
                    Entity.centerRow=actor.poseIds[1];
                    Entity.targetCol=actor.poseDurations[0];
                    Entity.targetRow=actor.poseDurations[1];

                    // The grid is cut out around the start cell; configure receives 20 by 20 to
                    // match the %20 and /20 waypoint decoding below.
                    byte[] grid = Entity.extractNeighborhood(actor.rawData,Entity.centerCol,Entity.centerRow,Entity.targetCol,Entity.targetRow);
                    GameState.pathFinder.configure(20, 20, grid, actor.spawnTick, actor.animFrame,
                    		actor.attackPower, actor.defense, 39);
                    GameState.pathFinder.findPath(Entity.centerCol,Entity.centerRow,actor.stamina, Entity.targetCol, Entity.targetRow);
                    // rotation starts at the last path index and counts down, so waypoints are
                    // used from the highest index toward 0; an empty path leaves rotation at -1.
                    actor.moveSpeed=GameState.pathFinder.getPathLength();
                    actor.frames=GameState.pathFinder.pathCells;
                    actor.rotation= actor.moveSpeed - 1;
                	actor.props[20]=1000;
                }
            }
            
            if(collsisionCheck==1) {
            	//go to the next waypoint in path
        		try
        		{
        			// Each waypoint is an index into the 20 by 20 grid, recentred by -10. Example:
        			// spot 231 gives column 11 and row 11, so sx = poseIds[0]+1 and sy =
        			// poseIds[1]+1.
        			int currentMapSpot=actor.frames[actor.rotation];
        			sx = actor.poseIds[0]+(currentMapSpot%20)-10;
        			sy = actor.poseIds[1]+(currentMapSpot/20)-10;
                } catch (Exception er) {
                	// Any exception while reading the waypoint (such as rotation -1 or no path
                	// array) leads here. The actor plays animation 19 or 20 depending on which
                	// side the player is on, moves to a free cell found near the player, and skips
                	// movement for this tick.
                	boolean left = Entity.isAtLeast(GameState.player.worldX, n.worldX);
                	n.playAnimAt(left?19:20, 1);
                  	
                	int[] coords=Entity.findFreeCell(GameState.player.worldX,GameState.player.worldY,left);
                	
                	n.worldX=coords[0];
                    n.worldY=coords[1];
                	break behavior;
                }
            	
           } else {
        		// Without path following the actor heads straight for the target cell.
        		sx = targetX;
        		sy = targetY;
           }
        	
            // Arrival is judged by cell, so any point inside the target's 16-pixel cell counts.
            inRange = ((cx == targetX) && (cy == targetY));
            if(inRange)
            {
                // On arrival, mode 3 enters state 6. Other modes run the script in props[15] once
                // (it is cleared to -1), may set Entity.paused, then enter state 3 if an entity
                // with id props[11] exists and state 0 otherwise.
                if(actor.props[17]==3) {
                	setState(actor, 6);
                } else {
	                if(actor.props[15]>0)
	                {
	                	ScriptInterpreter.activate( actor.props[15] );
	                	actor.props[15]=-1;
	                	
	                }
	                
	            	if((GameState.chaseEnabled) && (actor.uid == Entity.powerLevel)) {
	                	Entity.paused=true;
	                }
	            	
	                if (actor.props[11]>0) {
	                	
	                	Entity targetEntity = Entity.findEntity(actor.props[11], 1);
	                	
	                	if (targetEntity==null)
	                		setState(actor, 0);
	                	else
	                		setState(actor, 3);
	            	} else {
	            		setState(actor, 0);
	            	}
                }
            } else {
	            // The step in pixels per tick is the speed times timeStep/1024: 63 in state 1 and
	            // props[16] in state 2. Example: timeStep 50 gives (63*50)>>10 = 3 pixels.
	            int step=-1;
	            if(actor.props[5]== 1)
	            	step = (63*GameState.timeStep)>>10;
	            
	            if(actor.props[5]== 2)
	            {
	            	step = (actor.props[16]*GameState.timeStep)>>10;
	            }
	            ScriptInterpreter.setTileBlocked(actor,1);
            	actor.flags|=1;
            	
            	// Standing in the current waypoint cell moves on to the next waypoint before a
            	// direction is chosen; rotation stops at 0, so the last waypoint is held.
            	if(collsisionCheck==1 && cx==sx && cy==sy && (actor.rotation>0))
            	{
            		actor.rotation--;
            	} 
	            // Horizontal and vertical moves are applied separately, so diagonal steps occur.
	            // Before moving, a player in the adjacent cell on that side puts the actor into
	            // state 6, unless chase is enabled for this uid. The horizontal checks allow the
	            // rows to differ by one, while the vertical checks require the same column.
	            if(sx < cx)
	            {
	            	if(((cy2-cy)<0?-(cy2-cy):(cy2-cy))<=1 && cx2<=cx && cx-cx2<=1 && (!(GameState.chaseEnabled) || (Entity.powerLevel!=actor.uid))) 
					{
						
						setState(actor, 6);
						break behavior;
					}
	            	// step is in pixels; <<8 converts it to world units.
	            	actor.worldX -= (step<<8);
	            	actor.props[8]=3;
	            }
	            else if(sx > cx)
	            {
	            	if(((cy2-cy)<0?-(cy2-cy):(cy2-cy))<=1 && cx2>=cx && cx2-cx<=1 && (!(GameState.chaseEnabled) || (Entity.powerLevel!=actor.uid))) 
					{
						
						setState(actor, 6);
						break behavior;
					}
	            	actor.worldX += (step<<8);
	            	actor.props[8]=2;
	            }

            	if(sy < cy)
	            {
            		if(((cx2-cx)<0?-(cx2-cx):(cx2-cx))<1 && cy2<cy && cy-cy2<=1 && (!(GameState.chaseEnabled) || (Entity.powerLevel!=actor.uid))) 
					{
						setState(actor, 6);
						break behavior;
					}
            		// When both axes move, the vertical facing overwrites the horizontal one set
            		// above.
            		actor.worldY -= (step<<8);;
            		actor.props[8]=0;
	            } else if(sy > cy)
	            {
	            	if(((cx2-cx)<0?-(cx2-cx):(cx2-cx))<1 && cy2>cy && cy2-cy<=1 && (!(GameState.chaseEnabled) || (Entity.powerLevel!=actor.uid))) 
					{
						setState(actor, 6);
						break behavior;
					}
	            	actor.worldY += (step<<8);;
	            	actor.props[8]=1;
	            }
	            
	             if(collsisionCheck==1)
	            {
	            	// Rechecking after the move lets the waypoint advance in the same tick the
	            	// actor reaches it.
	            	int cx3 = (((actor.worldX+(GameState.scaleBias>>1))>>8)/16);
		            int cy3 =  (((actor.worldY+(GameState.scaleBias>>1))>>8)/16);
		            
		            
		            if(cx3==sx && cy3==sy && (actor.rotation>0))
		            {
		            	actor.rotation--;
		            } 
		            

		            
	            }
            	
	            // push the actor out of a blocked neighbouring tile
	            if(GameController.isBlocked((((actor.worldX+(GameState.scaleBias>>1))>>8)-16)/16,((actor.worldY+(GameState.scaleBias>>1))>>8)/16))
	            	 {
	            		// The left neighbour is tested first: if it is blocked, the actor moves
	            		// one full cell (16 pixels) right; otherwise a blocked right neighbour
	            		// moves it left.
	            		actor.worldX+=(16<<8);
	            	} else if(GameController.isBlocked((((actor.worldX+(GameState.scaleBias>>1))>>8)+16)/16,((actor.worldY+(GameState.scaleBias>>1))>>8)/16)
	            		)
	        		{
	            		actor.worldX-=(16<<8);
	        		}
            	
	            // The walk animation comes from animTable rows 0-3 by facing; it is restarted only
	            // when the current pose differs, so it is not reset every tick.
	            if(actor.props[5]== 1) {
	            	if(!(actor.sprite.currentPose==Entity.animTable[0+actor.props[8]][actor.variant]))
	            		actor.playAnimAt(Entity.animTable[0+actor.props[8]][actor.variant],-1);
		        } else if(actor.props[5]== 2) {
		        	if(!(actor.sprite.currentPose==Entity.animTable[0+actor.props[8]][actor.variant]))
		        		actor.playAnimAt(Entity.animTable[0+actor.props[8]][actor.variant],-1);
		        }
            }
        }else if (n.props[5]== 4) {
        	Entity actor = n;
        	// State 4 is a timed wait: props[19] starts at 4000 in setState and falls by timeStep.
        	// At zero, actors in modes 1-3 return to state 1, and others stay in 4 with the timer
        	// held at 0.
        	actor.props[19]=actor.props[19]-GameState.timeStep;
        	if(actor.props[19]<=0) {
        		if(actor.props[17]==1 || actor.props[17]==2 || actor.props[17]==3)
        			setState(actor, 1);
        		
        		actor.props[19]=0;
        	}
        	
        } else if (n.props[5]== 5) {
        	n.chooseMove();
        } else  if (n.props[5]== 6) {
        	Entity actor= n;
        	// State 6 acts only while the facing's action animation (rows 6-9) plays; once it
        	// finishes the actor enters state 4.
        	if(actor.sprite.currentPose==Entity.animTable[6+actor.props[8]][actor.variant]) 
        	{
        		int tmpdir = actor.sprite.getAction();
        		
        		 if(actor.sprite.isFinished()) {
        			 setState(actor, 4);
        		 } else {
 	                int cx = (((actor.worldX+(GameState.scaleBias>>1))>>8)/16);
 	                int cy = (((actor.worldY+(GameState.scaleBias>>1))>>8)/16);
 	                int cx2=(((GameState.player.worldX+(GameState.scaleBias>>1))>>8)/16);
 	            	int cy2=(((GameState.player.worldY+(GameState.scaleBias>>1))>>8)/16);
 	            	
 	            	boolean inRange = false;
 	           		// With the player within one cell on both axes and sceneState 0, typeId-62
 	           		// entities with props[0]==1 are tested for a rectangle strictly containing the
 	           		// player. Each rectangle tested gets props[3] set to 0 on a hit and 1 on a
 	           		// miss. The first hit ends the loop and supplies bestScore/bestTime from its
 	           		// props[4]/props[5].
 	           		if((Math.abs(cx-cx2)<=1 && Math.abs(cy-cy2)<=1)) {
 	           			Entity ll=null;
 	           			for(int i=0; (i < GameState.entities.length) && (inRange == false) ; i++) {
 	           				if(GameState.sceneState==0 && GameState.entities[i].typeId==62 ) {
 	           					ll=GameState.entities[i];
 	           					if(ll.props[0]==1) {
	 	           					inRange = (((GameState.player.worldX+(GameState.scaleBias>>1))>>8) > (ll.worldX+(GameState.scaleBias>>1))>>8 )  &&
	 	 	           					(((GameState.player.worldX+(GameState.scaleBias>>1))>>8) < (((ll.worldX+(GameState.scaleBias>>1))>>8)+ll.props[1]) ) &&
	 	 	           					(((GameState.player.worldY+(GameState.scaleBias>>1))>>8) > (ll.worldY+(GameState.scaleBias>>1))>>8 ) && 
	 	 	           					(((GameState.player.worldY+(GameState.scaleBias>>1))>>8) < (((ll.worldY+(GameState.scaleBias>>1))>>8)+ll.props[2]) ) ;
	 	           					if(inRange==true) {
	 	           						Entity.bestScore=ll.props[4];
	 	           						Entity.bestTime=ll.props[5];
	 		                    	}
	 	           					ll.props[3]=inRange?0:1;
 	           					}
 	           				}
 	           			}
 	           			
 	           			// On a hit the HUD position is the stored pixel values shifted into world
 	           			// units. On a miss it sits 9216 world units (36 pixels) from the player on
 	           			// the side the actor faces.
 	           			if(inRange == true) {
 	           				Entity.hudX=(Entity.bestScore<<8);
 		            		Entity.hudY=(Entity.bestTime<<8);
 	           			} else {
 	           				Entity.hudX=GameState.player.worldX;//both direction
 	 		            	Entity.hudY=GameState.player.worldY;
 	 		            	if(actor.props[8]==3) {
 	 		            		Entity.hudX-=9216;
 	 		            	} else if(actor.props[8]==2) {
 	 		            		Entity.hudX+=9216;
 	 		            	} else if(actor.props[8]==0) {
 	 		            		Entity.hudY-=9216;
 	 		            	} else if(actor.props[8]==1) {
 	 		            		Entity.hudY+=9216;
 	 		            	}
 	           			}
 	           		
 	            		// Only sprite action codes 11 or 12 lock input and put the player in mode
 	            		// 7, and only while lockInput is false and ticksLeft has run out.
 	            		if((GameState.lockInput==false) && (Entity.ticksLeft<=0) && (tmpdir== 11 || tmpdir== 12)) {
 	            			Entity.inputLocked=true;
 	            			Entity.updateMode(7, GameState.player);
 	            		}
 	           		}
        	    }
        	}
        } else if(n.props[5]== 7) {
        	n.tickIdle();
        } else if(n.props[5]== 8) {
        	n.finishAction();
        } else if(n.props[5]== 9) {
        	n.tickTimer();
        }
        }
        
        // While cameraMode is nonzero or sceneState is 1, the trigger counters are reset, states 7
        // and 8 revert to the state saved in props[22], and the trigger logic is skipped.
        if((GameState.cameraMode!=0) || (GameState.sceneState==1)) {
        	n.props[21]=0;
        	n.props[26]=0;
        	n.props[23]=1;
        	if(n.props[5]== 7 || n.props[5]== 8) {
        		setState(n, n.props[22]);
        	}
        	return;
        }
        
        // props[28] acts as a phase. At 0, triggerNear fires once and the value goes negative.
        // While negative, it waits until props[26] reaches props[27] and then fires on every tick.
        // While positive, it counts down, and a countdown that steps past zero goes straight to
        // waiting without firing.
        if(n.props[29]==1) {
            if(n.props[23]==1 && (n.props[5]!= 9)) {
                if(n.props[28]==0) {
                    n.triggerNear();
                    n.props[28] -= GameState.timeStep;
                } else if(n.props[28]<0) {
                    if(n.props[26]<n.props[27]) {
                        n.props[26]+=GameState.timeStep;
                        return;
                    } else {
                        n.triggerNear();
                    }
                } else {
                	n.props[28] -= GameState.timeStep;
                }
            }
        }

    }
	
	/**
	 * Does nothing if the entity is already in the requested state, so animations are not
	 * restarted. States 0 and 9 play row 24+facing. State 4 sets the timer to 4000, faces the
	 * player horizontally and plays row 32+facing. State 6 resets the path throttle and plays row
	 * 6+facing with count 1 rather than -1.
	 */
	public static void setState(Entity n, int state) {
		if(n.props[5]==state)
			return;
		if(state== 0) {
			n.playAnimAt(Entity.animTable[24+n.props[8]][n.variant],-1);		
        } else if(state== 9) {
        	n.playAnimAt(Entity.animTable[24+n.props[8]][n.variant],-1);
        } else if (state== 1 || state== 2) {
        	// moving states need no setup
        } else if(state== 4) {
        	n.props[19]=4000;
        	if(GameState.player.worldX<n.worldX) {
        		n.props[8]=3;
        	} else {
        		n.props[8]=2;
        	}
        	n.playAnimAt(Entity.animTable[32+n.props[8]][n.variant],-1);
        } else if(state== 6){
        	n.props[20]=1000;
        	n.playAnimAt(Entity.animTable[6+n.props[8]][n.variant],1);
        }
        n.props[13]=n.props[5];
        n.props[5]=state;
    }
	
/**
 * Keeps a view of vw by vh pixels (240 by 320 less clipBuffer[2]/[3]) inside a bounds rectangle.
 * The bounds come from the entity with id targetId, or else from objects[cameraTarget] enlarged
 * upward by clipBuffer[1]. An object whose props[10] is 0 hands cameraTarget to nextTargetIndex
 * instead.
 */
private static void clampToView(Entity target) {
    if(GameState.cameraTarget==-1 && GameState.targetId==-1)
        return;
    Entity ll =null;
		
		 if(GameState.targetId!=-1)
			 ll = EntityUpdater.findObjectById(GameState.targetId);
		
		int x=(0);
		int y=(0);
		int ww = 0;
		int hh = 0;
		int vw = 0;
		int vh = 0;
		 if(ll!=null) {
			 x=((ll.worldX+(GameState.scaleBias >> 1))>>8);
	        y=(((ll.worldY+(GameState.scaleBias >> 1))>>8));
	        ww=ll.props[1];
	        hh=ll.props[2];
	        vw=240-Entity.clipBuffer[2];
	        vh=320-Entity.clipBuffer[3];
		 } else if(GameState.objects[GameState.cameraTarget].props[10]==0) {
			GameState.cameraTarget=GameState.nextTargetIndex;
			if (GameState.cameraTarget==-1)
				return;
		} else {
				x=((GameState.objects[GameState.cameraTarget].worldX+(GameState.scaleBias >> 1))>>8)+GameState.objects[GameState.cameraTarget].props[2];
	        	y=(((GameState.objects[GameState.cameraTarget].worldY+(GameState.scaleBias >> 1))>>8)+GameState.objects[GameState.cameraTarget].props[3])-((Entity.clipBuffer[1]));
	        	ww=GameState.objects[GameState.cameraTarget].props[0];
	        	hh=GameState.objects[GameState.cameraTarget].props[1]+(Entity.clipBuffer[1]);
	        	vw=240-Entity.clipBuffer[2];
	        	vh=320-Entity.clipBuffer[3];
		}
		
		// On each axis, a view at least as large as the bounds is centred on them; otherwise any
		// edge outside is pushed back. Example: y=100, hh=400, vh=300; a view at 50 px moves to
		// 100, and one at 250 px (250+300 > 500) moves to 200.
		if(vh>=hh) {
			target.worldY=((y+((hh-vh)>>1))<<8);
		} else {
			if(target.worldY<(y<<8)) {
				target.worldY=(y<<8);
			} else if((target.worldY+(vh<<8)) >(y+hh)<<8) {
				target.worldY=((y+hh-vh)<<8);
			}
		}
		
		if(vw>=ww) {
			target.worldX=((x+((ww-vw)>>1))<<8);
		} else {
			if(target.worldX<(x<<8)) {
				target.worldX=(x<<8);
			} else if((target.worldX+(vw<<8)) >(x+ww)<<8) {
				target.worldX=((x+ww-vw)<<8);
			}
		}
	}

/**
 * Does nothing while skipUpdate is set. With a target, mode 2 snaps the view onto the target and
 * draws; other modes add camOffset, clamp, ease or decay, shake and bound the view to the level.
 * Sprites are drawn at the camera's pixel position either way.
 */
public static void updateFollowCamera(Entity n) {
		
	   if(GameState.skipUpdate)
			   return;
	    
       if(n.target!=null) {
           if (GameState.cameraMode == 2) {
               if (n.target.uid != -1) {
                   // 120 and 160 are half of the 240 by 320 view used by the clamps, so the target
                   // ends up centred; the player is placed a further 80 pixels lower in the view.
                   n.worldX = n.target.worldX - (120 << 8);
                   n.worldY = n.target.worldY - (160 << 8);
                   if (n.target.uid == GameState.player.uid) {
                       n.worldY -= (80 << 8);
                   }
               } else {
                   n.worldX = n.target.worldX - (120 << 8);
                   n.worldY = n.target.worldY - (160 << 8);
               }

               // A negative position returns before drawing, so nothing is drawn on that call.
               if (n.worldX < 0 || n.worldY < 0) {
                   return;
               }

               for (int i = 0; i < GameState.spriteCounts[GameState.currentLayer]; i++) {
                   if (!GameState.hideSprites) {
                       Sprite.drawSprite(i, ((n.worldX + (GameState.scaleBias >> 1))) >> 8, ((n.worldY + (GameState.scaleBias >> 1))) >> 8);
                   }
               }
               return;
           }


           int x = 0;
           int y = 0;
           n.worldX = n.target.worldX - (120 << 8) + (GameState.camOffsetX << 8);
           n.worldY = n.target.worldY - (160 << 8) + (GameState.camOffsetY << 8);
           if (n.target == GameState.player) {
               n.worldY -= (80 << 8);
           }
           n.worldX = n.worldX;
           n.worldY = n.worldY;
           clampToView(n);
           n.worldX = n.worldX;
           n.worldY = n.worldY;

           int incr = GameState.timeStep;

           // State 0 eases in from anchorX/anchorY. linkSlot is the duration and grows by
           // timeStep/2 while fewer than 250 remain. Progress is tickAcc per mille of linkSlot:
           // tickAcc 300 and linkSlot 1200 give 250. The entity switches to state 1 once tickAcc
           // reaches linkSlot.
           if (n.state == 0) {
               if (n.tickAcc > n.linkSlot - 250) {
                   n.linkSlot += (GameState.timeStep * 50) / 100;
               }

               //determine the new acc
               int temp = ((n.tickAcc) * 1000) / n.linkSlot;

               // The target's view origin in pixels, using the same centring and player offset as
               // the snap above.
               int ty=(((n.target.worldY+ (GameState.scaleBias >> 1))>>8))-160;
               if(n.target==GameState.player) {
               	ty-=80;
               }

               int[] B = new int[2];
               ScriptInterpreter.interpolate(B, n.anchorX, n.anchorY,
            		   (((n.target.worldX + (GameState.scaleBias >> 1)) >> 8))-(240>>1), ty, temp);
               n.worldX = B[0] << 8;
               n.worldY = B[1] << 8;
               n.tickAcc += incr;

               if (n.tickAcc >= n.linkSlot) {
                   n.setState(1);
               }
           } else if (n.state == 1) {
               // Per-tick decay of the two offsets; with timeStep 70 the decay is 5 and 6 pixels.
               // x and y stay 0 in every other state.
               x = (incr * 5) / 70;
               y = (incr * 6) / 70;
           }

           // Each offset moves toward zero without crossing it and is then subtracted from the
           // camera position.
           if (n.state != 0) {
               if (n.shotCount > 0)
                   n.shotCount = (n.shotCount - y) > 0 ? (n.shotCount - y) : 0;
               if (n.shotCount < 0)
                   n.shotCount = (n.shotCount + y) < 0 ? n.shotCount + y : 0;

               if (n.bounceCount > 0)
                   n.bounceCount = (n.bounceCount - x) > 0 ? (n.bounceCount - x) : 0;
               if (n.bounceCount < 0)
                   n.bounceCount = (n.bounceCount + x) < 0 ? n.bounceCount + x : 0;

               n.worldX -= ((n.bounceCount) << 8);
               n.worldY -= ((n.shotCount) << 8);
           }

           // shakeTicks counts down once per call; while it is positive, randomOffset's result is
           // shifted into world units and added, and afterwards the shake is zero.
           if (GameState.shakeTicks > 0) {
               GameState.shakeTicks--;
               GameState.shakeX = GameState.randomOffset(0, 0) << 8;
               GameState.shakeY = GameState.randomOffset(0, 0) << 8;
           } else {
               GameState.shakeX = 0;
               GameState.shakeY = 0;
           }
           n.worldX += GameState.shakeX;
           n.worldY += GameState.shakeY;

           // The second clamp runs only in state 1, so the state-0 ease-in is not held inside the
           // bounds.
           if (n.state == 1) {
               clampToView(n);
           }

           // Keeps the 240 by 320 view inside the level size given by levelSize[0][5] and [0][6];
           // the right and bottom checks run last and take precedence.
           if (n.worldX < 0) {

               n.worldX = 0;
           }

           if ((n.worldX + (240 << 8)) > Sprite.levelSize[0][5] << 8) {
               n.worldX = (Sprite.levelSize[0][5] - 240) << 8;
           }

           if (n.worldY < 0) {

               n.worldY = 0;
           }

           if ((n.worldY + (320 << 8)) > Sprite.levelSize[0][6] << 8) {
               n.worldY = (Sprite.levelSize[0][6] - 320) << 8;
           }

       }
       
       // Runs with or without a target; each drawSprite failure is caught per sprite, so the
       // remaining sprites are still drawn.
       for(int i = 0; i < GameState.spriteCounts[GameState.currentLayer]; i++)
       {
       	try {
       		
       		if(!GameState.hideSprites)
       		{
       			Sprite.drawSprite(i,((n.worldX+(GameState.scaleBias>>1)))>>8,((n.worldY+(GameState.scaleBias>>1)))>>8);
   			}
           		
           } catch(Exception c){}
       }
    }

/**
 * Returns props[3] for every typeId.
 */
public static int getDirection(Entity n) {
	if(n.typeId==1)
        return n.props[3];
	return n.props[3];
}

/**
 * Chooses spriteTable row 0 when the vertical gap is larger and the entity has the greater worldY.
 * Otherwise it chooses row 2 if the player is further right and row 3 if not.
 */
public static void faceDirection(Entity n)
{
	short dir;
	if((((n.worldY-GameState.player.worldY)<0?-(n.worldY-GameState.player.worldY):(n.worldY-GameState.player.worldY))>((n.worldX-GameState.player.worldX)<0?-(n.worldX-GameState.player.worldX):(n.worldX-GameState.player.worldX))) && n.worldY>GameState.player.worldY) {
		dir=Entity.spriteTable[0][n.variant];
	} else if(n.worldX<GameState.player.worldX) {
		dir=Entity.spriteTable[2][n.variant];
	} else {
		dir=Entity.spriteTable[3][n.variant];
	}
	
	n.sprite.setPose(dir,-1);
	
}

/**
 * props[9] state 1 plays row 12+props[12]. State 2 plays row 44+props[12] once props[23] reaches
 * 125, and row 12+props[12] before that.
 */
static void updateAnimation(Entity n) {
    if ((n.props[9] == 1) && (!(n.sprite.currentPose == Entity.spriteTable[12 + n.props[12]][n.variant]))) {
        n.playAnim(Entity.spriteTable[12 + n.props[12]][n.variant], -1);
    } else if ((n.props[9] == 2) && (!(n.sprite.currentPose == Entity.spriteTable[44 + n.props[12]][n.variant]))) {
        if (n.props[23] < 125) {
            n.playAnim(Entity.spriteTable[12 + n.props[12]][n.variant], -1);
        } else {
            n.playAnim(Entity.spriteTable[44 + n.props[12]][n.variant], -1);
        }
    }
}
	
public static void resetToSpawn(Entity n) {
	// props[10]/props[11] hold the spawn point in pixels; <<8 converts it to world units.
	n.worldX = n.props[10]<<8;
    n.worldY = n.props[11]<<8;
}


	/**
	 * Does nothing if props[9] already equals the state; the previous value is saved in props[20].
	 * State 7 sets questCount to 500, and states 0, 4, 5 and 7 play row 0+props[12].
	 */
	public static void setAnimState(Entity n, int state) {
		if(n.props[9]==state)
			return;
		if(state == 0) {
           	n.playAnim(Entity.spriteTable[0+n.props[12]][n.variant],-1);
        } else if (state == 1 || state == 2) {
        	// moving states need no setup
        } else if (state == 7) {
        	Entity.questCount=500;
        	n.playAnim(Entity.spriteTable[0+n.props[12]][n.variant],-1);
        	
        }else if (state == 3) {
        	if(n.props[15]>0)
            {
            	Entity linkedEntity = Entity.findEntity(n.props[15], 1);
            	// The linked entity stores groups of four values, and props[14] picks the group.
            	// Example: props[14]=1 reads its props[7] as the speed and props[6] as the sprite
            	// row.
            	n.props[16]=linkedEntity.props[3+(4*n.props[14])];
        		n.sprite.setPose(Entity.spriteTable[linkedEntity.props[2+(4*n.props[14])]][n.variant], -1);
        	}
        } else if (state == 4) {
        	Entity actor = n;	
        	

	        // Stores props[15] in the first free (-1) slot of the five cooldown slots; when all
	        // five are taken, nothing is stored.
	        for(int i=0; i<5; i++) {
	        	if(Entity.cooldowns[i]==-1) {
	        		Entity.cooldowns[i]=actor.props[15];
	        		break;
	        	}
	        }
        	
        	n.playAnim(Entity.spriteTable[0+n.props[12]][n.variant],-1);
        } else if (state == 5) {
        	n.playAnim(Entity.spriteTable[0+n.props[12]][n.variant],-1);
        }
        
        n.props[20]=n.props[9];
        n.props[9]=state;
    }
	
	/**
	 * Only while mapReady is set: shares GameState.scriptData as the map and creates the shared
	 * PathFinder on the first call. Start and target are set to -1 so the first tickBehavior
	 * request always searches, and the parameters passed to configure are set; the full level size
	 * is used here, against 20 by 20 in tickBehavior.
	 */
	public static void initPathing(Entity nv) {
		if(GameState.mapReady) {
			nv.rawData=GameState.scriptData;
			
			if(GameState.pathFinder==null) {
		    	GameState.pathFinder = new PathFinder();
	        }
			nv.poseIds=new int[2];
            nv.poseDurations=new int[2];
            nv.poseIds[0]=-1;
            nv.poseIds[1]=-1;
            nv.poseDurations[0]=-1;
            nv.poseDurations[1]=-1;
            nv.rotation=-1;//curent spot
            nv.stamina = 3;
            nv.spawnTick=10;
            nv.animFrame=14;
            nv.attackPower=5;
            nv.defense=8;
            nv.moveSpeed=-1;
            GameState.pathFinder.configure(Sprite.levelSize[0][2],Sprite.levelSize[0][3], nv.rawData, nv.spawnTick, nv.animFrame,
                		nv.attackPower, nv.defense, 39);
		}
	}
}
