/*
 * Stand-in for the crash symbol library's zip helper, which no registry here serves: writes real
 * zip archives with java.util.zip, one entry per file, named after the file.
 */
package com.huawei.agconnect.crash.symbol.lib.utils

import com.huawei.agconnect.crash.symbol.lib.log.AGCLogger

import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

class ZipUtils {
    static void zip(File source, File zip) {
        zipFile([source], zip.getParent(), zip.getName())
    }

    // Returns dir/name holding the files, or null when it could not be written.
    static File zipFile(List<File> files, String dir, String name) {
        File zip = new File(dir, name)
        try {
            zip.withOutputStream { out ->
                new ZipOutputStream(out).withCloseable { zipOut ->
                    files.each { File file ->
                        zipOut.putNextEntry(new ZipEntry(file.getName()))
                        file.withInputStream { zipOut << it }
                        zipOut.closeEntry()
                    }
                }
            }
            return zip
        } catch (IOException e) {
            AGCLogger.error('zip ' + zip + ' failed: ' + e.getMessage())
            zip.delete()
            return null
        }
    }
}
