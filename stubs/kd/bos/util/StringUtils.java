package kd.bos.util;

/**
 * Stand-in for the host platform: string helpers, as commons-lang3 has them.
 */
public class StringUtils extends org.apache.commons.lang3.StringUtils {
}
