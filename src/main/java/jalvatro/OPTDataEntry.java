package jalvatro;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.nio.LongBuffer;
import java.nio.ShortBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.StringTokenizer;

import loci.common.DataTools;
import loci.formats.ChannelSeparator;
import loci.formats.ClassList;
import loci.formats.FormatTools;
import loci.formats.IFormatReader;
import loci.formats.ImageReader;
import loci.formats.MetadataTools;
import loci.formats.meta.MetadataStore;

/**
 * Helper class for declaring, extracting and using OPT data information 
 */
public class OPTDataEntry {
    /**
     * Class for storing image core metadata
     */
    public static class ImageCoreMetadata
    {
        public String scan_name="";
        public int x=0;
        public int y=0;
        public int z=0;
        public int c=0;
        public int t=0;
        /**
         * Set from getBytesPerPixel and left out of print. It stays 0 until a scan is read.
         */
        public int bpp;
        public float physicalX=0;
        public float physicalY=0;
        public float physicalZ=0;
        public String pixelType="";
        
        ImageCoreMetadata(){
            
        }
        
        public void print(){
            // print stuff
            System.out.println("scan_name: "+this.scan_name);
            System.out.println("x: "+this.x);
            System.out.println("y: "+this.y);
            System.out.println("z: "+this.z);
            System.out.println("c: "+this.c);
            System.out.println("t: "+this.t);
            System.out.println("physicalX: "+this.physicalX);
            System.out.println("physicalY: "+this.physicalY);
            System.out.println("physicalZ: "+this.physicalZ);
            System.out.println("pixelType: "+this.pixelType);
        }    
    }
    
    // Opt data information
    public List<ImageCoreMetadata> metadata_allscans=new ArrayList<ImageCoreMetadata>();
    public File fileobj;
    public String scanID;
    public File scanMetafile;
    public File scanProjMetafile;
    public List<File> scanProjChannelDirNames=new ArrayList<File>();
    public File scanReconMetafile;
    public List<File> scanReconChannelDirNames=new ArrayList<File>();
    
    // image reader obj
    public IFormatReader imgplanereader;
    
    /**
    * Initialize class. 
    * @param   datadir   the name of the folder (last folder in the dir tree) containing the OPT data
    */
    OPTDataEntry(File datadir) throws Exception
    {
        // File obj
        fileobj=datadir;
        // scan ID
        scanID=fileobj.getName();
    
        // un useful metadata (texts) store.
        MetadataStore meta = MetadataTools.createOMEXMLMetadata();
        // The reader list comes from "readers.txt", resolved relative to IFormatReader.
        ClassList defaultClasses = new ClassList("readers.txt", IFormatReader.class);
            
        imgplanereader = new ImageReader(defaultClasses);
        // Metadata collection is switched off so that setId only gathers the core sizes and pixel
        // type that these reads use.
        imgplanereader.setMetadataCollected(false);
        imgplanereader.setOriginalMetadataPopulated(false);
        imgplanereader.setMetadataFiltered(false);
        imgplanereader.setMetadataStore(meta);

    
        // read folder structure
        readFolderStructure();
        // main step to read image metadata
        readImageMetadata();
        // print stuff
        print();

    }
    
