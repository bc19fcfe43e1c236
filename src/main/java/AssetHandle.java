// A handle on an asset: the data pack it lives in and its source.
public class AssetHandle {
    public DataPack pack;
    public Object source;
}
