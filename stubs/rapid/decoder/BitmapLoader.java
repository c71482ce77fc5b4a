// Stand-in for rapid.decoder's BitmapLoader (not served): a BitmapDecoder over a file or a resource.
package rapid.decoder;

import android.content.res.Resources;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class BitmapLoader extends BitmapDecoder {
    private final String path;
    private final Resources res;
    private final int id;

    BitmapLoader(String path, Resources res, int id) {
        this.path = path;
        this.res = res;
        this.id = id;
    }

    @Override
    protected InputStream open() throws IOException {
        return res != null ? res.openRawResource(id) : new FileInputStream(path);
    }
}
