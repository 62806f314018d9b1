/*
 * Wraps one session on a belrivia server and the service proxies created from it, so
 * initConnectionDetails must succeed before any other server call and closeConnection ends the
 * session. The query methods filter on the logged-in user's id, which is captured when connecting.
 * Methods walk the project, dataset and image hierarchy, and they add or remove tags, ratings and
 * file attachments on each of those three object kinds. They can also copy those annotations from
 * one object to another. Planes are read through one shared raw pixels store and written through
 * gateway uploads. Images can be imported from local files, built from OPT scan directories, or
 * exported as one OME-TIFF file per time point.
 */
package jalvatro;

import Glacier2.CannotCreateSessionException;
import Glacier2.PermissionDeniedException;

import java.awt.Transparency;
import java.awt.color.ColorSpace;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.ComponentColorModel;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferByte;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import loci.formats.FormatTools;
import loci.formats.MetadataTools;
import loci.formats.meta.IMetadata;
import loci.formats.out.OMETiffWriter;

import ome.formats.OMEROMetadataStoreClient;
import ome.formats.importer.ImportLibrary;
import ome.formats.importer.OMEROWrapper;

import belrivia.ServerError;
import belrivia.api.GatewayPrx;
import belrivia.api.IAdminPrx;
import belrivia.api.IMetadataPrx;
import belrivia.api.IQueryPrx;
import belrivia.api.IUpdatePrx;
import belrivia.api.RawFileStorePrx;
import belrivia.api.RawPixelsStorePrx;
import belrivia.api.SearchPrx;
import belrivia.api.ServiceFactoryPrx;
import belrivia.client;
import belrivia.model.Annotation;
import belrivia.model.AnnotationAnnotationLink;
import belrivia.model.Channel;
import belrivia.model.ChannelI;
import belrivia.model.Dataset;
import belrivia.model.DatasetAnnotationLink;
import belrivia.model.DatasetAnnotationLinkI;
import belrivia.model.DatasetI;
import belrivia.model.DatasetImageLink;
import belrivia.model.DatasetImageLinkI;
import belrivia.model.DimensionOrder;
import belrivia.model.FileAnnotation;
import belrivia.model.FileAnnotationI;
import belrivia.model.Format;
import belrivia.model.IObject;
import belrivia.model.Image;
import belrivia.model.ImageAnnotationLink;
import belrivia.model.ImageAnnotationLinkI;
import belrivia.model.ImageI;
import belrivia.model.LogicalChannel;
import belrivia.model.LogicalChannelI;
import belrivia.model.LongAnnotation;
import belrivia.model.LongAnnotationI;
import belrivia.model.OriginalFile;
import belrivia.model.OriginalFileI;
import belrivia.model.Pixels;
import belrivia.model.PixelsI;
import belrivia.model.PixelsType;
import belrivia.model.PixelsTypeI;
import belrivia.model.Project;
import belrivia.model.ProjectAnnotationLink;
import belrivia.model.ProjectAnnotationLinkI;
import belrivia.model.ProjectDatasetLink;
import belrivia.model.ProjectDatasetLinkI;
import belrivia.model.ProjectI;
import belrivia.model.StatsInfo;
import belrivia.model.StatsInfoI;
import belrivia.model.TagAnnotation;
import belrivia.model.TagAnnotationI;
import belrivia.rtypes;
import belrivia.sys.ParametersI;

import omerojava.util.GatewayUtils;

/**
 * Each instance holds at most one live connection in its fields. The methods share the stateful
 * raw pixels, raw file and search proxies, so calls on one instance should not run concurrently.
 */
public class Main{
    
    /**
     * Filled by getExperimenterData during initConnectionDetails. Until then loginId stays 0, so
     * owner-filtered queries made before connecting bind 0.
     */
    private String loginName=null; 
    private long loginId=0;
    /**
     * Created per connection with the server name and a fixed port, and closed through
     * closeSession in closeConnection.
     */
    private belrivia.client omeroclient;
    private ServiceFactoryPrx sf;
    private GatewayPrx gw; 
    /**
     * Stateful: setPixelsId selects which pixels later getPlane calls read. saveImage and both
     * getPlane methods rebind it before reading, so a plane never comes from an earlier image.
     */
    private RawPixelsStorePrx rps; 
    /**
     * Stateful search proxy. getObjectsByTag and getObjectsByTags set both the type and the
     * annotations before each search, so no earlier criteria carry over.
     */
    private SearchPrx srch;
    private IQueryPrx query;
    private IMetadataPrx meta;
    /**
     * Stateful: setFileId picks the stored file that the next read or write touches. loadFile and
     * saveFiles each select the file before using it.
     */
    private RawFileStorePrx rfs;
    private IUpdatePrx up;
    
    /**
     * A project paired with its dataset wrappers. getDatabase builds these and printDatabase reads
     * them. The constructor is private, so only the enclosing class creates them.
     */
    public class ProjectObject{
        private Project project;
        private List<DatasetObject> datasets;
        private ProjectObject(Project p,List<DatasetObject> ds){
            project=p;
            datasets=ds;
        }
    }
    
    /**
     * A dataset with the images that were fetched together with it in getDatabase's single joined
     * query.
     */
    public class DatasetObject{
        private Dataset dataset;
        private List<Image> images;
        private DatasetObject(Dataset ds,List<Image> imgs){
            dataset=ds;
            images=imgs;
        }
    }
    
    /**
     * A tag group name with the texts of its member tags. Groups are ordered by name, ignoring
     * case, so "alpha" sorts before "Beta".
     */
    public class TagSets implements Comparable<TagSets>{
        public String tagset;
        public List<String> tags;
        /**
         * Starts a group that already has its first member, used when a tagset link is met for a
         * new parent name.
         */
        private TagSets(String tgsets, String tg){
            tagset=tgsets;
            tags=new ArrayList<String>();
            tags.add(tg);
        }
        /**
         * Starts a group with no members, used for plain tags and for the catch-all group of free
         * tags.
         */
        private TagSets(String tgsets){
            tagset=tgsets;
            tags=new ArrayList<String>();
        }
        @Override
        public int compareTo(TagSets other) {
            // Both names are lowercased first, so two groups whose names differ only in case
            // compare as equal and keep their relative order in a stable sort.
            return tagset.toLowerCase().compareTo(other.tagset.toLowerCase());
        }
    }
    
    /**
     * Declared with a return type, so Java treats it as an ordinary method and not as a
     * constructor. Its body is empty.
     */
    public void Main()throws Exception{
    }
        
    //server functions 
    public int initConnectionDetails(String servername, String username, String password) throws Exception{
        System.out.println("Connecting to: "+servername+"...");
        // The port is always 4063; only the host name comes from the caller.
        omeroclient=new client(servername,4063);
        try{
            sf=omeroclient.createSession(username,password);
        }catch(CannotCreateSessionException cannotcreateexp){
            System.out.println("CannotCreateSessionException");
            return -1;
        }catch(PermissionDeniedException permdeniedexp){
            System.out.println("PermissionDeniedException");
            return -2;
        }catch(ServerError serverrexp){
            System.out.println("ServerError");
            return -3;
        }
        sf.closeOnDestroy();
        // Must run before any query, because it fills the loginId that getDatabase, the list
        // methods and the annotation loaders bind as the owner.
        getExperimenterData();
        gw=sf.createGateway();
        rps=sf.createRawPixelsStore();
        srch=sf.createSearchService();
        query=sf.getQueryService();
        meta=sf.getMetadataService();
        rfs= sf.createRawFileStore();
        up=sf.getUpdateService();
        return 1;
    }
    
    /**
     * Closes the proxies made with create* calls and then the session. The query, metadata and
     * update proxies come from get* calls and are not closed one by one. If the connection was
     * never made, gw is null and the first close throws a NullPointerException.
     */
    public void closeConnection()throws Exception{
        gw.close();
        rps.close();
        srch.close();
        rfs.close();
        omeroclient.closeSession();
    }
    
    /**
     * Any exception from the ping counts as not alive, including the NullPointerException raised
     * when no session was ever created.
     */
    public boolean isAlive(){
        boolean alive;
        try{
            sf.ice_ping();
            alive=true;
        }catch(Exception exc){
            alive=false;
        }
        return alive;
    }
    
    /**
     * Loads the user's whole tree in one query and rebuilds it as ProjectObject and DatasetObject
     * wrappers. Because the joins are outer joins, a project with no datasets still appears with
     * an empty list, and so does a dataset with no images. "distinct" removes the duplicate
     * project rows the joins would otherwise produce.
     */
    public List getDatabase() throws Exception{
        List<Project> projects=null;
        List<ProjectObject> database=new ArrayList<ProjectObject>();
        System.out.println("--- Database data ---");
        List result=this.query.findAllByQuery("select distinct p from Project p " +
			"left outer join fetch p.datasetLinks dl " +
            		"left outer join fetch dl.child d " +
            		"left outer join fetch d.imageLinks il " +
            		"left outer join fetch il.child i " +
           		"where p.details.owner.id = :loginId",new ParametersI().add("loginId",rtypes.rlong(loginId)));
        
        // The raw result is assigned to a typed list unchecked. The query only selects Project
        // rows, so each element is a Project.
        projects=result;
        for(Project proj : projects) {
            List<Dataset> datasets=proj.linkedDatasetList();
            List<DatasetObject> dsobjlist=new ArrayList<DatasetObject>();
            for(Dataset ds : datasets){
                List<Image> images=ds.linkedImageList();
                DatasetObject dsobj=new DatasetObject(ds, images);
                dsobjlist.add(dsobj);
            }
            ProjectObject pobj=new ProjectObject(proj, dsobjlist);
            database.add(pobj);
        }
        return database;
    }
    
    /**
     * Returns only projects owned by the logged-in user, without their links. The dataset and
     * image versions below work the same way.
     */
    public List getAllProjectsList() throws Exception{
        String query_string="select p from Project p where p.details.owner.id = :loginId";
        ParametersI p = new ParametersI().add("loginId", rtypes.rlong(loginId));
        return this.query.findAllByQuery(query_string,p);
    }
    
    public List getAllDatasetsList() throws Exception{
        String query_string="select d from Dataset d where d.details.owner.id = :loginId";
        ParametersI p = new ParametersI().add("loginId", rtypes.rlong(loginId));
        return this.query.findAllByQuery(query_string,p);
    }
    
    public List getAllImagesList() throws Exception{
        String query_string="select i from Image i where i.details.owner.id = :loginId";
        ParametersI p = new ParametersI().add("loginId", rtypes.rlong(loginId));
        return this.query.findAllByQuery(query_string,p);
    }
    
    /**
     * Fetches the annotation links too, so unlinkTag can change this object's collection directly.
     * If no row matches, it prints an error and ends the whole JVM with status 1 instead of
     * throwing, so callers never see an empty result.
     */
    public Project getProject(long unique_id) throws Exception{
        String query_string="select p from Project p left outer join fetch p.annotationLinks alinks where p.id = :uId";
        ParametersI p = new ParametersI().add("uId", rtypes.rlong(unique_id));
        List result = this.query.findAllByQuery(query_string,p);
        List<Project> projs=result;
        if(projs.size()==0){
            System.out.println("ERROR: Project with id:"+unique_id+" does not exist!!!");
            System.exit(1);
        }
        return projs.get(0);
        
    }
    
    /**
     * Like getProject: it fetches the annotation links, and a missing id ends the JVM with status
     * 1.
     */
    public Dataset getDataset(long unique_id) throws Exception{
        String query_string="select d from Dataset d left outer join fetch d.annotationLinks alinks where d.id = :uId";
        ParametersI p = new ParametersI().add("uId", rtypes.rlong(unique_id));
        List result = this.query.findAllByQuery(query_string,p);
        List<Dataset> datasets=result;
        if(datasets.size()==0){
            System.out.println("ERROR: Dataset with id:"+unique_id+" does not exist!!!");
            System.exit(1);
        }
        return datasets.get(0);
    }
    
