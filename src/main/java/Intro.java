// The intro's pattern set.
public class Intro {
}
