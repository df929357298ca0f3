/*
 * Static helpers for deleting, copying and opening files. They work on local paths, on APK assets
 * under "/android_asset/", and on file, http and https URLs. copyRecursive walks a tree using
 * isPathDirectory and getListOfFilesForPath, and hands each leaf to copy. copy, in turn, reads
 * through getStreamFromURL. copyToSD copies a URL's content into a "raw" folder under the app's
 * external files directory. Every asset branch, and copyToSD, reaches ML451Activity.getCurrent(),
 * so a current activity must exist when they run.
 */
package com.evdarix.ml451.core.additions;

import com.evdarix.foundation.MD5;
import android.content.res.AssetManager;
import android.net.Uri;
import android.util.Log;

import com.evdarix.ml451.core.activity.ML451Activity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.IOUtils;

public class Files {

    /**
     * Takes the absolute path and delegates to the String overload, so both overloads behave the
     * same.
     */
    public static void deleteRecursive(File fileOrDirectory) {
        deleteRecursive(fileOrDirectory.getAbsolutePath());
    }

    /**
     * Deletes depth-first, removing each child before its directory, because File.delete only
     * removes empty directories. A path that does not exist is a no-op. The result of delete is
     * not checked, so the log line is written either way.
     */
    public static void deleteRecursive(String fileOrDirectory) {
        File fod = new File(fileOrDirectory);
        if (fod.exists()) {
            if (fod.isDirectory()) {
                for (String filePath: fod.list()) {
                    Files.deleteRecursive(new File(fileOrDirectory, filePath).getAbsolutePath());
                }
            }
            fod.delete();
            Log.v("451", "deleted " + fod.getAbsolutePath());
        }
    }

    /**
     * Returns false at the first child that fails, and entries already copied stay in place.
     * Directory detection goes through isPathDirectory, so asset folders are walked the same way
     * as disk folders.
     */
    public static boolean copyRecursive(String originPathOrFile, String destinationPathOrFile) {
        if (isPathDirectory(originPathOrFile)) {
            File destDir = new File(destinationPathOrFile);
            // A regular file sitting where the destination directory should be is removed so that
            // mkdirs can create the directory there.
            if (destDir.exists()) {
                if (!destDir.isDirectory())
                    destDir.delete();
            }
            destDir.mkdirs();
            // The names are relative and are joined with "/" on both sides. For example, origin
            // "/android_asset/www" with child "index.html" gives "/android_asset/www/index.html"
            // and "<dest>/index.html".
            List<String> files = getListOfFilesForPath(originPathOrFile);
            for (String file: files) {
                if (copyRecursive(originPathOrFile + "/" + file, destinationPathOrFile + "/" + file))
                    continue;
                Log.e("451", "Unable to copy " + originPathOrFile + "/" + file + " to " + destinationPathOrFile + "/" + file);
                return false;
            }
            return true;
        }
        // A non-directory origin, including an asset that can be opened, is copied as a single
        // file.
        return copy(originPathOrFile, destinationPathOrFile);
    }

    /**
     * Copies one source to one destination path, first deleting any existing destination, even a
     * directory. Success is judged by whether the destination exists afterwards, not by the byte
     * count. Any Throwable is logged and turned into false.
     */
    public static boolean copy(String originPath, String destinationPath) {
        try {
            boolean result = false;
            if (destinationPath.startsWith("file://"))
                destinationPath = destinationPath.substring(7);

            InputStream is = null;
            if (!originPath.startsWith("file://") && !originPath.startsWith("http://") && !originPath.startsWith("https://"))
                is = Files.getStreamFromURL("file://" + originPath);
            else
                is = Files.getStreamFromURL(originPath);

            // getStreamFromURL returns null for malformed URLs and I/O errors, which ends up here.
            if (is == null) {
                Log.e("451", "Unable to open " + originPath);
                return false;
            }

            if (new File(destinationPath).exists()) {
                Files.deleteRecursive(destinationPath);
            }

            // Parent directories are created only when a slash exists past index 0. A name with no
            // slash, or "/a", skips this step.
            if (destinationPath.lastIndexOf('/') > 0) {
                String destinationDir = destinationPath.substring(0, destinationPath.lastIndexOf('/'));
                File destinationDirFile = new File(destinationDir);
                if (!destinationDirFile.isDirectory()) {
                    destinationDirFile.mkdirs();
                }
            }


            FileOutputStream os = null;
            try {
                os = new FileOutputStream(destinationPath, false);


                // An empty copy only logs a warning; the call still succeeds if the file was
                // created.
                int bytesCopied = IOUtils.copy(is, os);
                if (bytesCopied <= 0) {
                    Log.w("451", "Nothing copied from " + originPath + " to " + destinationPath);
                }
            }
            finally {
                // Runs even when the copy throws. closeQuietly tolerates the null os left when the
                // FileOutputStream constructor fails.
                IOUtils.closeQuietly(os);
                IOUtils.closeQuietly(is);
            }

            result = new File(destinationPath).exists();

            return result;
        }
        catch (Throwable e) {
            Log.e("451", "Unable to copy " + originPath + " to " + destinationPath, e);
            return false;
        }
    }

    public static FileOutputStream getOutputStream(String path) {
        return getOutputStream(new File(path));
    }
    /**
     * Returns null instead of throwing when the file cannot be opened, so callers must check for
     * null.
     */
    public static FileOutputStream getOutputStream(File file) {
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(file);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        return fos;
    }

