// Stand-in for the host platform's FileService: stores and reads files by path.
package kd.bos.fileservice;

import java.io.InputStream;

public interface FileService {

    /** Stores the item's content at its path and returns that path. */
    String upload(FileItem item);

    /** Opens a stored file by its path or by its full URL. */
    InputStream getInputStream(String path);
}
