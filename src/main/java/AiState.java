// The computer player's panel, the target of the game screen's link.
public class AiState extends Target {
}
