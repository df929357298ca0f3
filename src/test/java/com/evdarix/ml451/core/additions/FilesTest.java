/*
 * Checks that copying from a path that does not exist returns false and leaves an existing
 * destination's contents untouched.
 */
package com.evdarix.ml451.core.additions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.apache.commons.io.FileUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;

/**
 * Copying files on disk.
 */
@RunWith(RobolectricTestRunner.class)
public class FilesTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void aMissingSourceLeavesTheDestinationAsItWas() throws Exception {
        File destination = folder.newFile("kept.txt");
        // The destination is given known content first, so any truncation or overwrite would show
        // in the final read.
        FileUtils.writeStringToFile(destination, "kept", StandardCharsets.UTF_8);

        // This Files resolves to the package's own class, since java.nio.file.Files is not
        // imported here.
        assertFalse(Files.copy(new File(folder.getRoot(), "missing.txt").getAbsolutePath(), destination.getAbsolutePath()));
        assertEquals("kept", FileUtils.readFileToString(destination, StandardCharsets.UTF_8));
    }
}