    public static FileInputStream getInputStream(String path) {
        return getInputStream(new File(path));
    }
    /**
     * Same contract as getOutputStream, but the FileNotFoundException is dropped without a trace.
     */
    public static FileInputStream getInputStream(File file) {
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(file);
        } catch (FileNotFoundException ignored) { }
        return fis;
    }

    public static String copyToSD(String url) {
        // The file name is MD5.encode of the URL, so the same URL always maps to the same file.
        return copyToSD(url, MD5.encode(url));
    }

    /**
     * On success, returns "<externalFilesDir>/raw/<fileName>". It returns null when the source
     * stream cannot be opened. It returns the URI's path when directory creation fails or an
     * exception is caught.
     */
    public static String copyToSD(String uri, String fileName) {
        String filePath = ML451Activity.getCurrent().getBaseContext().getExternalFilesDir(null) + "/raw/";
        String inputFilePath = null;
        String inputFileName = null;

        Uri storeDataUri = Uri.parse(uri);
        String storeDataPath = storeDataUri.getPath();

        // A URI that already points inside the external files directory is returned as a path
        // without copying.
        if (storeDataPath.startsWith(ML451Activity.getCurrent().getBaseContext().getExternalFilesDir(null) + "/"))
            return Uri.parse(uri).getPath();

        try {
            inputFilePath = filePath;
            inputFileName = fileName;
            File file = new File(filePath + inputFileName);
            // Any earlier copy under this name is removed before it is rewritten.
            if (file.exists()) {
                try {
                    file.delete();
                } catch (Throwable ignored) { }
            }
            createDirectoryAtPath(filePath);

            if (createDirectoryAtPath(filePath)) {
                InputStream in = Files.getStreamFromURL(uri);
                OutputStream out = null;
                try {
                    out = new FileOutputStream(filePath + inputFileName);

                    // The output file has already been created by this point, so it is closed
                    // before null is returned.
                    if (in == null) {
                        out.close();
                        return null;
                    }
                    else {
                        byte[] buf = new byte[1024];
                        int len;

                        while ((len = in.read(buf)) != -1) {
                            out.write(buf, 0, len);
                        }

                        in.close();

                        out.flush();
                        out.close();

                        return inputFilePath + inputFileName;
                    }
                }
                finally {
                    // Repeats the closes made above so that an exception during the loop still
                    // releases both streams.
                    IOUtils.closeQuietly(in);
                    IOUtils.closeQuietly(out);
                }
            }
            else {
                Log.d("451", "cant write");
            }
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
            // On an I/O failure the partly written file is deleted, and the method falls through
            // to return the URI's path.
            new File(filePath + fileName).delete();
        }

        inputFilePath = Uri.parse(uri).getPath();
        return inputFilePath;
    }

    public static InputStream getStreamFromURL(String url) {
        InputStream result = null;
        try
        {
            if (url.startsWith("file:///android_asset/")) {
                String filePath = url.substring("file:///android_asset/".length());
                result = ML451Activity.getCurrent().getAssets().open(filePath);
            }
            else {
                URL u = new URL(url);
                result = u.openStream();
            }
        }
        catch (MalformedURLException e) { }
        catch (IOException e) { }

        return result;
    }

    /**
     * Returns true when the path already exists, even as a regular file, or when mkdirs succeeds.
     */
    public static boolean createDirectoryAtPath(String inputFile) {
        boolean ret = true;
        File inputDir = new File(inputFile);
        if(!inputDir.exists()) {
            if(!inputDir.mkdirs()) {
                ret = false;
            }
        }

        return ret;
    }

    /**
     * An asset path counts as a directory unless AssetManager.open succeeds on it. If the activity
     * or its assets cannot be reached, the answer is false. Other paths use File.isDirectory,
     * which is false for missing paths.
     */
    public static boolean isPathDirectory(String path) {
        boolean result = true;
        if (path.startsWith("/android_asset/")) {
            String filePath;
            AssetManager am;
            try {
                filePath = path.substring("/android_asset/".length());
                am = ML451Activity.getCurrent().getAssets();
            }
            catch (Throwable e) {
                return false;
            }
            // an asset that cannot be opened as a file is treated as a directory
            try {
                InputStream is = am.open(filePath);
                if (is != null) {
                    result = false;
                    is.close();
                }
            }
            catch (Throwable ignored) { }
        }
        else {
            File file = new File(path);
            result = file.isDirectory();
        }
        return result;
    }

    /**
     * Returns bare child names, not full paths. Any error yields the list collected so far,
     * usually empty.
     */
    public static List<String> getListOfFilesForPath(String path) {
        List<String> result = new ArrayList<String>();
        try {
            if (path.startsWith("/android_asset/")) {
                try {
                    String fileName = path.substring("/android_asset/".length());
                    for (String file : ML451Activity.getCurrent().getAssets().list(fileName)) {
                        result.add(file);
                    }
                }
                catch (IOException e) {
                    e.printStackTrace();
                }
            }
            else {
                File f = new File(path);
                for (String file : f.list()) {
                    result.add(file);
                }
            }
        }
        catch (Throwable e) {
            e.printStackTrace();
        }
        return result;
    }
}
