package kd.bos.util;

import java.util.UUID;

/**
 * Stand-in for the host platform: where files go in a file service.
 */
public class FileNameUtils {
    /** A new path for a bill's image: under the tenant, account and form, in a folder of its own, by its name. */
    public static String getBillImageFileName(String tenantId, String accountId, String formId, String fileName) {
        return "/" + tenantId + "/" + accountId + "/" + formId + "/" + UUID.randomUUID().toString().replace("-", "") + "/" + fileName;
    }
}