    /**
    * Read the folder structure of OPT data
    */
    public void readFolderStructure() throws Exception
    {
        // Go through the folder structure
        File [] files = fileobj.listFiles();
        Arrays.sort(files);
        // listFiles returns null when datadir is not a readable directory, so datadir must be one.
        for (int i = 0; i < files.length; i++) {
            // storing important folder/file names
            File file = files[i];
            // for dir
            if(file.isDirectory()){
                // Every top-level directory counts as a projection channel, and every directory
                // inside one counts as a reconstruction channel.
                scanProjChannelDirNames.add(file);
                
                File [] subfiles = file.listFiles();
                Arrays.sort(subfiles);
                for (int j = 0; j < subfiles.length; j++) {
                    File subfile = subfiles[j];
                    if(subfile.isDirectory()){
                        scanReconChannelDirNames.add(subfile);
                    
                        File [] subsubfiles = subfile.listFiles();
                        for (int k = 0; k < subsubfiles.length; k++) {
                            File subsubfile = subsubfiles[k];
                            if (subsubfile.getName().endsWith(".log")) {
                                // When several .log files match, the one listed last wins.
                                // listFiles gives no fixed order.
                                scanReconMetafile = subsubfile;
                            }
                        }
                    }
                    
                    if (subfile.getName().endsWith(".log")) {
                        scanProjMetafile = subfile;
                    }
                }
            }
            // for files
            if (file.getName().endsWith(".txt")) {
                // Only a top-level name ending in .txt is taken. If there are several, the one
                // listed last is kept.
                scanMetafile = file;
            }
        }
    }
    
    /**
    * Get an image plane
    */
    public byte[] getImageBytes(File file, byte[] imgbytes) throws Exception
    {

        imgplanereader.setId(file.getAbsolutePath());
        // bpp
        int pixelType=imgplanereader.getPixelType();
        int bytesPerPixel = this.getBytesPerPixel(pixelType);
        // Only plane 0 of the file is read. The caller's array is passed through for reuse.
        imgbytes = imgplanereader.openBytes(0, imgbytes);
        
        // ByteBuffer.wrap reads in big-endian order, so swapping each 2, 4 or 8-byte unit turns
        // little-endian samples into big-endian bytes. One-byte types and unknown types
        // (bytesPerPixel -1) match no branch and come back unchanged.
        if (imgplanereader.isLittleEndian() && bytesPerPixel != 1) {
            ByteBuffer buffer = ByteBuffer.wrap(imgbytes);
            if (bytesPerPixel == 2) {
                ShortBuffer buf = buffer.asShortBuffer();
                int length = buffer.capacity() / 2;
                for (int i=0; i<length; i++) {
                    short x = buf.get(i);
                    // The mask drops the sign bits that a right shift of a negative short copies
                    // in, and the cast keeps only the low 16 bits of the left shift, so 0x1234
                    // becomes 0x3412.
                    buf.put(i, (short) (((x << 8) | ((x >> 8) & 0xff))));
                }
            }
            else if (bytesPerPixel == 4) {
                IntBuffer buf = buffer.asIntBuffer();
                int length = buffer.capacity() / 4;
                for (int i=0; i<length; i++) {
                    buf.put(i, DataTools.swap(buf.get(i)));
                }
            }
            else if (bytesPerPixel == 8) {
                LongBuffer buf = buffer.asLongBuffer();
                int length = buffer.capacity() / 8;
                for (int i=0; i<length; i++) {
                    buf.put(i, DataTools.swap(buf.get(i)));
                }
            }
            imgbytes = buffer.array();
            buffer.clear();
        }
        
        // The reader is closed after every plane, so each call opens the file again with setId.
        imgplanereader.close();
        
        return imgbytes;
    }
    
    
    
