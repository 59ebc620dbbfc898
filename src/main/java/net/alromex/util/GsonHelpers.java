/*
 * Builds one shared Gson instance with custom encodings, and wraps it in null-tolerant fromJson
 * and toJson helpers. Byte arrays become Base64 strings, BitSets become strings of 0 and 1,
 * GoBoard2 becomes an object holding its setup and moves, and a parameterized Multiset becomes a
 * flat array of counts and elements. The SGF configuration adds single-string forms for
 * BoardPosition, BoardSetup and BoardMove, built on positionToString and stringToPosition, with
 * "pass" for a position that is not on the board.
 */
package net.alromex.util;

import com.google.common.collect.Multiset;
import com.google.common.collect.HashMultiset;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.BitSet;
import java.util.logging.Logger;

import go.board.GoBoard2;
import go.board.RuleSet;

import net.alromex.sgf.BoardPosition;
import net.alromex.sgf.Constants;
import net.alromex.sgf.SGFUtil;
import net.alromex.sgf.board.BoardMove;
import net.alromex.sgf.board.BoardSetup;
import net.alromex.sgf.board.ColoredBoardItem;
import net.alromex.sgf.property.GameRule;

public class GsonHelpers {

  private static final Logger LOGGER = Logger.getLogger(GsonHelpers.class.getName());

  /**
   * A null or off-board position is written as "pass", so any non-board position reads back as the
   * pass position.
   */
  static String positionToString(BoardPosition position) {
    if (position != null && position.isBoard()) {
      return position.toSGFPos();
    }
    return "pass";
  }

  static BoardPosition stringToPosition(String string) {
    // Null, empty and "pass" all decode to the pass position, so a colour letter with no
    // coordinate, such as "W", also means a pass.
    if (string == null || string.length() == 0 || string.equals("pass")) {
      return BoardPosition.getPassPosition();
    }
    return BoardPosition.getSGFPositionNew(string);
  }

  /**
   * Lenient parsing and special floating point values allow NaN and Infinity to be read and
   * written, and disabling HTML escaping keeps characters such as '<' literal in the output.
   */
  public static GsonBuilder configGson(GsonBuilder builder) {
    builder
        .registerTypeAdapter(byte[].class, new ByteArrayToBase64TypeAdapter())
        .registerTypeAdapter(GoBoard2.class, new GroupBoardTypeAdapter())
        .registerTypeAdapterFactory(new MultisetTypeAdapterFactory())
        .registerTypeAdapter(BitSet.class, new BitSetToStringTypeAdapter())
        .disableHtmlEscaping()
        .serializeSpecialFloatingPointValues()
        .setLenient();
    return builder;
  }

  public static GsonBuilder configSgfGson(GsonBuilder builder) {
    // Complex map key serialization writes maps with non-string keys, such as BoardPosition, as
    // arrays of key and value pairs instead of calling toString on each key.
    builder.enableComplexMapKeySerialization();
    builder.registerTypeAdapter(
        BoardPosition.class,
        new TypeAdapter<BoardPosition>() {
          @Override
          public BoardPosition read(JsonReader in) throws IOException {
            return readPosition(in);
          }

          @Override
          public void write(JsonWriter out, BoardPosition value) throws IOException {
            writePosition(out, value);
          }
        });
    builder.registerTypeAdapter(BoardSetup.class, new BoardSetupTypeAdapter());
    builder.registerTypeAdapter(BoardMove.class, new BoardMoveTypeAdapter());
    return builder;
  }

  public static <T extends NoObfuscation> T fromJson(String json, Class<T> tClass) {
    if (json == null) {
      return null;
    }
    return GSON.fromJson(json, tClass);
  }

  public static <T extends NoObfuscation> T fromJson(Reader reader, Class<T> tClass) {
    if (reader == null) {
      return null;
    }
    return GSON.fromJson(reader, tClass);
  }

  public static <T extends NoObfuscation> T fromJson(String json, Type tClass) {
    if (json == null) {
      return null;
    }
    return GSON.fromJson(json, tClass);
  }

  public static <T extends NoObfuscation> T fromJson(Reader reader, Type tClass) {
    if (reader == null) {
      return null;
    }
    return GSON.fromJson(reader, tClass);
  }

  public static <T extends NoObfuscation> T fromJson(File file, Type tClass) throws IOException {
    // The reader is closed by try-with-resources even when parsing throws; FileReader decodes with
    // the platform default charset.
    try (Reader reader = new FileReader(file)) {
      return fromJson(reader, tClass);
    }
  }

  private static class BitSetToStringTypeAdapter implements JsonSerializer<BitSet>, JsonDeserializer<BitSet> {

    @Override
    public BitSet deserialize(JsonElement jsonElement, Type type, JsonDeserializationContext jsDc) {
      try {
        String string = jsonElement.getAsString();
        // Each character position is one bit index, and any character other than '1' leaves that
        // bit clear, so "1010" sets bits 0 and 2.
        BitSet bitSet = new BitSet(string.length());
        for (int i = 0; i < string.length(); i++) {
          if (string.charAt(i) == '1') {
            bitSet.set(i);
          }
        }
        return bitSet;
      } catch (Exception e) {
        throw new JsonParseException(e);
      }
    }

