/*
 * Runs Main's annotation calls against a live server, with sessions opened by
 * ContainersTest.connect, and checks them through the same Main's read-back calls. The calls
 * covered are adding, listing, unlinking and deleting tags, grouping tag sets, finding objects by
 * tags, ratings, attaching and saving files, and copying annotations from one image, dataset or
 * project to another. Each test makes its own objects and uses tag names with their own prefix,
 * such as t9- or t11-, so that lists and searches match only that test's tags. Tests share no
 * state beyond the server.
 */
package jalvatro;

import static jalvatro.ContainersTest.connect;
import static jalvatro.ContainersTest.ids;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import belrivia.model.AnnotationAnnotationLink;
import belrivia.model.AnnotationAnnotationLinkI;
import belrivia.model.Dataset;
import belrivia.model.FileAnnotation;
import belrivia.model.FileAnnotationI;
import belrivia.model.Image;
import belrivia.model.ImageAnnotationLink;
import belrivia.model.ImageAnnotationLinkI;
import belrivia.model.OriginalFile;
import belrivia.model.OriginalFileI;
import belrivia.model.Project;
import belrivia.model.TagAnnotation;
import belrivia.model.TagAnnotationI;
import belrivia.rtypes;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;

public class AnnotationsTest {
    /**
     * Namespace that tagset() writes on the parent tag only; the child tags linked under it get
     * none, and getTagsetsAndTags is expected to tell the two kinds apart.
     */
    private static final String TAGSET_NS = "openmicroscopy.org/belrivia/insight/tagset";

    /**
     * Arguments after the description are X, Y, Z, C, T and pixel type, as ImagesTest checks, so
     * this makes a 2x2 uint8 image with one plane and an empty description.
     */
    private static Image image(Main main, String name) throws Exception {
        return main.createImage(name, "", 2, 2, 1, 1, 1, "uint8");
    }

    @Test
    public void tagsAreAddedOnceListedAndUnlinked() throws Exception {
        // Expects getTags to return names in the order they were linked, each name once per
        // object.
        Main main = connect("alice");
        Image image = image(main, "tagged");
        Image other = image(main, "tagged too");
        Dataset dataset = main.createDataset("tagged", "");
        Project project = main.createProject("tagged", "");
        main.addTags(image, Arrays.asList("t9-red", "t9-blue"));
        // Names taken from a list and from an array go through the same path, since the dataset
        // below mixes both forms.
        main.addTag(other, "t9-red");   // reuses the tag that the first image carries
        main.addTag(image, "t9-red");   // refused and reported: the image has it already
        main.addTags(dataset, new String[] {"t9-red", "t9-green"});
        main.addTags(project, Arrays.asList("t9-green"));

        // The refused second t9-red leaves the image with two tags, not three.
        assertEquals(Arrays.asList("t9-red", "t9-blue"), main.getTags(image));
        assertEquals(Arrays.asList("t9-red"), main.getTags(other));
        assertEquals(Arrays.asList("t9-red", "t9-green"), main.getTags(dataset));
        assertEquals(Arrays.asList("t9-green"), main.getTags(project));
        // Two images carry t9-red; the dataset also has it but is not counted, because the search
        // is limited to "Image".
        assertEquals(2, main.getObjectsByTag("Image", "t9-red").size());

        // The image is reloaded by id before unlinking, so the next assertions also show what
        // unlinking does to a fetched copy.
        Image loaded = main.getImage(image.getId().getValue());
        main.unlinkTags(loaded, new String[] {"t9-red"});
        main.unlinkTags(main.getDataset(dataset.getId().getValue()), Arrays.asList("t9-red", "t9-green"));
        main.unlinkTag(main.getProject(project.getId().getValue()), "t9-green");
        assertEquals(Arrays.asList("t9-blue"), main.getTags(image));
        // The fetched image still holds its one Pixels after the unlink is saved, so saving the
        // change must not drop its loaded pixels.
        assertEquals(1, loaded.sizeOfPixels());
        assertTrue(main.getTags(dataset).isEmpty() && main.getTags(project).isEmpty());
        // Unlinking removes only the link from this image; the tag itself stays and remains on the
        // other image.
        assertEquals(Arrays.asList("t9-red"), main.getTags(other));
    }