    /**
     * One query fetches the pixels with their dimension order, pixel type and channels, plus the
     * annotation links and their annotations. Callers such as saveImage and getPixelType then read
     * these fields without another server call. A missing id ends the JVM with status 1.
     */
    public Image getImage(long unique_id) throws Exception{
        String query_string="select i from Image i left outer join fetch i.pixels pix " +
			"left outer join fetch i.annotationLinks alinks " +
			"left outer join fetch alinks.child as a " +
			"left outer join fetch pix.dimensionOrder dimord " +
			"left outer join fetch pix.pixelsType pixtype " +
			"left outer join fetch pix.channels chan " +
			"where i.id = :uId";
        ParametersI p = new ParametersI().add("uId", rtypes.rlong(unique_id));
        List result = this.query.findAllByQuery(query_string,p);
        List<Image> images=result;
        if(images.size()==0){
            System.out.println("ERROR: Image with id:"+unique_id+" does not exist!!!");
            System.exit(1);
        } 
        return images.get(0);
    }
    
    /**
     * Loads the project again by id, so the argument only needs an id. Images are gathered dataset
     * by dataset, so an image linked into two datasets of the project appears twice. If the
     * project no longer exists, p.get(0) throws IndexOutOfBoundsException.
     */
    public List<Image> getImagesFromProject(Project proj) throws Exception{
        List<Image> images=new ArrayList<Image>();
        List p=this.query.findAllByQuery("select p from Project p " +
			"left outer join fetch p.datasetLinks dl " +
            		"left outer join fetch dl.child d " +
            		"left outer join fetch d.imageLinks il " +
            		"left outer join fetch il.child i " +
           		"where p.id = :projectId",new ParametersI().add("projectId", proj.getId()));        
        proj=(Project)p.get(0);
        List<Dataset> datasets=proj.linkedDatasetList();
        for(Dataset ds : datasets){
            List<Image> ds_imgs=ds.linkedImageList();
            images.addAll(ds_imgs);
        }
        return images;
    }
    
    /**
     * Loads the dataset again by id with its image links fetched, and returns those images in link
     * order.
     */
    public List<Image> getImagesFromDataset(Dataset ds) throws Exception{
        List<Image> images=new ArrayList<Image>();
        List p=this.query.findAllByQuery("select d from Dataset d " +
            		"left outer join fetch d.imageLinks il " +
            		"left outer join fetch il.child i " +
           		"where d.id = :datasetId",new ParametersI().add("datasetId", ds.getId()));        
        ds=(Dataset)p.get(0);
        images.addAll(ds.linkedImageList());
        return images;
    }
    
    /**
     * Loads the project again by id with its dataset links, and returns the linked datasets.
     */
    public List<Dataset> getDatasetsFromProject(Project proj) throws Exception{
        List p=this.query.findAllByQuery("select p from Project p " +
			"left outer join fetch p.datasetLinks dl " +
            		"left outer join fetch dl.child d " +
           		"where p.id = :projectId",new ParametersI().add("projectId", proj.getId()));        
        proj=(Project)p.get(0);
        return proj.linkedDatasetList();
    }
    
    /**
     * Builds the tag groups for the user. Each entry from loadTagSets is either a tagset link or a
     * plain tag. A link adds its child's text to the group named after its parent, creating that
     * group if needed. A plain tag becomes an empty group. Every text seen goes into the exclude
     * list. The remaining tags form the "Wild-n-Free" group. Example: links A→x, A→y and B→z plus
     * a loose tag w give A[x,y], B[z] and Wild-n-Free[w], with groups and members sorted ignoring
     * case.
     */
    public List<TagSets> getTagsetsAndTags() throws Exception{
        List<TagSets> tagsets = new ArrayList<TagSets>();
        List<String> exclude = new ArrayList<String>();
        List tagsetslist=this.meta.loadTagSets(null);
        for(int i=0;i<tagsetslist.size();i++){
            try{
                AnnotationAnnotationLink link=(AnnotationAnnotationLink)tagsetslist.get(i);
                TagAnnotation parenttag=(TagAnnotation)link.getParent();
                TagAnnotation childtag=(TagAnnotation)link.getChild();
                int found=0;
                // Matches on the exact, case-sensitive parent text. Group names are only added
                // when no match is found, so each text maps to at most one group here.
                for(int j=0;j<tagsets.size();j++){
                    if(tagsets.get(j).tagset.equals(parenttag.getTextValue().getValue())==true){
                        exclude.add(childtag.getTextValue().getValue());
                        tagsets.get(j).tags.add(childtag.getTextValue().getValue());  
                        found=1;
                    }
                }
                if(found==0){
                        exclude.add(parenttag.getTextValue().getValue());
                        exclude.add(childtag.getTextValue().getValue());
                        TagSets tgs=new TagSets(parenttag.getTextValue().getValue(),childtag.getTextValue().getValue());
                        tagsets.add(tgs);
                }
            }catch(Exception exp){ //entry is a plain tag, not a tagset link
                TagAnnotation tag=(TagAnnotation)tagsetslist.get(i);
                exclude.add(tag.getTextValue().getValue());
                TagSets tgs=new TagSets(tag.getTextValue().getValue());
                tagsets.add(tgs);
            }
        }
        //free tags
        List tags=this.meta.loadSpecifiedAnnotations("TagAnnotation",null,null,null);
        // The catch-all group is always added, even when no free tag is found, so the result has
        // at least one group.
        TagSets tgset=new TagSets("Wild-n-Free");
        for(int i=0;i<tags.size();i++){
            TagAnnotation tag=(TagAnnotation)tags.get(i);
            int found=0;
            for(int j=0;j<exclude.size();j++){
                if(exclude.get(j).equals(tag.getTextValue().getValue())==true){
                    found=1;
                }
            }
            if(found==0){
                tgset.tags.add(tag.getTextValue().getValue());
            }
        }
        
        tagsets.add(tgset);
        
        // Members are sorted ignoring case first, then the groups are sorted by TagSets.compareTo.
        for(int i=0;i<tagsets.size();i++)
            Collections.sort(tagsets.get(i).tags, String.CASE_INSENSITIVE_ORDER);
        Collections.sort(tagsets);
        
        return tagsets;
    }
    
    /**
     * Finds every annotation link whose parent text equals the given name exactly, and returns the
     * child texts. If two parent annotations share that name, their children are all returned, and
     * duplicates are kept.
     */
    public List<String> getTagsFromTagset(String tagsetstr) throws Exception{
        List<String> tags=new ArrayList<String>();
        
        String query_string="select link from AnnotationAnnotationLink as link " +
			"left outer join fetch link.child aalc left outer join fetch " +
			"link.parent aalp where link.parent.textValue = :namestring";
        ParametersI p = new ParametersI();
        p.add("namestring", rtypes.rstring(tagsetstr));
        List result = query.findAllByQuery(query_string,p);
        List<AnnotationAnnotationLink> links=result;
        for(int i=0;i<links.size();i++){
            AnnotationAnnotationLink link=links.get(i);
            TagAnnotation tag=(TagAnnotation)link.getChild();
            tags.add(tag.getTextValue().getValue());
        }
        return tags;
    }
    
    /**
     * Reads the member names before deleting the tagset. The member query goes through the
     * tagset's links, so it would find nothing once the parent is gone. Each name is then deleted
     * through deleteTag, which removes every tag with that text, including copies used in other
     * groups.
     */
    public void deleteTagSetAndTags(String tagsetstr) throws Exception{
        List<String> tags=this.getTagsFromTagset(tagsetstr);
        this.deleteTag(tagsetstr);
        
        for(int i=0;i<tags.size();i++){
            this.deleteTag(tags.get(i));
        }
    }
    
    /**
     * Handles every TagAnnotation with the given text, not just one. For each, it finds the
     * images, datasets and projects tagged with that text, unlinks the tag from each, and only
     * then deletes the annotation itself, so no link is left pointing at a deleted tag.
     */
    public void deleteTag(String tagstr) throws Exception{
        String query_string="select tag from TagAnnotation as tag where tag.textValue = :namestring";
        ParametersI p = new ParametersI();
        p.add("namestring", rtypes.rstring(tagstr));
        List result = query.findAllByQuery(query_string,p);
        List<TagAnnotation> tagannots=result;
        
        for(int i=0;i<tagannots.size();i++){
            TagAnnotation tag=tagannots.get(i);
            String tagvalue=tag.getTextValue().getValue();
            //removing from images
            List<IObject> imgs=this.getObjectsByTag("Image",tagvalue);
            for(int j=0;j<imgs.size();j++){
                Image img=(Image)imgs.get(j);
                // Reloads the image through getImage, which fetches its annotation links, before
                // unlinkTag removes a link from that collection. An id that no longer exists ends
                // the JVM there.
                img=this.getImage(img.getId().getValue());
                this.unlinkTag(img, tagvalue);
            }
            //removing from datasets
            List<IObject> dsets=this.getObjectsByTag("Dataset",tag.getTextValue().getValue());
            for(int j=0;j<dsets.size();j++){
                Dataset ds=(Dataset)dsets.get(j);
                ds=this.getDataset(ds.getId().getValue());
                this.unlinkTag(ds, tagvalue);
            }
            //removing from project
            List<IObject> projs=this.getObjectsByTag("Project",tag.getTextValue().getValue());
            for(int j=0;j<projs.size();j++){
                Project proj=(Project)projs.get(j);
                proj=this.getProject(proj.getId().getValue());
                this.unlinkTag(proj, tagvalue);
            }
            
            // Runs after all the unlinking above, so the tag is deleted last.
            this.removeFromDatabase(tag);
        }
    }
    
    /**
     * Deletes the names in list order. Each deleteTag call makes its own queries and saves, so a
     * failure partway leaves the earlier tags deleted.
     */
    public void deleteTags(List<String> tags) throws Exception{
        for(int i=0;i<tags.size();i++){
            deleteTag(tags.get(i));
        }
    }
    
    public void deleteTags(String[] tags) throws Exception{
        for(int i=0;i<tags.length;i++){
            deleteTag(tags[i]);
        }
    }
    
    //get/set functions
    public void addTags(Image img, List<String> tags)throws Exception{
        for(int i=0; i < tags.size(); i ++){
            this.addTag(img, tags.get(i));
        }
    }
    
    public void addTags(Dataset ds, List<String> tags)throws Exception{
        for(int i=0; i < tags.size(); i ++){
            this.addTag(ds, tags.get(i));
        }
    }
    
    public void addTags(Project proj, List<String> tags)throws Exception{
        for(int i=0; i < tags.size(); i ++){
            this.addTag(proj, tags.get(i));
        }
    }
    
    public void addTags(Image img, String[] tags)throws Exception{
        for(int i=0; i < tags.length; i ++){
            this.addTag(img, tags[i]);
        }
    }
    
    public void addTags(Dataset ds, String[] tags)throws Exception{
        for(int i=0; i < tags.length; i ++){
            this.addTag(ds, tags[i]);
        }
    }
    
    public void addTags(Project proj, String[] tags)throws Exception{
        for(int i=0; i < tags.length; i ++){
            this.addTag(proj, tags[i]);
        }
    }
    
