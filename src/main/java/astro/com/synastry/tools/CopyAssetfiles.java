package astro.com.synastry.tools;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Copies the top-level assets whose names match a regular expression into files/ephe, the
 * directory SwissEph is opened with. A file already there is kept. Errors are only printed.
 */
public class CopyAssetfiles {
    private final String regex;
    private final Context context;

    public CopyAssetfiles(String regex, Context context) {
        this.regex = regex;
        this.context = context;
    }

    public void copy() {
        // Same path as new SwissEph(getFilesDir() + File.separator + "/ephe") in the ephemeris
        // classes.
        File dir = new File(context.getFilesDir() + File.separator + "/ephe");
        dir.mkdirs();

        try {
            for (String name : context.getAssets().list("")) {
                if (!name.matches(regex))
                    continue;

                File target = new File(dir, name);
                if (target.exists())
                    continue;

                InputStream in = context.getAssets().open(name);
                OutputStream out = new FileOutputStream(target);
                try {
                    byte[] buffer = new byte[8192];
                    int read;
                    while ((read = in.read(buffer)) != -1)
                        out.write(buffer, 0, read);
                } finally {
                    in.close();
                    out.close();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
