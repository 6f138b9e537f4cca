// Host stand-in: string helpers.
package kd.bos.util;

public class StringUtils extends kd.bos.dataentity.utils.StringUtils {
}