    /**
    * Read and gather image metadata
    */
    public void readImageMetadata() throws Exception
    {
        // PROJECTIONS
        // filter for channels with image stacks
        if(!scanProjChannelDirNames.isEmpty()){
            // get first channel
            String channelpath = fileobj.getAbsolutePath()+File.separator+scanProjChannelDirNames.get(0).getName();
            System.out.println("channelpath: "+channelpath);
            File channeldir=new File(channelpath);
            File imgfile=null;
            int zsize=0;
            File [] channelfiles = channeldir.listFiles();
            System.out.println("channelfiles.length: "+channelfiles.length);
            // z is the number of names that contain "tif". imgfile is left as the last such file,
            // so a channel with no match leaves it null and setId then throws.
            for (int i = 0; i < channelfiles.length; i++) {
                File f = channelfiles[i];
                if(f.getName().contains("tif")){
                    imgfile = new File(f.getAbsolutePath());
                    zsize++;
                }
            }
            
            
            // somehow dummy reader object
            // un useful metadata (texts) store.
            MetadataStore meta = MetadataTools.createOMEXMLMetadata();
            ClassList defaultClasses = new ClassList("readers.txt", IFormatReader.class);
            
            IFormatReader myimagereader = new ImageReader(defaultClasses);
            myimagereader.setMetadataCollected(false);
            myimagereader.setOriginalMetadataPopulated(false);
            myimagereader.setMetadataFiltered(false);
            myimagereader.setMetadataStore(meta);
            // ChannelSeparator makes each channel its own plane, so sizes and pixel type come from
            // a single file. c assumes every channel shares them.
            myimagereader = new ChannelSeparator(myimagereader);
            
            // x, y and pixel type are read from one file of the first channel only.
            myimagereader.setId(imgfile.getAbsolutePath());

            // get pixel size from log file
            float pixsize=readLogFilePixelSize(scanProjMetafile);
        
            // new current scan holder
            ImageCoreMetadata currentscan_meta=new ImageCoreMetadata();
            // add scan ID
            currentscan_meta.scan_name=scanID+"_Projection";
            // x
            currentscan_meta.x=myimagereader.getSizeX();
            // y
            currentscan_meta.y=myimagereader.getSizeY();
            // z
            currentscan_meta.z=zsize;
            // channel
            currentscan_meta.c=scanProjChannelDirNames.size();
            // time
            currentscan_meta.t=1;
            // bpp
            currentscan_meta.bpp=getBytesPerPixel(myimagereader.getPixelType());
            // pixel size
            currentscan_meta.physicalX=pixsize;
            currentscan_meta.physicalY=pixsize;
            // no info of z step
            currentscan_meta.physicalZ=0;
            // pixel type
            currentscan_meta.pixelType=FormatTools.getPixelTypeString(myimagereader.getPixelType());
            // print
            currentscan_meta.print();
            // add to list
            metadata_allscans.add(currentscan_meta);
            
            myimagereader.close();
        }
        
        
        // RECONSTRUCTIONS
        // filter for channels with image stacks
        if(!scanReconChannelDirNames.isEmpty()){
            // get first channel
            String channelpath = fileobj.getAbsolutePath()+File.separator+scanProjChannelDirNames.get(0).getName()+File.separator+scanReconChannelDirNames.get(0).getName();
            File channeldir=new File(channelpath);
            File imgfile=null;
            int zsize=0;
            File [] channelfiles = channeldir.listFiles();
            for (int i = 0; i < channelfiles.length; i++) {
                File f = channelfiles[i];
                if(f.getName().contains("tif")){
                    imgfile = new File(f.getAbsolutePath());
                    zsize++;
                }
                else if(f.getName().contains("bmp")){
                    imgfile = new File(f.getAbsolutePath());
                    zsize++;
                }
            }
            // somehow dummy reader object
            // un useful metadata (texts) store.
            MetadataStore meta = MetadataTools.createOMEXMLMetadata();
            ClassList defaultClasses = new ClassList("readers.txt", IFormatReader.class);
            
            IFormatReader myimagereader = new ImageReader(defaultClasses);
            myimagereader.setMetadataCollected(false);
            myimagereader.setOriginalMetadataPopulated(false);
            myimagereader.setMetadataFiltered(false);
            myimagereader.setMetadataStore(meta);
            myimagereader = new ChannelSeparator(myimagereader);
            
            myimagereader.setId(imgfile.getAbsolutePath());
            
            // get pixel size from the projection log file
            float pixsize=readLogFilePixelSize(scanProjMetafile);
        
            // new current scan holder
            ImageCoreMetadata currentscan_meta=new ImageCoreMetadata();
            // add scan ID
            currentscan_meta.scan_name=scanID+"_Reconstruction";
            // x
            currentscan_meta.x=myimagereader.getSizeX();
            // y
            currentscan_meta.y=myimagereader.getSizeY();
            // z
            currentscan_meta.z=zsize;
            // channel
            currentscan_meta.c=scanProjChannelDirNames.size();
            // time
            currentscan_meta.t=1;
            // bpp
            currentscan_meta.bpp=getBytesPerPixel(myimagereader.getPixelType());
            // pixel size
            currentscan_meta.physicalX=pixsize;
            currentscan_meta.physicalY=pixsize;
            // z step taken equal to the pixel size
            currentscan_meta.physicalZ=pixsize;
            // pixel type
            currentscan_meta.pixelType=FormatTools.getPixelTypeString(myimagereader.getPixelType());
            // print
            currentscan_meta.print();
            // add to list
            metadata_allscans.add(currentscan_meta);
            
        myimagereader.close();    
        }        
        
        
    }
    
