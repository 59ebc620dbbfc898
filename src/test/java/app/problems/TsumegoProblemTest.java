/*
 * Writes one problem's status record into its slot of a .tstat file, then reads the slots back in
 * order. Each record is 32 bytes long and sits at index * 32, so writing only index 1 produces a
 * 64-byte file whose slot 0 the test expects to read as an empty record.
 */
package app.problems;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.EOFException;
import java.io.File;
import java.io.RandomAccessFile;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class TsumegoProblemTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void statusRecordsFillTheirSlots() throws Exception {
		File file = folder.newFile("020-0001.tstat");
		TsumegoProblem second = new TsumegoProblem(1);
		second.setVisited(3);
		second.setSolved(1);
		second.setSolvedHints(2);
		second.setLastVisit(7);
		try (RandomAccessFile out = new RandomAccessFile(file, "rw")) {
			// as AssetProblemSet.saveProblem: the slot of index 1 starts at 32
			out.seek(second.getIndex() * 32);
			second.writeState(out);
		}
		// 64 = (1 + 1) * 32: writing the slot of index 1 grows the file to the end of that slot.
		assertEquals(64, file.length());

		try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
			TsumegoProblem first = new TsumegoProblem(0);
			// readState reads from the current file pointer, so reading in index order walks slot
			// 0 and then slot 1 with no seek.
			first.readState(in);
			assertEquals(0, first.getVisited());
			TsumegoProblem read = new TsumegoProblem(1);
			read.readState(in);
			assertEquals(3, read.getVisited());
			assertEquals(1, read.getSolved());
			assertEquals(2, read.getSolvedHints());
			assertEquals(7, read.getLastVisit());
			try {
				// The file ends after slot 1, so reading a third slot throws EOFException.
				new TsumegoProblem(2).readState(in);
				fail("no third record");
			} catch (EOFException expected) {
				// AssetProblemSet.readStates stops here
			}
		}
	}
}
