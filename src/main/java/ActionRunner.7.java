import java.io.IOException;
import javax.microedition.media.Player;

public final class ActionRunner {
    public boolean enabled;
    public ByteBuffer buffer;
    public Archive primary;
    public Archive secondary;
    public Path path;
    public Sprite sprite;
    public Anchor anchor;
    public Choice choiceI;
    public ByteBuffer cacheJ;
    public Stage stage;

    public ActionRunner(int id) {
        switch (id) {
        case 0:
            Core.state = 2;
            break;

        case 1:
            Core.current = null;
            break;

        case 4:
            choiceI = Core.registry().choices[0];
            enabled = true;
            Chunk2 chunk2 = Core.chunk();
            if (!chunk2.ready) {
                chunk2.ready = true;
            }
            break;

        case 7:
            buffer = new ByteBuffer(3);
            cacheJ = new ByteBuffer(3);
            break;

        case 10:
            ByteBuffer byteBuffer1 = new ByteBuffer(1);

            ByteBuffer name = new ByteBuffer(concat(Core.bytes("a"), byteBuffer1), 1);

            primary = new Archive(concat(new ByteBuffer(1, 1), name), channels(), 4, 1);
            secondary = new Archive(concat(new ByteBuffer(2, 1), name), channels(), 4, 1);
            break;
        }
    }

    public static void readFrameBounds(final ByteReader byteReader, final Element element) {
        element.x = readVarShort(byteReader);
        element.y = readVarShort(byteReader);
        element.width = readVarShort(byteReader);
        element.height = readVarShort(byteReader);
        element.visible = (readByte(byteReader) & 1) != 0;
    }

    public byte mode;

    /**
     * Returns the summed scores as a percentage of the stat total, or 0 when that total is 0.
     */
    public static short weightedPercent(final Counter counter) {
        short actualTotal = sumStats(counter);
        short weightedSum = 0;

        for (int i = 0; i < 6; i++) {
            weightedSum += counter.scores[i];
        }

        short referenceValue = 0;
        if (actualTotal != 0) {
            referenceValue = (short) ((weightedSum * 100) / actualTotal);
        }

        return referenceValue;
    }

    public static boolean sameBytes(final ByteBuffer a, final ByteBuffer b) {
        final int bLen = lengthOf(b.data);

        if (lengthOf(a.data) != bLen) {
            return false;
        }

        final byte[] aArr = a.data;
        for (int i = 0; i < bLen; i++) {
            if (b.data[i] != aArr[i]) {
                return false;
            }
        }

        return true;
    }

    /**
     * Reads three unsigned bytes into dest.
     */
    private static void readThreeBytes(final ByteReader byteReader, final short[] dest) {
        dest[0] = (short) (readByte(byteReader) & 255);
        dest[1] = (short) (readByte(byteReader) & 255);
        dest[2] = (short) (readByte(byteReader) & 255);
    }

    public static void assignPalettes(final Selection selection, final int i) {
        ByteReader byteReader = Core.openReader(122895);
        Callback callback = selection.callback;
        Anchor anchor = selection.anchor;
        Palette palette = (Palette) elementAt(0, callback);
        Palette palette3 = (Palette) elementAt(0, anchor);
        int base = 18;
        if (callback.kind == -7) {
            base = 24;
        }
        Grid grid = (Grid) loadObject(base + i, byteReader);
        palette.grid = grid;

        Core.setFrame(palette.frame, palette);
        palette3.grid = grid;
        Core.setFrame(palette3.frame, palette3);
    }

    public static void fillSlots(final ByteReader byteReader, final int i, final int i2, final int i3, final Hud hud) {
        byteReader.index = i2;
        for (int i4 = i, i5 = i + i3 - 1; i4 <= i5; ++i4) {
            Tile[] tiles = Core.tiles;
            final Buffer slotBuffer = readBuffer(byteReader, -1);
            final int value = (Integer) loadObject(-1, byteReader);
            Tile tile = new Tile();
            tile.buffer = slotBuffer;
            tile.value = value;
            tile.locked = false;
            tiles[i4] = tile;
        }

    }

    private static void updateTrack(final Menu menu) {
        SessionState state = Core.current;

        if (Core.hasTrack(currentMapFrame(Core.current))
                && !canLand(state)) {
            setFlags(currentMapFrame(state), true, menu);
        }
    }