    /**
     * Handles three cases in turn. First, if any image already has a link to a tag with this text,
     * that tag is reused for a new link, and a failed save is reported as a duplicate. Second, if
     * a tag with this text exists but no image uses it, the first such tag is linked. Third, a new
     * TagAnnotation is created and saved together with the link.
     */
    public void addTag(Image img, String tagstr)throws Exception{
        String query_string="select link from ImageAnnotationLink as link " +
			"left outer join fetch link.child ilc left outer join fetch " +
			"link.parent ilp where link.child.textValue = :namestring";
        ParametersI p = new ParametersI();
        p.add("namestring", rtypes.rstring(tagstr));
        List result = query.findAllByQuery(query_string,p);
        List<ImageAnnotationLink> links=result;
        TagAnnotation tag=null;
        
        // The link search spans all images, not only this one, so it only proves that the tag text
        // is already in use on images.
        if(links.size()!=0){ //link found
            tag=(TagAnnotation)links.get(0).getChild();
            try{
                ImageAnnotationLink link=new ImageAnnotationLinkI();
                link.setParent(img);
                link.setChild(tag);
                this.setToDatabase(link);
            }catch(Exception ex){
                System.out.println("Warning: Object already contains this tag!");
            }       
        } 
        else{
            query_string="select tag from TagAnnotation as tag where tag.textValue = :namestring";
            p = new ParametersI();
            p.add("namestring", rtypes.rstring(tagstr));
            result = query.findAllByQuery(query_string,p);
            List<TagAnnotation> tags=result;
            if(tags.size()!=0){
                System.out.println("Tag Does Exists!");
                // Unloads the image's collections before it is attached to the new link, so the
                // save carries the link and not the image's loaded collections.
                img.unloadCollections();
                ImageAnnotationLink link = new ImageAnnotationLinkI();
                link.setParent(img);
                link.setChild(tags.get(0));
                this.setToDatabase(link);
            }else{
                System.out.println("Tag Does Not Exists!");
                // The new tag is never saved on its own. It reaches the server as the child of the
                // link saved below.
                tag=new TagAnnotationI();
                tag.setTextValue(rtypes.rstring(tagstr));
                img.unloadCollections();
                ImageAnnotationLink link = new ImageAnnotationLinkI();
                link.setParent(img);
                link.setChild(tag);
                this.setToDatabase(link);
            }
        }
    }
    
    /**
     * Same three cases as addTag for images, but the first search looks at dataset links.
     */
    public void addTag(Dataset ds, String tagstr)throws Exception{
        String query_string="select link from DatasetAnnotationLink as link " +
			"left outer join fetch link.child dlc left outer join fetch " +
			"link.parent dlp where link.child.textValue = :namestring";
        ParametersI p = new ParametersI();
        p.add("namestring", rtypes.rstring(tagstr));
        List result = query.findAllByQuery(query_string,p);
        List<DatasetAnnotationLink> links=result;
        TagAnnotation tag=null;
        
        if(links.size()!=0){ //link found
            tag=(TagAnnotation)links.get(0).getChild();
            try{
                DatasetAnnotationLink link=new DatasetAnnotationLinkI();
                link.setParent(ds);
                link.setChild(tag);
                this.setToDatabase(link);
            }catch(Exception ex){
                System.out.println("Warning: Object already contains this tag!");
            }       
        } 
        else{
            query_string="select tag from TagAnnotation as tag where tag.textValue = :namestring";
            p = new ParametersI();
            p.add("namestring", rtypes.rstring(tagstr));
            result = query.findAllByQuery(query_string,p);
            List<TagAnnotation> tags=result;
            if(tags.size()!=0){
                System.out.println("Tag Does Exists!");
                ds.unloadCollections();
                DatasetAnnotationLink link = new DatasetAnnotationLinkI();
                link.setParent(ds);
                link.setChild(tags.get(0));
                this.setToDatabase(link);
            }else{
                System.out.println("Tag Does Not Exists!");
                tag=new TagAnnotationI();
                tag.setTextValue(rtypes.rstring(tagstr));
                ds.unloadCollections();
                DatasetAnnotationLink link = new DatasetAnnotationLinkI();
                link.setParent(ds);
                link.setChild(tag);
                this.setToDatabase(link);
            }
        }
    }
    
    /**
     * Same three cases as addTag for images, but the first search looks at project links.
     */
    public void addTag(Project proj, String tagstr)throws Exception{
        String query_string="select link from ProjectAnnotationLink as link " +
			"left outer join fetch link.child plc left outer join fetch " +
			"link.parent plp where link.child.textValue = :namestring";
        ParametersI p = new ParametersI();
        p.add("namestring", rtypes.rstring(tagstr));
        List result = query.findAllByQuery(query_string,p);
        List<ProjectAnnotationLink> links=result;
        TagAnnotation tag=null;
        
        if(links.size()!=0){ //link found
            tag=(TagAnnotation)links.get(0).getChild();
            try{
                ProjectAnnotationLink link=new ProjectAnnotationLinkI();
                link.setParent(proj);
                link.setChild(tag);
                this.setToDatabase(link);
            }catch(Exception ex){
                System.out.println("Warning: Object already contains this tag!");
            }       
        } 
        else{
            query_string="select tag from TagAnnotation as tag where tag.textValue = :namestring";
            p = new ParametersI();
            p.add("namestring", rtypes.rstring(tagstr));
            result = query.findAllByQuery(query_string,p);
            List<TagAnnotation> tags=result;
            if(tags.size()!=0){
                System.out.println("Tag Does Exists!");
                proj.unloadCollections();
                ProjectAnnotationLink link = new ProjectAnnotationLinkI();
                link.setParent(proj);
                link.setChild(tags.get(0));
                this.setToDatabase(link);
            }else{
                System.out.println("Tag Does Not Exists!");
                tag=new TagAnnotationI();
                tag.setTextValue(rtypes.rstring(tagstr));
                proj.unloadCollections();
                ProjectAnnotationLink link = new ProjectAnnotationLinkI();
                link.setParent(proj);
                link.setChild(tag);
                this.setToDatabase(link);
            }
        }
    }
    
    /**
     * Asks the metadata service for tag annotations on this one image, limited to those the
     * logged-in user made. The result map is keyed by object id, and the texts come back in the
     * service's order. An empty map gives an empty list.
     */
    public List<String> getTags(Image img)throws Exception{
        List<String> tags=new ArrayList<String>();
        List<Long> objectids=new ArrayList<Long>();
        objectids.add(img.getId().getValue());
        List<Long> userids=new ArrayList<Long>();
        userids.add(loginId);
        List<String> annotype=new ArrayList<String>();
        annotype.add("ome.model.annotations.TagAnnotation");
        Map annots=this.meta.loadAnnotations("Image", objectids,annotype, userids, null);
        if(annots.isEmpty()==false){
            List entries=(List)annots.get(img.getId().getValue());
            for(int i=0; i<entries.size();i++){
                TagAnnotation tag = (TagAnnotation)entries.get(i);
                tags.add(tag.getTextValue().getValue());
            }
        }
        return tags;
    }
    
    /**
     * Same as getTags for images, keyed by the dataset id.
     */
    public List<String> getTags(Dataset ds)throws Exception{
        List<String> tags=new ArrayList<String>();
        List<Long> objectids=new ArrayList<Long>();
        objectids.add(ds.getId().getValue());
        List<Long> userids=new ArrayList<Long>();
        userids.add(this.loginId);
        List<String> annotype=new ArrayList<String>();
        annotype.add("ome.model.annotations.TagAnnotation");
        Map annots=this.meta.loadAnnotations("Dataset", objectids,annotype, userids, null);
        if(annots.isEmpty()==false){
            List entries=(List)annots.get(ds.getId().getValue());
            for(int i=0; i<entries.size();i++){
                TagAnnotation tag = (TagAnnotation)entries.get(i);
                tags.add(tag.getTextValue().getValue());
            }
        }
        return tags;
    }
    
    /**
     * Same as getTags for images, keyed by the project id.
     */
    public List<String> getTags(Project proj)throws Exception{
        List<String> tags=new ArrayList<String>();
        List<Long> objectids=new ArrayList<Long>();
        objectids.add(proj.getId().getValue());
        List<Long> userids=new ArrayList<Long>();
        userids.add(this.loginId);
        List<String> annotype=new ArrayList<String>();
        annotype.add("ome.model.annotations.TagAnnotation");
        Map annots=this.meta.loadAnnotations("Project", objectids,annotype, userids, null);
        if(annots.isEmpty()==false){
            List entries=(List)annots.get(proj.getId().getValue());
            for(int i=0; i<entries.size();i++){
                TagAnnotation tag = (TagAnnotation)entries.get(i);
                tags.add(tag.getTextValue().getValue());
            }
        }
        return tags;
    }
    
    /**
     * Only tags made by the logged-in user whose text equals tagstr exactly are considered. For
     * each match, it queries the links between that tag id and this image, removes each link from
     * the image's in-memory collection, and then deletes it on the server. If no tag matches,
     * nothing changes.
     */
    public void unlinkTag(Image img,String tagstr)throws Exception{
        List<Long> objectids=new ArrayList<Long>();
        objectids.add(img.getId().getValue());
        List<Long> userids=new ArrayList<Long>();
        userids.add(this.loginId);
        List<String> annotype=new ArrayList<String>();
        annotype.add("ome.model.annotations.TagAnnotation");
        Map annots=this.meta.loadAnnotations("Image", objectids,annotype, userids, null);
        if(annots.isEmpty()==false){
            List entries=(List)annots.get(img.getId().getValue());
            for(int i=0; i<entries.size();i++){
                TagAnnotation tag = (TagAnnotation)entries.get(i);
                if(tag.getTextValue().getValue().equals(tagstr)==true){
                    String query_string="select link from ImageAnnotationLink as link " +
			"left outer join fetch link.child dlc left outer join fetch " +
			"link.parent dlp where link.child.id = :tagID and " +
			"link.parent.id = :imageID";
                    ParametersI p = new ParametersI();
                    p.add("tagID", rtypes.rlong(tag.getId().getValue()));
                    p.add("imageID", rtypes.rlong(img.getId().getValue()));
                    List result = query.findAllByQuery(query_string,p);
                    List<ImageAnnotationLink> links=result;
                    for(int j=0;j<links.size();j++){
                        ImageAnnotationLink link=links.get(j);
                        // Removing the link from the local collection first keeps the image object
                        // in step with the server after the delete.
                        img.removeImageAnnotationLink(link);
                        this.removeFromDatabase(link);
                    }
                }
            }
        }
        
    }
    
    /**
     * Same as unlinkTag for images, on dataset annotation links.
     */
    public void unlinkTag(Dataset ds,String tagstr)throws Exception{
        List<Long> objectids=new ArrayList<Long>();
        objectids.add(ds.getId().getValue());
        List<Long> userids=new ArrayList<Long>();
        userids.add(this.loginId);
        List<String> annotype=new ArrayList<String>();
        annotype.add("ome.model.annotations.TagAnnotation");
        Map annots=this.meta.loadAnnotations("Dataset", objectids,annotype, userids, null);
        if(annots.isEmpty()==false){
            List entries=(List)annots.get(ds.getId().getValue());
            for(int i=0; i<entries.size();i++){
                TagAnnotation tag = (TagAnnotation)entries.get(i);
                if(tag.getTextValue().getValue().equals(tagstr)==true){
                    String query_string="select link from DatasetAnnotationLink as link " +
			"left outer join fetch link.child dlc left outer join fetch " +
			"link.parent dlp where link.child.id = :tagID and " +
			"link.parent.id = :dsID";
                    ParametersI p = new ParametersI();
                    p.add("tagID", rtypes.rlong(tag.getId().getValue()));
                    p.add("dsID", rtypes.rlong(ds.getId().getValue()));
                    List result = query.findAllByQuery(query_string,p);
                    List<DatasetAnnotationLink> links=result;
                    for(int j=0;j<links.size();j++){
                        DatasetAnnotationLink link=links.get(j);
                        ds.removeDatasetAnnotationLink(link);
                        this.removeFromDatabase(link);
                    }
                }
            }
        }
        
    }
    
    /**
     * Same as unlinkTag for images, on project annotation links. The project id is bound to the
     * parameter named imageID.
     */
    public void unlinkTag(Project proj,String tagstr)throws Exception{
        List<Long> objectids=new ArrayList<Long>();
        objectids.add(proj.getId().getValue());
        List<Long> userids=new ArrayList<Long>();
        userids.add(this.loginId);
        List<String> annotype=new ArrayList<String>();
        annotype.add("ome.model.annotations.TagAnnotation");
        Map annots=this.meta.loadAnnotations("Project", objectids,annotype, userids, null);
        if(annots.isEmpty()==false){
            List entries=(List)annots.get(proj.getId().getValue());
            for(int i=0; i<entries.size();i++){
                TagAnnotation tag = (TagAnnotation)entries.get(i);
                if(tag.getTextValue().getValue().equals(tagstr)==true){
                    String query_string="select link from ProjectAnnotationLink as link " +
			"left outer join fetch link.child dlc left outer join fetch " +
			"link.parent dlp where link.child.id = :tagID and " +
			"link.parent.id = :imageID";
                    ParametersI p = new ParametersI();
                    p.add("tagID", rtypes.rlong(tag.getId().getValue()));
                    p.add("imageID", rtypes.rlong(proj.getId().getValue()));
                    List result = query.findAllByQuery(query_string,p);
                    List<ProjectAnnotationLink> links=result;
                    for(int j=0;j<links.size();j++){
                        ProjectAnnotationLink link=links.get(j);
                        proj.removeProjectAnnotationLink(link);
                        this.removeFromDatabase(link);
                    }
                }
            }
        }
        
    }
    
