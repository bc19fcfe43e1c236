// The computer player's state, the target of the game screen's link.
public class AiState {
}
