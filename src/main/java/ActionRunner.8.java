import javax.microedition.lcdui.Image;

public final class ActionRunner {

    public boolean enabled;

    public ByteBuffer buffer;

    public Archive primary;

    public Archive secondary;

    public Queue state;

    public byte mode;

    public Bounds bufferG;

    public Anchor audioState;

    public Context choiceI;

    public ByteBuffer cacheJ;

    public Chunk chunkK;

    // Patches the data length into the header, appends the data and decodes the result as an image.
    private static void loadImage(byte[] header, byte[] data, Picture chunk) {
        int length = data.length - 4;
        header[33] = 0;
        header[34] = 0;
        header[35] = (byte) (length >>> 8);
        header[36] = (byte) (length & 255);
        Engine.writeChars("\u504c\u5445", header, 37);
        System.arraycopy(data, 0, header, 41, data.length);
        Image image = Image.createImage(header, 0, header.length);
        chunk.width = (short) image.getWidth();
        chunk.height = (short) image.getHeight();
        chunk.image = image;
    }

    private static void setBrightness(short level, Region region) {
        if (level > 255) {
            level = 255;
        }

        if (level < 0) {
            level = 0;
        }

        region.level = level;
        region.current = region.level;

        for (int i = 0; i < 1; ++i) {
            Engine.refresh(region.channels[i].source);
        }
    }

    public static void advanceTimer() {
        Engine.session.elapsed += getElapsed();
        Engine.tick();
    }

    public static void applyParams(short[] bounds, Element element) {
        setBounds(bounds[0], bounds[1], bounds[2], bounds[3], element);
    }

    public static void releaseSlot(int iterations) {
        Engine.app.screen.scheduler.schedule(Engine.cells[iterations].buffer);
    }

    // Binary search over the entries, which are sorted by the packed key.
    private static int findIndex(short p0, short p1, GlyphInfo g) {
        final int key = (((int) p0) << 16) & 0xFFFF0000 | (((int) p1)) & 0x0000FFFF;
        int low = 0;
        int high = g.count - 1;
        for (; low <= high; ) {
            final int i = (low + high) >> 1;
            final int midVal = g.entries[i].key;
            if (key == midVal) {
                return i;
            } else if (key < midVal) {
                high = i - 1;
            } else {
                low = i + 1;
            }
        }
        return -1;
    }

    public static int readInt(Writer reader) {
        final byte[] data = reader.data;
        final int offset = reader.position;
        final int value = ((data[offset] & 255) << 24) | ((data[offset + 1] & 255) << 16) | ((data[offset + 2] & 255) << 8) | (data[offset + 3] & 255);
        reader.position += 4;
        return value;
    }

    public static void setStartTime(int elapsed) {
        Engine.startTime = (Engine.app.screen.scheduler.now - elapsed);
    }

    public static int measure(ByteBuffer text, Context font) {
        return measureText(text, 0, lengthOf(text.bytes), true, font);
    }

    public static void setChild(Callback parent, Element element) {
        Callback oldParent = element.parent;
        if (oldParent != null) {
            if (Engine.isAttached(element)) {
                markDirty();
                element.setAttached(false);
            }

            unlinkNode(element, oldParent);
        }

        element.parent = parent;
        if (parent != null) {
            Engine.appendChild(element, parent);
            if (Engine.isAttached(element)) {
                markDirty();
                element.setAttached(true);
            }
        }
    }

    public static void applyCell(int index, Hud hud) {
        Cell cell = Engine.cells[index];
        Buffer buffer = cell.buffer;
        int value = 0;
        if (isNonNegative(getStatus(buffer))) {
            value = cell.limit;
        }

        buffer.value = value;
        buffer.moveTo(0, 0);
    }

    public static void stopPlayer(Score score) {
        try {
            synchronized (Engine.getAudio()) {
                if (!Engine.isPlaying(score)) {
                    return;
                }
                score.media.player.stop();
                score.stopped = true;
            }
        } catch (Throwable localThrowable) {
        }
    }

    public static int getLength(ByteBuffer buffer) {
        return buffer.count - 0;
    }

