/*
 * Tracks progress for problems shipped as app assets under problems/<name>, with a name index file
 * (.tlst) and a status file (.tstat) in the given directory. load reads the index, appends any
 * asset names not yet in it, and reads 32-byte status records whose position matches each name's
 * position in the index. Because the index is only appended to, a name keeps its record slot
 * across app updates. saveProblem rewrites one record in place, clear deletes both files, and
 * replaceAll is not supported.
 */
package app.problems;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.RandomAccessFile;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;

import net.alromex.android.AlroMex;
import net.alromex.protocols.json.tsumego.TsumegoInfo;

/**
 * Problems stored in package assets directory.
 */
public class AssetProblemSet extends TsumegoCollectionStore {
	private final String assetDir;
	private final File listFile;
	private final File statFile;

	/**
	 * @param dir Directory to write into
	 * @param name Set name
	 */
	public AssetProblemSet(File dir, String name) {
		// Asset path relative to the asset root, shared by listAssets and getUri.
		assetDir = "problems/" + name;
		listFile = new File(dir, name + ".tlst");
		statFile = new File(dir, name + ".tstat");
	}

	private static void appendLines(File file, Collection<String> lines) {
		Writer out = null;
		try {
			// Opened in append mode so existing lines, and therefore every existing name's record
			// slot, stay where they are.
			out = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file, true)), 10424);
			for (String line : lines) {
				out.write(line);
				out.write("\n");
			}

		} catch (FileNotFoundException ex) {
			// new file
		} catch (IOException ex) {
			Log.w("AlroMex", "Cannot read ");
		} finally {
			if (out != null) try { out.close(); } catch (IOException ignored) {}		}
	}

	private static void readLines(InputStream inputStream, LinkedHashSet<String> items)
			throws IOException {
		BufferedReader in = new BufferedReader(new InputStreamReader(inputStream), 1024);

		String line;

		while((line = in.readLine()) != null) {
			// Blank and '#' lines are skipped, and a repeated name keeps only its first position,
			// so each name maps to exactly one slot.
			if (line.length() > 0 && !line.startsWith("#")) {
				if (items.contains(line)) {
					continue;
				}

				items.add(line);
			}
		}
	}

	private static void readLinesFromFile(File file, LinkedHashSet<String> items) {
		InputStream in = null;
		try {
			in = new FileInputStream(file);
			readLines(in, items);

		} catch (FileNotFoundException ex) {
			// new file
		} catch (IOException ex) {
			Log.w("AlroMex", "Cannot read ", ex);
		} finally {
			if (in != null) try { in.close(); } catch (IOException ignored) {}
		}
	}

	/**
	 * Reads up to count records in index order. An EOFException stops reading early and returns
	 * the problems read so far, so a short or new file yields fewer entries than count.
	 */
	private static ArrayList<TsumegoProblem> readStates(File file, int count)
			throws IOException {
		RandomAccessFile in = null;
		ArrayList<TsumegoProblem> res = new ArrayList<>();
		try {
			in = new RandomAccessFile(file, "rw");
			for (int idx = 0; idx < count; idx++) {
				TsumegoProblem problem = new TsumegoProblem(idx);
				problem.readState(in);
				res.add(problem);
			}

			// Trims records beyond count, e.g. count 3 keeps 96 bytes. This is skipped when
			// reading ended at EOF, since the file is then no longer than needed.
			in.seek(0);
			long len = in.length();
			// each status record takes 32 bytes
			long newLen = count * 32;
			if (len > newLen) {
				in.setLength(newLen);
			}

		} catch (EOFException ex) {
			// end of file
		} finally {
			if (in != null) try { in.close(); } catch (IOException ignored) {}
		}
		return res;
	}

	@Override
	public void clear() {
		listFile.delete();
		statFile.delete();
	}

	@Override
	public LinkedHashMap<String, TsumegoProblem> load() throws IOException {
		// A status file without its index could not be matched to names, so it is removed before
		// the index is rebuilt.
		if (!listFile.exists() && statFile.exists()) {
			statFile.delete(); // dangling status file
		}

		LinkedHashSet<String> problemSet = new LinkedHashSet<>(); // names in index

		readLinesFromFile(listFile, problemSet);

		final String[] list = listAssets();
		HashSet<String> map = new HashSet<>();
		if (list != null) {
			for (String item : list) {
				if (item == null) continue;
				map.add(item);
			}
		}

		// The TreeSet sorts new names so they are appended in a fixed order, e.g. assets {b, a}
		// with an empty index give the index a, b.
		SortedSet<String> newItems = new TreeSet<>(map);
		newItems.removeAll(problemSet); // not in index
		if (!newItems.isEmpty()) { // will update index
			appendLines(listFile, newItems);
			problemSet.addAll(newItems);
		}
		
		int counter = 0;
		ArrayList<TsumegoProblem> stats = readStates(statFile, problemSet.size());
		LinkedHashMap<String, TsumegoProblem> problemMap = new LinkedHashMap<>();

		// counter advances for every index entry, including names no longer in the assets, so
		// slots stay aligned; with index a, b, c and b removed, a gets slot 0 and c gets slot 2.
		for (String name : problemSet) {
			if (map.contains(name)) {
				// A name without a stored record, such as one just appended, gets a fresh problem
				// bound to its slot.
				TsumegoProblem problem = counter < stats.size() ? stats.get(counter) : null;
				if (problem == null) {
					problem = new TsumegoProblem(counter);
				}
				problemMap.put(name, problem);
			}
			counter++;
		}
		return problemMap;

	}

	@Override
	public void saveProblem(TsumegoProblem problem) {
		RandomAccessFile out = null;

		try {
			out = new RandomAccessFile(statFile, "rw");
			// The offset index*32 matches the record layout that readStates reads back.
			out.seek(problem.getIndex() * 32);
			problem.writeState(out);

		} catch (IOException ex) {
			Log.w("AlroMex", "Cannot update status ", ex);
		} finally {
			if (out != null) try { out.close(); } catch (IOException ignored) {}
		}
	}

	@Override
	public Uri getUri(String each) {
		return Uri.parse("hasset:///" + assetDir + "/" + each);
	}

	@Override
	public void replaceAll(Context context, List<TsumegoInfo> tsumegoList) {
		throw new UnsupportedOperationException();
	}

	protected String[] listAssets() throws IOException {
		return AlroMex.getContext().getAssets().list(assetDir);
	}

}
