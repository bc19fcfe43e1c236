// A set of bit flags.
public class FlagSet {
    /**
     * One int holds 32 flags, one per bit, all cleared initially.
     */
    public int flags;
}