    public static int getElapsed() {
        return Engine.app.screen.scheduler.now - Engine.startTime;
    }

    public static void setRange(short onset, short duration, int compensation, Slot slot) {
        if (Engine.isInstant(Engine.session)) {
            duration = onset;
        }
        slot.duration = duration;
        slot.onset = onset;
        slot.compensation = compensation;
    }

    public static void ensureCapacity(int requiredLength, ByteBuffer buffer) {
        requiredLength += 1;
        if (requiredLength > getCapacity(buffer)) {
            byte[] old = buffer.bytes;
            buffer.bytes = new byte[((requiredLength >> 4) + 1) << 4];
            byte[] newEntr = buffer.bytes;

            for (int i = 0; ; i++) {
                byte b = old[i];
                newEntr[i] = b;
                if (b == 0)
                    break;
            }
        }
    }

    public static boolean isCellValid(int slot, Hud menu) {
        Cell c = Engine.cells[slot];
        Buffer buffer = c.buffer;
        int value = buffer.value;
        if (Engine.isActive(buffer))
            if (value > 0 && value < c.limit)
                return true;
        return false;
    }

    public static Pattern findMatch(Pattern[] patterns, int count, ByteBuffer client, Intro g) {
        for (int i = 0; i < count; i++) {
            Pattern m = patterns[i];
            if (m != null && sameBytes(client, m.key))
                return m;
        }
        return null;
    }

    public static void initBlock(Section block) {
        ScreenView k = new ScreenView(3);
        block.view = k;
        setScreen(block.grid, k);
        setChild((Callback) block.container, (Element) k);
        placeSprite(block.container.width, block.container.height, (Element) k);
    }

    public static void applyAction(short action, SessionState state, Diff changes, boolean hardDrop, Saver context) {
        Engine.applyDiff(action, changes, context);
        applyArchiveRange(action, state.board, changes, context);
        syncBuffers();
        adjustOffsets();
        updateScore((Renderable) context);
        applySaveFlag(hardDrop, context);
    }

    public static void packFlags(boolean hasPrincipal, boolean isSoundFont, short exponent, short leadingBytes, ItemList output) {
        int flags = 0 | (hasPrincipal ? 1073741824 : 0) | (isSoundFont ? -2147483648 : 0) | (((int) exponent) << 0) | (((int) leadingBytes) << 15);
        output.bits = flags;
    }

    public static int calcOffset(short baseIndex, int i, Lookup lookup) {
        int offset = 16 + baseIndex * 2;
        offset = Engine.resolveOffset(offset, lookup);
        offset += 7 + i * 2;
        return offset;
    }

    public static void readState(Decoder decoder, Slot state) {
        if (decoder.valid) {
            state.points = readValue(decoder);
            state.ready = (boolean) (Engine.readByte(decoder) == 1 ? true : false);
            Engine.readHistory(decoder, state.history);
            readAux(decoder, state.extras);
        }
    }

    public static void removeAt(int index, ByteBuffer buffer) {
        if (index < 0 || index >= buffer.count)
            return;
        if (buffer.count > 0)
            buffer.count--;
        for (int j = index; j < buffer.count; j++)
            buffer.items[j] = buffer.items[j + 1];
    }

    public static void closeStream(Stream stream) {
        if (stream.connection == null)
            return;
        synchronized (Engine.getAudio()) {
            detachStream(stream, Engine.getAudio().pool);
            try {
                stream.connection.close();
            } catch (Exception exception) {
            }
            stream.connection = null;
        }
    }

    public static boolean hasPending(Bounds g) {
        return (Engine.modal == null && (Engine.pendingRequest != null || Engine.pendingResponse != null));
    }

    public static boolean isFlagSet(short entity, Diff changes) {
        short initiative = (short) changes.table.values[entity];
        if (initiative == 0)
            return false;
        return true;
    }

    // Divides by 1475 after the linear combination, rounding half away from zero when the sign matches.
    public static int computeDelta(short p0, short p1, boolean sign) {
        int value = p0 * 35 - p1 * -18;
        int bias = 0;
        if ((value >= 0) == sign)
            bias = sign ? 1475 : -1475;
        return (value * 2 + bias) / 2950;
    }

