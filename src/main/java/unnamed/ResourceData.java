package unnamed;

import java.io.DataInputStream;

/**
 * The data resources of the LoadingScreen module: 0 is its colours (for Image2.loadData), 1 its
 * pages (for LoadingScreen.load). Their layouts are in tools/module.py, which writes them.
 */
public final class ResourceData {
    /**
     * Opens the resource /module&lt;id&gt;.dat.
     */
    public static DataInputStream open(int id) {
        return new DataInputStream(ResourceData.class
                .getResourceAsStream(new StringBuffer().append("/module").append(id).append(".dat").toString()));
    }
}