    private static void setFlags(final int kind, final boolean shown, final Menu menu) {
        ByteReader selectTbl = Core.openReader(188439);
        int frame = 0;
        if (kind == 4) {
            frame = 1;
        } else if (kind == 6) {
            frame = 2;
        } else if (kind == 8) {
            frame = 3;
        } else if (kind == 9) {
            frame = 4;
        } else if (kind == 3) {
            frame = 0;
        }

        Palette data = Core.loadPalette(selectTbl, 113);
        Core.setFrame(frame, data);
        Core.setVisible(shown, data);
        Palette data2 = Core.loadPalette(selectTbl, 112);
        if (shown) {
            Core.setFrame(3, data2);
        }

        Core.setVisible(shown, data2);
    }

    public static void setPlayerLoop(final boolean loop, final Score score) {
        synchronized (Core.registry()) {
            score.looping = loop;

            if (score.ticker != null && score.ticker.media != null) {
                Player media = score.ticker.media;
                media.setLoopCount(loop ? -1 : 1);
            }
        }
    }

    public static void stopScore(final Score score) {
        final Ticker player = score.ticker;

        if ((player != null) && (player.media != null)) {
            stopPlayer(score);

            try {
                synchronized (Core.registry()) {
                    score.playing = false;
                    player.media.setMediaTime(0L);
                }
            } catch (final Throwable throwable) {
            }
        }
    }

    public static void loadTable(final Table table) {
        final short[] data = (short[]) loadObject(20 + Core.randomInt(0, 5), table.reader);
        final Callback callback = Core.loadCallback(Core.openReader(147474), 18);
        final Callback callback2 = Core.loadCallback(Core.openReader(147474), 19);
        short count = Core.countOf(callback);

        for (int i = 0; i < count; i++) {
            if (elementAt(i, callback) instanceof Icon) {
                Core.applyPalette(data, (Icon) elementAt(i, callback));
            }
        }

        int pick = Core.randomInt(0, 5);
        Core.moveCallback((short) Core.offsetX[pick], (short) Core.offsetY[pick], callback);
        Core.moveCallback((short) Core.offsetX[pick], (short) Core.offsetY[pick], callback2);
    }

    public static int currentPoints() {
        SessionState state = Core.current;

        return Core.scaled(getCapacity(state.actors[state.activeIndex].path.length), state.bonus);
    }

    public static void refreshDisplay(final Entity entity) {
        applyEntity(entity);
        Link link = Core.linkFor(getKeyHandler());
        Group group = link.group;
        SessionState state = Core.current;
        Saver saver = group.saver;
        Core.applySession(state, (Diff) (Callback) elementAt(0, group), false, saver);
        link.panel.setActive(true);
    }

    public static void releaseSlot(final int i) {
        final Tile tile = Core.tiles[i];

        int value = 0;

        if (bufferState(tile.buffer) < 0) {
            value = 1;
        }

        Buffer slotBuffer = tile.buffer;

        if (value == 0) {
            slotBuffer.value = tile.value;
        } else {
            slotBuffer.value = 0;
        }

        int position = slotBuffer.value;
        slotBuffer.seek(position, 0);
        invalidate(i);
    }

    public static void applyDiffRect(short index, Diff diff, Saver saver) {
        final int origin = diff.originOf(index);
        final short x = (short) (origin >> 16);
        final short y = (short) (origin & 0xFFFF);
        final int extent = diff.extentOf(index);
        final short width = (short) (extent >> 16);
        final short height = (short) (extent & 0xFFFF);

        applyRect(x, y, width, height, saver);
    }

    public static void applyLayer(int i, final Button button) {
        byte layer = button.style;
        if (layer != 1) {
            if (layer != 2) {
                Core.setButtonIcon(i, button);

                if (i < 6) {
                    Core.setButtonChoice(loadScreen(i), button);
                }
            } else {
                Core.setButtonIcon(i, button);
                if (i < 6) {
                    Core.setButtonChoice(loadScreen(i), button);
                }

                applyIcon(button.badge, i);
            }
        } else {
            Core.setButtonIcon(i, button);
        }
    }

    public static void setOffsets(short dx, short dy, short width, short height, final Image2 image) {
        image.x = (short) (image.originX + dx);
        image.y = (short) (image.originY + dy);
        image.width = width;
        image.height = height;
    }