    public static void initLayout(Button b) {
        b.offsets = new short[8];
        b.content = new Callback();
        for (int i = 0; i < 8; i++)
            Engine.setOffset(i, (short) Engine.defaultOffsets[i], b);
        setChild((Callback) b, (Element) b.content);
    }

    public static void setRound(int i, Entity p) {
        Engine.session.round = i;
        applyEntityRound(i, p);
    }

    public static void resetPlayers(Slot slot) {
        Engine.setPlayer(0, 1, 3, slot);
        for (int i = 1; i < 4; i++)
            Engine.setPlayer(i, 0, 3, slot);
    }

    public static int writeBytes(byte[] data, int length, Writer writer) {
        System.arraycopy(data, 0, writer.data, writer.position, length);
        writer.position += length;
        if (writer.position > writer.size) {
            writer.size = writer.position;
            writer.end = writer.position;
        }
        return length;
    }

    // Writes the decimal digits right-aligned before index 15 and returns the index of the first character.
    public static int formatInt(byte[] buffer, int v) {
        boolean neg = false;
        if (v < 0) {
            neg = true;
            v = -v;
        }
        int i = 15;
        buffer[i] = 0;
        do {
            i--;
            buffer[i] = (byte) ('0' + (v % 10));
            v /= 10;
        } while (v != 0);
        if (neg) {
            i--;
            buffer[i] = '-';
        }
        return i;
    }

    public static void detachStream(Stream stream, Pool pool) {
        synchronized (pool) {
            for (int i = 0; i < 4; i++)
                if (pool.streams[i] == stream) {
                    pool.streams[i] = null;
                    return;
                }
            return;
        }
    }

    private static void setTriple(ByteBuffer dst, int index, int triple) {
        final int baseIndex = index * 3;
        dst.items[baseIndex + 0] = triple;
    }

    public static void writeInt(int value, Writer writer) {
        byte[] sh = writer.scratch;
        sh[0] = (byte) ((value >> 24) & 255);
        sh[1] = (byte) ((value >> 16) & 255);
        sh[2] = (byte) ((value >> 8) & 255);
        sh[3] = (byte) (value & 255);
        writeBytes(sh, 4, writer);
    }

    public static void setScreen(Grid g, ScreenView t) {
        t.grid = null;
        t.selection = null;
        t.grid = g;
        markDirty();
    }

    public static ByteBuffer copyBuffer(ByteBuffer src, ByteBuffer dst) {
        byte[] arr = src.bytes;
        ByteBuffer result = new ByteBuffer(dst.bytes, 1);
        Engine.appendBytes(arr, result);
        return result;
    }

    public static int getCapacity(ByteBuffer buffer) {
        if (buffer.kind != 1)
            return buffer.items == null ? 0 : buffer.items.length;
        return buffer.bytes.length;
    }

    // Maps a byte through the table; 255 when it lies outside the table's range.
    private static int lookupByte(byte from, GlyphInfo gi) {
        final short idx = (short) ((from & 0xFF) - (gi.charMap[0] & 0xFF));
        if (idx < 0 || idx >= (gi.charMap[1] & 0xFF)) {
            return 0xFF;
        }
        return gi.charMap[2 + idx] & 0xFF;
    }

    public static void initCq(int startLine, SessionState state) {
        state.buffers = createArray(14);
        state.slots = null;
        state.line = startLine;
        state.round = 0;
        state.selected = -1;
        state.focused = -1;
        state.step = 1;
        state.speed = 1;
        state.offset = 0;
        state.capacity = 6;
        state.limit = 6;
        state.reserve = 5;
        state.tracker = new Tracker();
    }

    public static void resetAo(Slot slot) {
        slot.points = 0;
        slot.bonus = 0;
        slot.used = 0;
        slot.remaining = 6;
        slot.ready = false;
        slot.flags[0] = 1;
        slot.levels[0] = 3;
        for (int i = 1; i < 4; i++) {
            slot.flags[i] = 0;
            slot.levels[i] = 3;
        }
    }

