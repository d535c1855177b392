/*
 * License queries made through the ai app's LicenseService via DispatchServiceHelper.
 */
package kd.ai.gai.core.helper;

import java.util.HashSet;
import java.util.Set;

import kd.bos.servicehelper.DispatchServiceHelper;

/**
 * 许可：经平台的许可服务查询
 */
public class GPTLicenseHelper {

    private GPTLicenseHelper() {
    }

    /**
     * 给定的数据中已分配许可的 id（可修改的集合）
     */
    @SuppressWarnings("unchecked")
    public static Set<Long> getUseBizIds(String formId, Set<Long> bizIds) {
        // Copies the service result into a new HashSet, so callers may change it.
        return new HashSet<>((Set<Long>) DispatchServiceHelper.invokeBOSService("ai", "LicenseService", "getUseBizIds", formId, bizIds));
    }

    /**
     * 用户是否有AI开发平台许可
     */
    public static boolean hasLicense(Long userId) {
        // The result is unboxed, so a null reply throws NullPointerException.
        return (Boolean) DispatchServiceHelper.invokeBOSService("ai", "LicenseService", "hasLicense", userId);
    }
}
