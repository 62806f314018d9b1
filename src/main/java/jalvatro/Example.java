package jalvatro;

import java.io.File;
import java.util.List;

import belrivia.model.Dataset;
import belrivia.model.Image;
import belrivia.model.Project;

/**
 * A short example of a caller: connects, makes a project and a dataset, imports an OPT scan
 * folder into them, tags and rates the projection image, prints the user's tree, exports the
 * reconstruction as OME-TIFF and closes the connection.
 * Arguments: host account password scan-folder output-folder
 */
public class Example{
    public static void main(String[] args)throws Exception{
        Main main=new Main();
        int answer=main.initConnectionDetails(args[0], args[1], args[2]);
        if(answer!=1){
            System.out.println("Could not connect ("+answer+"), stopping.");
            return;
        }
        File scan=new File(args[3]);
        Project project=main.createProject("OPT scans", "Made by the example");
        Dataset dataset=main.createDataset(scan.getName(), "One OPT scan");
        main.attachDatasetToProject(project, dataset);
        List<Image> images=main.uploadOPTDirectory(scan);
        main.attachImagesToDataset(dataset, images);

        Image projection=images.get(0);
        main.addTag(projection, "projection");
        main.setRating(projection, 4);

        main.printDatabase(main.getDatabase());

        File out=new File(args[4]);
        out.mkdirs();
        main.saveImage(images.get(1).getId().getValue(), out.getAbsolutePath()+File.separator);
        main.closeConnection();
    }
}