    @Test
    public void tagsOfOtherUsersAreNotListed() throws Exception {
        // A second session as another user tags the same image; alice's listing is expected to
        // show only tags she owns.
        Main alice = connect("alice");
        Image image = image(alice, "shared");
        connect("bob").addTag(image, "owner-bob-tag");
        alice.addTag(image, "owner-alice-tag");
        assertEquals(Arrays.asList("owner-alice-tag"), alice.getTags(image));
    }

    @Test
    public void taggingAnObjectLeavesItsUnloadedCollectionsAlone() throws Exception {
        // Saving a tag link on objects returned by create and attach calls must not overwrite
        // their collections: the dataset still lists its image and the image keeps its one Pixels.
        Main main = connect("alice");
        Dataset dataset = main.createDataset("unloaded", "");
        Image image = image(main, "unloaded");
        main.attachImageToDataset(dataset, image);
        main.addTag(dataset, "t-unloaded");
        main.addTag(image, "t-unloaded");
        assertEquals(ids(Arrays.asList(image)), ids(main.getImagesFromDataset(dataset)));
        assertEquals(1, main.getImage(image.getId().getValue()).sizeOfPixels());
    }

    /**
     * Builds a tag set named name with the tag-set namespace, with one plain child tag per extra
     * argument. The links are saved one by one.
     */
    private void tagset(Main main, String name, String... children) throws Exception {
        TagAnnotation set = new TagAnnotationI();
        set.setTextValue(rtypes.rstring(name));
        set.setNs(rtypes.rstring(TAGSET_NS));
        // With no children the loop never runs, so the set must be saved on its own; otherwise it
        // is stored along with its first link.
        if (children.length == 0) main.setToDatabase(set);
        for (String child : children) {
            TagAnnotation tag = new TagAnnotationI();
            tag.setTextValue(rtypes.rstring(child));
            AnnotationAnnotationLink link = new AnnotationAnnotationLinkI();
            link.link(set, tag);
            // The saved link's parent replaces the unsaved set, so each later child is linked to
            // the set already stored rather than to a fresh unsaved object.
            set = (TagAnnotation) ((AnnotationAnnotationLink) main.setToDatabaseAndReturnObject(link)).getParent();
        }
    }

    /**
     * Linear search by exact, case-sensitive name; returns null when no group has that name, which
     * the deletion check relies on.
     */
    private static Main.TagSets group(List<Main.TagSets> groups, String name) {
        for (Main.TagSets group : groups) if (group.tagset.equals(name)) return group;
        return null;
    }

    @Test
    public void tagSetsAreGroupedSortedAndDeletedWithTheirTags() throws Exception {
        // Expects getTagsetsAndTags to list each set with its tags sorted, and to put tags in no
        // set under a group named Wild-n-Free.
        Main main = connect("alice");
        tagset(main, "t10-Shapes", "t10-square", "t10-Circle");
        tagset(main, "t10-empty");
        main.addTag(image(main, "free"), "t10-free");
        List<Main.TagSets> groups = main.getTagsetsAndTags();
        // Within a group the tags come back sorted, so t10-Circle precedes t10-square although
        // square was linked first.
        assertEquals(Arrays.asList("t10-Circle", "t10-square"), group(groups, "t10-Shapes").tags);
        assertTrue(group(groups, "t10-empty").tags.isEmpty());
        List<String> free = group(groups, "Wild-n-Free").tags;
        // Neither a set nor a tag inside one may appear among the free tags.
        assertTrue(free.contains("t10-free") && !free.contains("t10-square") && !free.contains("t10-Shapes"));
        // Groups are ordered by tag-set name ignoring case; each neighbouring pair is checked.
        for (int i = 1; i < groups.size(); i++) {
            assertTrue(groups.get(i - 1).tagset.compareToIgnoreCase(groups.get(i).tagset) <= 0);
        }
        // getTagsFromTagset keeps the link order instead of sorting: square, then Circle.
        assertEquals(Arrays.asList("t10-square", "t10-Circle"), main.getTagsFromTagset("t10-Shapes"));

        // Deleting a set deletes its child tags as well, so t10-square is gone even from the free
        // group.
        main.deleteTagSetAndTags("t10-Shapes");
        groups = main.getTagsetsAndTags();
        assertEquals(null, group(groups, "t10-Shapes"));
        assertTrue(!group(groups, "Wild-n-Free").tags.contains("t10-square"));
    }

