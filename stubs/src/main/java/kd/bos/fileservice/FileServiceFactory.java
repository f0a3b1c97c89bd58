// Stand-in for the host platform's FileServiceFactory: the file service is a local folder, taken from the system
// property "standin.files" (default: java.io.tmpdir/standin-files); a file's URL is its path there.
package kd.bos.fileservice;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

public class FileServiceFactory {

    private static final FileService ATTACHMENT_SERVICE = new LocalFileService();

    public static FileService getAttachmentFileService() {
        return ATTACHMENT_SERVICE;
    }

    /** The folder that holds the stored files. */
    private static Path root() {
        return Paths.get(System.getProperty("standin.files",
                System.getProperty("java.io.tmpdir") + File.separator + "standin-files")).toAbsolutePath();
    }

    /** The local file of a path in the file service, or of a full URL (an absolute path under the folder). */
    public static Path resolve(String path) {
        Path root = root();
        Path given = Paths.get(path);
        if (given.isAbsolute() && given.normalize().startsWith(root)) {
            return given.normalize();
        }
        String relative = path;
        while (relative.startsWith("/") || relative.startsWith("\\")) {
            relative = relative.substring(1);
        }
        Path file = root.resolve(relative).normalize();
        if (!file.startsWith(root)) {
            throw new IllegalArgumentException("Path outside the file service: " + path);
        }
        return file;
    }

    private static final class LocalFileService implements FileService {

        @Override
        public String upload(FileItem item) {
            Path file = resolve(item.getPath());
            try (InputStream in = item.getInputStream()) {
                Files.createDirectories(file.getParent());
                Files.copy(in, file, StandardCopyOption.REPLACE_EXISTING);
            } catch (IOException e) {
                throw new UncheckedIOException("Cannot store " + item.getPath(), e);
            }
            return item.getPath();
        }

        @Override
        public InputStream getInputStream(String path) {
            try {
                return Files.newInputStream(resolve(path));
            } catch (IOException e) {
                throw new UncheckedIOException("Cannot read " + path, e);
            }
        }
    }
}