    @Override
    public JsonElement serialize(BitSet bitSet, Type type, JsonSerializationContext jdSc) {
      StringBuilder buffer = new StringBuilder(bitSet.size());
      // BitSet.size() is the allocated capacity, which is a multiple of 64, not the highest set
      // bit; a set with only bit 2 set is written as 64 characters.
      for (int i = 0; i < bitSet.size(); i++) {
        buffer.append(bitSet.get(i) ? "1" : "0");
      }
      return new JsonPrimitive(buffer.toString());
    }
  }

  static BoardPosition readPosition(JsonReader in) throws IOException {
    return stringToPosition(in.nextString());
  }

  public static GsonBuilder configFull(GsonBuilder builder) {
    // Applies the general settings first and then the SGF-specific ones to the same builder.
    return configSgfGson(configGson(builder));
  }

  public static GsonBuilder createGsonBuilder() {
    return configFull(new GsonBuilder());
  }

  static void writePosition(JsonWriter out, BoardPosition position) throws IOException {
    out.value(positionToString(position));
  }

  /**
   * A GoBoard2 is stored as an object with the fields x, y, rules, komi, setup, moves and next.
   * Deserializing rebuilds the board by replaying the moves.
   */
  private static class GroupBoardTypeAdapter implements JsonSerializer<GoBoard2>, JsonDeserializer<GoBoard2> {

    private void applySgfMove(GoBoard2 board, String sgfMove) {
      // The coordinate is everything after the first character. When the move's colour is not the
      // board's next colour, a pass is played first, so two moves of the same colour in a row
      // replay correctly.
      int colorMove = SGFUtil.getSGF2Color(sgfMove);
      BoardPosition position = BoardPosition.getSGFPositionNew(sgfMove.substring(1));
      if (colorMove != board.getNextColor()) {
        board.passTurn();
      }
      board.playAt(position, colorMove);
    }

    @Override
    public GoBoard2 deserialize(
        JsonElement jsonObject, Type type, JsonDeserializationContext jsDc) {
      JsonObject jObject = jsonObject.getAsJsonObject();
      String rules = jObject.get("rules").getAsString();
      GoBoard2 board =
          new GoBoard2(
              RuleSet.fromRule(new GameRule(rules)),
              jObject.get("x").getAsInt(),
              jObject.get("y").getAsInt());
      // The stored value is twice the komi, so 6.5 becomes 13; serialize halves it back with 0.5f.
      board.setMoveLimit(Math.round(jObject.get("komi").getAsFloat() * 2));
      JsonArray jMoves = jObject.get("setup").getAsJsonArray();
      for (JsonElement jMove : jMoves) {
        applySgfMove(board, jMove.getAsString());
      }
      // The start move is placed after the setup moves, so only the "moves" array counts as game
      // moves, which matches how serialize splits the two arrays.
      board.setStartMove(board.getTotalMoves());
      jMoves = jObject.get("moves").getAsJsonArray();
      for (JsonElement jMove : jMoves) {
        applySgfMove(board, jMove.getAsString());
      }
      int colorToMove = SGFUtil.getSGF2Color(jObject.get("next").getAsString());
      // A next colour that decodes to zero or below leaves the board as the replay left it.
      if (colorToMove > 0) {
        // Pass once if the stored next color differs from the board's
        if (colorToMove != board.colorToPlay) {
          board.passTurn();
        }
      }
      return board;
    }

    @Override
    public JsonElement serialize(GoBoard2 src, Type type, JsonSerializationContext jSc) {
      JsonObject jObject = new JsonObject();
      jObject.addProperty("x", src.getXSize());
      jObject.addProperty("y", src.getYSize());
      jObject.addProperty("rules", src.getRulesRef().getRuleName());
      jObject.addProperty("komi", src.getMoveLimit() * 0.5f);
      JsonArray jMoves = new JsonArray();
      for (int move = 0; move < src.getStartMove(); move++) {
        // Only on-board setup moves are kept, so passes in the setup are dropped, while every move
        // from the start move onward is written.
        if (src.positionOf(src.getMoveAt(move)).isBoard()) {
          String lastMove = moveToSgf(src, move);
          jMoves.add(lastMove);
        }
      }
      jObject.add("setup", jMoves);
      jMoves = new JsonArray();
      for (int move = src.getStartMove(); move < src.getTotalMoves(); move++) {
        String lastMove = moveToSgf(src, move);
        jMoves.add(lastMove);
      }
      jObject.add("moves", jMoves);
      jObject.addProperty("next", SGFUtil.getColor2SGF(src.getNextColor()));
      return jObject;
    }

    private String moveToSgf(GoBoard2 src, int move) {
      // The colour is derived from the move index through GoBoard2.colorWeight, followed by the
      // point's SGF coordinate.
      int colorToMove = GoBoard2.colorWeight(move);
      return SGFUtil.getColor2SGF(colorToMove) + src.getPointAtMove(move).toSGFPos();
    }
  }

