public final class ActionRunner {
   public boolean active;
   public Sequence sequence;
   public Archive primary;
   public Archive secondary;
   public Schedule state;
   public byte mode;
   public Bounds bounds;
   public Anchor anchor;
   public Screen choice;
   public Sequence cache;
   public Block block;

   /** Ends the entity's current step, switches to the given one and runs its opcode. */
   public static void executeStep(int index, Entity entity) {
      if (hasForm(entity)) {
         Core step = entity.steps[entity.stepIndex];
         executeOp(!entity.done, step);
      }

      entity.stepIndex = index;
      if (hasForm(entity)) {
         Core step = entity.steps[entity.stepIndex];
         byte result;
         switch (step.opcode) {
            case 0 -> {
               result = 0;
            }
            case 1 -> {
               Core.readOpcode(step);
               dispatchAudioTask(true, Core.currentScene().runner);
               Core.attachPanel(Core.findLink(getKeyHandler()).panel);
               result = 0;
            }
            case 2 -> {
               byte opcodeResult = Core.readOpcode(step);
               SessionState session = Core.session;
               Panel panel = Core.findLink(getKeyHandler()).panel;
               Slot unit = session.units[session.current];
               Hud hud = getHandler();
               Core.resetFrame(session.lookup, unit.key, session, panel);
               Core.setPanelVisible(true, (Element) panel);
               Core.finishPanel(panel);
               boolean won = session.phase == 1;
               if (session.phase == 0) {
                  int level = unit.info.levels[2];
                  int type = unit.type;
                  // chance = base - bonus + bonus * (base / 100) ^ level, kept as a reduced fraction
                  int chance = 0;
                  if (level <= 7) {
                     int base = Core.table[type];
                     int bonus = Core.scale[type];
                     int numerator = 1;
                     int denominator = 1;

                     for (int power = 0; power < level; power++) {
                        int nextNumerator = numerator * base;
                        int nextDenominator = denominator * 100;
                        int divisor = (int) Core.scaleLong((long) nextNumerator, (long) nextDenominator);
                        numerator = nextNumerator / divisor;
                        denominator = nextDenominator / divisor;
                     }

                     chance = base - bonus + bonus * numerator / denominator;
                  }

                  boolean success = Core.randomRange(1, 100) <= chance;
                  won = success;
                  emitBlock(success, session);
               }

               Label label;
               if (won) {
                  label = panel.highlight;
                  Core.setPanelVisible(true, label);
               } else {
                  label = panel.caption;
               }

               Core.setPanelVisible(false, panel.overlay);
               attachAudio(panel, label);
               Core.placeSprite((short) 197, (short) 268, label);
               int shownLayer = 13;
               int hiddenLayer = 12;
               if (won) {
                  shownLayer = 12;
                  hiddenLayer = 13;
               }

               Core.applyLayer(shownLayer, 65536, 0, true, hud);
               releaseSlot(hiddenLayer);
               Core.stopLayer(hiddenLayer, hud);
               result = opcodeResult;
            }
            case 3 -> {
               byte flagResult = Core.readFlagByte(step);
               SessionState session = Core.session;
               RankPanel rankPanel = getRankPanel();
               int rank = Core.currentRank(Core.session);
               session.rank = rank;
               setLadderRank(rank, rankPanel);
               SessionState soundSession = Core.session;
               Hud hud = getHandler();
               Core.setPanelVisible(true, rankPanel.ribbon);
               rankPanel.setInteractive(true);
               Callback callback = Core.makeCallback(rankPanel.source, 79);
               applyCommand((Callback) rankPanel, (Element) callback);
               Core.placeSprite((short) 176, (short) -1, callback);
               Ribbon ribbon = rankPanel.ribbon;
               applyCommand((Callback) rankPanel, (Element) ribbon);
               Core.placeSprite((short) 195, (short) 18, ribbon);
               SessionState timedSession = Core.session;
               int elapsed = timedSession.elapsed;
               int offset = elapsed % 2000;
               if (timedSession.extended) {
                  offset = elapsed % 4000;
               }

               int layer;
               if (soundSession.extended) {
                  layer = 36;
               } else {
                  layer = 35;
               }

               Core.applyLayer(layer, 65536, offset, false, hud);
               Core.applyLayer(26, 65536, offset, true, hud);
               updateTrack(getMenu(Core.findLink(getKeyHandler())));
               step.waiting = Core.timeLeft(session) - session.elapsed < 4000;
               result = flagResult;
            }
            case 4 -> {
               result = Core.readNext(step);
            }
            case 5 -> {
               byte opcodeResult = Core.readOpcode(step);
               SessionState session = Core.session;
               int last = session.unitCount - 1;
               Link link = Core.findLink(getKeyHandler());
               Grid grid = (Grid) childAt(1, link.sprite);
               Core.setPanelVisible(false, link.meter);
               Core.attachPanel(link.panel);
               setStartTime(500);
               Core.lastIndex = last;

               for (int unitIndex = last; unitIndex >= 0; unitIndex--) {
                  int order = last - unitIndex;
                  Slot unit = session.units[unitIndex];
                  unit.targetOrder = order;
                  unit.order = order;
                  placeUnit((short) 0, unit.node, order, unit);
                  Core.moveUnit(unit, unitIndex, 500, 5, 1000, grid);
               }

               Core.setAll((short) 0, true, session, grid);
               result = opcodeResult;
            }
            case 6 -> {
               byte opcodeResult = Core.readOpcode(step);
               SessionState session = Core.session;
               Link link = Core.findLink(getKeyHandler());
               Sprite sprite = link.sprite;
               Diff diff = (Diff) childAt(0, sprite);
               Grid grid = (Grid) childAt(1, sprite);
               Panel panel = link.panel;
               Saver saver = sprite.saver;
               Lookup lookup = session.lookup;
               Core.skipFlag = false;
               Core.choiceStage = 0;
               Core.busy = true;
               Core.setPanelVisible(true, panel.overlay);
               panel.setInteractive(true);
               Core.setPanelVisible(true, (Element) panel);
               if (session.selectedRoute < 0) {
                  Slot unit = session.units[session.current];
                  short node = unit.node;
                  short previousNode = unit.previousNode;
                  int moveRange = unit.moveRange;
                  Sequence[] scratch = session.routes;
                  Core.fillScratch(scratch, 14);
                  session.routeCount = Core.collect(session.lookup, node, previousNode, scratch, moveRange + 1);
                  Sequence[] routes = session.routes;
                  int routeCount = session.routeCount;
                  int position = diff.positionOf(session.units[session.current].node);
                  short positionX = (short) (position >> 16);
                  short positionY = (short) (position & 0xffff);

                  // sort routes by rank, swapping their contents
                  for (int first = 0; first < routeCount - 1; first++) {
                     for (int second = first + 1; second < routeCount; second++) {
                        if (Core.rank(routes[first], positionX, positionY, diff)
                           > Core.rank(routes[second], positionX, positionY, diff)) {
                           Sequence later = routes[second];
                           Sequence earlier = routes[first];
                           Sequence saved = new Sequence(earlier, 3);
                           Core.copySequence(later, earlier);
                           Core.copySequence(saved, later);
                        }
                     }
                  }

                  if (Core.hasBonus(session)) {
                     int count = session.routeCount;
                     Sequence[] candidates = session.routes;
                     short goal = goalNode(session.lookup);

                     search:
                     for (int routeIndex = count - 1; routeIndex >= 0; routeIndex--) {
                        Sequence route = candidates[routeIndex];
                        for (int nodeIndex = lengthOf(route) - 1; nodeIndex > 0; nodeIndex--) {
                           if (Core.valueAt(nodeIndex, route) == goal) {
                              Sequence head = candidates[0];
                              Sequence found = candidates[routeIndex];
                              if (head != found) {
                                 Core.copySequence(found, head);
                              }

                              Core.insertAt(nodeIndex + 1, head);
                              session.routeCount = 1;
                              break search;
                           }
                        }
                     }
                  }

                  int count = session.routeCount;
                  Lookup routeLookup = session.lookup;
                  Sequence[] candidates = session.routes;
                  int chosen;
                  if (Core.hasBonus(session)) {
                     int best = 0;
                     int bestCost = 99999;

                     for (int routeIndex = count - 1; routeIndex >= 0; routeIndex--) {
                        Sequence route = candidates[routeIndex];
                        int cost = measure(Core.valueAt(lengthOf(route) - 1, route), routeLookup);
                        if (cost < bestCost) {
                           bestCost = cost;
                           best = routeIndex;
                        }
                     }

                     chosen = best;
                  } else {
                     Slot current = session.units[session.current];
                     int bestCost = 66666;
                     chosen = 0;

                     for (int routeIndex = count - 1; routeIndex >= 0; routeIndex--) {
                        Sequence route = candidates[routeIndex];
                        short end = Core.valueAt(lengthOf(route) - 1, route);
                        int depth;
                        if (Core.kindOf(end) == 2) {
                           depth = 6;
                        } else {
                           depth = 0;
                        }

                        int cost = searchBestCost(routeLookup, end, end, depth, -12345, current) + Core.randomRange(0, 5);
                        if (cost < bestCost) {
                           bestCost = cost;
                           chosen = routeIndex;
                        }

                        int farCost = searchBestCost(routeLookup, end, end, 19, 0, current) + Core.randomRange(0, 5);
                        if (farCost < bestCost) {
                           bestCost = farCost;
                           chosen = routeIndex;
                        }
                     }
                  }

                  session.selectedRoute = chosen;
                  Core.applyRange(14, step);
                  Core.choiceStage = 1;
                  int currentIndex = session.current;
                  short currentNode = session.units[session.current].node;
                  Sequence[] drawnRoutes = session.routes;
                  int drawnCount = session.routeCount;
                  Sequence firstRoute = drawnRoutes[0];
                  Core.setSlotBytes(Core.valueAt(lengthOf(firstRoute) - 1, firstRoute), diff, saver);

                  for (int routeIndex = drawnCount - 1; routeIndex >= 1; routeIndex--) {
                     Sequence route = drawnRoutes[routeIndex];
                     setLadderRankBytes(Core.valueAt(lengthOf(route) - 1, route), diff, saver);
                  }

                  // an empty clip area is replaced by the current unit's cell
                  boolean clipOpen = Core.clipLeft < Core.clipRight && Core.clipTop < Core.clipBottom;
                  if (clipOpen) {
                     syncBuffers();
                  }

                  if (!clipOpen) {
                     Element cell = grid.cells[currentIndex];
                     Core.setRect(cell.x, cell.y, cell.width, cell.height);
                  }

                  setLadderRankBytes(currentNode, diff, saver);
                  syncBuffers();

                  for (int routeIndex = drawnCount - 1; routeIndex >= 0; routeIndex--) {
                     Sequence route = drawnRoutes[routeIndex];
                     setLadderRankBytes(Core.valueAt(lengthOf(route) - 1, route), diff, saver);
                  }

                  Core.markDirty();
                  syncBuffers();
                  adjustOffsets();
                  submitRenderable((Renderable) saver);
                  applyRangeBytes(true, saver);
                  Sequence chosenRoute = Core.chosenRoute(session);
                  short target = Core.valueAt(lengthOf(chosenRoute) - 1, chosenRoute);
                  setRange((short) 2, (short) 306, (short) 235, (short) 34, panel.frame);
                  emitBlockRows(false, panel);
                  Core.resetFrame(lookup, target, session, panel);
                  attachLayer(session.rank, panel);
               } else {
                  Core.applyRange(16, step);
                  Core.choiceStage = 3;
                  Core.applyAction(session, grid, diff, true, saver);
                  Sequence chosenRoute = Core.chosenRoute(session);
                  short target = Core.valueAt(lengthOf(chosenRoute) - 1, chosenRoute);
                  setRange((short) 2, (short) 306, (short) 235, (short) 34, panel.frame);
                  emitBlockRows(false, panel);
                  Core.resetFrame(lookup, target, session, panel);
                  Core.finishStep(step);
                  Core.busy = false;
               }

               Meter meter = Core.findLink(getKeyHandler()).meter;
               Core.applyCommand(layoutItem(session.units[session.current]), false, meter);
               result = opcodeResult;
            }
            case 7 -> {
               Core.readOpcode(step);
               Core.session.extended = true;
               result = 1;
            }
            case 8 -> {
               byte opcodeResult = Core.readOpcode(step);
               SessionState session = Core.session;
               Menu menu = getMenu(Core.findLink(getKeyHandler()));
               updateTrackView(sessionItem(session), false, menu);
               Core.applyGlobalLayer(38, 65536, false);
               isNonNegativeLayer(10);
               result = opcodeResult;
            }
            case 9 -> {
               Core.readFlag(step);
               SessionState session = Core.session;
               int tile = chooseTileIndex(session);
               session.units[session.current].moveRange = tile;
               result = 1;
            }
            case 10 -> {
               byte opcodeResult = Core.readOpcode(step);
               Core.refreshPending = false;
               Branch[] branches = Core.branches();
               SessionState session = Core.session;
               int tile = Core.currentTile(session);
               Panel panel = Core.resultPanel();
               Core.attachPanel(panel);
               Core.setPanelVisible(true, (Element) panel);
               if (session.settings.hintsEnabled && !Core.containsBranch(tile, branches)) {
                  dispatchAudioTask(true, Core.currentRunner());
               }

               if (Core.hasBonus(session)) {
                  updateTrack(getMenu(Core.findLink(getKeyHandler())));
               }

               result = opcodeResult;
            }
            case 11 -> {
               byte opcodeResult = Core.readOpcode(step);
               SessionState session = Core.session;
               Slot unit = session.units[session.current];
               if (session.phase != 1 && session.unitCount != 1) {
                  Link link = Core.findLink(getKeyHandler());
                  Sprite sprite = link.sprite;
                  Diff diff = (Diff) childAt(0, sprite);
                  Brush brush = link.brush;
                  Panel panel = link.panel;
                  int currentIndex = session.current;
                  session.pendingMove = false;
                  Core.applyCounts(session, diff, true, sprite.saver);
                  if (Core.canMove(session)) {
                     highlightTurn(currentIndex, (Gauge) link.meter);
                     Core.applyLayer(29, 65536, 0, true, getHandler());
                  }

                  int timeLimit = Integer.MAX_VALUE;
                  if (isNotDone(unit)) {
                     timeLimit = 1500;
                  }

                  Core.timeLimit = timeLimit;
                  int maskOffset = 0;
                  if (isNotDone(session.units[1])) {
                     maskOffset = 4;
                  }

                  int maskIndex = maskOffset + currentIndex;
                  int maskValue = 0;
                  if (currentIndex == 1) {
                     maskValue = 1;
                  } else if (currentIndex == 2) {
                     maskValue = 4;
                  } else if (currentIndex == 3) {
                     maskValue = 2;
                  }

                  Core.applyMask(maskIndex, maskValue, brush);
                  Core.attachPanel(panel);
               } else {
                  opcodeResult = 1;
               }

               if (Core.hasBonus(session)) {
                  Menu menu = getMenu(Core.findLink(getKeyHandler()));
                  Core.showUnitInfo(unit, menu);
                  buildPalette(unit, menu);
               }

               result = opcodeResult;
            }
            case 12 -> {
               Core.readOpcode(step);
               SessionState session = Core.session;
               session.settings.active = false;
               if (isBonusActive(session)) {
                  session.finished = true;
               }

               if (session.finished) {
                  Counter records = Core.profile.stats.records;
                  session.finished = true;
                  if (Core.canMove(session)) {
                     boolean firstUnit = session.current == 0;
                     int[] totals = records.totals;
                     if (!Core.config().replay) {
                        totals[0]++;
                        if (firstUnit) {
                           totals[1]++;
                        }
                     }
                  } else {
                     Slot unit = session.units[session.current];
                     if (isNotDone(unit)) {
                        unit = session.units[0];
                     }

                     Counter unitStats = unit.info.stats;
                     short score = counterValue(unitStats);
                     SessionState scoredSession = Core.session;
                     int level = scoredSession.level;
                     boolean nearPar = Core.compareScore(counterValue(unitStats), scoredSession.par) <= 2;
                     if (!isNotDone(session.units[session.current])) {
                        int best = records.bestScores[level];
                        boolean newRecord;
                        if (score >= best && best != -1) {
                           newRecord = false;
                        } else {
                           newRecord = true;
                        }

                        scoredSession.newRecord = newRecord;
                     }

                     int[] bestScores = records.bestScores;
                     int best = bestScores[level];
                     if (score < best || best == -1) {
                        bestScores[level] = score;
                     }

                     int[] totals = records.totals;
                     if (level > totals[2] && nearPar) {
                        totals[2] = level;
                     }

                     if (nearPar) {
                        records.totals[3] = level;
                     }
                  }
               } else {
                  if (session.phase != 1) {
                     int next = Core.clamp(session.current + 1, 0, session.unitCount - 1);
                     session.current = next;
                     if (next == 0) {
                        session.round++;
                     }
                  }
               }

               result = 1;
            }
            case 13 -> {
               byte opcodeResult = Core.readOpcode(step);
               SessionState session = Core.session;
               Settings settings = session.settings;
               Panel panel = Core.resultPanel();
               Hud hud = getHandler();
               Core.setPanelVisible(true, (Element) panel);
               attachLayer(session.rank, panel);
               Core.showPanel(true, panel);
               if (Core.canMove(session)) {
                  Core.setPanelVisible(false, panel.overlay);
                  panel.setInteractive(false);
               } else {
                  updateTrack(getMenu(Core.findLink(getKeyHandler())));
               }

               if (Core.isFailed(session)) {
                  Core.applyLayer(13, 65536, 0, false, hud);
                  applyLayerHud(13, hud);
               } else {
                  int selection = settings.selection;
                  int boardValue = lookupBoardValue(panel);
                  if (boardValue != selection) {
                     Core.placeSprite((short) 0, (short) 0, panel.caption);
                     attachTrack(panel.tracks[boardValue], panel.caption);
                     Indicator indicator = (SelectionIndicator) componentAt(115, panel.assets);
                     indicator.target = panel.tracks[boardValue];
                     indicator.offset = indicator.offset;
                     indicator.tick = 0;
                  }

                  Label label = panel.highlight;
                  Core.setPanelVisible(false, label);
                  Core.placeSprite((short) 0, (short) 0, label);
                  attachTrack(panel.tracks[selection], label);
                  Callback callback = Core.makeCallback(panel.assets, 229);
                  applyCommand((Callback) panel, (Element) callback);
                  Core.placeSprite((short) (Core.xOf(label) - 14), (short) (counterOf(label) - 13), callback);
                  if (Core.hasBonus(session)) {
                     if (session.phase != 1) {
                        setLadderRank(1, (RankPanel) Core.findLink(getKeyHandler()).panel);
                     }
                  }

                  int layer = 13;
                  if (session.phase == 1) {
                     layer = 12;
                     Core.applyLayer(26, 65536, 0, true, hud);
                  }

                  Core.applyLayer(layer, 65536, 0, false, hud);
               }

               result = opcodeResult;
            }
            case 14 -> {
               byte opcodeResult = Core.readOpcode(step);
               SessionState session = Core.session;
               boolean reachedGoal = false;
               if (Core.hasBonus(session)) {
                  Slot unit = selectedUnit();
                  reachedGoal = session.level == 24 && Core.reachedGoal(session, 10, unit);
               }

               if (reachedGoal) {
                  Brush brush = Core.findLink(getKeyHandler()).brush;
                  applyRoute(8, step);
                  Core.applyMask(12, 0, brush);
               } else {
                  buildInfoPanel(step);
               }

               result = opcodeResult;
            }
            case 15 -> {
               byte opcodeResult = Core.readOpcode(step);
               Core.countdown = 10;
               Core.attachPanel(Core.findLink(getKeyHandler()).panel);
               Meter meter = Core.findLink(getKeyHandler()).meter;
               showMeter(true, meter);
               Core.resetMeter(false, false, meter);
               meter.setInteractive(false);
               Core.setStepActive(true, step);
               result = opcodeResult;
            }
            case 16 -> {
               result = Core.readOpcode(step);
            }
            case 17 -> {
               result = Core.readFlag(step);
            }
            case 18 -> {
               Core.readOpcode(step);
               result = 1;
            }
            case 19 -> {
               byte opcodeResult = Core.readOpcode(step);
               Menu menu = getMenu(Core.findLink(getKeyHandler()));
               Callback callback = Core.makeCallback(Core.loadResource(188439), 79);
               applyCommand((Callback) menu, (Element) callback);
               attachCallback(callback);
               Core.applyLayer(26, 65536, 0, true, getHandler());
               updateTrackView(sessionItem(Core.session), false, menu);
               if (!isNonNegativeTrack(Core.session)) {
                  isNonNegativeLayer(10);
               }

               result = opcodeResult;
            }
            case 20 -> {
               byte opcodeResult = Core.readOpcode(step);
               isNonNegativeLayer(8);
               SessionState session = Core.session;
               TileGrid tileGrid = (TileGrid) childAt(1, Core.findLink(getKeyHandler()).sprite);
               step.waiting = true;
               int tile = Core.currentTile(session);
               if (!session.units[session.current].visited[tile]) {
                  ByteReader reader = Core.loadResource(172053);
                  Palette palette = Core.paletteAt(reader, 113);
                  Palette shadePalette = Core.paletteAt(reader, 114);
                  loadPaletteAt(reader, 115);
                  Core.tint(tile, palette);
                  Core.tint(tile, shadePalette);
                  Core.alignTo(tileGrid.cells[Core.session.current], tileGrid.marker);
                  Core.applyLayer(30, 65536, 0, true, getHandler());
                  Core.setPanelVisible(true, tileGrid.marker);
               }

               result = opcodeResult;
            }
            case 21 -> {
               result = advanceStep(step);
            }
            case 22 -> {
               byte opcodeResult = Core.readOpcode(step);
               SessionState session = Core.session;
               Menu menu = getMenu(Core.findLink(getKeyHandler()));
               updateTrackView(sessionItem(session), true, menu);
               isNonNegativeLayer(11);
               Menu refreshedMenu = getMenu(Core.findLink(getKeyHandler()));
               updateTrackView(sessionItem(session), true, refreshedMenu);
               Core.applyGlobalLayer(39, 65536, false);
               result = opcodeResult;
            }
            case 23 -> {
               byte stepResult = advanceStep(step);
               SessionState session = Core.session;
               StatusBar statusBar = Core.findLink(getKeyHandler()).statusBar;
               int rank = session.rank;
               statusBar.display.value = rank;
               refreshStatus();
               Core.attachPanel(Core.findLink(getKeyHandler()).panel);
               step.waiting = false;
               result = stepResult;
            }
            case 24 -> {
               Core.readOpcode(step);
               SessionState session = Core.session;
               int currentIndex = session.current;
               Slot unit = session.units[currentIndex];
               Grid grid = (Grid) childAt(1, Core.findLink(getKeyHandler()).sprite);
               int unitCount = session.unitCount;
               short node = unit.node;
               int lastOrder = entityLevelOf(node, session) - 1;
               int oldOrder = unit.order;

               // units behind this one on the same node move up by one
               for (int unitIndex = unitCount - 1; unitIndex >= 0; unitIndex--) {
                  Slot other = session.units[unitIndex];
                  if (other.node == node) {
                     int otherOrder = other.order;
                     if (otherOrder > oldOrder) {
                        int newOrder = otherOrder - 1;
                        other.targetOrder = newOrder;
                        other.order = newOrder;
                        moveUnit(other, unitIndex, 2, 750, grid);
                     }
                  }
               }

               unit.targetOrder = lastOrder;
               unit.order = lastOrder;
               moveUnit(unit, currentIndex, 2, 750, grid);
               if (oldOrder != lastOrder) {
                  Core.setStepFlag(false, step);
                  Core.applyGlobalLayer(17, 65536, true);
               }

               result = 0;
            }
            case 25 -> {
               Core.readOpcode(step);
               SessionState session = Core.session;
               session.ended = true;
               session.settings.state = 2;
               result = 1;
            }
            case 26 -> {
               Core.readOpcode(step);
               SessionState session = Core.session;
               Slot unit = session.units[session.current];
               int remaining = Core.randomRange(1, 6 - countFlags(Core.session, unit));
               int tile = 0;

               // pick the n-th tile the unit has not visited yet
               for (int tileIndex = 0; tileIndex < 6; tileIndex++) {
                  if (!unit.visited[tileIndex] && --remaining <= 0) {
                     tile = tileIndex;
                     break;
                  }
               }

               Core.selectTile(tile, session);
               result = 1;
            }
            case 27 -> {
               result = Core.readFlagByte(step);
            }
            case 28 -> {
               byte opcodeResult = Core.readOpcode(step);
               SessionState session = Core.session;
               Lookup lookup = session.lookup;
               Link link = Core.findLink(getKeyHandler());
               Sprite sprite = link.sprite;
               Grid grid = (Grid) childAt(1, sprite);
               Diff diff = (Diff) childAt(0, sprite);
               Meter meter = link.meter;
               Saver saver = sprite.saver;
               setRangeTrack(goalNode(lookup), session, diff, false, saver);
               setRangeTrack((short) 0, session, diff, true, saver);
               Core.setAll((short) 0, false, session, grid);
               Core.setPanelVisible(false, link.meter);
               Core.setPanelVisible(false, meter);
               meter.setInteractive(false);
               Core.attachPanel(link.panel);
               if (Core.hasBonus(session)) {
                  Sequence text = new Sequence(Core.readSequence(Core.loadResource(188439), 126), 1);
                  placeByte(text, 0, new Sequence(Core.session.level + 1, 1));
                  Brush brush = link.brush;
                  brush.duration = 20;
                  Core.setBrushText(text, brush);
                  Core.setPanelVisible(true, brush);
               }

               result = opcodeResult;
            }
            case 29 -> {
               int stayed = 0;
               SessionState session = Core.session;
               SessionState lookupSession = Core.session;
               short node = lookupSession.units[lookupSession.current].node;
               short target = node;
               if (nodeKind(node, lookupFor(lookupSession)) == 3) {
                  Lookup lookup = lookupFor(lookupSession);
                  int kind;
                  if (nodeKind(node, lookup) == 3) {
                     kind = 1;
                  } else {
                     kind = 0;
                  }

                  if (kind == 2) {
                     target = Core.neighbor(node, 0, lookup);
                  } else if (kind == 0) {
                     target = -1;
                  } else {
                     target = Core.neighbor(node, 0, lookup);
                  }
               }

               Slot unit = session.units[session.current];
               if (target != unit.node) {
                  placeUnit(target, target, entityLevelOf(target, session), unit);
               } else {
                  stayed = 1;
               }

               Core.readNext(step);
               result = (byte) stayed;
            }
            default -> {
               Core.readOpcode(step);
               SessionState session = Core.session;
               boolean canContinue = session.pendingMove && Core.canContinue(session.units[session.current].node, session);
               if (canContinue) {
                  session.pendingMove = false;
               }

               int code;
               if (canContinue) {
                  code = 2;
               } else {
                  code = 0;
               }

               step.resultCode = code;
               result = 0;
            }
         }

         entity.done = result == 1;
      }
   }

}
