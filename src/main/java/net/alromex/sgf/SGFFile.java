package net.alromex.sgf;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Serializable;
import java.io.Writer;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.SneakyThrows;
import net.alromex.sgf.parser.GameIOConfig;
import net.alromex.sgf.parser.NodeDataContainer;
import net.alromex.sgf.parser.SGFInStream;
import net.alromex.sgf.parser.SGFOutStream;
import net.alromex.sgf.parser.SGFParser;
import net.alromex.sgf.parser.SGFReadError;
import net.alromex.sgf.parser.SGFReadWarning;
import net.alromex.sgf.parser.SGFTokenizer;
import net.alromex.sgf.parser.SGFWriter;
import net.alromex.sgf.util.CancelStatus;
import net.alromex.sgf.view.DiagramFileCounters;
import net.alromex.util.EventMulticaster;

/**
 * Represents an SGF file. Contains the games of the file.
 *
 */
public class SGFFile implements Serializable {

	/**
	 * Once the error list holds this many entries, further SGFReadWarning instances are dropped,
	 * but other read errors are still added.
	 */
	public final static int WARNING_COLLECT_LIMIT = 200;

	/**
	 * Filter list for all SGF-like readable files.
	 */
	public static final String EXTENSIONS_LIST_ALL =
		"*.sgf,*.gw2,*.mfg,*.ugi,*.ngf,*.gib";

	/**
	 * File format of SGF file.
	 *
	 */
	public static final int FORMAT_SGF = 0;

	/**
	 * File format of GIB file.
	 *
	 */
	public static final int FORMAT_GIB = 3;

	public static final int FORMAT_NGF = 2;

	/**
	 * File format of "Universal Go Interface".
	 *
	 */
	public static final int FORMAT_UGI = 1;

	/**
	 * Filter list for all SGF-like file types we write.
	 */
	public static final String EXTENSIONS_LIST_RW =
		"*.sgf,*.gw2,*.mfg";

	public static final int FORMAT_AUTO = -1;

