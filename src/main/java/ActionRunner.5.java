public final class ActionRunner
{
    public boolean active;
    public ByteBuffer title;
    public Widget primaryWidget;
    public Widget secondaryWidget;
    public byte mode;
    public Handler handler;
    public Anchor anchor;
    public Context context;
    public Controller controller;

    // Maps the trimmed, lower-cased "MG_Impl" property to the index of the matching name in the meter.
    public static int implementationIndex(Meter meter) {
        ByteBuffer name = new ByteBuffer(Core.toBuffer(Core.getProperty("MG_Impl")), 1);
        new ByteBuffer(Core.toBuffer(Core.getProperty("MG_Impl")), 1);
        int length = textLength(name.data);
        int start = 0;
        int end = length - 1;
        // skip leading and trailing spaces and tabs
        for (; start < length && (name.data[start] == ' ' || name.data[start] == '\t'); start++) {}
        for (; end > start && (name.data[end] == ' ' || name.data[end] == '\t'); end--) {}
        int trimmedLength = end - start + 1;
        int count = trimmedLength;
        int fullLength = textLength(name.data);
        ByteBuffer trimmed;
        if (start >= fullLength) {
            trimmed = new ByteBuffer(1);
        } else {
            int available = fullLength - start;
            if (trimmedLength < 0 || trimmedLength > available) {
                count = available;
            }
            trimmed = new ByteBuffer(name, start, count, 1);
        }
        Core.copyInto(trimmed, name);
        int lowerLength = textLength(name.data);
        for (int i = 0; i < lowerLength; i++) {
            byte c = name.data[i];
            if (c >= 'A' && c <= 'Z') {
                name.data[i] = (byte) (c - 'A' + 'a');
            }
        }
        if (textEquals(meter.primary, name)) {
            return 0;
        }
        if (textEquals(meter.secondary, name)) {
            return 1;
        }
        if (textEquals(meter.tertiary, name)) {
            return 2;
        }
        if (textEquals(meter.quaternary, name)) {
            return 3;
        }
        return 0;
    }

    public static Element copyElement(Element src) {
        if (src == null) return null;

        Element copy = null;
        if (src instanceof Callback) {
            Callback srcN = (Callback) src;
            Callback dstN;
            if (srcN instanceof Anchor) {
                Anchor srcA = (Anchor) srcN;
                Anchor dstA = new Anchor();
                dstN = dstA;
                Core.setTarget(srcA.target, dstA);
                dstA.direction = (byte) srcA.direction;
                dstA.spacing = srcA.spacing;
            } else {
                dstN = new Callback();
            }

            copy = dstN;
            dstN.layout = srcN.layout;

            applyRange(srcN.scrollX, srcN.scrollY, dstN);

            dstN.alignment = (byte) srcN.alignment;
            int i = Core.countChildren(srcN) - 1;
            while (i >= 0) {
                addChild(dstN, copyElement(lookupSlot(i, srcN)));
                i--;
            }
        } else if (src instanceof Label) {
            Label srcL = (Label) src;
            Label dstL = new Label();
            copy = dstL;

            setStyle(srcL.style, dstL);

            byte idx = srcL.fontIndex;
            if (dstL.fontIndex != idx) {
                dstL.fontIndex = idx;
                markDirty();
            }

            Core.setImage(srcL.image, dstL);

            ByteBuffer prev = srcL.text;
            if (prev != null) {
                prev = new ByteBuffer(prev, 1);
            }

            Core.setText(prev, dstL);
        } else if (src instanceof Icon) {
            Icon srcI = (Icon) src;
            Icon dstI = new Icon();
            copy = dstI;
            Core.setSprite(srcI.sprite, dstI);
        }

        Core.setPos(src.left, src.top, copy);
        replaceRect(src.width, src.height, copy);
        Core.copyFlags(src.flags, copy);
        applyBounds(src.bounds, copy);

        return copy;
    }

    public static int hintIndex(Core core) {
        byte type = core.type;
        if (type != 28) {
            if (type != 8) {
                int hint = 12;
                SessionState session = Core.session;
                if (Core.isTimed(session)) {
                    if (phaseOf(session) == 1) {
                        hint = 9;
                    }
                } else {
                    SessionState current = Core.session;
                    if (Core.categoryOf(current.slots[current.activeSlot].target) == 1) {
                        hint = 1;
                    }
                }
                return hint;
            }
            int hint = 12;
            int phase = phaseOf(Core.session);
            if (phase == 4) {
                hint = 3;
            } else if (phase == 6) {
                hint = 4;
            } else if (phase == 9) {
                hint = 7;
            } else if (phase == 3) {
                hint = 5;
            } else if (phase == 8) {
                hint = 6;
            }
            return hint;
        }
        SessionState session = Core.session;
        int hint = 12;
        if (Core.isComplete(session)) {
            hint = 0;
        } else {
            Slot slot = currentSlot();
            TileMap map = tileMapOf(Core.session);
            boolean flagged = (slot.flags & 4) != 0;
            if (!flagged) {
                hint = 2;
            } else {
                boolean found = false;
                for (short cell = (short) (Core.cellCount(map) - 1); cell >= 0; cell--) {
                    int cellType = Core.cellType(cell, map);
                    if (cellType == 7 || cellType == 8) {
                        found = true;
                    }
                }
                if (found) {
                    hint = 8;
                }
            }
        }
        return hint;
    }

    public static void layoutGrid(Board3 parent) {
        SessionState session = Core.session;

        int layoutMode = session.layoutMode;
        int rows = Core.session.slotCount;

        // ---- upper cells (66 .. 66+rows-1) ----
        for (int r = rows - 1; r >= 0; --r) {
            Cell top = parent.topCells[r];

            // attach to parent
            addChild((Callback) parent, (Element) top);

            if (layoutMode == 0) {
                top.offsetX = -0x0e;
                top.offsetY = -0x16;
            }

            Core.placeCell(66 + r, top);
            Core.setCellState(0, top);
        }

        // ---- lower cells (62 .. 62+rows-1), one per slot ----
        for (int r = rows - 1; r >= 0; --r) {
            Slot item = session.slots[r];
            Cell row  = parent.bottomCells[r];

            // attach row to parent
            addChild((Callback) parent, (Element) row);
            row.index = r;                               // store row id

            Core.placeCell(62 + r, row);

            Core.setCellState(1 + item.level, row);

            if (layoutMode == 0) {
                row.offsetX = -0x0e;
                row.offsetY = -0x16;

                // find button 116+r inside resource 172053
                Element special = (Element) Core.lookupCell(Core.resolveId(172053), 116 + r);
                addChild((Callback) row, special);

                buildPalette(item, row);
            }

            startSlotAnimation(session.slots[r], r, 2, 750, parent);
        }
    }

    // Lays out the bag: a centered container with the current item, two arrows beside it
    // and a full-size panel; then places every item in a row inside the container.
    public static void layoutButtons(Bag bag, int opacity, byte lineSpacing) {
        // --- lookups ---
        Callback container  = (Callback) lookupSlot(0, (Callback) bag);
        Callback panel2     = (Callback) lookupSlot(1, (Callback) bag);
        Element text = lookupItem(0, bag);

        Anchor upArrow    = (Anchor) lookupSlot(0, panel2);
        Anchor downArrow  = (Anchor) lookupSlot(1, panel2);

        if (lineSpacing != 0) { upArrow.spacing = lineSpacing; downArrow.spacing = lineSpacing; }

        // --- geometry setup ---
        short bagWidth  = bag.width;
        short bagHeight = bag.height;

        short textWidth  = text.width;
        short textHeight = text.height;
        short textRow    = text.top;                       // text top y
        short arrowWidth = upArrow.width;

        int arrowTopY    = (textHeight - upArrow.height) / 2 + textRow;
        int startX       = (bagWidth - textWidth) / 2;      // center text horizontally

        Core.setPos((short) startX, (short) 0, container);
        replaceRect(textWidth, textHeight, (Element) container);

        bag.nextArrow = downArrow;
        bag.prevArrow = upArrow;
        bag.viewport = container;

        replaceRect(bagWidth, bagHeight, (Element) panel2);
        Core.setPos((short) 0, (short) 0, panel2);

        Core.setPos((short) (startX - arrowWidth), (short) arrowTopY, upArrow);
        Core.setPos((short) (startX + textWidth), (short) arrowTopY, downArrow);

        int itemCount = bag.itemCount;
        int currentX = 0;

        for (int i = 0; i < itemCount; i++) {
            Anchor item = lookupItem(i, bag);
            addChild(container, (Element) item);

            Core.setPos((short) currentX, textRow, item);
            currentX += textWidth;

            // center the arrows vertically on the item's label, if it has one
            if (lookupSlot(0, item) instanceof Label) {
                Element inner = (Label) lookupSlot(0, item);
                Core.setPos(upArrow.left, (short) (inner.top + (inner.height - upArrow.height) / 2), upArrow);
                Core.setPos(downArrow.left, (short) (inner.top + (inner.height - downArrow.height) / 2), downArrow);
            }
        }

        layoutSelf(bag);
        Core.refreshBag(opacity, false, false, true, bag);
    }

    // Replaces the first "%X" token (X = 'Z' - index) in buf with value.
    public static boolean replaceFormatToken(ByteBuffer buf, int index, ByteBuffer value) {
        int pos = 0;
        byte marker = (byte) ('Z' - index);

        while (true) {
            // find the next '%'
            int length = textLength(buf.data);
            while (true) {
                if (pos >= length) {
                    pos = -1;
                    break;
                }
                if (buf.data[pos] == '%') {
                    break;
                }
                pos++;
            }
            if (pos == -1) return false;           // no token found

            if (buf.data[pos + 1] == marker) {
                // insert 'value' at pos, replacing the "%X" (2 chars)
                int litLen = textLength(value.data);
                if (litLen < 2) {
                    // case A: copy value, then remove the extra 2-litLen
                    for (int i = 0; i < litLen; i++) {
                        buf.data[pos + i] = value.data[i];
                    }
                    Core.shiftBytes(pos + litLen, 2 - litLen, buf);
                } else {
                    // case B: replace first 2, insert the rest
                    for (int i = 0; i < 2; i++) {
                        buf.data[pos + i] = value.data[i];
                    }
                    for (int i = 2; i < litLen; i++) {
                        insertByte(pos + i, value.data[i], buf);
                    }
                }
                return true;
            } else {
                pos++;
            }
        }
    }

    private static int measureText(ByteBuffer buf, int pos, int count, boolean longVariant, Context ctx) {
        if (count == 0) return 0;
        Font f = ctx.font;
        Grid sheet = ctx.glyphs;
        int x = 0;
        int n = (count >= 0) ? count : (textLength(buf.data) - pos);
        if (n <= 0) return 0;
        boolean first = true;

        // Trim trailing 0xFF bytes, newlines and characters without a glyph.
        while (n > 0) {
            byte b = buf.data[pos + n - 1];
            if (b == -1 || b == '\n' || lookupByteIndex(b, (Metrics) f) == 0xFF) {
                n--;
            } else break;
        }

        int i = pos;
        byte cur = buf.data[i++];

        while (n-- > 1) {
            byte nxt = buf.data[i++];
            x += lookupValue(sheet, cur, first, false, longVariant, (Metrics) f);

            if (((Metrics) f).header[0] > 3) {
                short k1 = (short) Core.lookupKern(cur, false, (Metrics) f);
                short k2 = (short) Core.lookupKern(nxt, n == 1, (Metrics) f);
                int idx = findIndex(k1, k2, (Metrics) f);
                if (idx != -1) x += ((Metrics) f).kerningPairs[idx].adjust;
            }
            cur = nxt;
            first = false;
        }

        // final glyph
        x += lookupValue(sheet, cur, first, true, longVariant, (Metrics) f);
        return x;
    }

    // Rebuilds a chunked image stream from the resource and decodes it into the image.
    private static void readImage(Resource in, ImageData image) {
        int dataLength = Core.readInt(in);
        int imageDataLength = dataLength;
        short paletteSize = readShort(in);
        short alphaSize = readShort(in);
        boolean keepBytes = readByte(in) != 0;
        int size = 33;
        int paletteChunk = paletteSize * 3;
        if (paletteSize > 0) {
            paletteChunk += 12;
            size = 33 + paletteChunk;
        }
        if (alphaSize > 0) {
            size += alphaSize + 12;
            imageDataLength = dataLength - (alphaSize + 4);
        }
        byte[] bytes = new byte[size + (4 + imageDataLength - 21 + 10 + 4)];
        int pos = Core.readBytes(in, 17, bytes, Core.putTag("", bytes, 0)) + paletteChunk;
        if (alphaSize > 0) {
            bytes[pos++] = 0;
            bytes[pos++] = 0;
            bytes[pos++] = (byte) (alphaSize >>> 8);
            bytes[pos++] = (byte) (alphaSize & 0xff);
            pos = Core.readBytes(in, alphaSize + 4, bytes, Core.putTag("", bytes, pos));
        }
        Core.putTag("", bytes, Core.readBytes(in, imageDataLength - 21, bytes, Core.putTag("", bytes, Core.readBytes(in, 4, bytes, pos))));
        buildImage(bytes, (byte[]) readValue((byte) 3, false, false, in), image);
        if (!keepBytes) {
            bytes = null;
        }
        image.rawBytes = bytes;
    }

    public static void drawGlyphs(Image2 sheet, ByteBuffer buf, short x, short y,
                                  int pos, int count, Context ctx) {
        Font f = ctx.font;
        Grid glyphs = ctx.glyphs;
        if (count == 0) return;
        int n = (count >= 0) ? count : (textLength(buf.data) - pos);
        int p = pos;
        boolean first = true;

        if (((Metrics) f).header[0] <= 3) {
            // Simple path: draw each char without pair adjustment
            while (true) {
                byte cur = buf.data[p++];
                boolean lastOfRun = (n == 1);
                byte adv = Core.lookupKern(cur, lastOfRun, (Metrics) f);
                if (adv != 0) {
                    int idx = lookupByteIndex(adv, (Metrics) f);
                    if (idx != 0xFF) {
                        x = Core.drawGlyph(glyphs, sheet, idx, x, y, first, (Metrics) f);
                        first = false;
                    }
                }
                n--;
                if (n == 0) break;
            }
            return;
        }

        // Pair kerning path
        // First char establishes previous adv.
        byte cur0 = buf.data[p++];
        boolean lastTwo = (n == 1);
        byte adv = Core.lookupKern(cur0, lastTwo, (Metrics) f);
        // Loop through the rest
        while (n-- > 1) {
            byte prevAdv = adv;
            byte cur = buf.data[p++];
            boolean last = (n == 1);
            adv = Core.lookupKern(cur, last, (Metrics) f);
            if (prevAdv != 0) {
                int idx0 = lookupByteIndex(prevAdv, (Metrics) f);
                if (idx0 != 0xFF) {
                    // Draw left glyph and advance
                    x = Core.drawGlyph(glyphs, sheet, idx0, x, y, first, (Metrics) f);
                    first = false;
                    // Optional inter-glyph adjust from pair table
                    short k1 = (short) prevAdv;
                    short k2 = (short) adv;
                    int pi = findIndex(k1, k2, (Metrics) f);
                    if (pi != -1) x += ((Metrics) f).kerningPairs[pi].adjust;
                }
            }
        }
        // Draw last glyph
        if (adv != 0) {
            int idx1 = lookupByteIndex(adv, (Metrics) f);
            if (idx1 != 0xFF) {
                Core.drawGlyph(glyphs, sheet, idx1, x, y, first, (Metrics) f);
            }
        }
    }

    // Scrolls the viewport along the selection's axis (vertical when sel.vertical is set).
    // If the items fit and centerWhenFits is set, they are centered in the viewport;
    // otherwise the viewport is aligned to the first item.
    public static void adjustSelection(Selection sel) {
        if (sel.itemCount > 0) {
            // first/last items
            Element first = Core.firstOf(sel);
            Element last = Core.lastOf(sel);
            Callback dest = sel.viewport;

            // --- compute overflow vs destination size ---
            boolean overflows;
            if (sel.vertical) {
                // vertical: distance from first.top to last.bottom - 1
                short end = (short) (last.top + last.height - 1);
                overflows = (end - first.top) > dest.height;
            } else {
                // horizontal: distance from first.left to last.right - 1
                short end = (short) (last.left + last.width - 1);
                overflows = (end - first.left) > dest.width;
            }

            // --- current scroll offsets of dest ---
            short destX = dest.scrollX;
            short destY = dest.scrollY;

            if (sel.centerWhenFits && !overflows) {
                // center the items inside the dest
                if (sel.vertical) {
                    short end = (short) (last.top + last.height - 1);
                    destY = (short) (-((dest.height + first.top) - end) / 2);
                } else {
                    short end = (short) (last.left + last.width - 1);
                    destX = (short) (-((dest.width + first.left) - end) / 2);
                }
            } else {
                // align to the first item's edge
                if (sel.vertical) destY = first.top;
                else destX = first.left;
            }

            // --- apply view scroll offsets ---
            applyRange(destX, destY, dest);
        }

        Core.finishSelection(sel);

        sel.refresh();
    }

    // Whether the session may advance from its current state.
    public static boolean canAdvance(SessionState session) {
        if (session.mode != 1) {
            Slot s = session.slots[session.activeSlot];
            boolean hasAll   = (countItems(session.items) == s.target);
            boolean noTimer  = (s.remaining <= 0);
            boolean badTimer = (session.strict && s.remaining == 0);

            return session.state == 1 && hasAll && noTimer && !badTimer;
        } else {
            return session.state == 1 && Core.isFinished(session);
        }
    }

    public static void showRecord(Slot slot, Menu menu) {
        Resource res = Core.resolveId(188439);
        short recorded = recordValue(slot.stats.records);
        int index = Core.session.selectedIndex;
        int limit = limitFor(index);
        short value = 1;
        if (recorded > 1) {
            value = recorded;
        }
        short shown = value;
        int level = 0;
        int threshold;
        // pick the first threshold above the value, at most level 2
        while (true) {
            threshold = Core.thresholdAt(level, limit);
            if (shown < threshold || level == 2) {
                break;
            }
            level++;
        }
        Label iconLabel = Core.findLabel(res, 74);
        Core.setImage(Core.loadImage(res, 75 + level), iconLabel);
        Label valueLabel = Core.findLabel(res, 72);
        Label placeholderLabel = Core.findLabel(res, 73);
        boolean reached = Core.compareRecord(currentSlot().stats.marks[index], limit) != 0;
        ByteBuffer text;
        if (reached) {
            text = new ByteBuffer(threshold, 1);
        } else {
            text = Core.recordText(index, currentSlot().stats);
        }
        Core.setText(text, valueLabel);
        Core.setVisible(!reached, (Element) placeholderLabel);
        Core.setVisible(reached, (Element) iconLabel);
    }

    // Neighbouring cell of 'cell' in the given direction; layout 3 is a ring grid of 42 sectors.
    public static short neighbor(short cell, int direction, TileMap map) {
        short result;
        if (map.layout != 3) {
            result = Core.cellAt(neighborIndex(cell, direction, map), map);
        } else if (cell == 0) {
            result = (short) (direction * 5 + 1);
        } else {
            int zone = Core.zoneOf(cell);
            int ring = ringOf(cell);
            int sector = sectorOf(cell);
            if (zone == 1) {
                if (direction == 0) {
                    int next = (sector + 1) % 42;
                    if (next < 0) {
                        next += 42;
                    }
                    sector = next;
                } else if (direction == 1) {
                    int next = (sector - 1) % 42;
                    if (next < 0) {
                        next += 42;
                    }
                    sector = next;
                } else {
                    ring--;
                }
            } else if (zone != 2 && (zone != 0 || ring != 6)) {
                if (direction == 0) {
                    ring++;
                } else if (ring == 1) {
                    ring = 0;
                    sector = 0;
                } else {
                    ring--;
                }
            } else if (direction == 0) {
                int next = (sector + 1) % 42;
                if (next < 0) {
                    next += 42;
                }
                sector = next;
            } else {
                int next = (sector - 1) % 42;
                if (next < 0) {
                    next += 42;
                }
                sector = next;
            }
            short next;
            if (ring < 6) {
                next = (short) (sector / 7 * 5 + ring);
            } else {
                next = (short) (31 + sector);
            }
            result = next;
        }
        return result;
    }

    public static boolean drawTile(short cell, int minRow, int maxRow, TileMap map, Image2 target, Tileset tileset) {
        int row = Core.rowOf(cell, map);
        int column = columnOf(cell, map);
        if (row <= maxRow && row >= minRow) {
            int kind = kindOf(cell, map);
            int tile;
            if (kind != 0 && kind != 1) {
                boolean alternate = Core.isAlternate(kind);
                int variant = variantOf(cell, map);
                if (variant == 8) {
                    variant = map.secondVariant;
                } else if (variant == 7) {
                    variant = map.firstVariant;
                } else if (alternate && variant == 6) {
                    variant = cell % 6;
                }
                int base = 1 + variant;
                tile = base;
                if (alternate) {
                    tile = base + 8 - 1;
                }
            } else {
                tile = 0;
            }
            // screen position packed as (x << 16) | y
            int packed = screenPosition(row, column, kind);
            short x = (short) (packed >> 16);
            short y = (short) (packed & 0xffff);
            if (tile != 30) {
                if (isHighlighted(cell, tileset)) {
                    tile += 14;
                }
                Image2 source = tileset.tiles[tile];
                Core.drawRegion(source, x, y, (short) 0, (short) 0, source.width, source.height, target);
            }
            return true;
        }
        return false;
    }

    // Depth-limited search for the cheapest path cost from 'cell', not stepping back to 'previous'.
    private static int searchBestCost(TileMap map, short cell, short previous, int depth, int cost, Slot slot) {
        boolean stop = false;
        boolean active = slot.remaining > 0;
        boolean locked = Core.isLocked(cell, map);
        boolean start = cell == 0;
        if (!active) {
            if (start) {
                stop = true;
            }
        } else if (locked) {
            if (start) {
                stop = true;
            } else {
                int key = keyIndex(variantOf(cell, map), map);
                stop = !slot.unlocked[key];
            }
        }
        if (stop) {
            return cost;
        }
        int stepCost;
        if (Core.zoneOf(cell) == 2) {
            stepCost = 20;
        } else {
            stepCost = 100;
        }
        int total = cost + stepCost;
        int best = 66666;
        if (depth > 0) {
            for (int i = Core.neighborCount(cell, map) - 1; i >= 0; i--) {
                short next = neighbor(cell, i, map);
                if (next != previous) {
                    int candidate = searchBestCost(map, next, cell, depth - 1, total, slot);
                    if (candidate < best) {
                        best = candidate;
                    }
                }
            }
        }
        return best;
    }

    // Moves the cursor to its home position, animated when requested and the session is idle.
    public static void updatePointer(boolean animate, Animation animation) {
        short targetX = (short) (Core.viewX + 120);
        short targetY = (short) (Core.viewY + 153);
        int currentX = Core.cursorX;
        int currentY = Core.cursorY;
        int dx = targetX - currentX;
        int dy = targetY - currentY;
        int absX = dx;
        if (dx < 0) {
            absX = -dx;
        }
        if (absX < 3) {
            int absY = dy;
            if (dy < 0) {
                absY = -dy;
            }
            if (absY < 3) {
                return;
            }
        }
        if (!Core.session.busy && animate) {
            Core.cursorStartX = currentX;
            Core.cursorStartY = currentY;
            int distance = intSqrt(dx * dx + dy * dy);
            int overflow = 0;
            int near = distance;
            if (distance > 625) {
                near = 625;
                overflow = distance - 625;
            }
            Core.travelTime = Core.travelLeft = overflow * 80 / 50;
            Core.settleTime = Core.settleLeft = intSqrt(near) * 80;
            Core.game.screen.animator.play(animation);
            return;
        }
        Core.cursorX = targetX;
        Core.cursorY = targetY;
        Core.invalidate(Core.cursor);
    }
}
