// A palette image read from a resource: a picture whose PNG bytes (data) are kept when asked.
public class ImageData extends Picture {
}
