// The board's token layer (the second child of its Target, after the Diff): each player's shadow and token cells.
public class TokenLayer extends Callback {
    public Cell[] topCells;
    public Cell[] bottomCells;
    public boolean looping;

    // One board level in 16.16 fixed point.
    public int getScale() {
        // 65536 is one level; heights and alphas are in these units.
        return 1 << 16;
    }

    // The pixels a token rises by a level (it sorts 40 pixels nearer too).
    public int getSpan() {
        return 40;
    }

    // The screen point (packed x << 16 | y) a fraction alpha (16.16) of the way from one square to the other,
    // raised by height (16.16 levels).
    public int interpolate(short from, short to, int alpha, int height) {
        Diff diff = (Diff) ActionRunner.elementAt(0, parent);
        int start = diff.originOf(from);
        int end = diff.originOf(to);
        // The long product keeps the difference times alpha from overflowing. From x 40 to x 80 at
        // alpha 0x8000 gives 60.
        int x = (start >> 16) + (int) ((long) ((end >> 16) - (start >> 16)) * alpha >> 16);
        // y is the low 16 bits, sign-extended by the short casts.
        int y = (short) start + (int) ((long) ((short) end - (short) start) * alpha >> 16);
        // & binds before |, so the raised y is masked to 16 bits and cannot spill into x. A height
        // of 65536 lifts the token by 40 pixels.
        return x << 16 | y - (int) ((long) height * getSpan() / getScale()) & 0xFFFF;
    }
}
