// The game menu bar: a container of the unit's info, palette and callbacks.
public class Menu extends Group {
}