    private static void clearFlags(final SessionState state) {
        Core.resetSession(state);
        state.phase = 6;
        state.moving = false;
        state.attacking = false;
        state.cursor.mode = 3;
    }

    public static byte readByte(final ByteReader byteReader) {
        final Archive archive = byteReader.archive;
        if (archive.position >= archive.length) {
            closeArchive(archive);
            ++archive.part;
            Core.openPart(archive.part, archive);
        }
        final byte[] single = archive.single;
        // read failures are ignored
        try {
            while (true) {
                int read = archive.stream.read(single, 0, 1);
                if (read >= 1) {
                    break;
                }
                if (read < 0) {
                    throw new IOException();
                }
            }
        } catch (Exception e) {
        }
        ++archive.position;
        return single[0];
    }

    public static int readFully(final byte[] array, final int offset, final int count, final Archive archive) {
        int remaining = count;
        final int end = offset + count;
        do {
            int chunk;
            final int available = chunk = archive.length - archive.position;
            if (available <= 0) {
                closeArchive(archive);
                ++archive.part;
                Core.openPart(archive.part, archive);
                chunk = archive.length;
            }

            if (remaining < chunk) {
                chunk = remaining;
            }
            try {
                int done = 0;
                while (true) {
                    done += archive.stream.read(array, end - remaining + done, chunk - done);
                    if (done == chunk) {
                        break;
                    }
                    if (done < 0) {
                        throw new IOException();
                    }
                }
            } catch (Exception ex) {
            }
            archive.position += chunk;
        } while ((remaining -= chunk) > 0);
        return count;
    }

    /**
     * Reads a variable-length value of up to three bytes; the low bit of each byte marks that another follows.
     */
    public static short readVarShort(final ByteReader byteReader) {
        final byte byte1 = readByte(byteReader);
        int value = byte1 >> 1;
        if ((byte1 & 0x1) != 0x0) {
            final byte byte2 = readByte(byteReader);
            value = (((byte2 << 6 & 0xFFFFFF80) | (value & 0x7F)));
            if ((byte2 & 0x1) != 0x0) {
                value = (((readByte(byteReader) << 13 & 0xFFFFC000) | (value & 0x3FFF)));
            }
        }
        return (short) value;
    }

    public static void finishJob(Job job) {
        if (job.pending) {
            ActionRunner runner = Core.game.runner;
            if (Core.state == 0) {
                job.step = advanceJob(job.step, runner);
            }
            job.pending = false;
        }
        job.elapsed = 0;
        Core.engine.display.queue.remove(job.handle);
    }

    public static boolean handleEntityAction(int action, Entity entity) {
        if (entity.type != 2) {
            return performAction(action, entity);
        }
        if (action == 4) {
            SessionState state = Core.current;
            if (isActive(state.actors[state.activeIndex]) && isReady(Core.forEntity(entity))) {
                state.pending = true;
            }
        }
        return performAction(action, entity);
    }

    /**
     * Picks the slot with the lowest (or highest) score-to-total ratio; a random slot when no slot has a total.
     */
    private static int pickExtremeIndex(boolean lowest, Counter counter) {
        int best = Core.randomRange((short) 0, (short) 5);
        int bestRatio;
        if (lowest) {
            bestRatio = 1000;
        } else {
            bestRatio = 0;
        }
        for (int i = 5; i >= 0; i--) {
            short total = counter.totals[i];
            short score = counter.scores[i];
            if (total > 0) {
                int ratio = score * 1000 / total;
                if (lowest && ratio <= bestRatio || !lowest && ratio >= bestRatio) {
                    best = i;
                    bestRatio = ratio;
                }
            }
        }
        return best;
    }

    public static int entityLimit(Entity entity) {
        if (entity.type != 0) {
            int limit = 2;
            if (Core.current.extended) {
                limit = 12;
            }
            return limit;
        }
        SessionState state = Core.current;
        int limit = 2;
        if (state.extended) {
            limit = 12;
        }
        return limit;
    }

    public static void setWidgetExpanded(boolean expanded, Widget widget) {
        Button button = widget.button;
        int param;
        if (expanded) {
            param = 6;
        } else {
            param = 12;
        }
        Core.setButtonParam(2, (short) param, button);
        boolean positive = button.offset > 0;
        if (positive != expanded) {
            button.offset = (short) -button.offset;
        }
        Core.setVisible(expanded, button.label);
        Core.setVisible(expanded, (Element) button.glyph);
    }

