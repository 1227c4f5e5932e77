/*
 * Static helpers that return the text after a file name's last dot, or an empty string when there
 * is no dot, and format a byte count in binary units.
 */
package me.beldatia.commons.utils;

public class FileUtils {

    private static final String[] UNITS = {"B", "KB", "MB", "GB"};

    /**
     * 文件扩展名, 不带点
     * @param fileName
     * @return
     */
    public static String getExtensionName(String fileName) {
        int dot = fileName.lastIndexOf('.');
        return dot < 0 ? "" : fileName.substring(dot + 1);
    }

    /**
     * 可读的文件大小
     * @param size
     * @return
     */
    public static String getSize(long size) {
        double value = size;
        int unit = 0;
        // Divides by 1024 until the value is under 1024 or reaches GB, so 2048 becomes 2.00KB;
        // counts below 1024 print raw, such as 9B.
        while (value >= 1024 && unit < UNITS.length - 1) {
            value /= 1024;
            unit++;
        }
        return unit == 0 ? size + UNITS[0] : String.format("%.2f%s", value, UNITS[unit]);
    }
}
