package eldano.sinde.baselibrary.utility;

import java.io.File;

public class FileUtils {

    /**
     * Creates the directory with any missing parents; true when it exists afterwards.
     */
    public static boolean createDir(String path) {
        File dir = new File(path);
        return dir.isDirectory() || dir.mkdirs();
    }
}