	/**
	 * Checks if file format is (reasonably) supported for writing.
	 *
	 * @param format
	 *            Format to be tested
	 * @return True if we can write this type of SGF
	 */
	public static boolean canWrite(int format) {
		// Only plain SGF is written; every other format is read-only.
		if (format == FORMAT_SGF) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Find an appropriate file reader to use by file format.
	 *
	 * @param format
	 * @param encoding
	 * @param inStream
	 * @return
	 */
	public static Reader findReader(int format, String encoding,
	        InputStream inStream) {
		// The format and encoding are not used here: every stream is wrapped in SGFInStream.
		return new SGFInStream(inStream);
	}

	/**
	 * Gets the file type by file extension.
	 *
	 * @param fileName
	 * @return Returns file type.
	 */
	public static int getExtensionType(String fileName) {
		// Expects the bare extension without the dot, for example "GW2" gives FORMAT_SGF. Unknown
		// extensions give FORMAT_AUTO.
		fileName = fileName.toLowerCase();
		if (fileName.equals("sgf") || fileName.equals("gw2")
		        || fileName.equals("mfg")) {
			return FORMAT_SGF;
		} else if (fileName.equals("ugi")) {
			return FORMAT_UGI;
		} else if (fileName.equals("ngf")) {
			return FORMAT_NGF;
		} else if (fileName.equals("gib")) {
			return FORMAT_GIB;
		}
		return FORMAT_AUTO;
	}

	public static int getFileType(File file) {
		if (file == null) {
			return FORMAT_AUTO;
		}
		return getFileType(file.getName());
	}

	/**
	 * Gets the file type by file name.
	 *
	 * @param fileName
	 * @return
	 */
	public static int getFileType(String fileName) {
		if (fileName == null) {
			return FORMAT_AUTO;
		}
		String extension = SGFUtil.getExtension(fileName);
		if (extension == null) {
			return FORMAT_AUTO;
		}
		return getExtensionType(extension);
	}

	/**
	 * Mime-type for the various SGF formats
	 */
	public static final String MIMETYPE_SGF = "application/x-go-sgf";
	static {
		// The mimetypes field is declared below without an initializer, so this assignment is its
		// only value. UGI maps to the "ugf" type.
		Map<String, Integer> mtypes = new HashMap<String, Integer>();
		mtypes.put(MIMETYPE_SGF, FORMAT_SGF);
		mtypes.put("application/x-go-ugf", FORMAT_UGI);
		mtypes.put("application/x-go-ngf", FORMAT_NGF);
		mtypes.put("application/x-go-gib", FORMAT_GIB);
		mimetypes = Collections.unmodifiableMap(mtypes);
	};

	/**
	 * Gets the mime type by file type id.
	 *
	 * @param type
	 * @return
	 */
	public static String getMimetypeFromType(int type) {
		switch (type) {
		case FORMAT_UGI:
			return "application/x-go-ugf";
		case FORMAT_NGF:
			return "application/x-go-ngf";
		case FORMAT_GIB:
			return "application/x-go-gib";
		default:
			return MIMETYPE_SGF;
		}
	}

	/**
	 * Gets the mime type by file name.
	 *
	 * @param fileName
	 * @return
	 */
	public static String getMimetype(String fileName) {
		int type = getFileType(fileName);
		return getMimetypeFromType(type);
	}

	/**
	 * Supported mime types
	 */
	public static final Map<String, Integer> mimetypes;

	/**
	 * Gets the SGF file type for the mime type.
	 *
	 * @param mimetype
	 * @return File type id
	 */
	public static int getTypeFromMimetype(String mimetype) {
		// A prefix match accepts parameters after the type, for example "application/x-go-sgf;
		// charset=UTF-8". A null argument throws NullPointerException.
		String lcType = mimetype.toLowerCase().trim();
		if (lcType.startsWith(MIMETYPE_SGF)) {
			return FORMAT_SGF;
		} else if (lcType.startsWith("application/x-go-ugf")) {
			return FORMAT_UGI;
		} else if (lcType.startsWith("application/x-go-ngf")) {
			return FORMAT_NGF;
		} else if (lcType.startsWith("application/x-go-gib")) {
			return FORMAT_GIB;
		} else {
			return FORMAT_AUTO;
		}
	}

	public static Set<String> getMimetypes() {
		return mimetypes.keySet();
	}

	/**
	 * Gets the format to force when reading a file of the given name.
	 *
	 * @param fileName
	 * @return
	 */
	public static int getReadType(String fileName) {
		// Only NGF and GIB are forced by name. Every other name is parsed with FORMAT_AUTO, so the
		// content decides the format.
		int type = getFileType(fileName);

		switch (type) {
		case FORMAT_NGF:
		case FORMAT_GIB:
			return type;
		default:
			return FORMAT_AUTO;
		}
	}

	/**
	 * List of errors encountered during reading of this file.
	 */
	private ArrayList<SGFReadError> errors;

	/**
	 * The path of the file this object is backed by -- may be null.
	 */
	private File file = null;

	/**
	 * The URI of the file this object is backed by -- may be null.
	 */
	private URI uri;

	/**
	 * Whether any of the games in this file has been modified since saving.
	 */
	private boolean modified = false;

	/**
	 * Games contained the file.
	 */
	private Game[] games;

	/**
	 * Maps each game to its position in games. It is rebuilt by every setGame call.
	 */
	private final HashMap<Game, Integer> gameIndexes =
		new HashMap<Game, Integer>();

	/**
	 * Held as fields so that setGame can remove exactly these instances from the games it
	 * replaces.
	 */
	private transient GameChangeHandler changeListener =
		new GameChangeHandler();

	private transient GameModifiedHandler modifiedListener =
		new GameModifiedHandler();

	private transient EventMulticaster listeners = new EventMulticaster();

	private void readObject(ObjectInputStream in)
	        throws IOException, ClassNotFoundException {
		in.defaultReadObject();
		changeListener = new GameChangeHandler();
		modifiedListener = new GameModifiedHandler();
		listeners = new EventMulticaster();
		if (games != null) {
			for (Game next : games) {
				next.addGameModifiedListener(modifiedListener);
				next.addGameChangeListener(changeListener);
			}
		}
	}

	private CancelStatus readStatus;

	/**
	 * Diagram calculations are expensive, so lazy initialized.
	 */
	private DiagramFileCounters[] diagramCounters;

	/**
	 * A new file holds one empty 19x19 game.
	 */
	public SGFFile() {
		setGame(new Game[] { new Game(19, 19) });
	}

	public SGFFile(byte[] b) throws IOException, SGFReadError {
		readFile(b);
	}

	/**
	 * Creates a file from the given bytes.
	 *
	 * @param encoding
	 *            Character set encoding of the data
	 */
	public SGFFile(byte[] b, String encoding) throws IOException, SGFReadError {
		readFile(new ByteArrayInputStream(b), encoding);
	}

	public SGFFile(File file) throws IOException, SGFReadError {
		readFile(file);
	}

	/**
	 * Create file from clone of given game
	 *
	 * @param game
	 */
	public SGFFile(Game game) {
		// The clone is attached to this file, so the caller's game gets no listeners and keeps its
		// own file link.
		setGame(new Game[] { game.clone() });
	}

	public SGFFile(InputStream stream) throws IOException, SGFReadError {
		readFile(stream);
	}

	public SGFFile(InputStream stream, String encoding) throws IOException, SGFReadError {
		readFile(stream, encoding);
	}

	/**
	 * Creates a file from clones of the given games.
	 *
	 * @param game_list
	 *            List of game objects.
	 */
	public SGFFile(List<Game> game_list) {
		Game[] g = new Game[game_list.size()];
		for (int i = 0; i < game_list.size(); i++) {
			g[i] = game_list.get(i).clone();

		}
		this.setGame(g);
	}

	public SGFFile(String sgfstr) throws IOException, SGFReadError {
		readFile(sgfstr);
	}

	public void addError(SGFReadError methodError) {
		if (errors == null) {
			errors = new ArrayList<SGFReadError>();
		}
		errors.add(methodError);
	}

	public void addFileEventListener(SGFFileEventListener n) {
		this.listeners.add(SGFFileEventListener.class, n);
	}

	private void checkCancelled() throws SGFReadError {
		if (readStatus != null && readStatus.isCancelled()) {
			// Cancellation is raised as a read error, so readFile stops before replacing the
			// current games.
			throw new SGFReadError(null, 5);
		}
	}

	public void clearErrors() {
		errors = null;
	}

	/**
	 * Simply fires a game changed event for all the event listener.
	 *
	 * @param g
	 */
	protected void fireGamesChanged(Game[] g) {
		Iterator<SGFFileEventListener> iter = this.listeners.iterator(
		        SGFFileEventListener.class).iterator();
		while (iter.hasNext()) {
			SGFFileEventListener l = iter.next();
			l.gamesChanged(g);
		}
	}

	protected void fireFileLocationChanged(File file) {
		Iterator<SGFFileEventListener> iter = this.listeners.iterator(
		        SGFFileEventListener.class).iterator();
		while (iter.hasNext()) {
			SGFFileEventListener l = iter.next();
			l.fileLocationChanged(file);
		}
	}

	/**
	 * Simply fires a file modified event for all the event listener.
	 *
	 * @param isModified
	 */
	protected void fireFileModified(boolean isModified) {
		Iterator<SGFFileEventListener> iter = this.listeners.iterator(
		        SGFFileEventListener.class).iterator();
		while (iter.hasNext()) {
			SGFFileEventListener l = iter.next();
			l.fileModified(isModified);
		}
	}

	public ArrayList<SGFReadError> getErrors() {
		return errors;
	}

	public File getFile() {
		return file;
	}

	public int getGameCount() {
		return games.length;
	}

	public int getGameIndex(Game g) {
		// Precondition: g belongs to this file. For any other game the lookup yields null and
		// unboxing throws NullPointerException.
		return gameIndexes.get(g).intValue();
	}

	public URI getUri() {
		return uri;
	}

	public String getUriString() {
		return uri != null ? uri.toString() : null;
	}

	void invalidateDiagramCounter(Game g) {
		int foundIndex = getGameIndex(g);
		if (foundIndex < 0) {
			// Not our game! - ignore change
			return;
		}

		// Each counter is built from the one before it, so a change to one game invalidates that
		// game's counter and all later ones. getDiagramCounter fills entries from 0 upward, so the
		// non-null entries form a prefix and stopping at the first null misses none.
		for (int idx = foundIndex; idx < diagramCounters.length
		        && diagramCounters[idx] != null; idx++) {
			diagramCounters[idx] = null;
		}
	}

	public boolean isModified() {
		return modified;
	}

	public void removeFileEventListener(SGFFileEventListener n) {
		this.listeners.remove(SGFFileEventListener.class, n);
	}

	/**
	 * Reads a Games file from the given bytes.
	 *
	 * @param b
	 *            File data
	 */
	public void readFile(byte[] b) throws IOException, SGFReadError {
		readFile(new ByteArrayInputStream(b));
	}

	/**
	 * Reads a Games file from the given file.
	 *
	 * @param g
	 *            File to read.
	 */
	public void readFile(File g) throws IOException, SGFReadError {
		readFile(g, null, 0);
	}

	/**
	 * Reads a Games file from the given file, in given encoding.
	 *
	 * @param g
	 *            File to read.
	 * @param encoding
	 *            Character set encoding parameter
	 */
	public void readFile(File g, String encoding) throws IOException, SGFReadError {
		readFile(g, encoding, 0);
	}

	/**
	 * Reads a Games file from the given file, in given encoding.
	 *
	 * @param file
	 *            File to read.
	 * @param encoding
	 *            Character set encoding parameter
	 * @param autoDetect
	 *            Read flags passed to the parser
	 */
	public void readFile(File file, String encoding, int autoDetect)
	        throws IOException, SGFReadError {
		int type = getReadType(file.getName());
		InputStream stream = null;
		FileInputStream inf = null;
		try {
			inf = new FileInputStream(file);
			stream = new BufferedInputStream(inf, 1024);
			int result = readFile(null, stream, encoding, type, autoDetect);
			// The location is recorded only when the parser returned 0 and no mandatory message
			// was reported, so a failed read never becomes the save target.
			if (!showErrors() && result == 0) {
				setFile(file);
			}
		} finally {
			// Closing the buffered stream also closes inf. Closing inf a second time has no
			// effect.
			if (stream != null) {
				stream.close();
			}
			if (inf != null) {
				inf.close();
			}
		}
	}

	/**
	 * Reads a Games file from given stream.
	 *
	 * @param stream
	 *            Input stream connected to a buffer in which to read.
	 */
	public void readFile(InputStream stream) throws IOException, SGFReadError {
		readFile(stream, (String)null);
	}

	/**
	 * Reads a Games file from given stream in the given format.
	 *
	 * @param inStream
	 *            Input stream connected to a buffer in which to read.
	 * @param format
	 *            File format ID
	 *
	 * @see #readFile(Reader, InputStream, String, int, int)
	 */
	public void readFile(InputStream inStream, int format) throws IOException, SGFReadError {
		readFile(inStream, format, 0);
	}

	public void readFile(InputStream stream, int format, int flags) throws IOException, SGFReadError {
		readFile(null, stream, null, format, flags);
	}

	/**
	 * Reads a Games file from given stream, in given encoding.
	 *
	 * @param stream
	 *            Input stream connected to a buffer in which to read.
	 * @param encoding
	 *            Character set encoding parameter
	 */
	public void readFile(InputStream stream, String encoding) throws IOException, SGFReadError {
		readFile(null, stream, encoding, FORMAT_AUTO, 0);
	}

	/**
	 * Reads a Games file from given reader or stream, in given encoding.
	 *
	 * @param reader
	 *            Reader used when no stream is given.
	 * @param inStream
	 *            Input stream connected to a buffer in which to read.
	 * @param encoding
	 *            Character set encoding parameter
	 * @param format
	 *            File format ID
	 * @param readFlags
	 *            Flags passed to the parser
	 * @return Parser result code
	 */
	@SneakyThrows
	public int readFile(Reader reader, InputStream inStream,
	        String encoding, int format, int readFlags)
	        throws IOException, SGFReadError {
		int errorCode;
		try {
			// The list is replaced on every read, so errors from an earlier read never carry over.
			errors = new ArrayList<SGFReadError>();
			ArrayList<Game> gameNodes =
				new ArrayList<Game>();
			Reader sgfIn = null;

			if (inStream != null) {
				sgfIn = findReader(format, encoding, inStream);
			}

			// When both are given, the stream takes precedence over the reader.
			SGFTokenizer lex =
				new SGFTokenizer(sgfIn != null ? sgfIn : reader);
			checkCancelled();
			SGFParser parser = null;

			try {
				parser = new SGFParser(lex, readStatus);
				errorCode = parser.parseFile(format, encoding, readFlags);
				while (parser.hasNext()) {
					checkCancelled();
					NodeDataContainer next = parser.next();
					if (next != null) {
						Game nextGame = Game.fromContainer(next,
						        encoding);
						gameNodes.add(nextGame);
						if (nextGame.getErrors() != null) {
							Iterator<SGFReadError> iter =
								nextGame.getErrors()
								        .iterator();
							while (iter.hasNext()) {
								SGFReadError e =
									iter.next();
								// Non-warning errors are always kept; warnings are kept only below
								// the limit.
								if (errors.size() < WARNING_COLLECT_LIMIT
								        || !(e instanceof SGFReadWarning)) {
									errors.add(e);
								}
							}
						}
					}
				}
			} finally {
				// Lexer warnings are collected in the finally block so they are kept even when
				// parsing throws. They are appended after the per-game errors.
				if (lex.getWarnings() != null) {
					for (SGFReadError nextWarning: lex.getWarnings()) {
						if (errors.size() < WARNING_COLLECT_LIMIT
						        || !(nextWarning instanceof SGFReadWarning)) {
							errors.add(nextWarning);
						}
					}
				}
				if (sgfIn != null) {
					sgfIn.close();
				}
			}
			// This last check comes before setGame, so a cancelled read leaves the existing games
			// in place.
			checkCancelled();
			setGame(gameNodes.toArray(new Game[gameNodes
			        .size()]));
		} catch (NullPointerException e) {
			// Parser failures of these two kinds are rethrown as SGFReadError. @SneakyThrows lets
			// that exception escape without a throws clause.
			throw new SGFReadError(e, "NullPointerException");
		} catch (ArrayIndexOutOfBoundsException e) {
			throw new SGFReadError(e,
			        "ArrayIndexOutOfBoundsException");
		} finally {
			// Cleared after every read, successful or not, so a CancelStatus applies to a single
			// read and must be set again before the next.
			readStatus = null;
		}
		return errorCode;
	}

	/**
	 * Read the game object representation from a String containing SGF markup.
	 *
	 * @param sgfstr
	 */
	public void readFile(CharSequence sgfstr) throws IOException, SGFReadError {
		// The text is already decoded, as getSGF() writes it under CA[UTF-8]: it is read as its
		// UTF-8 bytes, so the charset decoding gives the same text back.
		readFile(sgfstr.toString().getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * Read the game object representation from a reader supplying SGF markup.
	 *
	 * @param reader
	 *            Source of the SGF markup
	 */
	public void readFile(Reader reader) throws IOException, SGFReadError {
		readFile(reader, null, null, FORMAT_AUTO, 0);
	}

	public byte[] write() throws IOException {
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		write(buffer);
		buffer.flush();
		return buffer.toByteArray();
	}

	public void write(OutputStream stream) throws IOException {
		write(stream, null);
	}

	/**
	 * With a null config, each game is written with its own configuration.
	 */
	public void write(OutputStream stream, GameIOConfig config)
	        throws IOException {
		Writer out = null;
		try {
			out = new SGFOutStream(stream);
			SGFWriter writer = new SGFWriter();
			for (int gameIndex = 0; gameIndex < this.getGameCount(); gameIndex++) {
				Game game = getGame(gameIndex);
				writer.writeGame(out, game.writeGame(),
				        config != null ? config : game.getConfig());
			}
		} finally {
			// The stream is only flushed, not closed; the caller keeps ownership of it.
			if (out != null) {
				out.flush();
			}
		}
	}

	/**
	 * Returns false and writes nothing when no file location is set.
	 */
	public boolean writeFile() throws IOException {
		File fileToWrite = getFile();
		if (fileToWrite != null) {
			writeFile(fileToWrite, false);
			return true;
		} else {
			return false;
		}
	}

	public void writeFile(File file, boolean setFile) throws IOException {
		writeFile(file, setFile, null);
	}

	public void writeFile(File file, boolean setFile, GameIOConfig config)
	        throws IOException {
		try (OutputStream stream =
			new BufferedOutputStream(new FileOutputStream(file), 1024)) {
			write(stream, config);
			stream.flush();
			// Modified flags are cleared before the location changes, so listeners see a clean
			// file at the new location.
			if (setFile) {
				setModified(false);
				setFile(file);
			}
		}
	}

	/**
	 * Sets the games in this file. Also sets the game modified
	 * listeners.
	 *
	 * @param g
	 */
	public void setGame(Game[] g) {
		// The old games are detached first so they stop notifying this file and no longer point to
		// it.
		if (this.games != null) {
			for (int i = 0; i < this.games.length; i++) {
				this.games[i].removeGameModifiedListener(
				        modifiedListener);
				this.games[i].removeGameChangeListener(
				        changeListener);
				this.games[i].setSGFFile(null);
			}
		}

		this.games = g;
		// A null array becomes one empty 19x19 game. An empty array is kept as is. Listeners still
		// receive the original argument.
		if (this.games == null) {
			this.games = new Game[] { new Game(19, 19) };
		}

		gameIndexes.clear();

		// Positions may have changed, so all cached counters are discarded.
		this.diagramCounters =
			new DiagramFileCounters[this.games.length];
		int idx = 0;
		for (Game next : this.games) {
			gameIndexes.put(next, Integer.valueOf(idx));
			idx++;

			next.setSGFFile(this);
			next.addGameModifiedListener(
			        modifiedListener);
			next.addGameChangeListener(changeListener);
		}
		// This can only set the modified flag, never clear it.
		updateModified();

		this.fireGamesChanged(g);
	}

	public void setReadStatus(CancelStatus status) {
		this.readStatus = status;
	}

	public void editDeleteGames(int[] game_indexes) {
		// Indexes past the end are ignored, negative ones throw ArrayIndexOutOfBoundsException,
		// and duplicates have no extra effect.
		boolean[] delete_indexes = new boolean[getGameCount()];
		for (int n : game_indexes) {
			if (n < delete_indexes.length) {
				delete_indexes[n] = true;
			}
		}
		int new_size = 0;
		for (int ii = 0; ii < delete_indexes.length; ii++) {
			if (!delete_indexes[ii]) {
				new_size++;
			}
		}

		Game[] new_games = new Game[new_size];
		int ni = 0;
		for (int oi = 0; oi < getGameCount(); oi++) {
			if (!delete_indexes[oi]) {
				new_games[ni] = getGame(oi);
				ni++;
			}
		}
		// The flag is set first, so updateModified inside setGame returns at once.
		setModified(true);
		setGame(new_games);
	}

	public void editInsertGames(int index, Game[] game_array) {
		Game[] o = this.games;
		Game[] n = new Game[o.length + game_array.length];
		// index must lie in 0..getGameCount(). Inserted games are not cloned.
		System.arraycopy(o, 0, n, 0, index);
		System.arraycopy(game_array, 0, n, index, game_array.length);
		System.arraycopy(o, index, n, index + game_array.length, o.length
		        - index);
		setModified(true);
		setGame(n);
	}

	public void editReorderGames(int[] indices) {
		// indices gives the new position of each game. For example, {2,0,1} applied to A,B,C
		// yields B,C,A. Positions must be a permutation, or some slots stay null.
		Game[] o = new Game[getGameCount()];
		for (int ii = 0; ii < getGameCount(); ii++) {
			o[indices[ii]] = getGame(ii);
		}
		setModified(true);
		setGame(o);
	}

	/**
	 * Sets the file modification flag.
	 *
	 * @param m
	 *            boolean argument
	 */
	public void setModified(boolean m) {
		this.modified = m;
		if (!m) {
			// Only false is pushed down to the games; true leaves their flags unchanged.
			for (int ii = 0; ii < getGameCount(); ii++) {
				getGame(ii).setModified(false);
			}
		}
		this.fireFileModified(this.modified);
	}

	public void setFile(File f) {
		updateLocation(f, null);
	}

	public void setUri(String uri) {
		try {
			setUri(new URI(uri));
		} catch (URISyntaxException e) {
			// A malformed URI clears both the URI and the file.
			setUri((URI)null);
		}
	}

	private void updateLocation(File f, URI u) {
		this.file = f;
		this.uri = u;
		fireFileLocationChanged(this.file);
	}

	public void setUri(URI uri) {
		// A File is derived only for "file" URIs; any other scheme leaves the file null.
		this.updateLocation(uri != null && "file".equals(uri.getScheme())
		        ? new File(uri.getPath()) : null, uri);
	}

	public boolean showErrors() {
		// Only mandatory messages count, so warnings alone give false.
		if (errors == null || errors.isEmpty()) {
			return false;
		} else {
			for (int errorIndex = 0; errorIndex < errors.size(); errorIndex++) {
				if (errors.get(errorIndex).isMandatoryMessage()) {
					return true;
				}
			}
			return false;
		}
	}

	/**
	 * Simple On-Off switch to indicate modifications of a single game in this
	 * file.
	 */
	class GameModifiedHandler implements GameModifiedListener {
		@Override
		public void gameModified(Boolean isModified) {
			updateModified();
		}
	}

	/**
	 * Checks modifications of any game in the file and sets the file modified
	 * marker.
	 */
	void updateModified() {
		// One-way: once set, the flag is cleared only through setModified(false).
		if (isModified()) {
			return;
		}
		for (int ii = 0; ii < getGameCount(); ii++) {
			if (getGame(ii).isModified()) {
				setModified(true);
				return;
			}
		}
	}

	class GameChangeHandler implements GameChangeListener {
		@Override
		public void gameModified(GameChangeEvent changeEvent) {
			invalidateDiagramCounter(changeEvent.getGame());
		}
	}

	public DiagramFileCounters getDiagramCounter(int foundIndex) {
		if (diagramCounters[foundIndex] == null) {
			DiagramFileCounters prevCounter = null;
			// All missing counters from 0 up to foundIndex are built, each from its predecessor.
			// For example, index 2 with none cached creates counters 0, 1 and 2.
			for (int i = 0; i <= foundIndex; i++) {
				DiagramFileCounters diagramCounter =
					diagramCounters[i];
				if (diagramCounter == null) {
					diagramCounter =
						new DiagramFileCounters(
						        prevCounter, getGame(i));
					diagramCounters[i] = diagramCounter;
				}
				prevCounter = diagramCounter;
			}
		}
		return diagramCounters[foundIndex];
	}

	public String getSGF() {
		StringBuilder buff = new StringBuilder();
		for (int ii = 0; ii < getGameCount(); ii++) {
			if (ii > 0) {
				buff.append("\n");
			}
			buff.append(getGame(ii).getSGF());
		}
		return buff.toString();
	}

	public Game[] getGame() {
		// Shallow copy: replacing elements does not affect the file, but the Game objects are
		// shared.
		return games.clone();
	}

	public Game getGame(int i) {
		return games[i];
	}
}
