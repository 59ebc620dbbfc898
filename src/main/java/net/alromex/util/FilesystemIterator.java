package net.alromex.util;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * An abstract FilesystemIterator iterates items created from files in
 * directories and zip archives. It can be used as a sequential Iterator, or
 * forEach can process the directories in parallel using a thread pool.
 *
 * @param <R> the type of the iterated items
 */
public abstract class FilesystemIterator<R> implements Iterator<R> {

    /**
     * Containers are tried in list order and the first match wins.
     */
    private static final Logger LOGGER = Logger.getLogger(FilesystemIterator.class.getName());

    /** Consumer to be applied in threads for each iterator item */
    private Consumer<R> consumer;
    /** Lock for the active tasks */
    private Lock lock;
    /** Condition for no more tasks */
    private Condition idleCondition;
    /** Number of active tasks */
    private int activeTasks;
    /** Number of threads used by forEach */
    @Getter
    @Setter
    private int threads;
    /** The directory currently read by the sequential iterator */
    private FilesystemDirectory<R> currentDirectory;
    /** Remembered next item in the sequential iterator interface (not used in forEach) */
    private R nextItem;
    /** The list of registered directory container processors */
    private List<FilesystemDirectory<R>> containers = new ArrayList<>();
    /** Keep track of the visited FS dirs to prevent cyclical recursion. */
    private final Set<File> visitedDirs = ConcurrentHashMap.newKeySet();
    /** Directories waiting to be processed */
    private final ArrayDeque<FilesystemDirectory<R>> pendingDirs = new ArrayDeque<>();
    /** Thread pool used by forEach */
    private ExecutorService executor;
    /** Optional filter for the files accepted from the scanned directories */
    private FileFilter fileFilter;

    /**
     * Construct an abstract FilesystemIterator. Files in the given and sub
     * directories are selected by the registered containers or the file filter.
     * @param dirs is the list of directories and files to scan
     * @param fileFilter is the filter to select files
     * @param zipSupport: if true, match and handle zip archive files
     */
    public FilesystemIterator(List<File> dirs, FileFilter fileFilter, boolean zipSupport) {
        this.fileFilter = fileFilter;
        // The processor with a null directory is never scanned. It only matches files and creates
        // processors through isValid and create. Being first, it always takes directories before
        // any later container.
        containers.add(new FileDirEntry(null));
        if (zipSupport) {
            containers.add(new ZipDirEntry(null));
        }
        // Directories go to the tail of the queue in the given order. Other files become
        // processors only if a container matches them, so a plain file in this list never becomes
        // an item.
        for (File file : dirs) {
            if (file.isDirectory()) {
                pendingDirs.add(new FileDirEntry(file));
                continue;
            }
            for (FilesystemDirectory<R> dir : containers) {
                if (dir.isValid(file)) {
                    // The executor is still null here, so a matched archive is pushed to the head
                    // and is read before the directories queued above.
                    addDirectory(dir.create(file));
                    break;
                }
            }
        }
    }

    /**
     * Submit this directory table processor for the parallel execution.
     *
     * @param directory is the current directory table processor
     */
    private void submitDirectory(final FilesystemDirectory<R> directory) {
        // Prevent cyclical recursion in the folder path
        if (!visitedDirs.add(canonicalDir(directory.getDir()))) {
            return;
        }
        // The count rises before the task is queued. A task that adds a subdirectory raises it
        // before its own finally lowers it, so it reaches zero only when every nested task has
        // ended.
        lock.lock();
        try {
            activeTasks++;
        } finally {
            lock.unlock();
        }
        executor.submit(new Runnable() {
            @SuppressWarnings("unchecked")
            @Override
            public void run() {
                try {
                    directory.find();
                    while (true) {
                        // Subdirectories and archives found here go through addDirectory and
                        // become separate tasks.
                        R item = directory.next(FilesystemIterator.this);
                        if (item != null) {
                            consumer.accept(item);
                        } else {
                            return;
                        }
                    }
                } catch (Throwable t) {
                    // A failure ends only this directory. The finally still lowers the count, so
                    // forEach does not wait forever.
                    LOGGER.log(Level.SEVERE, "Exception in recursive directory processing", t);
                } finally {
                    lock.lock();
                    try {
                        activeTasks--;
                        if (activeTasks == 0) {
                            idleCondition.signalAll();
                        }
                    } finally {
                        lock.unlock();
                    }
                }
            }
        });
    }

