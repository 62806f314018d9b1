// Stand-in for the image-file library's MetadataStore: the setters for one image's Pixels values.
package loci.formats.meta;

/** The two int arguments are image and pixels indices; this stand-in keeps a single image. */
public interface MetadataStore {
    void createRoot();

    void setPixelsDimensionOrder(String order, int image, int pixels);

    void setPixelsPixelType(String type, int image, int pixels);

    void setPixelsID(String id, int image, int pixels);

    void setPixelsSizeX(Integer size, int image, int pixels);

    void setPixelsSizeY(Integer size, int image, int pixels);

    void setPixelsSizeZ(Integer size, int image, int pixels);

    void setPixelsSizeC(Integer size, int image, int pixels);

    void setPixelsSizeT(Integer size, int image, int pixels);

    void setPixelsBigEndian(Boolean bigEndian, int image, int pixels);

    void setDimensionsPhysicalSizeX(Float size, int image, int pixels);

    void setDimensionsPhysicalSizeY(Float size, int image, int pixels);

    void setDimensionsPhysicalSizeZ(Float size, int image, int pixels);

    void setLogicalChannelSamplesPerPixel(Integer samples, int image, int pixels);
}
