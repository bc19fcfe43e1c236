// The display's handler: the audio task it starts on its next frame.
public class DisplayHandler {
    public AudioTask pending;
}
