/* zip 文件工具 */
package kd.swc.hcdm.business.util;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;


import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;

/**
 * Static helper; the private constructor keeps it from being instantiated.
 */
public final class ZipUtils {
    private ZipUtils() {
    }

    /**
     * zip 中各文件的名称（不含目录，去掉路径）
     */
    public static List<String> getEntryNames(Supplier<InputStream> source) {
        List<String> names = new ArrayList<>();
        // The supplier is called once; try-with-resources closes the zip stream, and with it the
        // stream that the supplier returned.
        try (ZipInputStream zip = new ZipInputStream(source.get())) {
            for (ZipEntry e = zip.getNextEntry(); e != null; e = zip.getNextEntry()) {
                if (!e.isDirectory()) {
                    // Only the text after the last '/' is kept, so "a/b/c.txt" gives "c.txt". A
                    // name without '/' stays whole, because lastIndexOf returns -1. The same file
                    // name in two folders is listed twice.
                    names.add(e.getName().substring(e.getName().lastIndexOf('/') + 1));
                }
            }
        } catch (IOException e) {
            // The IOException is kept as the cause of the business exception.
            throw new KDBizException(e, new ErrorCode("", "zip read error"));
        }
        return names;
    }
}
