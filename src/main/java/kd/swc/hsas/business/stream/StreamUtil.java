/*
 * Uploads a stream as an attachment and returns its full URL, and closes streams while logging,
 * not throwing, any failure.
 */
package kd.swc.hsas.business.stream;

import java.io.Closeable;
import java.io.InputStream;
import java.util.UUID;

import kd.bos.context.RequestContext;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.url.UrlService;
import kd.bos.util.FileNameUtils;

/**
 * 流工具：上传文件到附件文件服务、安全关闭流
 */
public class StreamUtil {

    private static final Log LOGGER = LogFactory.getLog(StreamUtil.class);

    private StreamUtil() {
    }

    /**
     * 把流存为附件，返回附件的完整地址
     */
    public static String storeFile(String fileName, InputStream inputStream) {
        FileService fileService = FileServiceFactory.getAttachmentFileService();
        RequestContext requestContext = RequestContext.get();
        // A random UUID goes into the stored name, so two uploads with the same file name do not
        // end up at the same path.
        String path = FileNameUtils.getAttachmentFileName(requestContext.getTenantId(), requestContext.getAccountId(),
                UUID.randomUUID().toString(), fileName);
        // The upload returns the store path, which is turned into a full URL; the input stream is
        // not closed here.
        String storePath = fileService.upload(new FileItem(fileName, path, inputStream));
        return UrlService.getAttachmentFullUrl(storePath);
    }

    /**
     * A null array or null elements are skipped; a failing close is logged at warn level and the
     * loop goes on, so one failure does not keep the remaining closeables open.
     */
    public static void closeSafely(Closeable... closeables) {
        if (closeables == null) {
            return;
        }
        for (Closeable closeable : closeables) {
            if (closeable == null) {
                continue;
            }
            try {
                closeable.close();
            } catch (Exception e) {
                LOGGER.warn("close stream fail: {}", e.getMessage());
            }
        }
    }
}
