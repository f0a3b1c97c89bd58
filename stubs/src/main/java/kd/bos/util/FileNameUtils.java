// Stand-in for the host platform's FileNameUtils: the file-service path of an attachment.
package kd.bos.util;

public class FileNameUtils {

    /** "/tenant/account/list/fileName", the file name stripped of path separators. */
    public static String getAttachmentFileName(String tenantId, String accountId, String list, String fileName) {
        String name = fileName == null ? "" : fileName.replace('/', '_').replace('\\', '_');
        return "/" + tenantId + "/" + accountId + "/" + list + "/" + name;
    }
}
