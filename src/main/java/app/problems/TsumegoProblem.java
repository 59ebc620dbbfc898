/*
 * Holds one problem's progress counters and moves them to and from a fixed 32-byte record: four
 * big-endian ints followed by 16 reserved bytes. Lombok generates getters for every field but
 * setters only for the counters, so index and name stay fixed after construction.
 */
package app.problems;

import java.io.IOException;
import java.io.RandomAccessFile;

import lombok.Getter;
import lombok.Setter;

/**
 * Progress of one problem of a collection. Asset sets address it by index (its 32-byte record
 * slot in the status file), provider sets by name.
 */
@Getter
@Setter
public class TsumegoProblem {

	/** Size of one status record: four ints, then reserved bytes. */
	static final int RECORD_SIZE = 32;

	@Setter(lombok.AccessLevel.NONE)
	private int index = -1;
	@Setter(lombok.AccessLevel.NONE)
	private String name;

	private int visited;
	private int solved;
	private int solvedHints;
	private int lastVisit;

	public TsumegoProblem(int index) {
		this.index = index;
	}

	public TsumegoProblem(String name) {
		this.name = name;
	}

	/**
	 * Reads one whole record at the file pointer; a short record throws EOFException.
	 */
	public void readState(RandomAccessFile in) throws IOException {
		byte[] record = new byte[RECORD_SIZE];
		in.readFully(record);
		// ByteBuffer is big-endian by default, so the file layout does not depend on the device.
		java.nio.ByteBuffer buffer = java.nio.ByteBuffer.wrap(record);
		visited = buffer.getInt();
		solved = buffer.getInt();
		solvedHints = buffer.getInt();
		lastVisit = buffer.getInt();
	}

	/**
	 * Writes one whole record at the file pointer, the reserved bytes as zeros.
	 */
	public void writeState(RandomAccessFile out) throws IOException {
		// allocate returns a zero-filled buffer, so the 16 bytes after the counters need no
		// explicit write.
		java.nio.ByteBuffer buffer = java.nio.ByteBuffer.allocate(RECORD_SIZE);
		buffer.putInt(visited).putInt(solved).putInt(solvedHints).putInt(lastVisit);
		out.write(buffer.array());
	}
}
