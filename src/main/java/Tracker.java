// Tracks the moves of a session.
public class Tracker {
}