    public static void copyBytes(byte[] dst, byte[] src, int dstOffset, int srcOffset, int length) {
        for (int i = 0; i < length; i++) {
            dst[i + dstOffset] = src[i + srcOffset];
            if (src[i + srcOffset] == 0)
                return;
        }
    }

    public static boolean isCaturi(ByteBuffer packIndex, Scope g) {
        boolean result = hasContent(Engine.lookup(findLayer(packIndex, Engine.toKey("MG_CATURI_"))));
        if (g.type == 2) {
            result = false;
        }
        return result;
    }

    public static int findByType(Bag inventory, int type) {
        final int itemCount = inventory.count;
        for (int i = 0; i < itemCount; i++)
            if (getItemFromBag(i, inventory).type == type)
                return i;
        return -1;
    }

    private static int findActive(Panel q) {
        for (int i = 0; i < 3; i++) {
            if (q.tabs[i].control.selected) {
                return i;
            }
        }
        return 5;
    }

    public static boolean checkInRange(short header, int value, int level, int minValue, int maxValue, Lookup a, Surface b, Tileset g) {
        int headerValue = probeLength(header, a);
        if (headerValue > maxValue)
            return false;
        if (headerValue < minValue)
            return false;
        return placeItem(header, value, level, a, b, g);
    }

    public static boolean hasMultiple(SessionState state) {
        int outerLanes = 0;
        for (int i = 0; i < state.slotCount; i++) {
            Slot bi = state.slots[i];
            if (!isNotDone(bi))
                outerLanes++;
        }
        if (outerLanes > 1)
            return true;
        return false;
    }

    private static void writeState(Decoder decoder, Slot state) {
        writePacket(state.points, decoder);
        if (state.ready)
            writeByte((byte) 1, decoder);
        else
            writeByte((byte) 0, decoder);
        Engine.writeHistory(decoder, state.history);
        Engine.writeExtras(decoder, state.extras);
        Engine.endRecord(true, decoder);
    }

    public static void dispatchEvent(Element target, int x, int y, Element parent) {
        do {
            if (parent.handlePointer(target, x, y))
                return;
            if (parent.handlePointerDefault(target, x, y))
                return;
            parent = parent.parent;
        } while (parent != null);
    }

    public static void setStatus(int value, Buffer b) {
        b.status = value >> 0;
    }

    public static ClockTask getKeyHandler() {
        return Engine.scene.keyHandler;
    }

    public static int updateScore(Renderable target) {
        int packed = Engine.addScore(Engine.scoreHigh, Engine.scoreLow, target);
        Engine.scoreHigh = (short) (packed >> 16);
        Engine.scoreLow = (short) (packed & 0xffff);
        return packed;
    }

    public static int calcParam(int start, int dx, int mode) {
        final int b1;
        final int b2;
        if (mode == 0) {
            b1 = -39;
            b2 = -8;
        } else if (mode == 1) {
            b1 = -19;
            b2 = -45;
        } else {
            b1 = -28;
            b2 = -20;
        }
        return combine(start, dx, b1, b2);
    }

    public static byte[] readBytes(ByteReader reade) {
        final int length = Engine.readLength(reade);
        return readBytesN(length, reade);
    }

    public static int getStatus(Buffer b) {
        return b.status << 0;
    }

    public static void pushValue(int value, int[] dm) {
        final int newLen = dm[10] + 1;
        dm[10] = newLen;
        dm[newLen] = value;
    }

    public static void setDisplay(boolean t, Brush targetC) {
        Engine.setEnabled(t, targetC.owner.shade);
        if (targetC.overlay != null) {
            Engine.setEnabled(t, targetC.overlay);
        }
    }

    public static int combine(int base, int dx, int ux, int cn) {
        final int a00 = 37;
        final int a01 = -18;
        final int a10 = 10;
        final int a11 = 35;
        final int x = base * a00 + dx * a01 + ux;
        final int y = base * a10 + dx * a11 + cn;
        return Engine.pack((short) x, (short) y);
    }

    public static void clearArray(Counter r) {
        int[] a = r.values;
        for (int i = 0; i < 4; i++)
            a[i] = 0;
        for (int i = 0; i < 25; i++)
            r.history[i] = -1;
        a[2] = -1;
        a[3] = -1;
    }

