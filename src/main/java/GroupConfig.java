// The settings of the group of four entries.
public class GroupConfig {
}
