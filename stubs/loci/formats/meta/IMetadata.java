// Stand-in for the image-file library's IMetadata: a metadata store whose values can be read back.
package loci.formats.meta;

public interface IMetadata extends MetadataStore {
    /**
     * A value by its OME-XML attribute name (ID, DimensionOrder, Type, SizeX, SizeY, SizeZ, SizeC,
     * SizeT, BigEndian, PhysicalSizeX, PhysicalSizeY, PhysicalSizeZ, SamplesPerPixel), or null if unset.
     */
    String getValue(String name);

    /** OME-XML with the Pixels attributes that were set. */
    String toXML();
}
