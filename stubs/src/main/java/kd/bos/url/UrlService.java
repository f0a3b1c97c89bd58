// Stand-in for the host platform's UrlService: the full URL of a stored attachment is its local file path.
package kd.bos.url;

import kd.bos.fileservice.FileServiceFactory;

public class UrlService {

    public static String getAttachmentFullUrl(String path) {
        return FileServiceFactory.resolve(path).toString();
    }
}
