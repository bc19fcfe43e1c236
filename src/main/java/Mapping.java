// A table of indices and the table they map into.
public class Mapping {
    public short[] indices;
    public MappingTable table;
}