    /**
    * Read pixel size from the log file
    */
    public float readLogFilePixelSize(File file)
    {
        float scale=0;
        // reading in the log file
        String filecontents="";
        try{
            // A null file, for example when no .log was found, throws NullPointerException here,
            // which the IOException handler does not catch.
            BufferedReader input =  new BufferedReader(new FileReader(file));
            try {
                String line = null; //not declared within while loop
                /*
                * readLine is a bit quirky :
                * it returns the content of a line MINUS the newline.
                * it returns null only for the END of the stream.
                * it returns an empty String if two newlines appear in a row.
                */
                while (( line = input.readLine()) != null){
                    // The added line breaks are delimiters for the tokenizer below, so they never
                    // show up in a token.
                    filecontents = filecontents + "\r\n" + line;
                }
            }
            finally {
              input.close();
            }
        }
        catch (IOException ex){
            System.out.println("ERROR: Settings.txt file could not be found!");
        }
    
        // tokenizing file contents
        StringTokenizer st = new StringTokenizer(filecontents,"=\r\n",false);
        // Token examination
        while (st.hasMoreTokens()){
            // getting token
            String token=st.nextToken();
            
            // looking for the pixel size entry
            if(token.equals("Pixel Size (um)")){
                // moving scanner forward
                token=st.nextToken();
                // pixel size value
                scale=Float.parseFloat(token);
            }
        }
        return scale;
    }
    
    /**
    * Get bytes per pixels from the pixel type code
    */
    public int getBytesPerPixel(int type) {
        // Codes are FormatTools pixel types. Any other code gives -1, which can end up in
        // ImageCoreMetadata.bpp.
        switch (type) {
            case FormatTools.INT8:
            case FormatTools.UINT8:
                return 1;
            case FormatTools.INT16:
            case FormatTools.UINT16:
                return 2;
            case FormatTools.INT32:
            case FormatTools.UINT32:
            case FormatTools.FLOAT:
                return 4;
            case FormatTools.DOUBLE:
                return 8;
            default:
                return -1;
        }
    }
    
    /**
    * Print stuffs about the OPT data
    */
    public void print()
    {
        System.out.println("---------------------------------------------------------");
        System.out.println("fileobj: "+fileobj.getAbsolutePath());
        System.out.println("scanID: "+scanID);
        // The constructor calls this, so building an entry needs a top-level .txt, a projection
        // .log and a reconstruction .log. Any of them left null throws here.
        System.out.println("scanMetafile: "+scanMetafile.getName());
        System.out.println("---------------------------------------------------------");
        System.out.println("PROJECTIONS:");
        System.out.println("scanProjMetafile: "+scanProjMetafile.getName());
        System.out.println("Channels:");
        for (int i = 0; i < scanProjChannelDirNames.size(); i++) {
            System.out.print(scanProjChannelDirNames.get(i).getName()+"\t");
        }
        System.out.println("\n---------------------------------------------------------");
        System.out.println("RECONSTRUNCTIONS:");
        System.out.println("scanReconMetafile: "+scanReconMetafile.getName());
        System.out.println("Channels:");
        for (int i = 0; i < scanReconChannelDirNames.size(); i++) {
            System.out.print(scanReconChannelDirNames.get(i).getName()+"\t");
        }
        System.out.println("\n---------------------------------------------------------");
    }
}
