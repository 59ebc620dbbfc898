/*
 * Registers Gson adapters that write board data in a compact SGF-style form. A BoardPosition
 * becomes a single string, either its SGF coordinate or pass; BoardMove and BoardSetup become a
 * two-element array of colour letter and position, sharing the read and write logic in
 * ColoredItemAdapter, whose subclasses supply only the constructor call. configGson adds these to
 * a caller's builder and returns it for chaining.
 */
package net.alromex.util;

import com.google.gson.GsonBuilder;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

import net.alromex.sgf.BoardPosition;
import net.alromex.sgf.Constants;
import net.alromex.sgf.board.BoardMove;
import net.alromex.sgf.board.BoardSetup;
import net.alromex.sgf.board.ColoredBoardItem;

public class GsonSgfConfig {


	static BoardPosition readPosition(JsonReader reader) throws IOException {
		BoardPosition res;
		String s = reader.nextString();
		if (s.equals("pass")) {
			res = BoardPosition.getPassPosition();	
		} else {
			res = BoardPosition.getSGFPositionNew(s);
		}
		return res;
	}
	
	static void writePosition(JsonWriter writer, BoardPosition pos) throws IOException {
		// Null and any non-board position are both written as pass, so they read back as the pass
		// position.
		if (pos == null || !pos.isBoard()) {
			writer.value("pass");
		} else {
			writer.value(pos.toSGFPos());
		}
	}

	static abstract class ColoredItemAdapter<T extends ColoredBoardItem> 
				extends TypeAdapter<T> {

		@Override
		public T read(JsonReader reader) throws IOException {
			// An empty array stands for a null item, matching what write emits for null.
			reader.beginArray();
			if (!reader.hasNext()) {
				reader.endArray();
				return null;
			}
			String s = reader.nextString();
			// Letters are matched case-insensitively; anything other than B or W, including the E
			// that write emits, leaves colour 0.
			int color = 0;
			if (s.equalsIgnoreCase("B")) {
				color = Constants.COLOR_BLACK;
			} else if (s.equalsIgnoreCase("W")) {
				color = Constants.COLOR_WHITE;
			} 
			BoardPosition pos = readPosition(reader);
			reader.endArray();
			return create(color, pos);
		}

		abstract T create(int color, BoardPosition pos);

		@Override
		public void write(JsonWriter writer, T item) throws IOException {
			writer.beginArray();
			if (item != null) {
				// Colours 1 and 2 map to B and W; every other value becomes E.
				switch (item.getColor()) {
				case 1:
					writer.value("B");
					break;
				case 2:
					writer.value("W");
					break;
				default:
					writer.value("E");
					break;
				}
				writePosition(writer, item.getPosition());
			}
			writer.endArray();
		}
	}
	
	static class BoardMoveAdapter extends ColoredItemAdapter<BoardMove> {
		@Override
		BoardMove create(int color, BoardPosition pos) {
			return new BoardMove(color, pos);
		}
	}
	
	static class BoardSetupAdapter extends ColoredItemAdapter<BoardSetup> {
		@Override
		BoardSetup create(int color, BoardPosition pos) {
			return new BoardSetup(color, pos);
		}
	}
	
	public static GsonBuilder configGson(GsonBuilder gb) {
		// Makes map keys such as BoardPosition go through their registered adapter rather than
		// toString.
		gb.enableComplexMapKeySerialization();
		gb.registerTypeAdapter(BoardPosition.class, new TypeAdapter<BoardPosition>() {

			@Override
			public BoardPosition read(JsonReader reader) throws IOException {
				return readPosition(reader);
			}

			@Override
			public void write(JsonWriter writer, BoardPosition pos) throws IOException {
				writePosition(writer, pos);
			}
		});
		gb.registerTypeAdapter(BoardSetup.class, new BoardSetupAdapter());
		gb.registerTypeAdapter(BoardMove.class, new BoardMoveAdapter());
		return gb;
	}
}
