// One entry of a Stats table.
public class StatEntry {
}
