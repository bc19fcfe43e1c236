// What elements paint on.
public class Surface {
    public short width;
}
