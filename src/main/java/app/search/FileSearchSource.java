package app.search;

import android.content.Context;
import android.os.OperationCanceledException;
import android.util.Log;

import java.util.Map;

import net.alromex.android.AlroMex;
import net.alromex.android.util.BackgroundTask;
import net.alromex.android.util.FileUtil.AndroidFile;
import net.alromex.android.util.FileUtil.FileFilter2;
import net.alromex.android.util.FileUtil.FileMetadata;
import net.alromex.android.util.FileUtil.FileVisitor;
import net.alromex.android.util.FileUtil.FileWalker;
import net.alromex.android.util.TaskRunner;
import net.alromex.sgf.search.engine.PackBoard;
import net.alromex.sgf.search.engine.PackedGame;
import net.alromex.sgf.search.engine.SearchGameSource;
import net.alromex.sgf.util.CancelListener;
import net.alromex.sgf.util.CancelStatus;
import net.alromex.sgf.util.DefaultCancelStatus;
import net.alromex.sgf.util.GameIdentity;
import net.alromex.util.BlockingPipe;

/**
 * Game source that walks the configured roots and parses the SGF files found.
 *
 * <p>The source owns two background tasks:
 *
 * <ul>
 * <li>{@link ScanTask} walks the configured roots and puts the files found on a
 * bounded file queue.</li>
 * <li>{@link ParseTask} hands the queued files to the parser and puts the
 * resulting games on the game queue.</li>
 * </ul>
 */
