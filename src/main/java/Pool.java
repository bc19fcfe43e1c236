// The four open sound streams.
public class Pool {
    public Stream[] streams = new Stream[4];
}
