// What elements paint on: a region of an image.
public class Surface extends ImageRegion {
}