    public static void resetFrame(Slot slot) {
        Engine.clearHistory(slot.history);
        Slot cc = slot.partner;
        if (cc.kind != 1)
            resetAo(cc);
        else
            resetFrame(cc);
        slot.locked = false;
        slot.ready = true;
        slot.points = 0;
    }

    public static short getHeight(Element node) {
        int height = node.top;
        Callback parent = node.parent;
        if (parent != null)
            height += getHeight(parent) - parent.scrollOffset;
        return (short) height;
    }

    public static void linkNodes(Element existing, Element leaf, Callback parent) {
        if (parent.last == parent.first)
            return;
        if (existing == leaf)
            return;
        unlinkNode(existing, parent);
        Element previous = Engine.findPrevious(leaf, parent);
        existing.next = leaf;
        if (previous != null)
            previous.next = existing;
        else
            parent.first = existing;
    }

    public static Hud getHandler() {
        return Engine.scene.hud;
    }

    public static boolean isNonNegative(int val) {
        return val >= 0 == true ? true : false;
    }

    private static void setGroup(boolean enabled, GroupConfig config) {
        ByteReader resource = Engine.loadResource(147474);
        for (int i = 0; i < 4; i++) {
            Engine.setEnabled(enabled, Engine.entry(resource, 53 + i));
        }
    }

    public static void updateAll(Surface region, ItemList cake) {
        short count = Engine.itemCount(cake);
        int cnt = 0;
        for (; cnt < count; cnt++) {
            Element cp = entryAt(cnt, cake);
            if (cp.visible) {
                cp.paint(region);
            }
        }
    }

    private static boolean isSpecial(Engine engine) {
        byte type = engine.phase;
        if (type != 11 && type != 30 && type != 2 && type != 14)
            return true;
        return false;
    }

    public static void onRelease(Popup popup) {
        if (popup.mode != 1) {
            moveAll((Callback) popup, (Callback) null);
            return;
        }
    }

    public static Slot getNode() {
        return Engine.scene.activeSlot;
    }

    public static short[] makeShorts(short a, short b, short c, short d) {
        short[] arr = new short[4];
        arr[0] = a;
        arr[1] = b;
        arr[2] = c;
        arr[3] = d;
        return arr;
    }

    public static void copyShorts(int dst, int src, Frames f) {
        for (int i = 0; i < 4; i++) {
            f.values[dst + i] = f.values[src + i];
        }
    }

    public static ByteBuffer[] createArray(int size) {
        ByteBuffer[] result = new ByteBuffer[size];
        for (int i = 0; i < size; i++)
            result[i] = new ByteBuffer(8, 5, 3);
        return result;
    }

    private static void submit(Renderable item) {
        Engine.app.screen.scheduler.schedule(item);
    }

    public static short getKind(Lookup p) {
        return (short) ((p.mode != 2) ? 0 : 1);
    }

    public static int countFlags(int flags, Slot slot) {
        byte c = 0;
        for (byte i = 0; i < 4; i++) {
            if ((slot.flags[i] & flags) != 0) {
                c++;
            }
        }
        return c;
    }

    public static void setBounds(short x0, short y0, short x1, short y1, Element node) {
        markDirty();
        node.left = x0;
        node.top = y0;
        node.width = x1;
        node.height = y1;
        node.layout();
        markDirty();
    }

    public static void unlinkNode(Element node, Callback parent) {
        Element following = node.next;
        Element previous = Engine.findPrevious(node, parent);
        if (following == null)
            parent.last = previous;
        if (previous != null)
            previous.next = following;
        else
            parent.first = following;
        node.next = null;
        markDirty();
    }

    public static void handleKey(Anchor v, int key, boolean ainda) {
        if (key != -127 && key != -126 && key != -125) {
            return;
        }
        if (v.active)
            layoutItem(v, ainda);
        return;
    }

    public static void removeTree(Element node) {
        if (node instanceof Callback) {
            Callback uiElementContainer = (Callback) node;
            for (int i = Engine.childCount(uiElementContainer) - 1; i >= 0; i--)
                removeTree(nodeAt(0, uiElementContainer));
        }
        setChild((Callback) null, node);
    }

