// Stand-in for the host platform's AttachmentServiceHelper: attachments of a business object are store rows
// bos_attachment {entitynumber, interid, attachkey, name, url, size, createtime}; files live in the file service.
// A temporary file named by a temp URL (".../tempfile/download.do?configKey=...&id=X") is the file-service file
// "/tempfile/X".
package kd.bos.servicehelper;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Date;
import java.util.List;
import java.util.Map;

import host.DataStore;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;

public class AttachmentServiceHelper {

    public static void upload(String entityNumber, Object pkId, String attachKey, List<Map<String, Object>> attachments) {
        for (Map<String, Object> attachment : attachments) {
            DynamicObject row = DataStore.newObject("bos_attachment");
            row.set("entitynumber", entityNumber);
            row.set("interid", String.valueOf(pkId));
            row.set("attachkey", attachKey);
            row.set("name", attachment.get("name") == null ? null : String.valueOf(attachment.get("name")));
            row.set("url", attachment.get("url") == null ? null : String.valueOf(attachment.get("url")));
            row.set("size", attachment.get("size"));
            row.set("createtime", new Date());
            DataStore.save(row);
        }
    }

    /** Copies the temporary file into the file service as "/appId/entity/pkId/name" and returns that path. */
    public static String saveTempToFileService(String tempUrl, String appId, String entityNumber, Object pkId,
            String name) {
        String path = "/" + appId + "/" + entityNumber + "/" + pkId + "/" + name;
        FileService fileService = FileServiceFactory.getAttachmentFileService();
        try (InputStream in = fileService.getInputStream("/tempfile/" + tempId(tempUrl))) {
            return fileService.upload(new FileItem(name, path, in));
        } catch (IOException e) {
            throw new UncheckedIOException("Cannot save the temporary file " + tempUrl, e);
        }
    }

    private static String tempId(String tempUrl) {
        int start = tempUrl.indexOf("id=");
        while (start > 0 && tempUrl.charAt(start - 1) != '?' && tempUrl.charAt(start - 1) != '&') {
            start = tempUrl.indexOf("id=", start + 3);
        }
        if (start < 0) {
            throw new IllegalArgumentException("No temporary file id in " + tempUrl);
        }
        int end = tempUrl.indexOf('&', start);
        String id = end < 0 ? tempUrl.substring(start + 3) : tempUrl.substring(start + 3, end);
        return id.replace('/', '_').replace('\\', '_');
    }
}