    /**
     * One unlinkTag call per name, in list order. A name the object does not carry is skipped
     * without error.
     */
    public void unlinkTags(Image img, List<String> tags)throws Exception{
        for(int i=0; i < tags.size(); i ++){
            this.unlinkTag(img, tags.get(i));
        }
    }
    
    public void unlinkTags(Dataset ds, List<String> tags)throws Exception{
        for(int i=0; i < tags.size(); i ++){
            this.unlinkTag(ds, tags.get(i));
        }
    }
    
    public void unlinkTags(Project proj, List<String> tags)throws Exception{
        for(int i=0; i < tags.size(); i ++){
            this.unlinkTag(proj, tags.get(i));
        }
    }
    
    public void unlinkTags(Image img, String[] tags)throws Exception{
        for(int i=0; i < tags.length; i ++){
            this.unlinkTag(img, tags[i]);
        }
    }
    
    public void unlinkTags(Dataset ds, String[] tags)throws Exception{
        for(int i=0; i < tags.length; i ++){
            this.unlinkTag(ds, tags[i]);
        }
    }
    
    public void unlinkTags(Project proj, String[] tags)throws Exception{
        for(int i=0; i < tags.length; i ++){
            this.unlinkTag(proj, tags[i]);
        }
    }
    
    /**
     * A rating is a LongAnnotation in a fixed namespace linked to the object. The first matching
     * link's value is returned, or -1 when there is none. Because -1 is never stored, it can mark
     * "no rating". A stored 0 comes back as 0.
     */
    public long getRating(Image img)throws Exception{
        long ratingval=0;
        String query_string="select link from ImageAnnotationLink as link " +
			"left outer join fetch link.child dlc left outer join fetch " +
			"link.parent dlp where link.child.ns = :namespacestring and " +
			"link.parent.id = :imageID";
        ParametersI p = new ParametersI();
        p.add("namespacestring", rtypes.rstring("openmicroscopy.org/belrivia/insight/rating"));
        p.add("imageID", rtypes.rlong(img.getId().getValue()));
        List result = query.findAllByQuery(query_string,p);
        List<ImageAnnotationLink> links=result;
        LongAnnotation tag=null;
        if(links.size()!=0){ //link found
            tag=(LongAnnotation)links.get(0).getChild();
            ratingval=tag.getLongValue().getValue();
        }else{
            ratingval=-1;
        }
        return ratingval;
    }
    
    /**
     * Same lookup as getRating for images, on dataset links.
     */
    public long getRating(Dataset ds)throws Exception{
        long ratingval=0;
        String query_string="select link from DatasetAnnotationLink as link " +
			"left outer join fetch link.child dlc left outer join fetch " +
			"link.parent dlp where link.child.ns = :namespacestring and " +
			"link.parent.id = :datasetID";
        ParametersI p = new ParametersI();
        p.add("namespacestring", rtypes.rstring("openmicroscopy.org/belrivia/insight/rating"));
        p.add("datasetID", rtypes.rlong(ds.getId().getValue()));
        List result = query.findAllByQuery(query_string,p);
        List<DatasetAnnotationLink> links=result;
        LongAnnotation tag=null;
        if(links.size()!=0){ //link found
            tag=(LongAnnotation)links.get(0).getChild();
            ratingval=tag.getLongValue().getValue();
        }else{
            ratingval=-1;
        }
        return ratingval;
    }
    
    /**
     * Same lookup as getRating for images, on project links.
     */
    public long getRating(Project proj)throws Exception{
        long ratingval=0;
        String query_string="select link from ProjectAnnotationLink as link " +
                        "left outer join fetch link.child dlc left outer join fetch " +
                        "link.parent dlp where link.child.ns = :namespacestring and " +
                        "link.parent.id = :projectID";
        ParametersI p = new ParametersI();
        p.add("namespacestring", rtypes.rstring("openmicroscopy.org/belrivia/insight/rating"));
        p.add("projectID", rtypes.rlong(proj.getId().getValue()));
        List result = query.findAllByQuery(query_string,p);
        List<ProjectAnnotationLink> links=result;
        LongAnnotation tag=null;
        if(links.size()!=0){ //link found
            tag=(LongAnnotation)links.get(0).getChild();
            ratingval=tag.getLongValue().getValue();
        }else{
            ratingval=-1;
        }
        return ratingval;
    }

    /**
     * Values outside 0 to 5 return silently, so the -1 that getRating gives for "no rating" is
     * never stored. For an existing rating, the value is changed in memory and a new link to the
     * same annotation is saved. If that save fails, the annotation alone is saved with the new
     * value. Otherwise a new annotation in the rating namespace is created and linked.
     */
    public void setRating(Image img, long rating)throws Exception{
        if(rating<0 || rating>5) return; //wrong value
        String query_string="select link from ImageAnnotationLink as link " +
			"left outer join fetch link.child dlc left outer join fetch " +
			"link.parent dlp where link.child.ns = :namespacestring and " +
			"link.parent.id = :imageID";
        ParametersI p = new ParametersI();
        p.add("namespacestring", rtypes.rstring("openmicroscopy.org/belrivia/insight/rating"));
        p.add("imageID", rtypes.rlong(img.getId().getValue()));
        List result = query.findAllByQuery(query_string,p);
        List<ImageAnnotationLink> links=result;
        LongAnnotation tag=null;
        if(links.size()!=0){ //link found
            tag=(LongAnnotation)links.get(0).getChild();
            tag.setLongValue(rtypes.rlong(rating));
            try{
                ImageAnnotationLink link=img.linkAnnotation(tag);
                this.setToDatabase(link);
            }catch(Exception ex){
                // Sets the same value that was already set above. Saving only the annotation
                // updates the rating without adding a link.
                tag.setLongValue(rtypes.rlong(rating));
                this.setToDatabase(tag);
            }       
        } 
        else{
            // The namespace must match the one the rating queries search, or getRating and
            // setRating would not find this annotation again.
            tag=new LongAnnotationI();
            tag.setLongValue(rtypes.rlong(rating));
            tag.setNs(rtypes.rstring("openmicroscopy.org/belrivia/insight/rating"));
            ImageAnnotationLink link=new ImageAnnotationLinkI();
            link.setParent(img);
            link.setChild(tag);
            this.setToDatabase(link);
        }
    }
    
    /**
     * Same steps as setRating for images, on dataset links.
     */
    public void setRating(Dataset ds, long rating)throws Exception{
        if(rating<0 || rating>5) return; //wrong value
        String query_string="select link from DatasetAnnotationLink as link " +
			"left outer join fetch link.child dlc left outer join fetch " +
			"link.parent dlp where link.child.ns = :namespacestring and " +
			"link.parent.id = :datasetID";
        ParametersI p = new ParametersI();
        p.add("namespacestring", rtypes.rstring("openmicroscopy.org/belrivia/insight/rating"));
        p.add("datasetID", rtypes.rlong(ds.getId().getValue()));
        List result = query.findAllByQuery(query_string,p);
        List<DatasetAnnotationLink> links=result;
        LongAnnotation tag=null;
        if(links.size()!=0){ //link found
            tag=(LongAnnotation)links.get(0).getChild();
            tag.setLongValue(rtypes.rlong(rating));
            try{
                DatasetAnnotationLink link=ds.linkAnnotation(tag);
                this.setToDatabase(link);
            }catch(Exception ex){
                tag.setLongValue(rtypes.rlong(rating));
                this.setToDatabase(tag);
            }       
        } 
        else{
            tag=new LongAnnotationI();
            tag.setLongValue(rtypes.rlong(rating));
            tag.setNs(rtypes.rstring("openmicroscopy.org/belrivia/insight/rating"));
            DatasetAnnotationLink link=new DatasetAnnotationLinkI();
            link.setParent(ds);
            link.setChild(tag);
            this.setToDatabase(link);
        }
    }
    
    /**
     * Same steps as setRating for images, on project links.
     */
    public void setRating(Project proj, long rating)throws Exception{
        if(rating<0 || rating>5) return; //wrong value
        String query_string="select link from ProjectAnnotationLink as link " +
			"left outer join fetch link.child dlc left outer join fetch " +
			"link.parent dlp where link.child.ns = :namespacestring and " +
			"link.parent.id = :projectID";
        ParametersI p = new ParametersI();
        p.add("namespacestring", rtypes.rstring("openmicroscopy.org/belrivia/insight/rating"));
        p.add("projectID", rtypes.rlong(proj.getId().getValue()));
        List result = query.findAllByQuery(query_string,p);
        List<ProjectAnnotationLink> links=result;
        LongAnnotation tag=null;
        if(links.size()!=0){ //link found
            tag=(LongAnnotation)links.get(0).getChild();
            tag.setLongValue(rtypes.rlong(rating));
            try{
                ProjectAnnotationLink link=proj.linkAnnotation(tag);
                this.setToDatabase(link);
            }catch(Exception ex){
                tag.setLongValue(rtypes.rlong(rating));
                this.setToDatabase(tag);
            }       
        } 
        else{
            tag=new LongAnnotationI();
            tag.setLongValue(rtypes.rlong(rating));
            tag.setNs(rtypes.rstring("openmicroscopy.org/belrivia/insight/rating"));
            ProjectAnnotationLink link=new ProjectAnnotationLinkI();
            link.setParent(proj);
            link.setChild(tag);
            this.setToDatabase(link);
        }
    }
    
    /**
     * Uploads the local file through loadFile and links the resulting FileAnnotation to the image.
     * When loadFile cannot read the file it returns null, and no link is made.
     */
    public void addFile(Image img, String filestr)throws Exception{
        FileAnnotation fa=this.loadFile(filestr);
        if(fa==null) return;
        ImageAnnotationLink annotlink=new ImageAnnotationLinkI();
        annotlink.setParent(img);
        annotlink.setChild(fa);
        this.setToDatabase(annotlink);
    }
    
    public void addFile(Dataset ds, String filestr)throws Exception{
        FileAnnotation fa=this.loadFile(filestr);
        if(fa==null) return;
        DatasetAnnotationLink annotlink=new DatasetAnnotationLinkI();
        annotlink.setParent(ds);
        annotlink.setChild(fa);
        this.setToDatabase(annotlink);
    }
    
    public void addFile(Project proj, String filestr)throws Exception{
        FileAnnotation fa=this.loadFile(filestr);
        if(fa==null) return;
        ProjectAnnotationLink annotlink=new ProjectAnnotationLinkI();
        annotlink.setParent(proj);
        annotlink.setChild(fa);
        this.setToDatabase(annotlink);
    }
    
