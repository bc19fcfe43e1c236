// A font a text context draws with (the bitmap font's metrics are a Metrics).
public class Font {
}
