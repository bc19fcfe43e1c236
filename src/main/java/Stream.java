// An open sound stream and the connection it reads from.
public class Stream {
    public java.io.InputStream connection;
}
