/*
 * Runs Main's container calls against a live server. It builds project, dataset and image trees
 * with the attach calls, reads them back and prints them, lists objects by owner, fetches,
 * renames, saves and deletes, and checks that a duplicate link is refused. The static helpers
 * connect and ids are also imported by the other test classes.
 */
package jalvatro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import belrivia.ServerError;
import belrivia.rtypes;
import belrivia.model.Dataset;
import belrivia.model.IObject;
import belrivia.model.Image;
import belrivia.model.Project;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;

public class ContainersTest {
    /**
     * Logs in to localhost with the password user + "-pass"; the session counts as open only when
     * initConnectionDetails returns 1.
     */
    static Main connect(String user) throws Exception {
        Main main = new Main();
        assertEquals(1, main.initConnectionDetails("localhost", user, user + "-pass"));
        return main;
    }

    /**
     * Maps objects to their id values in list order, so assertions compare identity and order
     * without comparing the objects themselves.
     */
    static List<Long> ids(List<? extends IObject> objects) {
        List<Long> ids = new ArrayList<>();
        for (IObject o : objects) ids.add(o.getId().getValue());
        return ids;
    }

    @Test
    public void treeIsBuiltLinkedAndPrinted() throws Exception {
        Main main = connect("alice");
        Project project = main.createProject("tree-project", "");
        Dataset first = main.createDataset("tree-first", "");
        Dataset second = main.createDataset("tree-second", "");
        Image a = main.createImage("tree-a", "", 2, 2, 1, 1, 1, "uint8");
        Image b = main.createImage("tree-b", "", 2, 2, 1, 1, 1, "uint8");
        // The attach calls come in single, list and array forms, and all three are exercised here.
        main.attachDatasetsToProject(project, Arrays.asList(first, second));
        main.attachImageToDataset(first, a);
        main.attachImagesToDataset(second, new Image[] {a, b});

        assertEquals(ids(Arrays.asList(first, second)), ids(main.getDatasetsFromProject(project)));
        assertEquals(ids(Arrays.asList(a, b)), ids(main.getImagesFromDataset(second)));
        // Images of a project are collected dataset by dataset with duplicates kept: a from first,
        // then a and b from second, giving a, a, b.
        assertEquals(ids(Arrays.asList(a, a, b)), ids(main.getImagesFromProject(project)));
        Project other = main.createProject("tree-other", "");
        Dataset third = main.createDataset("tree-third", "");
        main.attachDatasetsToProject(other, new Dataset[] {first});
        main.attachDatasetToProject(other, third);
        main.attachImagesToDataset(third, Arrays.asList(b));
        // The dataset first now belongs to two projects: other yields a through first and b
        // through third.
        assertEquals(ids(Arrays.asList(a, b)), ids(main.getImagesFromProject(other)));

        // printDatabase writes to System.out, so output is captured in a buffer and the stream is
        // restored in finally even if printing throws.
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try {
            main.printDatabase(main.getDatabase());
        } finally {
            System.setOut(out);
        }
        String text = printed.toString();
        // Each object gets a line "-Type: id / name", indented one tab per level; contains is used
        // because the user's other objects are printed too.
        assertTrue(text, text.contains("-Project: " + project.getId().getValue() + " / tree-project\n"
                + "\t-Dataset: " + first.getId().getValue() + " / tree-first\n"
                + "\t\t-Image: " + a.getId().getValue() + " / tree-a\n"
                + "\t-Dataset: " + second.getId().getValue() + " / tree-second\n"
                + "\t\t-Image: " + a.getId().getValue() + " / tree-a\n"
                + "\t\t-Image: " + b.getId().getValue() + " / tree-b\n"));
    }

    @Test
    public void listsHoldOnlyTheUsersOwnObjects() throws Exception {
        // Two sessions as different users; each list call is expected to return only the caller's
        // own objects.
        Main alice = connect("alice");
        Main bob = connect("bob");
        Project mine = alice.createProject("owner-alice", "");
        Project his = bob.createProject("owner-bob", "");
        Dataset dataset = alice.createDataset("owner-alice", "");
        Image image = alice.createImage("owner-alice", "", 2, 2, 1, 1, 1, "uint8");

        assertTrue(ids(alice.getAllProjectsList()).contains(mine.getId().getValue()));
        assertTrue(!ids(alice.getAllProjectsList()).contains(his.getId().getValue()));
        assertTrue(ids(alice.getAllDatasetsList()).contains(dataset.getId().getValue()));
        assertTrue(ids(alice.getAllImagesList()).contains(image.getId().getValue()));
        assertTrue(!ids(bob.getAllImagesList()).contains(image.getId().getValue()));
    }

    @Test
    public void fetchRenameDescribeSaveAndDelete() throws Exception {
        Main main = connect("alice");
        Project project = main.createProject("old", "old");
        Dataset dataset = main.createDataset("old", "old");
        Image image = main.createImage("old", "old", 2, 2, 1, 1, 1, "uint8");
        // Each setter receives a freshly fetched object, so every change is made on the stored
        // state.
        main.setName(main.getProject(project.getId().getValue()), "new project");
        main.setDescription(main.getProject(project.getId().getValue()), "about the project");
        main.setName(main.getDataset(dataset.getId().getValue()), "new dataset");
        main.setDescription(main.getDataset(dataset.getId().getValue()), "about the dataset");
        main.setName(main.getImage(image.getId().getValue()), "new image");
        main.setDescription(main.getImage(image.getId().getValue()), "about the image");

        Project p = main.getProject(project.getId().getValue());
        Dataset d = main.getDataset(dataset.getId().getValue());
        Image i = main.getImage(image.getId().getValue());
        assertEquals("new project about the project", p.getName().getValue() + " " + p.getDescription().getValue());
        assertEquals("new dataset about the dataset", d.getName().getValue() + " " + d.getDescription().getValue());
        assertEquals("new image about the image", i.getName().getValue() + " " + i.getDescription().getValue());

        // the returned object is a detached copy: changing it changes nothing until it is saved
        p.setName(rtypes.rstring("unsaved"));
        // The unsaved edit on p has not reached the server yet.
        assertEquals("new project", main.getProject(project.getId().getValue()).getName().getValue());
        main.setToDatabase(p);
        assertEquals("unsaved", main.getProject(project.getId().getValue()).getName().getValue());
        // Saving an already stored project through setToDatabaseAndReturnObject hands back a
        // Project with the same name.
        Project returned = (Project) main.setToDatabaseAndReturnObject(main.createProject("returned", ""));
        assertEquals("returned", returned.getName().getValue());

        main.attachDatasetToProject(p, d);
        // Deleting the dataset also removes its link, so the project lists no datasets.
        main.removeFromDatabase(d);
        assertTrue(main.getDatasetsFromProject(p).isEmpty());
        assertTrue(!ids(main.getAllDatasetsList()).contains(dataset.getId().getValue()));
    }

    @Test
    public void aSecondLinkWithTheSameParentAndChildIsRefused() throws Exception {
        Main main = connect("alice");
        Project project = main.createProject("twice", "");
        Dataset dataset = main.createDataset("twice", "");
        main.attachDatasetToProject(project, dataset);
        // Saving a second link between the same project and dataset must throw ServerError;
        // exactly one link stays.
        try {
            main.attachDatasetToProject(project, dataset);
            fail("second link saved");
        } catch (ServerError expected) {
        }
        assertEquals(1, main.getDatasetsFromProject(project).size());
    }
}
