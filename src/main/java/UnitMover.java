/**
 * Moves one actor per call toward the pixel target in state[10] and state[11]. Positions are fixed
 * point: shifting right by 8 gives pixels, and dividing pixels by 16 gives map cells. Depending on
 * state[21] and the mode in state[24], the actor either heads straight for the target cell, moving
 * along X before Y, or follows a route from GameState.pathSearch, walked by counting animIndex
 * down. The move direction is recorded in state[12]. The actor's state switches when the player
 * blocks its way, when isInSafeList matches, or on arrival; otherwise the actor is turned through
 * updateFacing. addClampedRect separately clips screen rectangles into Actor.hitBoxes.
 */
public final class UnitMover
{
  public static void moveUnit(Actor actor)
  {
    if (GameState.restoringPositions) {
      actor.restorePos();
    }
    
    // Modes 1 and 2 form a hysteresis on screen position. Mode 1 becomes 2 once the actor is past
    // -35 or beyond 355 across or 335 down, and it returns to 1 only when inside 5..315 by 5..235.
    // At screenX 360 the actor stays frozen in mode 2 until it comes back inside.
    if ((actor.state[24] == 1) || (actor.state[24] == 2))
    {
      if ((actor.state[24] == 1) && (
        (actor.screenY < -35) || (actor.screenX < -35) || (actor.screenY > 335) || (actor.screenX > 355)))
      {
        actor.state[24] = 2;
      }
      
      if ((actor.state[24] == 2) && (
        (actor.screenY > 5) && (actor.screenY < 235) && (actor.screenX > 5) && (actor.screenX < 315))) {
        actor.state[24] = 1;
      }
      
      if (actor.state[24] == 2) return;
    } else if (actor.state[24] == 3)
    {
      if (actor.phase == 2)
      {
        // In phase 2, mode 3 waits while the animTable[131] clip plays, and drops to mode 0 with
        // the actor hidden once the animTable[132] clip finishes. A state[30] other than
        // Actor.headingMask starts that 132 clip instead of moving.
        if ((actor.sprite.frame == Actor.animTable[131][actor.facing]) && (!actor.sprite.isFinished()))
        {
          return;
        }
        
        if ((actor.sprite.frame == Actor.animTable[132][actor.facing]) && (actor.sprite.isFinished()))
        {
          actor.state[24] = 0;
          actor.hidden = true;
          return;
        }
        
        if (actor.state[30] != Actor.headingMask)
        {
          actor.playSpriteAnim(Actor.animTable[132][actor.facing], 1);
          
          return;
        }
      }
      
      // Mode 3 retargets the player's rounded pixel position each time state[42] runs out, then
      // counts down another 1000 of deltaTime. Four state[30] values shift the target 50 pixels
      // down or up or 60 pixels right or left.
      actor.state[42] -= GameState.deltaTime;
      
      if (actor.state[42] <= 0)
      {
        actor.state[42] = 1000;
        
        actor.state[10] = (GameState.player.posX + (GameState.fixedOne >> 1) >> 8);
        actor.state[11] = (GameState.player.posY + (GameState.fixedOne >> 1) >> 8);
        
        if (actor.state[30] == 1028)
        {
          actor.state[11] += 50;
        }
        else if (actor.state[30] == 2304)
        {
          actor.state[11] -= 50;
        }
        else if (actor.state[30] == 4242)
        {
          actor.state[10] += 60;
        }
        else if (actor.state[30] == 8776)
        {
          actor.state[10] -= 60;
        }
      }
    }
    
    // Adding half of GameState.fixedOne before the shift rounds to the nearest pixel.
    int cellX = (actor.posX + (GameState.fixedOne >> 1) >> 8) / 16;
    int cellY = (actor.posY + (GameState.fixedOne >> 1) >> 8) / 16;
    int playerCellX = (GameState.player.posX + (GameState.fixedOne >> 1) >> 8) / 16;
    int playerCellY = (GameState.player.posY + (GameState.fixedOne >> 1) >> 8) / 16;
    
    int targetCellX = actor.state[10] / 16;
    int targetCellY = actor.state[11] / 16;
    
    int mapWidth = Sprite2.layerSizes[0][2];
    int mapHeight = Sprite2.layerSizes[0][3];
    
    int startedLeft = 0;
    int startedRight = 0;
    int startedAbove = 0;
    int startedBelow = 0;
    
    // Records which side of the target the tracked actor starts on, so an overshoot can be snapped
    // back further down.
    if ((GameState.trackingMode) && (actor.id == Actor.targetId)) {
      if (cellX < targetCellX) startedLeft = 1;
      if (cellX > targetCellX) startedRight = 1;
      if (cellY < targetCellY) startedAbove = 1;
      if (cellY > targetCellY) { startedBelow = 1;
      }
    }
    // A state[21] of 1 asks for a route. It is dropped when GameState.isSoundReady is false,
    // forced on in mode 3 once initPath has filled any missing route data, and dropped when either
    // cell lies off the map or no pathSearch exists.
    int useRoute = actor.state[21];
    if (!GameState.isSoundReady) { useRoute = 0;
    }
    
    if (actor.state[24] == 3) {
      if ((GameState.pathSearch == null) || (actor.pathStart == null) || (actor.pathEnd == null) || (actor.mapData == null)) {
        actor.initPath();
      }
      useRoute = 1;
    }
    
    if ((cellX < 0) || (cellY < 0) || (cellX >= mapWidth) || (cellY >= mapHeight) || (targetCellX < 0) || (targetCellY < 0) || (targetCellX >= mapWidth) || (targetCellY >= mapHeight))
    {
      useRoute = 0;
    } else if (GameState.pathSearch == null) { useRoute = 0;
    }
    
    // recompute the route when the target cell changed
    if ((useRoute == 1) && (GameState.pathSearch != null) && ((actor.pathEnd[0] == -1) || (targetCellX != actor.pathEnd[0]) || (targetCellY != actor.pathEnd[1])))
    {
      actor.pathStart[0] = cellX;
      actor.pathStart[1] = cellY;
      
      actor.pathEnd[0] = targetCellX;
      actor.pathEnd[1] = targetCellY;
      
      Actor.pathCellX = cellX;
      Actor.pathCellY = cellY;
      
      Actor.targetCellX = targetCellX;
      Actor.targetCellY = targetCellY;
      
      byte[] mapData = Actor.buildPathMap(actor.mapData, Actor.pathCellX, Actor.pathCellY, Actor.targetCellX, Actor.targetCellY);
      
      // The search grid is 70x70 around the start. animIndex begins at the last path entry because
      // entries are used from the end down to 0.
      GameState.pathSearch.init(70, 70, mapData, actor.pathRadius, actor.pathWidth, actor.pathHeight, actor.pathDepth);
      
      GameState.pathSearch.findPath(Actor.pathCellX, Actor.pathCellY, actor.pathStep, Actor.targetCellX, Actor.targetCellY);
      
      actor.pathLength = GameState.pathSearch.getPathLength();
      actor.pathData = GameState.pathSearch.path;
      actor.animIndex = (actor.pathLength - 1);
    }
    
    int nextCellX;
    int nextCellY;
    if (useRoute == 1) {
      try {
        // route entries index a 70x70 window centred on the route start
        nextCellX = actor.pathStart[0] - 35 + actor.pathData[actor.animIndex] % 70;
        nextCellY = actor.pathStart[1] - 35 + actor.pathData[actor.animIndex] / 70;
      } catch (Exception e1) {
        actor.faceTarget();
        actor.setState(7);
        return;
      }
    } else {
      nextCellX = targetCellX;
      nextCellY = targetCellY;
    }
    
    // A match puts the actor in state 5 and skips movement this frame.
    if (isInSafeList(actor))
    {
      actor.setState(5);
      return;
    }
    
    // Speed is in pixels for this frame. State[9] mode 1 uses 126 per 1024 time units, so a
    // deltaTime of 40 gives 126*40>>10 = 4 pixels; mode 2 uses state[23] the same way.
    int speed = -1;
    
    if (actor.state[9] == 1)
    {
      speed = 126 * GameState.deltaTime >> 10;
    } else if (actor.state[9] == 2)
    {
      speed = actor.state[23] * GameState.deltaTime >> 10;
    }
    
    // Inside the target cell, the actor closes in on the exact pixel, X first and then Y, clamping
    // so a step never passes the target.
    if ((cellX == targetCellX) && (cellY == targetCellY))
    {
      actor.state[42] = 0;
      
      int pixelX = actor.posX + (GameState.fixedOne >> 1) >> 8;
      int pixelY = actor.posY + (GameState.fixedOne >> 1) >> 8;
      
      int targetX = actor.state[10];
      int targetY = actor.state[11];
      
      // state[12] holds the heading: 3 left, 2 right, 0 up, 1 down.
      if (pixelX != targetX) {
        if (pixelX > targetX)
        {
          actor.posX -= speed << 8;
          if (actor.posX < targetX << 8) actor.posX = (targetX << 8);
          actor.state[12] = 3;
          
        } else if (pixelX < targetX)
        {
          actor.posX += speed << 8;
          if (actor.posX > targetX << 8) actor.posX = (targetX << 8);
          actor.state[12] = 2;
        }
      } else if (pixelY != targetY) {
        if (pixelY > targetY)
        {
          actor.posY -= speed << 8;
          if (actor.posY < targetY << 8) actor.posY = (targetY << 8);
          actor.state[12] = 0;
          
        } else if (pixelY < targetY)
        {
          actor.posY += speed << 8;
          if (actor.posY > targetY << 8) actor.posY = (targetY << 8);
          actor.state[12] = 1;
        }
      }
      // On arrival, mode 3 keeps its state. Otherwise a pending event in state[22] fires once and
      // is cleared, the tracked actor sets Actor.moved, and the actor goes to state 3 if
      // findActorById finds the id in state[15], or to state 0 if not.
      if ((actor.posX + (GameState.fixedOne >> 1) >> 8 == targetX) && (actor.posY + (GameState.fixedOne >> 1) >> 8 == targetY))
      {
        if (actor.state[24] == 3) return;
        if (actor.state[22] > 0)
        {
          ScriptEngine.dispatchEvent(actor.state[22]);
          actor.state[22] = -1;
          actor.state[41] = -1;
        }
        if ((GameState.trackingMode) && (actor.id == Actor.targetId)) {
          Actor.moved = true;
        }
        if (actor.state[15] > 0)
        {
          if (Actor.findActorById(actor.state[15], 1) == null)
          {
            actor.setState(0);
            return;
          }
          actor.setState(3);
          return;
        }
        
        actor.setState(0);
        return;
      }
      
      actor.updateFacing();
      return;
    }
    
    ScriptEngine.setTileBlocked(actor, 1);
    
    actor.flags |= 1;
    
    // If the actor already stands in the next route cell, the next cell moves one entry further
    // along the route before stepping.
    if ((useRoute == 1) && (cellX == nextCellX) && (cellY == nextCellY) && 
      (actor.animIndex > 0)) {
      actor.animIndex -= 1;
      nextCellX = actor.pathStart[0] - 35 + actor.pathData[actor.animIndex] % 70;
      nextCellY = actor.pathStart[1] - 35 + actor.pathData[actor.animIndex] / 70;
    }
    
    // stop when the player is within two cells in the direction of movement
    if (cellX != nextCellX)
    {
      if (nextCellX < cellX)
      {
        // rowDistance is the absolute row gap. A player in the same or an adjacent row and one or
        // two cells ahead puts the actor in state 4, except for the tracked actor in tracking
        // mode.
        int rowDistance = playerCellY - cellY < 0 ? -(playerCellY - cellY) : playerCellY - cellY;
        if (((rowDistance < 2) && (playerCellX < cellX) && (cellX - playerCellX <= 2)) && ((!GameState.trackingMode) || (Actor.targetId != actor.id)))
        {
          actor.setState(4);
          return;
        }
        actor.posX -= speed << 8;
        
        actor.state[12] = 3;
      }
      else
      {
        int rowDistance = playerCellY - cellY < 0 ? -(playerCellY - cellY) : playerCellY - cellY;
        if (((rowDistance < 2) && (playerCellX > cellX) && (playerCellX - cellX <= 2)) && ((!GameState.trackingMode) || (Actor.targetId != actor.id)))
        {
          actor.setState(4);
          return;
        }
        actor.posX += speed << 8;
        
        actor.state[12] = 2;
      }
    }
    
    // Without a route, Y moves only once X is aligned, which gives an L-shaped path; with a route,
    // both axes can step in the same frame.
    if ((cellY != nextCellY) && ((useRoute == 1) || (cellX == nextCellX)))
    {
      if (nextCellY < cellY)
      {
        int columnDistance = playerCellX - cellX < 0 ? -(playerCellX - cellX) : playerCellX - cellX;
        if (((columnDistance < 2) && (playerCellY < cellY) && (cellY - playerCellY <= 2)) && ((!GameState.trackingMode) || (Actor.targetId != actor.id)))
        {
          actor.setState(4);
          return;
        }
        actor.posY -= speed << 8;
        
        actor.state[12] = 0;
      }
      else
      {
        int columnDistance = playerCellX - cellX < 0 ? -(playerCellX - cellX) : playerCellX - cellX;
        if (((columnDistance < 2) && (playerCellY > cellY) && (playerCellY - cellY <= 2)) && ((!GameState.trackingMode) || (Actor.targetId != actor.id)))
        {
          actor.setState(4);
          return;
        }
        actor.posY += speed << 8;
        
        actor.state[12] = 1;
      }
    }
    
    if ((GameState.trackingMode) && (actor.id == Actor.targetId))
    {
      int newCellX = (actor.posX + (GameState.fixedOne >> 1) >> 8) / 16;
      int newCellY = (actor.posY + (GameState.fixedOne >> 1) >> 8) / 16;
      
      // snap onto the target when the step overshot it
      if (((newCellX < targetCellX) && (startedRight != 0)) || ((newCellX > targetCellX) && (startedLeft != 0))) actor.posX = (actor.state[10] << 8);
      if (((newCellY < targetCellY) && (startedBelow != 0)) || ((newCellY > targetCellY) && (startedAbove != 0))) { actor.posY = (actor.state[11] << 8);
      }
    }
    
    if (useRoute == 1)
    {
      // Entering the next route cell advances the index, which stops at 0, the last entry used.
      int newCellX = (actor.posX + (GameState.fixedOne >> 1) >> 8) / 16;
      int newCellY = (actor.posY + (GameState.fixedOne >> 1) >> 8) / 16;
      if ((newCellX == nextCellX) && (newCellY == nextCellY) && 
        (actor.animIndex > 0)) {
        actor.animIndex -= 1;
      }
    }
    
    actor.updateFacing();
  }
  
  public static boolean isInSafeList(Actor actor) {
    // A value of -1 means no key; any other value is compared with the first five Actor.keyCodes.
    if (actor.state[15] == -1) return false;
    for (int i = 0; i < 5; i++)
      if (Actor.keyCodes[i] == actor.state[15]) return true;
    return false;
  }
  
  static void addClampedRect(int[] hitRect) {
    // Rectangles are {left, top, right, bottom}. One lying wholly outside the 320x240 screen is
    // dropped; others are clipped in the caller's array and appended at hitBoxCount. For example,
    // {-10, 50, 30, 260} becomes {0, 50, 30, 240}.
    if ((hitRect[0] > 320) || (hitRect[2] < 0) || (hitRect[1] > 240) || (hitRect[3] < 0)) {
      return;
    }
    if (hitRect[0] < 0) hitRect[0] = 0;
    if (hitRect[2] > 320) hitRect[2] = 320;
    if (hitRect[1] < 0) hitRect[1] = 0;
    if (hitRect[3] > 240) { hitRect[3] = 240;
    }
    
    for (int i = 0; i < 4; i++) Actor.hitBoxes[Actor.hitBoxCount][i] = hitRect[i];
    Actor.hitBoxCount += 1;
  }
}
