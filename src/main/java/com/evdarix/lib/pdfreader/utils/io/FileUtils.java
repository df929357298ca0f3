package com.evdarix.lib.pdfreader.utils.io;

import org.apache.commons.compress.utils.IOUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Utils for manipulating files
 *
 */
public class FileUtils {
    /**
     * Copy input stream to file
     *
     * @param input  The input stream
     * @param output The file to write stream into
     * @return The number of bytes copied
     * @throws IOException On any input-output exception
     */
    public static long copyToFile(InputStream input, File output) throws IOException {
        // Creates or truncates the file. Only the output stream is closed here, even when copying
        // fails; the input stays open for the caller.
        FileOutputStream os = new FileOutputStream(output);
        try {
            return IOUtils.copy(input, os);
        } finally {
            os.close();
        }
    }
}