    /**
     * Find the next item for sequential iteration.
     *
     * @return the item or null if none
     */
    private R findNext() {
        while (true) {
            if (currentDirectory != null) {
                // This call may push subdirectories to the head of pendingDirs, so they are taken
                // before older entries, giving depth-first order.
                R next = currentDirectory.next(this);
                if (next != null) {
                    return next;
                }
                currentDirectory = null;
            }
            boolean foundDir = false;
            while (!foundDir) {
                final FilesystemDirectory<R> dir = pendingDirs.pollFirst();
                if (dir == null) {
                    return null;
                }
                // Prevent cyclical recursion in the folder path
                File absoluteDir = canonicalDir(dir.getDir());
                // Paths are compared only in canonical form. For an archive, getDir is the archive
                // file itself, so each archive is read once.
                if (visitedDirs.add(absoluteDir)) {
                    currentDirectory = dir;
                    foundDir = true;
                    // Only a directory seen for the first time is listed or opened.
                    dir.find();
                }
            }
        }
    }

    /**
     * Resolve a directory to its canonical form, or its absolute form if that fails.
     *
     * @param dir is the directory to resolve
     * @return the resolved directory
     */
    private static File canonicalDir(File dir) {
        try {
            return dir.getCanonicalFile();
        } catch (IOException e) {
            return dir.getAbsoluteFile();
        }
    }

    /**
     * Set the consumer of the iterated items and execute the consumer in
     * multiple threads.
     *
     * @param c is the consumer
     */
    public void forEach(Consumer<R> c) {
        consumer = c;
        lock = new ReentrantLock();
        idleCondition = lock.newCondition();
        // threads must be set to at least 1 first. The field starts at 0, and a fixed pool of zero
        // or fewer threads is rejected with IllegalArgumentException.
        executor = Executors.newFixedThreadPool(getThreads());
        // The queue is copied and emptied before submitting. Once executor is set, addDirectory
        // submits directly and pendingDirs is no longer used.
        List<FilesystemDirectory<R>> toAdd = new ArrayList<>();
        toAdd.addAll(pendingDirs);
        pendingDirs.clear();
        for (FilesystemDirectory<R> dir : toAdd) {
            submitDirectory(dir);
        }
        lock.lock();
        try {
            // Wait until all submitted directories have been processed
            while (activeTasks > 0) {
                // An interrupt does not end the wait, so forEach returns only after all tasks have
                // ended.
                idleCondition.awaitUninterruptibly();
            }
        } finally {
            lock.unlock();
        }
        // Every task has finished by now, so there is nothing queued left to cancel.
        executor.shutdownNow();
    }

    @Override
    public boolean hasNext() {
        // A found item is held until next takes it. null means none is held, so repeated hasNext
        // calls do not skip items.
        if (nextItem != null) {
            return true;
        } else {
            nextItem = findNext();
            if (nextItem != null) {
                return true;
            }
        }
        return false;
    }

    /** Directory entry handler listing the files of a file system directory */
    @Getter
    @ToString
    @EqualsAndHashCode(callSuper = true)
    class FileDirEntry extends FilesystemDirectory<R> {
        private final File dir;
        private List<File> currentListing;

        public FileDirEntry(File dir) {
            this.dir = dir;
        }

        File popFile() {
            if (currentListing != null && !currentListing.isEmpty()) {
                // Files are taken from the end, in the reverse of the listing order.
                return currentListing.remove(currentListing.size() - 1);
            }
            return null;
        }

        @Override
        public void find() {
            // Anything a container matches, such as a subdirectory or an archive, is kept even
            // when fileFilter rejects it, so fileFilter cannot prune directories. Without a filter
            // only regular files pass.
            File[] entries = dir.listFiles(new FileFilter() {
                @Override
                public boolean accept(File pathname) {
                    for (FilesystemDirectory dirEntry : containers) {
                        if (dirEntry.isValid(pathname)) {
                            return true;
                        }
                    }
                    if (fileFilter != null) {
                        return fileFilter.accept(pathname);
                    }
                    return pathname.isFile();
                }
            });
            // listFiles returns null when the path cannot be listed. The listing then stays null
            // and next returns null at once.
            if (entries != null) {
                currentListing = new ArrayList<>(Arrays.asList(entries));
            }
        }