    /**
     * Writes each file attached to the image by the logged-in user into the directory path, under
     * its stored name. Each file is read from the raw file store in one call of its full stored
     * size, narrowed to int. An existing local file of the same name is overwritten, because
     * FileOutputStream truncates by default.
     */
    public void saveFiles(Image img, String path)throws Exception{
        List<Long> objectids=new ArrayList<Long>();
        objectids.add(img.getId().getValue());
        List<Long> userids=new ArrayList<Long>();
        userids.add(this.loginId);
        List<String> annotype=new ArrayList<String>();
        annotype.add("ome.model.annotations.FileAnnotation");
        Map annots=this.meta.loadAnnotations("Image", objectids,annotype, userids, null);
        List entries=(List)annots.get(img.getId().getValue());
        for(int i=0;i<entries.size();i++){
            FileAnnotation fileannot=(FileAnnotation)entries.get(i);
            String filename=fileannot.getFile().getName().getValue();
            long filesize=fileannot.getFile().getSize().getValue();
            long fileid=fileannot.getFile().getId().getValue();
            // Throws IOException before anything is written if the stored name leads outside path,
            // as with "../x". Files handled earlier in the loop are already written.
            File target=this.resolveInside(path, filename);
            // Selects the file on the shared raw file store. The read on the next line uses this
            // selection.
            this.rfs.setFileId(fileid);
            byte[] filedata=this.rfs.read(0, (int)filesize);
            FileOutputStream fos=new FileOutputStream(target);
            try{
                fos.write(filedata);
            }finally{
                fos.close();
            }
        }
    }
    
    /**
     * Same as saveFiles for images, for files attached to the dataset.
     */
    public void saveFiles(Dataset ds, String path)throws Exception{
        List<Long> objectids=new ArrayList<Long>();
        objectids.add(ds.getId().getValue());
        List<Long> userids=new ArrayList<Long>();
        userids.add(this.loginId);
        List<String> annotype=new ArrayList<String>();
        annotype.add("ome.model.annotations.FileAnnotation");
        Map annots=this.meta.loadAnnotations("Dataset", objectids,annotype, userids, null);
        List entries=(List)annots.get(ds.getId().getValue());
        for(int i=0;i<entries.size();i++){
            FileAnnotation fileannot=(FileAnnotation)entries.get(i);
            String filename=fileannot.getFile().getName().getValue();
            long filesize=fileannot.getFile().getSize().getValue();
            long fileid=fileannot.getFile().getId().getValue();
            File target=this.resolveInside(path, filename);
            this.rfs.setFileId(fileid);
            byte[] filedata=this.rfs.read(0, (int)filesize);
            FileOutputStream fos=new FileOutputStream(target);
            try{
                fos.write(filedata);
            }finally{
                fos.close();
            }
        }
    }
    
    /**
     * Same as saveFiles for images, for files attached to the project.
     */
    public void saveFiles(Project proj, String path)throws Exception{
        List<Long> objectids=new ArrayList<Long>();
        objectids.add(proj.getId().getValue());
        List<Long> userids=new ArrayList<Long>();
        userids.add(this.loginId);
        List<String> annotype=new ArrayList<String>();
        annotype.add("ome.model.annotations.FileAnnotation");
        Map annots=this.meta.loadAnnotations("Project", objectids,annotype, userids, null);
        List entries=(List)annots.get(proj.getId().getValue());
        for(int i=0;i<entries.size();i++){
            FileAnnotation fileannot=(FileAnnotation)entries.get(i);
            String filename=fileannot.getFile().getName().getValue();
            long filesize=fileannot.getFile().getSize().getValue();
            long fileid=fileannot.getFile().getId().getValue();
            File target=this.resolveInside(path, filename);
            this.rfs.setFileId(fileid);
            byte[] filedata=this.rfs.read(0, (int)filesize);
            FileOutputStream fos=new FileOutputStream(target);
            try{
                fos.write(filedata);
            }finally{
                fos.close();
            }
        }
    }
    
    /*
        copy tags/files/rating
    */
    public void copyAnnotations(Image img_src, Image img_dst)throws Exception{
        // Unloads the destination's collections before any links are saved, so those saves do not
        // carry its loaded collections.
        img_dst.unloadCollections();
        List<String> tags=this.getTags(img_src);
        
        for(int i=0;i<tags.size();i++){
            String curr_tag=tags.get(i);
            this.addTag(img_dst,curr_tag);
        }

        List<FileAnnotation> fileannots = this.getFiles(img_src);
        for(int i=0;i<fileannots.size();i++){
            FileAnnotation fileannot=fileannots.get(i);
            ImageAnnotationLink link=new ImageAnnotationLinkI();
            link.setParent(img_dst);
            link.setChild(fileannot);
            this.setToDatabase(link);
        }
        
        long rating = this.getRating(img_src);
        
        this.setRating(img_dst, rating);
    }
    
    /**
     * Unlike the image version, each attached original file is wrapped in a new FileAnnotation.
     * The stored files are shared, but the annotations are new.
     */
    public void copyAnnotations(Dataset ds_src, Dataset ds_dst)throws Exception{
        ds_dst.unloadCollections();
        List<String> tags=this.getTags(ds_src);
        
        for(int i=0;i<tags.size();i++){
            String curr_tag=tags.get(i);
            this.addTag(ds_dst,curr_tag);
        }
        
        List<OriginalFile> files=this.getFiles(ds_src);
        
        for(int i=0;i<files.size();i++){
            OriginalFile oFile = files.get(i);
            FileAnnotation fa = new FileAnnotationI();
            fa.setFile(oFile);
            DatasetAnnotationLink annotlink= new DatasetAnnotationLinkI();
            annotlink.setParent(ds_dst);
            annotlink.setChild(fa);
            this.setToDatabase(annotlink);
        }
        
        long rating = this.getRating(ds_src);
        
        this.setRating(ds_dst, rating);
    }
    
    /**
     * Same steps as the dataset version, for projects.
     */
    public void copyAnnotations(Project proj_src, Project proj_dst)throws Exception{
        proj_dst.unloadCollections();
        List<String> tags=this.getTags(proj_src);
        
        for(int i=0;i<tags.size();i++){
            String curr_tag=tags.get(i);
            this.addTag(proj_dst,curr_tag);
        }
        
        List<OriginalFile> files=this.getFiles(proj_src);
        
        for(int i=0;i<files.size();i++){
            OriginalFile oFile = files.get(i);
            FileAnnotation fa = new FileAnnotationI();
            fa.setFile(oFile);
            ProjectAnnotationLink annotlink= new ProjectAnnotationLinkI();
            annotlink.setParent(proj_dst);
            annotlink.setChild(fa);
            this.setToDatabase(annotlink);
        }
        
        long rating = this.getRating(proj_src);
        
        this.setRating(proj_dst, rating);
    }
    
    /**
     * The saved object the server returns is discarded, so a new object's id stays unknown to the
     * caller. Use setToDatabaseAndReturnObject when the id is needed.
     */
    public void setToDatabase(IObject obj) throws Exception{
        this.up.saveObject(obj);
    }
    
    /**
     * Returns the server's saved copy, which carries the assigned id. Callers replace their local
     * reference with it.
     */
    public IObject setToDatabaseAndReturnObject(IObject obj) throws Exception{
        return this.up.saveAndReturnObject(obj);
    }
    
    public void removeFromDatabase(IObject obj) throws Exception{
        this.up.deleteObject(obj);
    }
    
    /**
     * Prints projects, datasets and images as "id / name" lines, indented with one tab per level,
     * for example "\t-Dataset: 7 / run1".
     */
    public void printDatabase(List<ProjectObject>db)throws Exception{
        for(ProjectObject projobj : db) {
            System.out.println("-Project: "+projobj.project.getId().getValue()+" / "+projobj.project.getName().getValue());
            List<DatasetObject> dslist=projobj.datasets;
            for(DatasetObject dsobj : dslist){
                System.out.println("\t-Dataset: "+dsobj.dataset.getId().getValue()+" / "+dsobj.dataset.getName().getValue());
                List<Image> imgslist=dsobj.images;
                for(Image img : imgslist){
                    System.out.println("\t\t-Image: "+img.getId().getValue()+" / "+img.getName().getValue());
                }
            }
        }
    }
           
    /**
     * Builds the output base from the image name. It keeps the text after the last "/", turns dots
     * into underscores and prepends dirname with no separator, so dirname should end with one.
     * Example: "raw/scan.01.tif" in "out/" gives the base "out/scan_01_tif" and files such as
     * "out/scan_01_tif_T000.tiff". The image's first pixels are used.
     */
    public void saveImage(long unique_id, String dirname) throws Exception{
    String imgname;
    String filename;
    Image img=this.getImage(unique_id);
    Pixels pix;
    imgname=img.getName().getValue();
    int startindex=imgname.lastIndexOf("/");
    imgname=imgname.substring(startindex+1);
    imgname=imgname.replace('.','_');
    filename=dirname+imgname;
    pix=img.getPixels(0);
    // Binds the shared raw pixels store to these pixels. Every getPlane call in the loops below
    // reads from them.
    this.rps.setPixelsId(pix.getId().getValue(),true);
    
    int xsize=pix.getSizeX().getValue();
    int ysize=pix.getSizeY().getValue();
    int zsize=pix.getSizeZ().getValue();
    int csize=pix.getSizeC().getValue();
    int tsize=pix.getSizeT().getValue();
    // Each physical size must be set on the pixels; an unset one is null here, and getValue then
    // throws a NullPointerException.
    Double xreso=pix.getPhysicalSizeX().getValue();
    Double yreso=pix.getPhysicalSizeY().getValue();
    Double zreso=pix.getPhysicalSizeZ().getValue();
    
    // Only printed. For example, z=10, t=3 and c=2 give 60 planes across all files.
    int numbimgs=zsize*tsize*csize;
    
    System.out.println("=============================================");
    System.out.println("Image INFO:"); 
    System.out.println("(x,y,z) (c,t): ("+xsize+","+ysize+","+zsize+") ("+csize+","+tsize+")");
    System.out.println("(x res, y res, z res):("+xreso+","+yreso+","+zreso+")");
    System.out.println("number of images: "+numbimgs);
    System.out.println("=============================================");

    System.out.println("Saving to OME-TIFF..."); 
    

    boolean eostack=false;

    // one OME-TIFF file per time point
    for(int t=0;t<tsize;t++){
        // Pads the time index to three digits, so t=7 becomes "T007" and t=42 becomes "T042".
        int tdigits=Integer.toString(t).length();
        String tnumb=Integer.toString(t);
        if(tdigits==1){
            tnumb="T00"+tnumb;
        }else if(tdigits==2){
            tnumb="T0"+tnumb;
        }
            
        String current_file=filename+"_"+tnumb+".tiff";
        // A fresh metadata store and writer are made for each file, and the writer is bound to its
        // file name before planes are written and closed after them.
        IMetadata meta = MetadataTools.createOMEXMLMetadata();
        meta.createRoot();
        
        OMETiffWriter ometiffwriter=new OMETiffWriter();
        ometiffwriter.setMetadataRetrieve(meta);
        ometiffwriter.setId(current_file);
        
        System.out.println("Saving file: "+current_file);
        meta.setPixelsDimensionOrder("XYZCT", 0, 0);
        // The server's pixel type name is passed to the OME-XML store unchanged.
        meta.setPixelsPixelType(pix.getPixelsType().getValue().getValue(),0,0);
        meta.setPixelsID("0",0,0);
        meta.setPixelsSizeX(xsize,0,0);
        meta.setPixelsSizeY(ysize,0,0);
        meta.setPixelsSizeZ(zsize,0,0);
        meta.setPixelsSizeC(csize,0,0);
        // Each file holds a single time point, so its own T size is 1 even when the image has
        // many.
        meta.setPixelsSizeT(1,0,0);
        meta.setPixelsBigEndian(true,0,0);
        meta.setDimensionsPhysicalSizeX(xreso.floatValue(),0,0);
        meta.setDimensionsPhysicalSizeY(yreso.floatValue(),0,0);
        meta.setDimensionsPhysicalSizeZ(zreso.floatValue(),0,0);
        meta.setLogicalChannelSamplesPerPixel(1, 0, 0);    
        
        for(int c=0;c<csize;c++){
            int cdigits=Integer.toString(c).length();
            String cnumb=Integer.toString(c);
            if(cdigits==1){
                cnumb="C00"+cnumb;
            }else if(cdigits==2){
                cnumb="C0"+cnumb;
            }
            
            for(int z=0;z<zsize;z++){
                // Reports progress within the current file as (c*zsize+z+1) out of csize*zsize.
                progress((c*zsize+z), (csize*zsize));
                eostack=false;
                // The end flag marks the final plane of the file, whose index c*zsize+z is then
                // csize*zsize-1. With csize=2 and zsize=5 both sides are 9.
                if((c*zsize+z)==(csize*zsize-1)){
                    System.out.println("last in file");
                    eostack=true;
                }
                // Planes are written with Z varying fastest and then C, which matches the XYZCT
                // order declared for a file with a single T.
                byte[] image_bytedata=this.rps.getPlane(z, c, t);
                ometiffwriter.saveBytes(image_bytedata, eostack);
            }
        }             
        // Closing ends the current file before the next time point's writer is created.
        ometiffwriter.close();
    }
    
    
    }