    @Test
    public void deletedTagsLeaveEveryObject() throws Exception {
        // The three delete calls take a list, an array and a single name; each must remove the tag
        // from every object carrying it.
        Main main = connect("alice");
        Image image = image(main, "t11");
        Dataset dataset = main.createDataset("t11", "");
        Project project = main.createProject("t11", "");
        main.addTags(image, new String[] {"t11-a", "t11-b", "t11-c"});
        main.addTag(dataset, "t11-a");
        main.addTag(project, "t11-b");
        main.deleteTags(Arrays.asList("t11-a"));
        main.deleteTags(new String[] {"t11-b"});
        main.deleteTag("t11-c");
        assertTrue(main.getTags(image).isEmpty() && main.getTags(dataset).isEmpty() && main.getTags(project).isEmpty());
        // A search by a deleted tag name finds nothing.
        assertTrue(main.getObjectsByTag("Image", "t11-a").isEmpty());
    }

    @Test
    public void objectsAreFoundByAllTheirTags() throws Exception {
        Main main = connect("alice");
        Image both = image(main, "t12-both");
        Image one = image(main, "t12-one");
        Dataset dataset = main.createDataset("t12", "");
        main.addTags(both, new String[] {"t12-x", "t12-y"});
        main.addTag(one, "t12-x");
        main.addTag(dataset, "t12-x");
        // Both images carry t12-x and come back in creation order.
        assertEquals(ids(Arrays.asList(both, one)), ids(main.getObjectsByTag("Image", "t12-x")));
        // Several names act as an AND: only the image carrying both t12-x and t12-y matches.
        assertEquals(ids(Arrays.asList(both)), ids(main.getObjectsByTags("Image", new String[] {"t12-x", "t12-y"})));
        // The type string selects the kind of object: the dataset is found under "Dataset", and
        // nothing under "Project" although the tag exists.
        assertEquals(ids(Arrays.asList(dataset)), ids(main.getObjectsByTag("Dataset", "t12-x")));
        assertTrue(main.getObjectsByTag("Project", "t12-x").isEmpty());
    }

    @Test
    public void ratingsAreSetChangedAndOutOfRangeIgnored() throws Exception {
        Main main = connect("alice");
        Image image = image(main, "rated");
        Dataset dataset = main.createDataset("rated", "");
        Project project = main.createProject("rated", "");
        // -1 means no rating has been set.
        assertEquals(-1, main.getRating(image));
        main.setRating(image, 2);
        // A second rating replaces the first rather than adding one, so the later 5 is what is
        // read back.
        main.setRating(image, 5);
        // 6 is out of range and leaves the 5 in place; likewise -1 below leaves the dataset's 0,
        // so accepted ratings run from 0 to 5.
        main.setRating(image, 6);
        main.setRating(dataset, 0);
        main.setRating(dataset, -1);
        main.setRating(project, 3);
        assertEquals(5, main.getRating(image));
        assertEquals(0, main.getRating(dataset));
        assertEquals(3, main.getRating(project));
    }

    /**
     * Writes text as UTF-8 into dir and returns the new file, whose path addFile then takes.
     */
    private static File file(File dir, String name, String text) throws IOException {
        File file = new File(dir, name);
        Files.write(file.toPath(), text.getBytes("UTF-8"));
        return file;
    }

    @Test
    public void filesAreAttachedAndSavedIntoAFolder() throws Exception {
        Main main = connect("alice");
        File dir = Files.createTempDirectory("files").toFile();
        StringBuilder big = new StringBuilder();
        for (int i = 0; i < 300; i++) big.append("line ").append(i).append('\n');
        Image image = image(main, "files");
        Dataset dataset = main.createDataset("files", "");
        Project project = main.createProject("files", "");
        main.addFile(image, file(dir, "big.txt", big.toString()).getPath());
        main.addFile(image, file(dir, "small.txt", "small").getPath());
        main.addFile(dataset, file(dir, "d.txt", "dataset").getPath());
        main.addFile(project, file(dir, "p.txt", "project").getPath());
        File out = new File(dir, "out");
        out.mkdir();
        // All three objects save into one folder under their stored file names, so the folder ends
        // up with four files.
        main.saveFiles(image, out.getPath());
        main.saveFiles(dataset, out.getPath());
        main.saveFiles(project, out.getPath());
        String[] saved = out.list();
        Arrays.sort(saved);
        assertArrayEquals(new String[] {"big.txt", "d.txt", "p.txt", "small.txt"}, saved);
        assertEquals(big.toString(), new String(Files.readAllBytes(new File(out, "big.txt").toPath()), "UTF-8"));
        assertEquals("project", new String(Files.readAllBytes(new File(out, "p.txt").toPath()), "UTF-8"));
    }