        @Override
        public R next(FilesystemIterator<R> owner) {
            nextFile:
            while (true) {
                R value = null;
                File file = popFile();
                if (file == null) {
                    return null;
                }
                // Subdirectories are queued, not read here, and the listing of this directory
                // continues.
                if (file.isDirectory()) {
                    addDirectory(new FileDirEntry(file));
                    continue;
                }
                for (FilesystemDirectory dirEntry : containers) {
                    if (dirEntry.isValid(file)) {
                        addDirectory(dirEntry.create(file));
                        continue nextFile;
                    }
                }
                if (file.isFile()) {
                    // Item is created here
                    value = createItem(dir, file);
                }
                // A null from createItem skips the file. The loop ends only when the listing is
                // empty.
                if (value != null) {
                    return value;
                }
            }
        }

        @Override
        public FilesystemDirectory<R> create(File file) {
            return new FileDirEntry(file);
        }

        @Override
        public boolean isValid(File f) {
            return f.isDirectory();
        }
    }

    /** Directory entry handler reading the entries of a zip archive */
    @Getter
    @ToString
    @EqualsAndHashCode(callSuper = true)
    class ZipDirEntry extends FilesystemDirectory<R> {
        private final File dir;
        private ZipFile currentZip;
        Enumeration<? extends ZipEntry> zipEntries;

        public ZipDirEntry(File dir) {
            this.dir = dir;
        }

        @Override
        public void find() {
            try {
                // On failure zipEntries stays null and next ends this archive at once.
                currentZip = new ZipFile(getDir());
                zipEntries = currentZip.entries();
            } catch (IOException e) {
                LOGGER.log(Level.WARNING, "zip", e);
            }
        }

        @Override
        public R next(FilesystemIterator<R> owner) {
            if (zipEntries != null && zipEntries.hasMoreElements()) {
                // Item is created here
                return owner.openEntry(currentZip, zipEntries.nextElement());
            }
            // Closing the ZipFile also closes the entry streams it returned, so each item must be
            // read before the iterator moves past the last entry.
            if (currentZip != null) {
                try {
                    currentZip.close();
                } catch (IOException e) {
                }
            }
            // Later calls return null without reading entries.
            zipEntries = null;
            return null;
        }

        @Override
        public FilesystemDirectory<R> create(File file) {
            return new ZipDirEntry(file);
        }

        @Override
        public boolean isValid(File f) {
            // The match ignores case, so .ZIP also matches. Only the name is checked, not the
            // content.
            if (f.isFile() && f.getName().toLowerCase().endsWith(".zip")) {
                return true;
            }
            return false;
        }
    }

    /**
     * Create a type R item for processing, or null.
     *
     * @param dir is the directory containing the file
     * @param file comes from the recursive file folder iteration
     * @return the new type R item or null
     */
    protected abstract R createItem(File dir, File file);

    /**
     * Open a ZipEntry creating a type R item for processing.
     *
     * @param zipEntry is the open zip file
     * @param entry is the entry to open
     * @return the new type R item or null
     */
    protected abstract R openEntry(ZipFile zipEntry, ZipEntry entry);

    /**
     * Add this container to the list of selection members.
     *
     * @param dir is the container to add
     */
    public void addContainer(FilesystemDirectory<R> dir) {
        // The constructor has already matched its file list, so a container added later applies
        // only to files found while scanning. It is tried after the built-in containers.
        containers.add(dir);
    }

    /**
     * Add a new directory for processing. Used by directory processors.
     *
     * @param dir is the new directory to add (with its processor)
     */
    protected void addDirectory(FilesystemDirectory<R> dir) {
        if (executor != null) {
            submitDirectory(dir);
        } else {
            // Pushed to the head so newly found directories are read before siblings queued
            // earlier.
            pendingDirs.addFirst(dir);
        }
    }

    /**
     * Return the remembered item, or find the next one.
     *
     * @return the next item or null if none
     */
    @Override
    public R next() {
        // This works without a prior hasNext call. It returns null instead of throwing when no
        // items remain.
        R item = nextItem;
        nextItem = null;
        if (item != null) {
            return item;
        }
        return findNext();
    }
}