    public static int resolveKind(int kind, Profile profile) {
        if (profile.type != 2) {
            int resolved = kind;
            if (kind == 6) {
                resolved = Core.randomRange((short) 0, (short) 5);
            }
            return resolved;
        }
        int resolved;
        if (kind == 7) {
            resolved = profile.primary;
        } else if (kind == 8) {
            resolved = profile.secondary;
        } else {
            resolved = kind;
            if (kind == 6) {
                resolved = Core.randomRange((short) 0, (short) 5);
            }
        }
        return resolved;
    }

    public static void sendCommand(int value, Command command) {
        int code = command.code;
        Core.game.status.changed = true;
        handlerFor(Core.game.mode).handle(code, value);
        if (code == 15) {
            command.done = true;
        }
    }

    /**
     * Core.scrollAxis returns the new position in the high 16 bits and its fraction in the low 16 bits.
     */
    public static void scrollViewport(short x, short y, short width, short height, Viewport viewport) {
        int horizontal = Core.scrollAxis(Core.scrollX, Core.scrollXFraction, x, width, Core.viewWidth, viewport);
        int vertical = Core.scrollAxis(Core.scrollY, Core.scrollYFraction, y, height, Core.viewHeight, viewport);
        Core.scrollX = (short) (horizontal >> 16);
        Core.scrollY = (short) (vertical >> 16);
        Core.scrollXFraction = (short) (horizontal & 0xffff);
        Core.scrollYFraction = (short) (vertical & 0xffff);
    }

    public static void updateAnchorFrame(Anchor anchor, boolean force) {
        Palette palette = (Palette) elementAt(0, anchor);
        int row = palette.frame / 3;
        if (anchor.enabled && (force || anchor.focused)) {
            if (anchor.pressed) {
                Core.setFrame(row * 3 + 1, palette);
                return;
            }
            Core.setFrame(row * 3 + 0, palette);
            return;
        }
        Core.setFrame(row * 3 + 2, palette);
    }

    public static void showActorFlags(Actor actor, Side side) {
        for (int i = 5; i >= 0; i--) {
            Core.setVisible(actor.flags[i], readEntry(Core.openReader(172053), 120 + side.index * 6 + i));
        }
    }

    public static void updateGauge(int value, Gauge gauge) {
        int target = Core.gaugeTarget(gauge.target, value, gauge);
        Stage stage = stageAt(target);
        int loaded;
        if (stage != null && isLoaded(stage)) {
            loaded = 1;
        } else {
            loaded = 0;
        }
        if (loaded == 0) {
            gauge.label = Core.labelFor(target);
        }
    }

    public static void applyCurrentActor(boolean flag, Layout layout) {
        SessionState state = Core.current;
        Core.placeKind(state.actors[state.activeIndex].state, flag, state, layout);
    }

    /**
     * Reads one row of pixels; with one byte per pixel, two pixels are packed per short, high byte first.
     */
    public static void readPixels(int index, int[] pixels, int offset, short[] image) {
        short header = image[0];
        short bytesPerPixel = image[2];
        short width = image[1];
        int dataStart = 7 + header;
        int pos = Core.pixelOffset(index, image) * bytesPerPixel * width;
        if (bytesPerPixel > 1) {
            pos = (pos >> 1) + dataStart;
        }
        for (int i = 0; i < width; i++) {
            short pixel;
            if (bytesPerPixel == 2) {
                pixel = image[pos];
            } else {
                pixel = (byte) (image[dataStart + (pos >> 1)] >> ((~pos & 1) << 3));
            }
            pos++;
            pixels[i + offset] = pixel;
        }
    }

    public static void resetView(Core core) {
        Hud hud = currentHud();
        invalidate(29);
        Core.showHud(29, hud);
        Diff diff = (Diff) (Callback) elementAt(0, Core.linkFor(getKeyHandler()).group);
        Core.setVisible(false, diff);
        applyDiff(diff);
    }

    public static int countActorsOfKind(short kind, SessionState state) {
        int count = 0;
        for (int i = state.actorCount - 1; i >= 0; i--) {
            if (state.actors[i].state == kind) {
                count++;
            }
        }
        return count;
    }

