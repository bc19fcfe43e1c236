// The table a Mapping's indices point into.
public class MappingTable {
}