    /**
     * Imports the file with a metadata store bound to this session. It takes the image of the
     * first returned pixels, reloads it with getImage, sets the given name and description, and
     * saves it. The saved copy is returned. The store logs out and the reader closes only after
     * that save succeeds.
     */
    public Image uploadImage(String localfilepath, String imgname, String imgdesc)throws Exception{        
        OMEROMetadataStoreClient store=new OMEROMetadataStoreClient();
        store.initialize(this.sf);
        OMEROWrapper reader=new OMEROWrapper();
        ImportLibrary lib=new ImportLibrary(store,reader);
        File file=new File(localfilepath);
        
        // Only the first entry of the returned pixels list is used, so a file that imports as
        // several images yields just the first one.
        List<Pixels> pixs=lib.importImage(file,1,1,1,imgname,imgdesc,false,null);
        Image img=pixs.get(0).getImage();
        img=this.getImage(img.getId().getValue());
        img.setName(rtypes.rstring(imgname));
        img.setDescription(rtypes.rstring(imgdesc));
        img=(Image)this.setToDatabaseAndReturnObject(img);
        store.logout();
        reader.close();
        return img;
    }
    
    /**
     * Same import as the path-based overload, with progress messages printed between the steps.
     */
    public Image uploadImage(File file, String imgname, String imgdesc)throws Exception{        
        System.out.println("Intialising objects..."); 
        OMEROMetadataStoreClient store=new OMEROMetadataStoreClient();
        store.initialize(this.sf);
        OMEROWrapper reader=new OMEROWrapper();
        ImportLibrary lib=new ImportLibrary(store,reader);
        
        System.out.println("Importing Image..."); 
        List<Pixels> pixs=lib.importImage(file,1,1,1,imgname,imgdesc,false,null);
        Image img=pixs.get(0).getImage();
        img=this.getImage(img.getId().getValue());
        System.out.println("Setting name and description..."); 
        img.setName(rtypes.rstring(imgname));
        img.setDescription(rtypes.rstring(imgdesc));
        System.out.println("Saving ojbect..."); 
        img=(Image)this.setToDatabaseAndReturnObject(img);
        System.out.println("De-Intialising objects..."); 
        store.logout();
        reader.close();
        return img;
    }
    
    /**
     * Creates one image per scan entry of the parsed OPT directory, with the entry's sizes, pixel
     * type and physical sizes. It uploads every channel's image files as Z planes at T=0 and
     * attaches the scan metafile plus the matching projection or reconstruction metafile. The new
     * images are returned in entry order.
     */
    public List<Image> uploadOPTDirectory(File file)throws Exception{
        OPTDataEntry optdir=new OPTDataEntry(file);
        Image img; OPTDataEntry.ImageCoreMetadata meta; List<Image> imgs= new ArrayList();
        for(int i=0;i<optdir.metadata_allscans.size();i++){
            meta=optdir.metadata_allscans.get(i);
            img=this.createImage(meta.scan_name,"",meta.x,meta.y,meta.z,meta.c,meta.t,meta.pixelType);
            Pixels pix=img.getPrimaryPixels();
            pix.setPhysicalSizeX(rtypes.rdouble(meta.physicalX));
            pix.setPhysicalSizeY(rtypes.rdouble(meta.physicalY));
            pix.setPhysicalSizeZ(rtypes.rdouble(meta.physicalZ));
            img.setPrimaryPixels(pix);
            // Saving before any plane upload gives the image the server copy that setPlane then
            // uses to find its pixels id.
            img=(Image)this.setToDatabaseAndReturnObject(img);
            for(int c=0;c<meta.c;c++){
                File imgdir=null;
                // Directory paths here are joined with the platform's separator.
                if(i==0) imgdir=new File(optdir.fileobj.getAbsolutePath()+File.separator+optdir.scanProjChannelDirNames.get(c).getName());
                else if(i==1) imgdir=new File(optdir.fileobj.getAbsolutePath()+File.separator+optdir.scanProjChannelDirNames.get(c).getName()+File.separator+optdir.scanReconChannelDirNames.get(c).getName());
                File[] imgfiles=imgdir.listFiles();
                // File sorting compares path names as text, so "img10.tif" comes before
                // "img2.tif". Plane order follows that text order.
                Arrays.sort(imgfiles);
                int z=0;
                // Sized for one plane of x*y*bpp bytes. getImageBytes returns the buffer to
                // upload, and that buffer is passed back in for the next file.
                byte[] arrayBuf=new byte[meta.x*meta.y*meta.bpp*1];
                for(int k=0;k<imgfiles.length;k++){
                    File imgfile=imgfiles[k];
                    // Only files whose names contain "bmp" or "tif" become planes. z counts only
                    // those, so other files in the directory leave no gaps, and planes follow name
                    // order.
                    if(imgfile.getName().contains("bmp") || imgfile.getName().contains("tif")){
                        arrayBuf=optdir.getImageBytes(imgfile,arrayBuf);
                        this.setPlane(img, arrayBuf, z, c, 0);
                        z++;
                    }
                }
            }
            // Every scan image gets the scan metafile. The projection and reconstruction metafiles
            // depend on the entry index, as with the directories.
            this.addFile(img, optdir.scanMetafile.getAbsolutePath());
            if(i==0) this.addFile(img, optdir.scanProjMetafile.getAbsolutePath());
            else if(i==1) this.addFile(img, optdir.scanReconMetafile.getAbsolutePath());
            imgs.add(img);
        }
        return imgs;    
    }
    
    /**
     * Asks the gateway for a new image with one channel index per channel and the given pixel
     * type. It then reloads the image, gives each channel stats limits and wavelengths, saves
     * through the gateway and reloads again. The returned image therefore has its pixels, type and
     * channels fetched.
     */
    public Image createImage(String name, String desc, int xres, int yres, int zres, int cres, int tres, String pixelType)throws Exception{
        // Channel indices 0 to cres-1. For cres=3 the list is [0,1,2].
        List<Integer> chans=new ArrayList<Integer>();
        for(int i=0;i<cres;i++) chans.add(new Integer(i));
        PixelsType pixstype=new PixelsTypeI();
        
        // Only these eight exact lowercase names set a value. Any other string leaves the pixel
        // type without a value.
        if(pixelType.equals("uint8")) pixstype.setValue(rtypes.rstring("uint8"));
        else if(pixelType.equals("uint16")) pixstype.setValue(rtypes.rstring("uint16"));
        else if(pixelType.equals("uint32")) pixstype.setValue(rtypes.rstring("uint32"));
        else if(pixelType.equals("int8")) pixstype.setValue(rtypes.rstring("int8"));
        else if(pixelType.equals("int16")) pixstype.setValue(rtypes.rstring("int16"));
        else if(pixelType.equals("int32")) pixstype.setValue(rtypes.rstring("int32"));
        else if(pixelType.equals("double")) pixstype.setValue(rtypes.rstring("double"));
        else if(pixelType.equals("float")) pixstype.setValue(rtypes.rstring("float"));
        
        // The gateway takes the sizes in x, y, z, t order, followed by the channel list, so t
        // comes before the channel list here.
        long image_id=this.gw.createImage(xres,yres,zres,tres,chans,pixstype,name,desc);
        
        Image img=getImage(image_id);
        Pixels pix=img.getPrimaryPixels();
        
        List<Channel> chan_list=new ArrayList<Channel>();
        
        for(int i=0;i<cres;i++){
            Channel dst_chan=new ChannelI();
            LogicalChannel dst_logchan=new LogicalChannelI();
            StatsInfo dst_stats=new StatsInfoI();

            // Global min and max follow the stored bit width: 0..255 for 8-bit, 0..65535 for
            // 16-bit and 0..4294967295 (2^32-1) for 32-bit, and -128..127, -32768..32767 and
            // -2147483648..2147483647 for the signed types. Float and double get no limits.
            if(pixelType.equals("uint8") || pixelType.equals("int8")){
                dst_stats.setGlobalMin(rtypes.rdouble(pixelType.equals("int8")?-128:0));
                dst_stats.setGlobalMax(rtypes.rdouble(pixelType.equals("int8")?127:255));
            }else if(pixelType.equals("uint16") || pixelType.equals("int16")){
                dst_stats.setGlobalMin(rtypes.rdouble(pixelType.equals("int16")?-32768:0));
                dst_stats.setGlobalMax(rtypes.rdouble(pixelType.equals("int16")?32767:65535));
            }else if(pixelType.equals("uint32") || pixelType.equals("int32")){
                // The l suffix makes these long literals. 4294967295 does not fit in an int, and
                // the int32 bounds are written as longs to match.
                dst_stats.setGlobalMin(rtypes.rdouble(pixelType.equals("int32")?-2147483648l:0));
                dst_stats.setGlobalMax(rtypes.rdouble(pixelType.equals("int32")?2147483647l:4294967295l));
            }
            
            // Both wavelengths are set to the channel index, so channel 2 gets 2 for emission and
            // excitation.
            dst_logchan.setEmissionWave(rtypes.rint(i));
            dst_logchan.setExcitationWave(rtypes.rint(i));
            dst_chan.setLogicalChannel(dst_logchan);
            dst_chan.setStatsInfo(dst_stats);
            chan_list.add(dst_chan);        
        }
        
        pix.addAllChannelSet(chan_list);
        img.setPrimaryPixels(pix);
        // The gateway save returns the stored image. Reloading it through getImage fetches the
        // pixels joins that callers read.
        img=(Image)this.gw.saveAndReturnObject(img);
        img=this.getImage(img.getId().getValue());
        return img;
    }
    
    /**
     * Builds a new image whose pixels have the source's sizes, dimension order, physical sizes,
     * checksum and pixel type name. It adds one channel per source channel, with stats bounds 0 to
     * 255 and the channel index as emission wavelength. The image is named "NewImage", keeps the
     * source acquisition date and is saved through the gateway. No plane data is copied.
     */
    public Image copyImage(Image img)throws Exception{ 
        Pixels src_pix=img.getPrimaryPixels();    
        
        int x = src_pix.getSizeX().getValue();
        int y = src_pix.getSizeY().getValue();
        int t = src_pix.getSizeT().getValue();
        int z = src_pix.getSizeZ().getValue();
        int c = src_pix.getSizeC().getValue();
        
        System.out.println("image dimensions:");
        System.out.println("x: "+ x+ " y: "+ y+ " z:"+ z+ " t:"+ t + " c:"+ c);
        
        // Reloads the pixels through the gateway so that the dimension order and pixel type can be
        // read, even when the passed image lacks them.
        src_pix=this.gw.getPixels(src_pix.getId().getValue());

        DimensionOrder dst_dimord = src_pix.getDimensionOrder();
        Pixels dst_pix=new PixelsI();
        dst_pix.setDimensionOrder(dst_dimord);
        dst_pix.setSizeX(rtypes.rint(x));
        dst_pix.setSizeY(rtypes.rint(y));
        dst_pix.setSizeZ(rtypes.rint(z));
        dst_pix.setSizeC(rtypes.rint(c));
        dst_pix.setSizeT(rtypes.rint(t));
        dst_pix.setPhysicalSizeX(src_pix.getPhysicalSizeX());
        dst_pix.setPhysicalSizeY(src_pix.getPhysicalSizeY());
        dst_pix.setPhysicalSizeZ(src_pix.getPhysicalSizeZ());
        dst_pix.setSha1(src_pix.getSha1());
        // A new PixelsType that carries only the source's name, in the same way createImage sets
        // the type.
        PixelsType pixtype=new PixelsTypeI();
        pixtype.setValue(src_pix.getPixelsType().getValue());
        dst_pix.setPixelsType(pixtype);
        
        List<Channel> chan_list=new ArrayList<Channel>();
        for(int i=0;i<c;i++){
            Channel chan=new ChannelI();
            LogicalChannel logchan=new LogicalChannelI();
            StatsInfo stats=new StatsInfoI();
            stats.setGlobalMin(rtypes.rdouble(0));
            stats.setGlobalMax(rtypes.rdouble(255));
            logchan.setEmissionWave(rtypes.rint(i));
            chan.setLogicalChannel(logchan);
            chan.setStatsInfo(stats);
            chan_list.add(chan);
        }

        dst_pix.addAllChannelSet(chan_list);
        Image dst_img=new ImageI();
        dst_img.setName(rtypes.rstring("NewImage"));
        dst_img.setAcquisitionDate(img.getAcquisitionDate());
        dst_img.addPixels(dst_pix);
        dst_img.setPrimaryPixels(dst_pix);
        dst_img=(Image)this.gw.saveAndReturnObject(dst_img);
        return dst_img;
    }
    