    public static void shiftElements(Callback callback, int axis, short amount) {
        short dx = 0;
        short dy = 0;
        if (axis == 0) {
            dx = amount;
        } else {
            dy = amount;
        }
        for (int i = Core.countOf(callback) - 1; i >= 0; i--) {
            Element element = elementAt(i, callback);
            Core.setPosition((short) (element.x + dx), (short) (element.y + dy), element);
        }
    }

    public static short[] frameBounds(Frame frame) {
        int[] coords = frame.coords;
        if (frame.offset != 0) {
            return packRect((short) (coords[0] + coords[4]), (short) (coords[1] + coords[5]), (short) (coords[2] + coords[6]), (short) (coords[3] + coords[7]));
        }
        return packRect((short) coords[0], (short) coords[1], (short) coords[2], (short) coords[3]);
    }

    public static void setTabSelected(boolean selected, Tab tab) {
        Core.setVisible(selected, tab.marker);
        Choice choice;
        Grid grid;
        if (selected) {
            choice = tab.activeChoice;
            grid = tab.activeGrid;
        } else {
            choice = tab.idleChoice;
            grid = tab.idleGrid;
        }
        attachChoice(choice, tab.slot);
        tab.body.background = grid;
        repaintAll();
        Palette icon = tab.icon;
        Core.setVisible(!selected, icon);
        Core.setVisible(selected, tab.content);
    }

    public static int profileValue(short index, Profile profile) {
        return Core.profileWord(Core.profileWord(16 + index * 2, profile) + 2, profile);
    }

    public static boolean isCellAt(int col, int row, Cell cell) {
        short[] bounds = boundsOf(Core.frameAt(cell.col, cell.row));
        if (bounds[0] == col && bounds[1] == row) {
            return true;
        }
        return false;
    }

    public static int isqrt(int value) {
        return (int) Math.sqrt(value);
    }

    public static void alignAttachment(Element element, Attachment attachment) {
        if (element instanceof Anchor) {
            byte kind = ((Anchor) element).kind;
            if (kind == -10 || kind == -11 || kind == -12 || kind == -13) {
                Element frame = attachment.frame;
                short offset = anchorOffset(element);
                short x = frame.x;
                short width = frame.width;
                short height = element.height;
                setBounds(x, offset, width, height, frame);
                resize(width, height, (Element) attachment.overlay);
            }
        }
    }

    public static void applyDiffLayers(short index, Profile profile, Diff diff, Saver saver) {
        ByteBuffer[] records = Core.scratch;
        Core.clearRecords(records, 14);
        int count = Core.collectRecords(profile, index, (short) -1, records, 7);
        for (int layer = 1; layer <= 6; layer++) {
            for (int i = count - 1; i >= 0; i--) {
                ByteBuffer record = records[i];
                if (recordCount(record) > layer) {
                    applyDiffRect(Core.recordAt(layer, record), diff, saver);
                }
            }
            Core.yieldFrame();
        }
    }

    public static void renderButton(short x, short y, short width, short height, int color, Object source, Button button) {
        if (button.style != 1) {
            Core.drawButton(x, y, width, height, color, source, true, button);
            return;
        }
        Core.drawButton(x, y, width, height, color, source, true, button);
    }

    public static int archiveSize(Archive archive) {
        if (archive.mode != 0) {
            int size = 8;
            for (int i = 0; i < archive.length; i++) {
                size += 4 + archive.entries[i].size;
            }
            return size;
        }
        return archive.size;
    }

    /**
     * Linear congruential step on the engine seed.
     */
    public static int nextRandom(boolean small) {
        int seed = Core.engine.seed;
        int value;
        if (!small) {
            Engine engine = Core.engine;
            long next = seed * 214013L + 2531011L;
            value = (int) (next >> 32) & 0x7fffffff;
            engine.seed = (int) next;
        } else {
            Engine engine = Core.engine;
            int next = seed * 214013 + 2531011;
            value = next >> 16 & 0x7fff;
            engine.seed = next;
        }
        return value;
    }

    public static void centerInParent(Element element) {
        Element parent = element.parent;
        Core.setPosition((short) (parent.width - element.width >> 1), (short) (parent.height - element.height >> 1), element);
    }

