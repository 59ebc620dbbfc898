package net.alromex.util;

import java.io.File;

/**
 * Models a directory in the filesystem, as walked by a {@link FilesystemIterator}.
 */
public abstract class FilesystemDirectory<R> {


  /**
   * Creates a directory model for the given file.
   */
  abstract public FilesystemDirectory<R> create(File f);

  /**
   * Called by the iterator to get the next result.
   */
  abstract public R next(FilesystemIterator<R> iterator);

  /**
   * R is the result type that next hands back to the FilesystemIterator.
   */
  public abstract File getDir();

  abstract public void find();

  abstract public boolean isValid(File dir);

}