  private static class ByteArrayToBase64TypeAdapter implements JsonSerializer<byte[]>, JsonDeserializer<byte[]> {

    @Override
    public byte[] deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
      // Any decoding failure, including a non-string element, is rethrown as a JsonParseException
      // so Gson reports it as a parse error.
      try {
        return Base64.decode(json.getAsString());
      } catch (Exception e) {
        throw new JsonParseException(e);
      }
    }

    @Override
    public JsonElement serialize(byte[] src, Type typeOfSrc, JsonSerializationContext context) {
      return new JsonPrimitive(Base64.encode(src));
    }
  }

  public static class MultisetTypeAdapterFactory implements TypeAdapterFactory {

    @SuppressWarnings({"unchecked", "rawtypes"})
    @Override
    public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type) {
      Type rawType = type.getType();
      TypeToken<?> incomingType;
      Class rawDelegate = type.getRawType();
      // Returning null tells Gson this factory does not apply; a raw Multiset without a type
      // argument is therefore left to the other adapters.
      if (rawDelegate != Multiset.class || !(rawType instanceof ParameterizedType)) return null;
      Type elementType = ((ParameterizedType) rawType).getActualTypeArguments()[0];
      incomingType = TypeToken.get(elementType);
      TypeAdapter<?> elementAdapter = gson.getAdapter(incomingType);
      return (TypeAdapter<T>) createMultisetAdapter(elementAdapter);
    }

    private <E> TypeAdapter<Multiset<E>> createMultisetAdapter(
        final TypeAdapter<E> elementAdapter) {
      // The JSON form is one flat array of alternating count and element, so a multiset holding
      // "a" twice and "b" once becomes [2,"a",1,"b"]. A JSON null maps to a null multiset and
      // back.
      return new TypeAdapter<Multiset<E>>() {
        @Override
        public Multiset<E> read(JsonReader in)
            throws IOException {
          if (in.peek() == JsonToken.NULL) {
            in.nextNull();
            return null;
          }
          Multiset<E> set = HashMultiset.create();
          in.beginArray();
          while (in.hasNext()) {
            int count = in.nextInt();
            E element = elementAdapter.read(in);
            // Adding with a count accumulates, so an element listed twice, as [1,"a",2,"a"], ends
            // up with count 3.
            set.add(element, count);
          }
          in.endArray();
          return set;
        }

        @Override
        public void write(
            JsonWriter out, Multiset<E> set)
            throws IOException {
          if (set == null) {
            out.nullValue();
          } else {
            out.beginArray();
            for (Multiset.Entry<E> e : set.entrySet()) {
              out.value(e.getCount());
              elementAdapter.write(out, e.getElement());
            }
            out.endArray();
          }
        }
      };
    }
  }

  public static Gson getGson() {
    return GSON;
  }

  /**
   * A null instance gives a null string rather than the JSON literal "null".
   */
  public static String toJson(NoObfuscation instance) {
    if (instance == null) {
      return null;
    }
    return GSON.toJson(instance);
  }

  /**
   * Built once when the class is initialised, with the full configuration; getGson, fromJson and
   * toJson all share this one instance.
   */
  private static final Gson GSON = createGsonBuilder().create();

  static class BoardSetupTypeAdapter extends ColoredBoardItemTypeAdapter<BoardSetup> {
    @Override
    BoardSetup create(int color, BoardPosition position) {
      return new BoardSetup(color, position);
    }
  }

  /**
   * A coloured board item is one string: a colour letter followed by a position. For example,
   * "Bdd" reads as black at dd, and a letter other than B or W gives colour 0.
   */
  abstract static class ColoredBoardItemTypeAdapter<T extends ColoredBoardItem>
      extends TypeAdapter<T> {

    abstract T create(int color, BoardPosition position);

    @Override
    public T read(JsonReader in) throws IOException {
      final String sgfMove = in.nextString();
      int colorToMove;
      String sgfColor = sgfMove.substring(0, 1);
      if (sgfColor.equalsIgnoreCase("B")) {
        colorToMove = Constants.COLOR_BLACK;
      } else {
        if (sgfColor.equalsIgnoreCase("W")) {
          colorToMove = Constants.COLOR_WHITE;
        } else {
          colorToMove = 0;
        }
      }
      return create(
          colorToMove, GsonHelpers.stringToPosition(sgfMove.substring(1)));
    }

    @Override
    public void write(JsonWriter out, T value) throws IOException {
      // Colours 1 and 2 are written as "B" and "W", and any other colour as "E". A null item is
      // written as the bare "E", which reads back as colour 0 at the pass position.
      String colorStr = "E";
      if (value != null) {
        switch (value.getColor()) {
          case 1:
            colorStr = "B";
            break;
          case 2:
            colorStr = "W";
            break;
        }
        out.value(colorStr + GsonHelpers.positionToString(value.getPosition()));
      } else {
        out.value(colorStr);
      }
    }
  }

  static class BoardMoveTypeAdapter extends ColoredBoardItemTypeAdapter<BoardMove> {
    @Override
    BoardMove create(int color, BoardPosition position) {
      return new BoardMove(color, position);
    }
  }
}
