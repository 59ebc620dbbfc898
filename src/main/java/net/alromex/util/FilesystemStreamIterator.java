/*
 * Supplies the stream variant of the filesystem iterator: each accepted plain file is opened as a
 * FileInputStream and each zip entry as that archive's entry stream. The caller receives every
 * returned stream and is responsible for closing it.
 */
package net.alromex.util;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class FilesystemStreamIterator extends FilesystemIterator<InputStream> {

    public FilesystemStreamIterator(List<File> dirs, FileFilter fileFilter, boolean zipSupport) {
        super(dirs, fileFilter, zipSupport);
    }

    @Override
    protected InputStream createItem(File dir, File file) {
        InputStream stream = null;
        try {
            stream = new FileInputStream(file);
            return stream;
        } catch (FileNotFoundException e) {
            return null;
        }
    }

    @Override
    protected InputStream openEntry(ZipFile zipEntry, ZipEntry entry)
    {
        try
        {
            return zipEntry.getInputStream(entry);
        }
        catch (IOException e)
        {
            return null;
        }
    }
}