    /**
     * Rebinds the shared raw pixels store to the image's primary pixels on every call, then
     * returns that plane's raw bytes.
     */
    public byte[] getPlane(Image img,int z,int c,int t)throws Exception{             
        Pixels pix=img.getPrimaryPixels();
        this.rps.setPixelsId(pix.getId().getValue(), true);
        return this.rps.getPlane(z,c,t);
    }
    
    /**
     * Loads the image by id first. An unknown id ends the JVM through getImage.
     */
    public byte[] getPlane(long unique_id,int z,int c,int t)throws Exception{
        Image img=this.getImage(unique_id);
        Pixels pix=img.getPrimaryPixels();
        this.rps.setPixelsId(pix.getId().getValue(), true);
        return this.rps.getPlane(z,c,t);
    }
    
    /**
     * Saves through the gateway and discards the returned copy, so the caller keeps its own
     * object. The setName and setDescription overloads below work the same way.
     */
    public void setName(Project proj,String name) throws Exception{
        proj.setName(rtypes.rstring(name));
        this.gw.saveAndReturnObject(proj);
    }
    
    public void setName(Dataset ds,String name) throws Exception{
        ds.setName(rtypes.rstring(name));
        this.gw.saveAndReturnObject(ds);
    }
    
    public void setName(Image img,String name) throws Exception{
        img.setName(rtypes.rstring(name));
        this.gw.saveAndReturnObject(img);
    }

    public void setDescription(Project proj,String desc) throws Exception{
        proj.setDescription(rtypes.rstring(desc));
        this.gw.saveAndReturnObject(proj);
    }
    
    public void setDescription(Dataset ds,String desc) throws Exception{
        ds.setDescription(rtypes.rstring(desc));
        this.gw.saveAndReturnObject(ds);
    }
    
    public void setDescription(Image img,String desc) throws Exception{
        img.setDescription(rtypes.rstring(desc));
        this.gw.saveAndReturnObject(img); 
    }
    
    /**
     * Uploads the bytes unchanged to the primary pixels at z, c, t, so their layout must already
     * match the stored pixel type.
     */
    public void setPlane(Image img, byte[] plane_data,int z,int c,int t)throws Exception{
        Pixels pix=img.getPrimaryPixels();
        this.gw.uploadPlane(pix.getId().getValue(), z, c, t, plane_data);
    }
    
    /**
     * GatewayUtils turns the double matrix into bytes for the primary pixels' type before the
     * upload.
     */
    public void setPlane(Image img, double[][] plane_data,int z,int c,int t)throws Exception{
        byte[] bytearray= convertClientToServer(img, plane_data);
        Pixels pix=img.getPrimaryPixels();
        this.gw.uploadPlane(pix.getId().getValue(), z, c, t, bytearray);
    }
    
    /**
     * This accessor and those below read the already loaded primary pixels and make no server
     * call, so the image must have been loaded with its pixels, as getImage does.
     */
    public String getPixelType(Image img)throws Exception{
        Pixels pix=img.getPrimaryPixels(); 
        return pix.getPixelsType().getValue().getValue();
    }
    
    public int getX(Image img)throws Exception{
        Pixels pix=img.getPrimaryPixels();
        return pix.getSizeX().getValue();
    }
    
    public int getY(Image img)throws Exception{
        Pixels pix=img.getPrimaryPixels();
        return pix.getSizeY().getValue();
    }
    
    public int getZ(Image img)throws Exception{
        Pixels pix=img.getPrimaryPixels();
        return pix.getSizeZ().getValue();
    }
    
    public int getC(Image img)throws Exception{
        Pixels pix=img.getPrimaryPixels();
        return pix.getSizeC().getValue();
    }
    
    public int getT(Image img)throws Exception{
        Pixels pix=img.getPrimaryPixels();
        return pix.getSizeT().getValue();
    }
    
    public double getPhysicalX(Image img)throws Exception{
        Pixels pix=img.getPrimaryPixels();
        return pix.getPhysicalSizeX().getValue();
    }

    public double getPhysicalY(Image img)throws Exception{
        Pixels pix=img.getPrimaryPixels();
        return pix.getPhysicalSizeY().getValue();
    }

    public double getPhysicalZ(Image img)throws Exception{
        Pixels pix=img.getPrimaryPixels();
        return pix.getPhysicalSizeZ().getValue();
    }       
    /**
     * link(ds, img) sets the dataset as parent and the image as child before the link is saved.
     */
    public void attachImageToDataset(Dataset ds, Image img) throws Exception{
        DatasetImageLink link=new DatasetImageLinkI();
        link.link(ds, img);
        this.setToDatabase(link);    
    }

    /**
     * Each link is saved on its own, so a failure partway leaves the earlier links saved.
     */
    public void attachImagesToDataset(Dataset ds, Image[] imgs) throws Exception{
        for (int i=0; i< imgs.length;i++){
            DatasetImageLink link=new DatasetImageLinkI();
            link.link(ds, imgs[i]);
            this.setToDatabase(link);
        }
    }
    
    public void attachImagesToDataset(Dataset ds, List<Image> imgs) throws Exception{
        for (int i=0; i< imgs.size();i++){
            DatasetImageLink link=new DatasetImageLinkI();
            link.link(ds, imgs.get(i));
            this.setToDatabase(link);
        }
    }
    
    /**
     * Same pattern as the dataset links, with the project as parent and the dataset as child.
     */
    public void attachDatasetToProject(Project proj, Dataset ds) throws Exception{
        ProjectDatasetLink link=new ProjectDatasetLinkI();
        link.link(proj, ds);
        this.setToDatabase(link);
    }
    
    public void attachDatasetsToProject(Project proj, Dataset[] dsets) throws Exception{
        for (int i=0; i< dsets.length;i++){
            ProjectDatasetLink link=new ProjectDatasetLinkI();
            link.link(proj, dsets[i]);
            this.setToDatabase(link);
        }
    }
    
    public void attachDatasetsToProject(Project proj, List<Dataset> dsets) throws Exception{
        for (int i=0; i< dsets.size();i++){
            ProjectDatasetLink link=new ProjectDatasetLinkI();
            link.link(proj, dsets.get(i));
            this.setToDatabase(link);
        }
    }
    
    /**
     * Returns the saved copy so the caller gets the id the server assigned. createDataset below
     * works the same way.
     */
    public Project createProject(String name, String desc) throws Exception{
        Project newproj=new ProjectI();
        newproj.setName(rtypes.rstring(name));
        newproj.setDescription(rtypes.rstring(desc));
        newproj=(Project)setToDatabaseAndReturnObject(newproj);
        return newproj;
    }
    
    public Dataset createDataset(String name, String desc)throws Exception{
        Dataset ds=new DatasetI();
        ds.setName(rtypes.rstring(name));
        ds.setDescription(rtypes.rstring(desc));
        ds=(Dataset)this.setToDatabaseAndReturnObject(ds);
        return ds;
    }
    
    /**
     * Restricts the shared search to one object type and searches with an unsaved tag that carries
     * only the text. It then gathers every page of results until hasNext is false.
     */
    public List<IObject> getObjectsByTag(String objectType, String tag)throws Exception{
        List<IObject> objects=new ArrayList<IObject>();
        this.srch.onlyType(objectType); 
        TagAnnotation taganot=new TagAnnotationI();
        taganot.setTextValue(rtypes.rstring(tag));
        List<Annotation> annotlist=new ArrayList<Annotation>();
        annotlist.add(taganot);
        this.srch.byAnnotatedWith(annotlist);
        while(this.srch.hasNext()){
            objects.addAll(this.srch.results());
        }
        return objects;
    }
    
    /**
     * Same search as getObjectsByTag, but with one unsaved tag per given text.
     */
    public List<IObject> getObjectsByTags(String objectType, String[] tags)throws Exception{
        List<IObject> objects=new ArrayList<IObject>();
        this.srch.onlyType(objectType); 
        List<Annotation> annotlist=new ArrayList<Annotation>();
        for(int i=0;i<tags.length;i++){
            TagAnnotation tag=new TagAnnotationI();
            tag.setTextValue(rtypes.rstring(tags[i]));
            annotlist.add(tag);
        }
        this.srch.byAnnotatedWith(annotlist);
        while(this.srch.hasNext()){
            objects.addAll(this.srch.results());
        }
        return objects;
    }
    

    /**
     * Maps FormatTools pixel type codes to bytes per sample and returns -1 for any other code.
     */
    public int getBytesPerPixel(int type) {
        // For example, UINT16 gives 2, and a code that is not listed gives -1.
        switch (type) 
        {
            case FormatTools.INT8:
            case FormatTools.UINT8: return 1; //8 bit (unsigned and signed)
            
            case FormatTools.INT16:
            case FormatTools.UINT16: return 2; //16 bit (unsigned and signed)
            
            case FormatTools.INT32:
            case FormatTools.UINT32:
            case FormatTools.FLOAT: return 4; //32 bit (unsigned, signed and float)
            
            case FormatTools.DOUBLE: return 8; //64 bit double
            
            default: return -1;    //-1 if pixeltype does not exists!!!
        }
    }
    
    /**
     * Returns the FileAnnotation objects themselves, because copyAnnotations for images links them
     * again. The dataset and project versions return only the OriginalFile inside each annotation.
     */
    private List<FileAnnotation> getFiles(Image img)throws Exception{
        List<FileAnnotation> fileannots=new ArrayList<FileAnnotation>();
        List<Long> objectids=new ArrayList<Long>();
        objectids.add(img.getId().getValue());
        List<Long> userids=new ArrayList<Long>();
        userids.add(this.loginId);
        List<String> annotype=new ArrayList<String>();
        annotype.add("ome.model.annotations.FileAnnotation");
        Map annots=this.meta.loadAnnotations("Image", objectids,annotype, userids, null);
        List entries=(List)annots.get(img.getId().getValue());
        for(int i=0;i<entries.size();i++){
            FileAnnotation fileannot=(FileAnnotation)entries.get(i);
            fileannots.add(fileannot);
        }
        return fileannots;
    }
    
    /**
     * Returns the stored file of each file annotation the logged-in user made on the dataset, in
     * the service's order.
     */
    private List<OriginalFile> getFiles(Dataset ds)throws Exception{
        List<OriginalFile> origfiles=new ArrayList<OriginalFile>();
        List<Long> objectids=new ArrayList<Long>();
        objectids.add(ds.getId().getValue());
        List<Long> userids=new ArrayList<Long>();
        userids.add(this.loginId);
        List<String> annotype=new ArrayList<String>();
        annotype.add("ome.model.annotations.FileAnnotation");
        Map annots=this.meta.loadAnnotations("Dataset", objectids,annotype, userids, null);
        List entries=(List)annots.get(ds.getId().getValue());
        for(int i=0;i<entries.size();i++){
            FileAnnotation fileannot=(FileAnnotation)entries.get(i);
            origfiles.add(fileannot.getFile());
        }
        return origfiles;
    }
    
