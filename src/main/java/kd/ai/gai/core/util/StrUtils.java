/*
 * Renders a nullable Long as its decimal text, with null giving an empty string.
 */
package kd.ai.gai.core.util;

/**
 * 字符串工具
 */
public class StrUtils {

    private StrUtils() {
    }

    /**
     * 长整数转字符串（前端不能精确表示长整数），null 为空串
     */
    public static String longAsString(Long value) {
        return value == null ? "" : value.toString();
    }
}