    public static void releaseAll(Chunk[] wc, int x, Owner g) {
        for (int i = 0; i < x; i++) {
            if (wc[i] == null)
                continue;
            Engine.release(wc[i]);
            wc[i] = null;
        }
    }

    public static boolean hasActiveSlot(Panel p) {
        Hud g = getHandler();
        if (!isCellValid(7, g) && !isCellValid(8, g) && !isCellValid(9, g) && !isCellValid(10, g))
            return false;
        return true;
    }

    public static void resetBg(boolean isLeft, Branch branch) {
        releaseBranch(isLeft, branch);
        branch.position = 0;
        branch.selected = -1;
    }

    public static byte diffK(SessionState state, Slot slot) {
        return (byte) (state.capacity - slot.used);
    }

    public static void markDirty() {
        Engine.app.screen.dirty = true;
    }

    public static boolean containsLink(Link link, Buffer ioBuffer) {
        if (ioBuffer.links.indexOf(link) >= 0)
            return true;
        return false;
    }

    public static short getShortSum(Frames f) {
        int[] rawData = f.values;
        if (f.extended != 0)
            return (short) (rawData[1] + rawData[5]);
        return (short) rawData[1];
    }

    public static int identity(int ret) {
        return ret;
    }

    public static void clearSlot(int code) {
        if (Engine.cells[code] != null) {
            releaseSlot(code);
            Engine.cells[code] = null;
        }
    }

    public static void writeByte(byte value, Decoder decoder) {
        final int idx = decoder.position;
        if (decoder.data[idx] != value) {
            decoder.data[idx] = value;
            decoder.changed = true;
        }
        decoder.position = idx + 1;
    }

    public static AiState getAi() {
        return (AiState) (AiState) (Engine.handlerOf(getKeyHandler()).target);
    }

    public static int getBase(Entity source) {
        int y = 20;
        if (source.direction != 0) {
            y = 21;
        }
        return y;
    }

    private static short[] copyPair(short[] source) {
        short[] pair = new short[2];
        pair[0] = source[0];
        pair[1] = source[1];
        return pair;
    }

    public static short getWidth(Surface source) {
        return source.width;
    }

    public static boolean isAncestor(Element child, Element candidate) {
        for (; child != null; child = child.parent) {
            if (child == (candidate))
                return true;
        }
        return false;
    }

    private static byte[] readBytesN(int length, ByteReader reader) {
        byte[] data = new byte[length];
        readFully(data, 0, length, reader.input);
        return data;
    }

    public static short lerpStep(byte transitionType, short from, short to) {
        short out = 0;
        if (transitionType != 0) {
            out = (short) (from - to);
            if (transitionType == 1)
                out = (short) (out >> 1);
        }
        return out;
    }

    public static Chunk getCj(int idx) {
        return Engine.chunks[0 + Engine.mask(idx, 8191, 0) * 1];
    }

    public static void setSlotValue(int code, int i) {
        setStatus(i, Engine.cells[code].buffer);
    }

    public static void readInts(int[] buffer, int length, Decoder decoder) {
        readValue(decoder);
        for (int i = 0; i < length; i++) {
            final int i2 = readValue(decoder);
            buffer[i] = i2;
        }
    }

    public static void writeShorts(short[] buffer, int length, Decoder decoder) {
        writePacket(length, decoder);
        for (int i = 0; i < length; i++)
            Engine.writeShort(buffer[i], decoder);
    }

    public static void clearDg(Brush pC) {
        ByteReader resc = Engine.loadResource(172053);
        for (int i = 0; i < 6; i++) {
            Element rc = (Element) getSound(resc, 158 + i);
            setChild((Callback) null, rc);
        }
        pC.overlay = null;
    }

    public static void setFlag(int m) {
        Engine.toggle(m, false);
    }

    public static void setRect(short x0, short y0, short x1, short y1, ScreenView c) {
        c.rectLeft = x0;
        c.rectTop = y0;
        c.rectWidth = x1;
        c.rectHeight = y1;
        setBounds(x0, y0, x1, y1, (Element) c);
    }
}