    /**
     * Same as the dataset version, for project annotations.
     */
    private List<OriginalFile> getFiles(Project proj)throws Exception{
        List<OriginalFile> origfiles=new ArrayList<OriginalFile>();
        List<Long> objectids=new ArrayList<Long>();
        objectids.add(proj.getId().getValue());
        List<Long> userids=new ArrayList<Long>();
        userids.add(this.loginId);
        List<String> annotype=new ArrayList<String>();
        annotype.add("ome.model.annotations.FileAnnotation");
        Map annots=this.meta.loadAnnotations("Project", objectids,annotype, userids, null);
        List entries=(List)annots.get(proj.getId().getValue());
        for(int i=0;i<entries.size();i++){
            FileAnnotation fileannot=(FileAnnotation)entries.get(i);
            origfiles.add(fileannot.getFile());
        }
        return origfiles;
    }
    
    /**
     * Creates and saves an OriginalFile record with the local name, absolute path and size, a
     * "pending" checksum and the "text/xml" format, whatever the file holds. It then streams the
     * bytes into the raw file store under the new id. On a read error it closes the stream and
     * returns null, and the saved record stays on the server.
     */
    private FileAnnotation loadFile(String filestr)throws Exception{
        File file=new File(filestr) ;
        Format f=(Format)this.query.findByString(Format.class.getName(),"value","text/xml");
        OriginalFile oFile = new OriginalFileI(); 
        oFile.setName(rtypes.rstring(file.getName()));
        oFile.setPath(rtypes.rstring(file.getAbsolutePath()));
        oFile.setSize(rtypes.rlong(file.length()));
        oFile.setSha1(rtypes.rstring("pending"));
        oFile.setFormat(f);
        // The file record must be saved first, because the raw file store is addressed by the id
        // the server assigns.
        oFile=(OriginalFile)this.setToDatabaseAndReturnObject(oFile);
        this.rfs.setFileId(oFile.getId().getValue());

        // Copies in 512-byte chunks at a running offset. A 1300-byte file is written at offsets 0,
        // 512 and 1024, with lengths 512, 512 and 276.
        byte buf[] = new byte[512]; 
        FileInputStream stream = null; 

        try {
            stream = new FileInputStream(file);
            long pos = 0;
            int rlen;
            // read returns -1 at end of file, which ends the loop.
            while ((rlen = stream.read(buf)) > 0) {
                this.rfs.write(buf, pos, rlen);
                pos += rlen;
            }
            stream.close();
        } catch (Exception e) {
            if(stream!=null) stream.close();
            System.out.println("ERROR: Could not read file: "+filestr);
            return null;
        }
        FileAnnotation fa= new FileAnnotationI();
        fa.setFile(oFile);
        return fa;
    }
    /**
     * Makes both paths canonical, which resolves ".." and symbolic links, and requires the target
     * to start with the base plus a separator. For example, base "/data/out" and name "../etc/x"
     * resolve to "/data/etc/x", which is rejected. A trailing separator also stops
     * "/data/output/x" from passing as inside "/data/out".
     */
    private File resolveInside(String path, String filename)throws IOException{
        File base=new File(path+"/").getCanonicalFile();
        File target=new File(path+"/"+filename).getCanonicalFile();
        String basePath=base.getPath();
        if(!basePath.endsWith(File.separator)) basePath=basePath+File.separator;
        if(!target.getPath().startsWith(basePath)){
            throw new IOException("File name leads outside of target directory: "+filename);
        }
        return target;
    }
    
    /**
     * Reads the user name and id from the event context of this session, so the ownership filters
     * use the account that logged in.
     */
    private void getExperimenterData()throws Exception{
        IAdminPrx admin=this.sf.getAdminService();
        this.loginName = admin.getEventContext().userName;
        this.loginId = admin.getEventContext().userId;
        admin.lookupExperimenter(this.loginName);
    }
    
    /**
     * Collects every Pixels the loaded image holds, in index order.
     */
    private List<Pixels> getPixels(Image img){
        List<Pixels> pixlist=new ArrayList<Pixels>();
        for(int i=0;i<img.sizeOfPixels();i++){
            pixlist.add(img.getPixels(i));
        }
        return pixlist;
    }
    
    private byte[] convertClientToServer(Image img, double[][] data){
        Pixels pix=img.getPrimaryPixels();
        return GatewayUtils.convertClientToServer(pix, data);
    }
    
    /**
     * Prints the percentage for step i out of size. It counts from 1, so i=4 with size=10 prints
     * 50.0. The carriage return makes each print overwrite the same console line.
     */
    private void progress(int i,int size){
        float prog=((float)(i+1)/size)*100;
	prog=round(prog, 2);
	System.out.print("\r\r Progress = "+prog+" %");
    }
    
    /**
     * Scales by 10^Rpl, rounds to a whole number, then scales back. 33.3333 with Rpl=2 becomes
     * 3333.33, then 3333, then 33.33.
     */
    private float round(float Rval,int Rpl)
    {
          float p = (float)Math.pow(10,Rpl);
          Rval = Rval * p;
          return Math.round(Rval)/p;
    }
    
    
    /*
    Writes a random single-plane test image to a local OME-TIFF file
    */
    private void saveTestImage() throws Exception{
        String id = "test.tiff";

        //create OME-XML metadata store of the latest schema version
        IMetadata meta = MetadataTools.createOMEXMLMetadata();
        meta.createRoot();

        System.out.println("Creating random image...");

        int w = 512, h = 512; //set the image dimensions
        int c = 1; //choose how many colors you require, 3 is to make and RGB
        int pixelType = FormatTools.UINT16;

        //create a random image using java
        byte[] img = new byte[w * h * FormatTools.getBytesPerPixel(pixelType)];
        for (int i=0; i<img.length; i++) {
          // 256*random() lies in [0,256), and the byte cast maps it to a signed byte.
          img[i] = (byte) (256 * Math.random());
        }

        //fill in the image metadata fields
        meta.setPixelsBigEndian(Boolean.TRUE, 0, 0);
        meta.setPixelsDimensionOrder("XYZCT", 0, 0);
        meta.setPixelsPixelType(FormatTools.getPixelTypeString(pixelType),0,0); 
        meta.setPixelsSizeX(w,0,0);
        meta.setPixelsSizeY(h,0,0);
        meta.setPixelsSizeZ(1,0,0);
        meta.setPixelsSizeC(c,0,0);
        meta.setPixelsSizeT(1,0,0);

        meta.setDimensionsPhysicalSizeX(0.254f,0,0);
        meta.setDimensionsPhysicalSizeY(0.254f,0,0);
        meta.setDimensionsPhysicalSizeZ(1f,0,0);

        meta.setLogicalChannelSamplesPerPixel(c, 0, 0);

        System.out.println("Writing image to '" + id + "'...");

        //write the image to disk
        OMETiffWriter writer = new OMETiffWriter();
        writer.setMetadataRetrieve(meta);

        writer.setId(id);
        writer.saveBytes(img, true);

        writer.close();
    }

    /**
     * Writes 4 time points, 2 channels and 32 slices, 256 planes in all, to test2.tiff. Every
     * plane is the same random buffer.
     */
    private void saveMultiDimensionalTestImage() throws Exception{
        String id = "test2.tiff";

        //create OME-XML metadata store of the latest schema version
        IMetadata meta = MetadataTools.createOMEXMLMetadata();
        meta.createRoot();

        int c = 2; //choose how many colors you require
        int pixelType = FormatTools.UINT16;
        int t = 4,z = 32;
        int index1d=0; boolean eof=false; //end of file
        //create a random image using java
        System.out.println("Creating random image...");

        int w = 512, h = 512; //set the image dimensions
        byte[] img = new byte[w * h * FormatTools.getBytesPerPixel(pixelType)];

        for (int i=0; i<img.length; i++) {
          img[i] = (byte) (256 * Math.random());
        }

        //fill in the image metadata fields
        meta.setPixelsBigEndian(Boolean.TRUE, 0, 0);
        meta.setPixelsDimensionOrder("XYZCT", 0, 0);
        meta.setPixelsPixelType(FormatTools.getPixelTypeString(pixelType),index1d,0);
        meta.setPixelsSizeX(w,0,0);
        meta.setPixelsSizeY(h,0,0);
        meta.setPixelsSizeZ(z,0,0);
        meta.setPixelsSizeC(c,0,0);
        meta.setPixelsSizeT(t,0,0);

        meta.setDimensionsPhysicalSizeX(0.254f,0,0);
        meta.setDimensionsPhysicalSizeY(0.254f,0,0);
        meta.setDimensionsPhysicalSizeZ(1f,0,0);

        meta.setLogicalChannelSamplesPerPixel(1, 0, 0);

        //write the image to disk
        OMETiffWriter writer = new OMETiffWriter();
        writer.setMetadataRetrieve(meta);
        writer.setId(id);

        for(int i=0;i<t;i++){
            for(int j=0;j<c;j++){
                for(int k=0;k<z;k++){

                    // Counts planes with T outermost and Z innermost. The last one is
                    // (3*2+1)*32+31 = 255, which equals t*c*z-1 and sets the end flag on the final
                    // write only.
                    index1d=(i*c+j)*z+k;
                    if(index1d==t*c*z-1){
                        System.out.println("eof");    
                        eof=true;
                    }
                    writer.saveBytes(img, eof);
                }
            }    
        }
        writer.close();
    }

    /**
     * Converts a byte array to a buffered image with given data
     * @param w the width of image
     * @param h the height of image
     * @param data the byte array source data
     * @return buffered image with given specification
     * NOTE: this works only for mono images
     */
    private BufferedImage toBufferedImage(int w, int h, byte[] data) {
        // Wraps data without copying, with w*h bytes as the buffer size, so data must hold at
        // least w*h bytes, one per pixel.
        DataBuffer buffer = new DataBufferByte(data, w*h);
        int pixelStride = 1; //this is the 1 byte per pixel
        int scanlineStride = pixelStride * w;
        int[] bandOffsets = { 0 }; //this is to do with the color representation
        //used for 1 byte per pixel
        WritableRaster raster = Raster.createInterleavedRaster(
                buffer, w, h, scanlineStride, pixelStride, bandOffsets, null);
        ColorSpace colorSpace = ColorSpace.getInstance( ColorSpace.CS_GRAY );
        boolean hasAlpha = false;
        boolean isAlphaPremultiplied = false;
        int transparency = Transparency.TRANSLUCENT;
        int transferType = DataBuffer.TYPE_BYTE;
        ColorModel colorModel = new ComponentColorModel(colorSpace, hasAlpha, isAlphaPremultiplied, transparency, transferType); 
         return new BufferedImage(colorModel, raster, isAlphaPremultiplied, null);
    }
    
    /**
     * A private instance method, not a static entry point, so the JVM never starts here. It
     * creates an image sized like image 48 and fills every plane with random bytes.
     */
    private void main(String[] args)throws Exception {
        this.initConnectionDetails("belrivia-server.example","exampleuser","PASSWORD_PLACEHOLDER");
        Image src_img=this.getImage(48);

        int x=this.getX(src_img);
        int y=this.getY(src_img);
        int z=this.getZ(src_img);
        int c=this.getC(src_img);
        int t=this.getT(src_img);
        Image dst_img=this.createImage("new image", "", x, y, z, c, t, "UINT_8");
        System.out.println("imgID: "+dst_img.getId().getValue());
        byte[] plane;
        for(int i=0;i<z;i++){ 
            progress(i, z);
            for(int j=0;j<c;j++){
                for(int k=0;k<t;k++){
                    plane=this.getPlane(src_img, i, j, k);
                    // The plane read from the source is overwritten in place, so only its length
                    // carries over to the upload.
                    for(int ii=0;ii<plane.length;ii++) plane[ii]=(byte) (256 *  Math.random());
                    this.setPlane(dst_img,plane,i,j,k);
                }
            }
        }
        this.closeConnection();
    }
}
