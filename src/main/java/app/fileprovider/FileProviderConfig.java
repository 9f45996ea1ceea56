package app.fileprovider;

import android.net.Uri;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;

public final class FileProviderConfig {
    public final HashMap rootsByName = new HashMap();
    public final String authority;

    public FileProviderConfig(String authority)
    {
        this.authority = authority;
    }

    /**
     * Expects a path of the form /tag/sub/path; it throws if the second slash is missing or the
     * tag has no root.
     */
    public final File resolveFile(Uri uri)
    {
        String path = uri.getEncodedPath();

        int splitIndex = path.indexOf('/', 1);
        String tag = Uri.decode(path.substring(1, splitIndex));
        String subPath = Uri.decode(path.substring(splitIndex + 1));

        File root = (File) rootsByName.get(tag);
        if (root == null)
        {
            throw new IllegalArgumentException("Unable to find configured root for " + uri);
        }

        File file = new File(root, subPath);
        try 
        {
            // Canonicalizing both resolves .. segments and links before the check below.
            file = file.getCanonicalFile();
            root = root.getCanonicalFile();
        } 
        catch (IOException e)
        {
            throw new IllegalArgumentException("Failed to resolve canonical path for " + file);
        }

        // Rejects files whose resolved path leaves the configured root; the separator keeps a
        // sibling folder whose name begins with the root's name out.
        if (!file.equals(root) && !file.getPath().startsWith(root.getPath() + File.separator))
        {
            throw new SecurityException("Resolved path jumped beyond configured root");
        }

        return file;
    }
}