public class FileSearchSource implements
        SearchGameSource<GameIdentity>, CancelListener {

    /**
     * Holds up to 10 parsed games. It is created on the first getNextGame call.
     */
    private BlockingPipe<PackedGame<GameIdentity>> gameQueue;

    private ParseTask parseTask;

    /**
     * Holds up to 100 files. When it is full, the walk blocks until the parser takes files.
     */
    private BlockingPipe<FileJob> fileQueue;

    private ScanTask scanTask;

    private final SearchDao db;

    private final Map<AndroidFile, Integer> fileIds;

    private final GameParser parser;

    private final CancelStatus cancelStatus;

    private SgfFileFilter sgfFilter=new SgfFileFilter();

    private final Context context;

    /**
     * @param db       source of known folder/file state
     * @param fileIds  selected SAF roots and their scoped root ids
     * @param parser   turns the files found into packed games
     * @param cancelStatus cancellation of the search
     */
    public FileSearchSource(SearchDao db, Map<AndroidFile, Integer> fileIds,
                            GameParser parser, CancelStatus cancelStatus){
        this.db=db;
        this.fileIds = fileIds;
        this.parser=parser;
        // The walk uses its own status. The caller's status reaches it only through cancelled().
        this.cancelStatus=new DefaultCancelStatus();
        this.context=AlroMex.getContext();
        cancelStatus.addCancelListener(this);
    }

    /**
     * Takes the queued files, parses them and queues the resulting games
     * until the file queue ends.
     */
    void parseQueuedFiles() {
        try {
            // One board is reused for every file parsed.
            PackBoard board=new PackBoard();
            while(true) {
                FileJob task = this.fileQueue.take();
                // A null take means the file queue was terminated and has been drained.
                if(task==null)
                    break;
                PackedGame<GameIdentity> d=parser.parse(task.id,task.file, task.treeFile, task.callback, board);
                if(d!=null)
                    gameQueue.put(d);
            }
        } catch (InterruptedException e) {
            // interrupted: stop parsing
        } finally {
            // Runs even after an interruption, so getNextGame returns null once the last game has
            // been taken.
            gameQueue.terminateWhenEmpty();
        }
    }
    /**
     * Cancels the directory walk and the parsing.
     */
    @Override
    public void cancelled() {
        // The walker's status is cancelled first, then both queues are terminated so that blocked
        // puts and takes end.
        cancelStatus.cancel();
        stop();
    }

    /**
     * Walks all configured roots and tells the parser whether the walk
     * completed.
     */
    void scanDirectories()
    {
        boolean completed = false;
        try
        {
            try {
                for(AndroidFile file:fileIds.keySet())
                        scanFile(file, fileIds.get(file));
                // Set only when every root was walked without cancellation. parser.finish receives
                // this value.
                completed = true;
            } catch (OperationCanceledException e) {
                cancelStatus.cancel();
            } catch (Exception e) {
                // an undeclared InterruptedException also cancels the walk
                if (!(e instanceof InterruptedException))
                    throw e;
                cancelStatus.cancel();
            }

        } finally {
            // The parser learns the outcome before the file queue is ended.
            parser.finish(completed);
            fileQueue.terminateWhenEmpty();
        }
    }

    /**
     * Scans one configured directory or SGF file and queues supported files for parsing.
     *
     * @param file SAF URI selected as the root
     * @param id   scoped root id
     */
    void scanFile(AndroidFile file, int  id)
    {
        // endFile is reached only when the walk returns normally. A SecurityException skips
        // endFile, is logged, and the remaining roots are still walked.
        parser.startFile(id);

        try {
            // Each root gets its own VisitStore.
            FileWalker walker = new FileWalker(context, new VisitStore(context, db, id), cancelStatus, sgfFilter);
            walker.walk(file, new FileVisitor() {
                @Override
                public boolean shouldDescend(AndroidFile dir)
                {
                    // Every directory is descended.
                    return true;
                }
                @Override public boolean onFile(AndroidFile file, AndroidFile treeFile, FileMetadata callback)

                {
                    try {
                        fileQueue.put(new FileJob(id, file, treeFile, callback));
                    } catch (InterruptedException e) {
                        // An interrupted put drops this file and marks the walk cancelled. The
                        // visitor still returns true.
                        cancelStatus.cancel();
                    }
                    return true;
                }

                @Override
                public void onDirectoryDone(AndroidFile dir)
                {
                }

            });
            parser.endFile(id);
        }
        catch (SecurityException se) {
            Log.w("AlroMex", "No rights to storage", se);
        }
    }
    /**
     * Creates the queues and starts the scan and parse tasks.
     */
    void initPipes()
    {
        // Each queue is created before the task that writes to it starts.
        this.fileQueue = new BlockingPipe<>(100);
        TaskRunner.execute(scanTask = new ScanTask());
        gameQueue = new BlockingPipe<>(10);
        TaskRunner.execute(parseTask = new ParseTask());
    }

    /**
     * Returns the next parsed game, or {@code null} once walking and
     * parsing are complete.
     */
    @Override
    public PackedGame<GameIdentity> getNextGame() {
        // The scan and parse tasks start on the first call.
        if (gameQueue == null)
            initPipes();
        // Blocks until a game arrives or the queue ends.
        return gameQueue.takeNoInterrupt();
    }

    @Override
    public int getReadGameCount() {
        return this.gameQueue==null? 0: gameQueue.processedCount();
    }

    @Override
    public int size() {
        // The number of files taken from the file queue so far.
        return fileQueue==null? 0: fileQueue.processedCount();
    }

    @Override
    public void stop() {
        if(fileQueue!=null)
            this.fileQueue.terminate();
        if(gameQueue!=null)
            gameQueue.terminate();
    }

    class ScanTask extends BackgroundTask<Void, Void>{
        @Override
        protected Void doInBackground(Void data) {
            scanDirectories();
            return null;
        }
    }
    class ParseTask extends BackgroundTask<Void, Void>{
        @Override
        protected Void doInBackground(Void data) {
            parseQueuedFiles();
            return null;
        }
    }

    /**
     * Receives the files found by the walk and turns them into packed games.
     */
    public interface GameParser {
        void startFile(int id);

        /**
         * @return the packed game for {@code file}, or {@code null}
         */
        PackedGame<GameIdentity> parse(int id, AndroidFile file, AndroidFile treeFile, FileMetadata callback, PackBoard board);

        /**
         * @param ok {@code false} when the walk was cancelled or failed
         */
        void finish(boolean ok);

        void endFile(int id);
    }

    /**
     * A file found by the walk, queued for parsing.
     */
    static class FileJob {
        final int id;
        final AndroidFile file;
        final AndroidFile treeFile;
        final FileMetadata callback;

        /**
         * @param id       scoped root that caused the discovery
         * @param file     SAF file to parse
         * @param callback metadata of the file from the walk
         */
        FileJob(int id, AndroidFile file, AndroidFile treeFile, FileMetadata callback) {
            this.id = id;
            this.file = file;
            this.treeFile = treeFile;
            this.callback = callback;
        }
    }
    class SgfFileFilter implements FileFilter2
    {
        @Override
        public boolean matches(boolean dir, String name, String mimeType, boolean base) {
            // The root itself always matches, whatever its type.
            if(base)
                return true;
            if(mimeType!=null) {
                if (mimeType.equals("application/x-go-sgf"))
                    return true;
            }
            // Fall back to the file extension.
            return name.toLowerCase().endsWith(".sgf");
        }
    }
}
