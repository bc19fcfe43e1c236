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

    // Fixed-point polynomial approximation with "bits" fractional bits; the constants
    // are written for 16 fractional bits and rescaled to the requested precision.
    public static int reciprocalFixed(int bits, int value)
    {
        int magnitude;
        if(value < 0)
            magnitude = -value;
        else
            magnitude = value;
        if(magnitude > 1 << bits)
        {
            int negative;
            if(value < 0)
                negative = 1;
            else
                negative = 0;
            if(negative == 0)
            {
                int pi;
                if(bits == 16)
                    pi = 205887;
                else
                if(bits < 16)
                    pi = 205887 >> 16 - bits;
                else
                    pi = 205887 << bits - 16;
                return (pi >> 1) - reciprocalFixed(bits, (int)(0x4000000000000000L / value >> 62 - 2 * bits));
            }
            int pi;
            if(bits == 16)
                pi = 205887;
            else
            if(bits < 16)
                pi = 205887 >> 16 - bits;
            else
                pi = 205887 << bits - 16;
            return -(pi >> 1) - reciprocalFixed(bits, (int)(0x4000000000000000L / value >> 62 - 2 * bits));
        }
        int square = (int)((long)value * value >> bits);
        int coefficient;
        if(bits == 16)
            coefficient = 1365;
        else
        if(bits < 16)
            coefficient = 1365 >> 16 - bits;
        else
            coefficient = 1365 << bits - 16;
        int term = (int)((long)coefficient * square >> bits);
        if(bits == 16)
            coefficient = 5579;
        else
        if(bits < 16)
            coefficient = 5579 >> 16 - bits;
        else
            coefficient = 5579 << bits - 16;
        term = (int)((long)(term - coefficient) * square >> bits);
        if(bits == 16)
            coefficient = 11805;
        else
        if(bits < 16)
            coefficient = 11805 >> 16 - bits;
        else
            coefficient = 11805 << bits - 16;
        term = (int)((long)(term + coefficient) * square >> bits);
        if(bits == 16)
            coefficient = 21646;
        else
        if(bits < 16)
            coefficient = 21646 >> 16 - bits;
        else
            coefficient = 21646 << bits - 16;
        term = (int)((long)(term - coefficient) * square >> bits);
        if(bits == 16)
            coefficient = 65527;
        else
        if(bits < 16)
            coefficient = 65527 >> 16 - bits;
        else
            coefficient = 65527 << bits - 16;
        return (int)((long)(term + coefficient) * value >> bits);
    }

    public static void blendSegment(Slot slot, int waypointIndex, int progress, int arcScale, int range, Board3 result)
    {
        short originX = slot.origin;
        int originY = slot.originLevel;
        short targetX = slot.target;
        int targetY = slot.targetLevel;
        int rng = result.getScale();
        int alpha = (int)(((long)(progress << 16) << 16) / (range << 16));
        boolean atEndpoint = progress == 0 || progress == range;
        int baseY;
        if(progress * 2 > range)
            baseY = targetY;
        else
            baseY = originY;
        // linear blend between both levels plus a parabolic arc
        int height = (int)((long)(65536 - alpha) * (int)((long)(originY << 16) * rng >> 16) >> 16)
                + (int)((long)alpha * (int)((long)(targetY << 16) * rng >> 16) >> 16) + ((int)((long)(-1 * arcScale << 16)
                * (int)((long)alpha * alpha >> 16) >> 16) + (int)((long)(1 * arcScale << 16) * alpha >> 16));
        int packedRgb = result.interpolate(originX, targetX, alpha, 0);
        short startR = (short)(packedRgb >> 16);
        short startG = (short)(packedRgb & 0xFFFF);
        Core.setPoint(startR, startG, startG, result.startCells[waypointIndex]);
        short endG;
        if(!atEndpoint)
        {
            packedRgb = result.interpolate(originX, targetX, alpha, height);
            startR = (short)(packedRgb >> 16);
            endG = (short)(packedRgb & 0xFFFF);
        } else
        {
            endG = (short)(startG - (short)((int)((long)(int)(((long)height << 16) / result.getScale()) * (result.getSpan() << 16) >> 16) >> 16));
        }
        Cell end = result.endCells[waypointIndex];
        Core.setLevel(1 + baseY, end);
        Core.setPoint(startR, endG, startG + ((int)((long)height * 2621440 >> 16) >> 16), end);
    }

    public static void allocateCores(Entity oldEntity)
    {
        byte variant = oldEntity.variant;
        if(variant != 0)
            if(variant == 2)
            {
                oldEntity.cores = new Core[getBase(oldEntity)];
                Core core0 = new Core(28);
                oldEntity.cores[0] = core0;
                Core core1 = new Core(5);
                oldEntity.cores[1] = core1;
                Core core2 = new Core(11);
                oldEntity.cores[2] = core2;
                Core core3 = new Core(24);
                oldEntity.cores[3] = core3;
                Core core18 = new Core(17);
                oldEntity.cores[18] = core18;
                Core core19 = new Core(21);
                oldEntity.cores[19] = core19;
                Core core4 = new Core(6);
                oldEntity.cores[4] = core4;
                Core core7 = new Core(1);
                oldEntity.cores[7] = core7;
                Core core8 = new Core(10);
                oldEntity.cores[8] = core8;
                Core core9 = new Core(27);
                oldEntity.cores[9] = core9;
                Core core10 = new Core(13);
                oldEntity.cores[10] = core10;
                Core core5 = new Core(4);
                oldEntity.cores[5] = core5;
                Core core6 = new Core(15);
                oldEntity.cores[6] = core6;
                Core core13 = new Core(26);
                oldEntity.cores[13] = core13;
                Core core14 = new Core(2);
                oldEntity.cores[14] = core14;
                Core core15 = new Core(30);
                oldEntity.cores[15] = core15;
                Core core16 = new Core(9);
                oldEntity.cores[16] = core16;
                Core core17 = new Core(23);
                oldEntity.cores[17] = core17;
                Core core11 = new Core(12);
                oldEntity.cores[11] = core11;
                Core core12 = new Core(14);
                oldEntity.cores[12] = core12;
                Core core20 = new Core(20);
                oldEntity.cores[20] = core20;
            } else {
                oldEntity.cores = new Core[getBase(oldEntity)];
            }
        else
        {
            oldEntity.cores = new Core[getBase(oldEntity)];
            Core core0 = new Core(28);
            oldEntity.cores[0] = core0;
            Core core1 = new Core(5);
            oldEntity.cores[1] = core1;
            Core core2 = new Core(11);
            oldEntity.cores[2] = core2;
            Core core3 = new Core(24);
            oldEntity.cores[3] = core3;
            Core core7 = new Core(1);
            oldEntity.cores[7] = core7;
            Core core4 = new Core(6);
            oldEntity.cores[4] = core4;
            Core core8 = new Core(10);
            oldEntity.cores[8] = core8;
            Core core9 = new Core(3);
            oldEntity.cores[9] = core9;
            Core core10 = new Core(13);
            oldEntity.cores[10] = core10;
            Core core5 = new Core(4);
            oldEntity.cores[5] = core5;
            Core core6 = new Core(15);
            oldEntity.cores[6] = core6;
            Core core11 = new Core(12);
            oldEntity.cores[11] = core11;
            Core core12 = new Core(14);
            oldEntity.cores[12] = core12;
            Core core14 = new Core(18);
            oldEntity.cores[14] = core14;
            Core core15 = new Core(7);
            oldEntity.cores[15] = core15;
            Core core13 = new Core(29);
            oldEntity.cores[13] = core13;
            Core core17 = new Core(8);
            oldEntity.cores[17] = core17;
            Core core19 = new Core(22);
            oldEntity.cores[19] = core19;
            Core core18 = new Core(19);
            oldEntity.cores[18] = core18;
            Core core16 = new Core(25);
            oldEntity.cores[16] = core16;
        }
    }

    public static void executeOp(boolean silent, Core core)
    {
        switch(core.opcode)
        {
        case 1:
            Core.assignOwner(Core.getCurrent().info.id, Core.session);
            break;

        case 2:
            releaseSlot(12);
            releaseSlot(13);
            Panel keyPanel = Core.linkFor(getKeyHandler()).panel;
            Core.showPanel(keyPanel);
            setChild((Callback)null, (Element)keyPanel.header);
            setChild((Callback)null, (Element)keyPanel.footer);
            break;

        case 3:
            SessionState activeSession = Core.session;
            Slot slot = activeSession.slots[activeSession.activeSlot];
            Menu menu = getMenu(Core.linkFor(getKeyHandler()));
            Panel panel = getAi();
            Core.attachMenu(slot, menu);
            buildPalette(slot, menu);
            advanceTimer();
            releaseSlot(36);
            releaseSlot(35);
            Button button = panel.button;
            Layout layout = panel.layout;
            setChild((Callback)button, (Element)layout);
            Core.setLayoutSize((short)193, (short)4, layout);
            break;

        case 6:
            Link link = Core.linkFor(getKeyHandler());
            Target target = link.target;
            releaseSlot(14);
            releaseSlot(16);
            releaseSlot(15);
            Diff diff = (Diff)openTarget(0, target);
            Core.openDiff(false, diff);
            applyDiff(diff);
            if(!silent)
            {
                SessionState state = Core.session;
                Slot current = state.slots[state.activeSlot];
                Counter slotCounter = current.counter;
                addBonus(Core.scoreBuffer(state), slotCounter);
                Counter nodeCounter = getNode().counter;
                ByteBuffer bytebuffer = Core.scoreBuffer(state);
                int index = state.activeSlot;
                if(!Core.getConfig().locked && index == 0)
                    addBonus(bytebuffer, nodeCounter.shared);
                resetCounters(state);
            }
            Core.setCommandState(false, false, link.command);
            break;

        case 8:
            releaseSlot(38);
            break;

        case 11:
            Link loopLink = Core.linkFor(getKeyHandler());
            Target loopTarget = loopLink.target;
            if(Core.hasPending(Core.session))
            {
                releaseSlot(29);
                Diff pendingDiff = (Diff)openTarget(0, loopLink.target);
                Core.openDiff(false, pendingDiff);
                applyDiff(pendingDiff);
            }
            SessionState ending = Core.session;
            if(ending.mode != 1)
                Core.finish(ending);
            else
                clearFlags(ending);
            setLoop(true, (Board3)openTarget(1, loopTarget));
            break;

        case 13:
            Hud hud = getHandler();
            releaseSlot(12);
            Core.bindHud(12, hud);
            releaseSlot(13);
            Core.bindHud(13, hud);
            Core.activate(Core.getPanels()[15]);
            break;

        case 15:
            Link commandLink = Core.linkFor(getKeyHandler());
            Command command = commandLink.command;
            applyCommand(false, command);
            Core.setCommandState(true, false, command);
            command.setEnabled(true);
            Core.setActive(false, core);
            break;

        case 18:
            if(!silent)
            {
                SessionState stepping = Core.session;
                int slotIndex = stepping.activeSlot;
                Slot stepSlot = stepping.slots[slotIndex];
                int count = stepSlot.count;
                stepSlot.count = count + 2;
            }
            break;

        case 21:
            Core.forward(silent, core);
            break;

        case 22:
            releaseSlot(39);
            releaseSlot(38);
            break;

        case 23:
            Core.forward(silent, core);
            break;

        case 24:
            Link resumeLink = Core.linkFor(getKeyHandler());
            Target resumeTarget = resumeLink.target;
            setLoop(true, (Board3)openTarget(1, resumeTarget));
            break;

        case 28:
            Brush brush = Core.linkFor(getKeyHandler()).brush;
            if(isDialogOpen(brush))
                Core.setBrushActive(false, brush);
            break;

        case 29:
            SessionState scored = (SessionState)Core.session;
            scored.slots[scored.activeSlot].count = Core.defaultCount(scored);
            break;

        default:
            break;
        }
    }

    public static void computeMatch(Label label)
    {
        if(!label.wrapped)
        {
            label.lineCount = 1;
            ByteBuffer charArray = label.text;
            int end = label.length;
            if(charArray != null && label.font != null)
            {
                if(!label.keepTrailing)
                {
                    // drop trailing characters 32 and 29
                    while(end > 0 && (charArray.bytes[end - 1] == 32 || charArray.bytes[end - 1] == 29))
                        end--;
                    label.length = end;
                }
                label.widths = new short[] {
                    (short)measureText(charArray, 0, end, true, label.font)
                };
            } else
            if(charArray == null)
                label.length = 0;
        } else
        {
            short maxWidth = label.maxWidth;
            Context font = label.font;
            if(maxWidth != 0 && font != null)
            {
                // three ints per line; the third holds the line's width
                ByteBuffer textbuffer = new ByteBuffer(192, 192, 3);
                ByteBuffer text = label.text;
                short lineIndex = 1;
                int status = 4;
                short breakIndex = -1;
                int lineWidth = 0;
                int breakWidth = 0;
                int afterReturn = 0;
                short dropCount = 0;
                Core.ensureSize(textbuffer, 2);
                setTriple(textbuffer, 0, 0);
                short arrayIndex = 0;
                byte thisByte = text.bytes[0];
                byte thisCode = thisByte;
                int nextFlags = codeWidth(thisByte);

                if(thisByte == 0)
                {
                    Core.setLineEnd(textbuffer, 0, 0);
                    setTriple(textbuffer, 1, 1);
                    lineIndex = 2;
                }
                while(thisCode != 0)
                {
                    byte current = thisCode;
                    int flags = nextFlags;
                    byte nextCode = text.bytes[arrayIndex + 1];
                    thisCode = nextCode;
                    nextFlags = codeWidth(nextCode);
                    int fits = 1;
                    int widened = lineWidth + Core.charWidth(current, lineWidth == 0, true, font);
                    if(widened > maxWidth)
                    {
                        fits = 0;
                    } else
                    if(widened == maxWidth)
                        fits = (nextFlags & 8) != 0 ? 1 : 0;
                    lineWidth += Core.charWidth(current, lineWidth == 0, false, font);
                    int breakFound = 0;
                    if(current == 13 && nextCode == 10)
                    {
                        afterReturn = 1;
                    } else
                    {
                        if((flags & 0x10) != 0)
                        {
                            short skip = (short)(1 + (afterReturn != 0 ? 1 : 0));
                            if(status == 1 && breakIndex == arrayIndex - skip)
                                dropCount += skip;
                            else
                                dropCount = skip;
                            status = 0;
                            breakFound = 1;
                        } else
                        if(status >= 1 && (flags & 8) != 0)
                        {
                            if(current != -83 || fits != 0)
                            {
                                int skip = 1;
                                if(current == -83)
                                    skip = 0;
                                if(status == 1 && breakIndex == arrayIndex - 1)
                                    dropCount += skip;
                                else
                                    dropCount = (short)skip;
                                status = 1;
                                breakFound = 1;
                            }
                        } else
                        if(status >= 3 && (flags & 0x20) != 0)
                        {
                            status = 3;
                            dropCount = 1;
                            breakFound = 1;
                        }
                        if(fits != 0)
                        {
                            if(status >= 2 && (flags & 4) != 0 && (nextFlags & 2) != 0)
                            {
                                status = 2;
                                dropCount = 0;
                                breakFound = 1;
                            }
                            if(status != 0 && nextCode == 0)
                            {
                                status = 0;
                                if(breakFound == 0)
                                    dropCount = 0;
                                breakFound = 1;
                            }
                        } else
                        if(status == 4)
                        {
                            breakIndex = (short)(arrayIndex - 1);
                            breakWidth = lineWidth - Core.charWidth(current, lineWidth == 0, false, font);
                        }
                        if(breakFound != 0)
                        {
                            breakIndex = arrayIndex;
                            breakWidth = lineWidth;
                        }
                        if(status == 0 || fits == 0)
                        {
                            // close the line at the last break point and start the next one
                            arrayIndex = breakIndex;
                            byte last = text.bytes[breakIndex];
                            while(arrayIndex - dropCount < breakIndex)
                            {
                                breakWidth = breakWidth - Core.charWidth(last, breakWidth == 0, false, font);
                                breakIndex--;
                                if(breakIndex >= 0)
                                    last = text.bytes[breakIndex];
                            }
                            if(breakIndex > Core.getLineEnd(textbuffer, lineIndex - 1))
                            {
                                int trimmed = breakWidth - Core.charWidth(last, breakWidth == 0, false, font);
                                breakWidth = trimmed + Core.charWidth(last, trimmed == 0, true, font);
                            }
                            Core.ensureSize(textbuffer, lineIndex + 1);
                            textbuffer.values[(lineIndex - 1) * 3 + 2] = breakWidth;
                            Core.setLineEnd(textbuffer, lineIndex - 1, breakIndex);
                            setTriple(textbuffer, lineIndex, arrayIndex + 1);
                            lineIndex++;
                            nextFlags = codeWidth(thisCode = text.bytes[arrayIndex + 1]);
                            breakIndex = -1;
                            lineWidth = 0;
                            afterReturn = 0;
                            status = 4;
                            dropCount = 0;
                        }
                    }
                    arrayIndex++;
                }
                Core.ensureSize(textbuffer, lineIndex + 1);
                setTriple(textbuffer, lineIndex, arrayIndex);
                Core.setLineEnd(textbuffer, lineIndex, -1);
                int lines = lineIndex - 1;
                int[] ai = new int[lines + 1];
                for(int line = 0; line <= lines; line++)
                {
                    ai[line] = ai[line] & ~0xffff | (short)Core.getLineEnd(textbuffer, line);
                    ai[line] = ai[line] & 0xffff | textbuffer.values[line * 3 + 1] << 16;
                }
                short aword0[] = new short[lines];
                for(int line = 0; line < lines; line++)
                    aword0[line] = (short)textbuffer.values[line * 3 + 2];

                label.lineRanges = ai;
                label.widths = aword0;
                label.wrapWidth = maxWidth;
                label.lineCount = (short)lines;
                int height = lines * Core.lineHeight(label) - ((GlyphInfo)label.font.glyphs).metrics[16];
                GlyphSource glyphs = label.font.glyphs;
                byte topMetric = ((GlyphInfo)glyphs).metrics[13];
                setLabelMetrics(maxWidth, (short)(height + (((GlyphInfo)glyphs).metrics[14] + topMetric)), label);
            }
        }
    }

    public static void emitBlock(boolean passed, SessionState session)
    {
        int optionType;
        if(session.mode != 1)
        {
            if(passed)
                optionType = 1;
            else
                optionType = 2;
            session.result = optionType;
        } else
        {
            if(passed)
                optionType = 1;
            else
                optionType = 2;
            session.result = optionType;
            int correct = 1;
            if(passed)
                correct = Core.defaultCount(session);
            session.score = correct;
            session.slots[session.activeSlot].count = correct;
        }
        Slot slot = session.slots[session.activeSlot];
        int redirect = Core.scoreOf(session);
        if(isDone(slot))
            session.params.completed = true;
        boolean bonus = false;
        if(passed)
        {
            Slot current = session.slots[session.activeSlot];
            boolean eligible = Core.isEligible(current.origin, session.lookup);
            boolean used = current.flags[session.flagIndex];
            boolean matched = matchState(current, session) && current.remaining <= 0;
            if(eligible && !used && !matched)
            {
                bonus = true;
                session.bonus = true;
            }
        }
        Counter slotCounter = slot.counter;
        recordStat(bonus, redirect, passed, matchState(slot, session), slotCounter);
        Counter nodeCounter = getNode().counter;
        int j = session.activeSlot;
        boolean nodeMatched = matchState(slot, session);
        if(!Core.getConfig().locked && j == 0)
            recordStat(bonus, redirect, passed, nodeMatched, nodeCounter.shared);
    }

    private static void readBlockHeader(Decoder d, SessionState session)
    {
        if(d.hasData)
        {
            int value = Core.readByte(d);
            session.stage = value;
            value = Core.readByte(d);
            session.round = value;
            byte slotCount = Core.readByte(d);
            session.slotCount = slotCount;
            value = readInt(d);
            session.timer = value;
            value = Core.readByte(d);
            session.score = value;
            value = Core.readByte(d);
            session.result = value;
            value = Core.readByte(d);
            session.turn = value;
            boolean flag = Core.readByte(d) == 1;
            session.finished = flag;
            flag = Core.readByte(d) == 1;
            session.bonus = flag;
            value = readInt(d);
            session.total = value;
            value = Core.readByte(d);
            session.flagIndex = value;
            value = Core.readByte(d);
            session.phase = value;
            Params params = session.params;
            if(d.hasData)
            {
                value = readInt(d);
                params.best = value;
                value = readInt(d);
                params.hits = value;
                value = readInt(d);
                params.misses = value;
                value = readInt(d);
                params.attempts = value;
                flag = Core.readByte(d) == 1;
                params.completed = flag;
                value = readInt(d);
                params.streak = value;
                value = readInt(d);
                params.bestStreak = value;
                flag = Core.readByte(d) == 1;
                params.perfect = flag;
                params.loaded = true;
                byte[] extra = params.extra;
                // length prefix of the extra bytes
                readInt(d);
                for(int k = 0; k < 3; k++)
                {
                    extra[k] = Core.readByte(d);
                }

            }
            Core.allocateSlots((int)slotCount, session);

            for(int k = 0; k < slotCount; k++)
            {
                Slot slot = new Slot(d, 2);
                session.slots[k] = slot;
            }

            Lookup lookup = session.lookup;
            byte lookupType = lookup.type;
            if(lookupType != 2)
            {
                if(lookupType == 3 && d.hasData)
                {
                    value = readInt(d);
                    Core.extraValue = value;
                }
            } else
            if(d.hasData)
            {
                value = Core.readByte(d);
                lookup.rangeStart = value;
                value = Core.readByte(d);
                lookup.rangeEnd = value;
            }
            value = Core.readByte(d);
            session.activeSlot = value;
        }
    }

    private static void writeBlockHeader(Decoder d, SessionState session)
    {
        int h2 = session.stage;
        writeByte((byte)h2, d);
        h2 = session.round;
        writeByte((byte)h2, d);
        h2 = session.slotCount;
        writeByte((byte)h2, d);
        h2 = session.timer;
        writePacket(h2, d);
        h2 = session.score;
        writeByte((byte)h2, d);
        h2 = session.result;
        writeByte((byte)h2, d);
        h2 = session.turn;
        writeByte((byte)h2, d);
        if(session.finished)
            writeByte((byte)1, d);
        else
            writeByte((byte)0, d);
        if(session.bonus)
            writeByte((byte)1, d);
        else
            writeByte((byte)0, d);
        h2 = session.total;
        writePacket(h2, d);
        h2 = session.flagIndex;
        writeByte((byte)h2, d);
        h2 = session.phase;
        writeByte((byte)h2, d);
        Params params = session.params;
        h2 = params.best;
        writePacket(h2, d);
        h2 = params.hits;
        writePacket(h2, d);
        h2 = params.misses;
        writePacket(h2, d);
        h2 = params.attempts;
        writePacket(h2, d);
        if(params.completed)
            writeByte((byte)1, d);
        else
            writeByte((byte)0, d);
        h2 = params.streak;
        writePacket(h2, d);
        h2 = params.bestStreak;
        writePacket(h2, d);
        if(params.perfect)
            writeByte((byte)1, d);
        else
            writeByte((byte)0, d);
        byte[] extra = params.extra;
        h2 = 3;
        writePacket(h2, d);
        for(h2 = 0; h2 < 3; h2++)
        {
            byte blob = extra[h2];
            writeByte(blob, d);
        }

        Core.flush(true, d);
        for(h2 = 0; h2 < session.slotCount; h2++)
        {
            Slot slot = session.slots[h2];
            if(slot.kind != 1)
                writeTile(d, slot);
            else
                writeState(d, slot);
        }

        Lookup lookup = session.lookup;
        byte lookupType = lookup.type;
        if(lookupType != 2)
        {
            if(lookupType == 3)
            {
                h2 = Core.extraValue;
                writePacket(h2, d);
                Core.flush(true, d);
            }
        } else
        {
            h2 = lookup.rangeStart;
            writeByte((byte)h2, d);
            h2 = lookup.rangeEnd;
            writeByte((byte)h2, d);
            Core.flush(true, d);
        }
        h2 = session.activeSlot;
        writeByte((byte)h2, d);
        Core.flush(true, d);
    }

}
