// The module chunk shared by the runners: ready once module 4 has set it up.
public class SharedChunk {
    public boolean ready;
}
