// A meter showing a target stage, labelled while that stage is not loaded.
public class Gauge extends Meter {
    public int target;
    /**
     * Starts null, and target starts at stage 0 until assigned.
     */
    public ByteBuffer label;
}
