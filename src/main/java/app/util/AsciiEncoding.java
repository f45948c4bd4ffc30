package app.util;

import org.apache.httpcore.Consts;

/**
 * 工具类：将字符串转换为字节数组。
 */
public abstract class AsciiEncoding {

    /**
     * 将 {@link String} 按 {@code Consts.ASCII} 字符集转换为字节数组。
     *
     * @param str 待转换的字符串
     * @return 与 {@code str} 相对应的字节数组
     * @throws IllegalArgumentException 如果 {@code str} 为 {@code null}
     */
    public static byte[] toAsciiBytes(String str) {
        // Checked first so that null fails with IllegalArgumentException rather than a
        // NullPointerException from getBytes.
        Preconditions.checkNotNull(str, "Input");
        return str.getBytes(Consts.ASCII);
    }
}