    public static void insertByte(int index, byte value, ByteBuffer buffer) {
        int length = lengthOf(buffer.data);
        if (index <= length) {
            ensureCapacity(length + 1, buffer);
            for (int i = length + 1; i > index; i--) {
                buffer.data[i] = buffer.data[i - 1];
            }
            buffer.data[index] = value;
        }
    }

    public static void setSwitch(int index, int state, Switcher switcher) {
        if (switcher.states[index] != state) {
            ByteBuffer record = (ByteBuffer) loadObject(3 + state, Core.openReader(147474));
            switcher.states[index] = state;
            Core.assignRecord(record, switcher.targets[index]);
        }
    }

    public static void detach(Attachment attachment) {
        if (attachment.overlay != null) {
            removeElement((Callback) null, (Element) attachment.overlay);
        }
        attachment.overlay = null;
        if (attachment.content != null) {
            if (isShown(attachment.content)) {
                if (attachment.frame != null) {
                    Core.setVisible(false, attachment.frame);
                }
                Element frame = attachment.frame;
                if (frame != null) {
                    removeElement((Callback) null, frame);
                }
            }
            Core.dispose(attachment.content);
            attachment.content = null;
        }
    }

    public static void resetScroll() {
        Core.originX = (short) (Core.originX - Core.marginX - (Core.viewWidth - Core.screenWidth) * Core.scaleX / 100);
        Core.originY = (short) (Core.originY - Core.marginY - Core.scaleY * (Core.viewHeight - Core.screenHeight) / 100);
        Core.screenWidth = 240;
        Core.screenHeight = 306;
    }

    public static boolean isPresent(ByteBuffer value) {
        if (lengthOf(value.data) > 0 && !sameBytes(Core.bytes("NULL"), value) && !sameBytes(Core.bytes("null"), value)) {
            return true;
        }
        return false;
    }

    public static void setTarget(Image2 target, Mover mover) {
        mover.target = target;
        if (mover.target != null && !mover.moving && !mover.locked) {
            moveTo(mover.target.y, mover.target.width, mover);
        }
    }

    public static void selectTab(int index, Roster roster, TabSet tabSet) {
        int count = roster.count;
        for (int i = 0; i < count; i++) {
            Tab tab = tabSet.tabs[i];
            if (tab.marker.visible) {
                setTabSelected(false, tab);
            }
        }
        setTabSelected(true, tabSet.tabs[index]);
    }

    public static void showCaption(Caption caption) {
        Core.setCaptionText(caption.texts[Core.current.activeIndex], caption.label);
    }

    public static int currentMapFrame(SessionState state) {
        Profile profile = profileOf(state);
        return resolveKind(state.actors[state.activeIndex].state, profile);
    }

    public static void resetActor(int kind, int health, int owner, Actor actor) {
        actor.state = 0;
        actor.counter = 0;
        actor.health = health;
        actor.target = 0;
        actor.maxHealth = health;
        actor.timer = 0;
        actor.kind = kind;
        for (int i = 0; i < 6; i++) {
            actor.flags[i] = false;
        }
        actor.owner = owner;
        Core.clearPath(actor.path);
    }

    public static int gridOffset(Grid grid, byte glyph, boolean compact, boolean alternate, boolean primary, Style style) {
        short[] offsets = grid.offsets;
        int index = glyphIndex(Core.glyphFor(glyph, alternate, style), style);
        int result;
        if (index == 255) {
            result = 0;
        } else {
            int base = index << 3;
            if (alternate && primary) {
                result = offsets[base + 2];
            } else {
                result = offsets[base + 6];
            }
            if (!compact) {
                result += offsets[base + 4];
            }
        }
        return result;
    }

    public static void placeActor(Actor actor, int i1, int i2, int i3, Layout layout) {
        int offset;
        if (actor.target == actor.state) {
            offset = i3;
        } else {
            offset = 0;
        }
        placeActorAt(actor, i1, offset, i2, i3, layout);
    }

    public static void syncFrame(boolean apply, Frame frame, Cursor cursor) {
        if (apply) {
            syncCursor(Core.frameLeft(frame), frameTop(frame), cursor);
            repaintAll();
            return;
        }
        frame.coords[4] = cursor.col;
        frame.coords[5] = cursor.row;
    }

    public static boolean isCurrentActor(Actor actor, SessionState state) {
        if (actorIndex(state.currentIndex) == actor.state) {
            return true;
        }
        return false;
    }
}