    @Test
    public void aFileNameLeadingOutsideTheFolderIsRefused() throws Exception {
        Main main = connect("alice");
        File dir = Files.createTempDirectory("escape").toFile();
        File out = new File(dir, "out");
        out.mkdir();
        Image image = image(main, "escape");
        // The file annotation is built by hand with a name containing "../" and size 0, bypassing
        // addFile, and is linked to the image directly.
        OriginalFile original = new OriginalFileI();
        original.setName(rtypes.rstring("../escaped.txt"));
        original.setSize(rtypes.rlong(0));
        FileAnnotation annotation = new FileAnnotationI();
        annotation.setFile(original);
        ImageAnnotationLink link = new ImageAnnotationLinkI();
        link.link(image, annotation);
        main.setToDatabase(link);
        // saveFiles must throw IOException instead of writing outside out.
        try {
            main.saveFiles(image, out.getPath());
            fail("saved outside the folder");
        } catch (IOException expected) {
        }
        // Nothing may appear in the parent folder, where the "../" name would lead.
        assertTrue(!new File(dir, "escaped.txt").exists());
    }

    /**
     * Picks the saveFiles overload by runtime type and saves into a new subfolder of dir, so each
     * call lists only its own files; anything that is neither Image nor Dataset is cast to
     * Project.
     */
    private static String[] saved(Main main, Object object, File dir) throws Exception {
        File out = Files.createTempDirectory(dir.toPath(), "out").toFile();
        if (object instanceof Image) main.saveFiles((Image) object, out.getPath());
        else if (object instanceof Dataset) main.saveFiles((Dataset) object, out.getPath());
        else main.saveFiles((Project) object, out.getPath());
        return out.list();
    }

    @Test
    public void tagsFilesAndRatingAreCopied() throws Exception {
        Main main = connect("alice");
        File dir = Files.createTempDirectory("copy").toFile();
        Image source = image(main, "copy-source");
        Image target = image(main, "copy-target");
        main.addTags(source, new String[] {"t15-a", "t15-b"});
        main.addFile(source, file(dir, "image.txt", "image").getPath());
        main.setRating(source, 4);
        // The source is passed as freshly fetched by id, while the target is the object returned
        // by createImage.
        main.copyAnnotations(main.getImage(source.getId().getValue()), target);
        assertEquals(Arrays.asList("t15-a", "t15-b"), main.getTags(target));
        assertEquals(4, main.getRating(target));
        assertArrayEquals(new String[] {"image.txt"}, saved(main, target, dir));
        // Copying must not drop the target's one Pixels.
        assertEquals(1, main.getImage(target.getId().getValue()).sizeOfPixels());

        Dataset from = main.createDataset("copy-source", "");
        Dataset to = main.createDataset("copy-target", "");
        main.addTag(from, "t15-a");
        main.addFile(from, file(dir, "dataset.txt", "dataset").getPath());
        main.copyAnnotations(from, to);
        assertEquals(Arrays.asList("t15-a"), main.getTags(to));
        // The dataset source had no rating, so the target keeps -1.
        assertEquals(-1, main.getRating(to));
        assertArrayEquals(new String[] {"dataset.txt"}, saved(main, to, dir));

        Project origin = main.createProject("copy-source", "");
        Project copy = main.createProject("copy-target", "");
        // The target already has a rating of 2; copying from a source rated 1 is expected to
        // replace it.
        main.setRating(copy, 2);
        main.addFile(origin, file(dir, "project.txt", "project").getPath());
        main.setRating(origin, 1);
        main.copyAnnotations(origin, copy);
        assertEquals(1, main.getRating(copy));
        // The project source had no tags, so none are copied.
        assertTrue(main.getTags(copy).isEmpty());
        assertArrayEquals(new String[] {"project.txt"}, saved(main, copy, dir));
    }
}
