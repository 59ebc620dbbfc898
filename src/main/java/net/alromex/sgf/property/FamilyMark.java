/*
 * Converts board markings (labels, markup symbols, dimmed points) and engine evaluations between
 * SGF property values and a ValueMark held on a node. parseSGF2Node builds a ValueMark from the
 * parsed properties of one node, postReadProcess may then drop a circle on the played move, and
 * parseNode2SGF writes the value back out. addBoardObject, deleteBoardObject and getBoardObjects
 * let an editor or board view change and read the same ValueMark through GameEditor. One shared
 * instance is handed out by getFamilyMark.
 */
package net.alromex.sgf.property;

import com.google.gson.JsonSyntaxException;

import java.io.IOException;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.alromex.sgf.BoardObject;
import net.alromex.sgf.BoardObjectSource;
import net.alromex.sgf.BoardPosition;
import net.alromex.sgf.FamilyDef;
import net.alromex.sgf.FamilyValue;
import net.alromex.sgf.Game;
import net.alromex.sgf.GameEditor;
import net.alromex.sgf.GenericProperty;
import net.alromex.sgf.Node;
import net.alromex.sgf.board.BoardBase;
import net.alromex.sgf.board.BoardDimming;
import net.alromex.sgf.board.BoardLabel;
import net.alromex.sgf.board.BoardMarkup;
import net.alromex.sgf.parser.ElementaryValue;
import net.alromex.sgf.parser.NodeDataContainer;
import net.alromex.sgf.parser.PropertyValue;
import net.alromex.sgf.parser.type.BoardValue;
import net.alromex.sgf.parser.type.StringValue;
import net.alromex.util.Base64;
import net.alromex.util.Base64FormatError;
import net.alromex.util.GsonHelpers;
import net.alromex.util.StreamUtil;

import com.google.gson.internal.LazilyParsedNumber;

import com.google.gson.reflect.TypeToken;

import com.google.gson.stream.JsonWriter;

/**
 * Board position markings/symbols, like circle, triangle, labels and dimming.
 * A property may contain vector of pointlist or points.
 */
public class FamilyMark extends FamilyDef implements BoardObjectSource
{
	/**
	 * Registers each property this family handles; the ids are later matched by their bare names
	 * such as "LB" or the GWRI constants in parseSGF2Node and parseNode2SGF.
	 */
	protected FamilyMark()
	{	addProp(new PropDef("LB+", this,1,2,16,4));		// Label
		addProp(new PropDef("AR+", this,2,2,16));		// Arrow
		addProp(new PropDef("LN+", this,1,2,16));		// Line
		addProp(new PropDef("DD+", this,1,2,16));		// Dimming
		addProp(new PropDef("CR+", this,1,2,16));		// Circle
		addProp(new PropDef("MA+", this,1,2,16));		// Mark, X
		addProp(new PropDef("SQ+", this,1,2,16));		// Square
		addProp(new PropDef("TR+", this,1,2,16));		// Triangle
		addProp(new PropDef("SL+", this,1,2,16));		// Selected
		addProp(new PropDef("M +", this,1,2,16));		// Markup
		addProp(new PropDef("L +", this,1,1,16));		// Label

		addProp(new PropDef("GWRIMEV+", this,2,2,16,4));
		addProp(new PropDef("GWRINEV", this,1,1,4));
		addProp(new PropDef("GWRIEVA", this,1,1,4));
	}

	/**
	 * Builds the Gson writer used for the full evaluation so that float fields stay short in the
	 * compressed text; every other number is written unchanged.
	 */
	private JsonWriter createJsonWriter(Writer writer)
	{	JsonWriter jw = new JsonWriter(writer)
		{
			@Override
			public JsonWriter value(Number value) throws IOException
			{	if (value instanceof Float)
				{	// write floats with limited precision
					float f = (float)value;
					if ((f>=0) && (f<=1))
					{	// check if needs to be in exponent form
						// Floats from 0 to 1 use four decimals unless they are tiny but non-zero.
						// For example, 0.12345f gives "0.1235" and 0f gives "0.0000", while
						// 0.0005f falls between 1e-8 and 0.001 and gives "5.0e-04". Locale.ENGLISH
						// keeps the decimal point a dot.
						if ((f>0.001) || (f<1e-8))
							return super.value(new LazilyParsedNumber(String.format(Locale.ENGLISH,"%.4f",f)));
						return super.value(new LazilyParsedNumber(String.format(Locale.ENGLISH,"%.1e",f)));
					}
				}
				return super.value(value);
			}
		};
		jw.setHtmlSafe(false);
		return jw;
	}

	/**
	 * Appends the objects to the node's existing arrays in place, creating the ValueMark and each
	 * array only when an object of that kind arrives, and ignores other object kinds. If the node
	 * had no marks and nothing matches, mf stays null and null is passed to editProperty.
	 */
	@Override
	public FamilyValue addBoardObject(GameEditor editor, Node node, Collection<? extends BoardObject> objects)
	{	ValueMark mf = node.getValueMark();
		BoardObjectArray<BoardMarkup> marks = null;
		BoardObjectArray<BoardLabel> labels = null;
		BoardObjectArray<BoardDimming> dimmings = null;
		if (mf != null)
		{	marks = mf.getMarkup();
			labels = mf.getLabel();
			dimmings = mf.getDimming();
		}
		for(BoardObject bo : objects)
		{	if (bo instanceof BoardMarkup)
			{	if (marks == null)
				{	if (mf == null)	mf = new ValueMark();
					mf.setMarkup(marks = new BoardObjectArray<BoardMarkup>());
				}
				marks.add((BoardMarkup)bo);
				continue;
			}
			if (bo instanceof BoardLabel)
			{	if (labels == null)
				{	if (mf == null)	mf = new ValueMark();
					mf.setLabel(labels = new BoardObjectArray<BoardLabel>());
				}
				labels.add((BoardLabel)bo);
				continue;
			}
			if (bo instanceof BoardDimming)
			{	if (dimmings == null)
				{	if (mf == null)	mf = new ValueMark();
					mf.setDimming(dimmings = new BoardObjectArray<BoardDimming>());
				}
				dimmings.add((BoardDimming)bo);
			}
		}
		editor.editProperty(node,this,mf);
		return mf;
	}

	/**
	 * Removes the objects from the node's own lists in place; the clone is taken first so the
	 * returned value reflects the state before removal. The property is cleared through the editor
	 * only when markup, labels and dimming are all empty or absent.
	 */
	@Override
	public FamilyValue deleteBoardObject(GameEditor editor, Node node, Collection<? extends BoardObject> objects)
	{	ValueMark mf = (ValueMark)node.getFamilyValue(this);
		ValueMark change = mf!=null? mf.clone() : null;
		List<BoardMarkup> marks = null;
		List<BoardLabel> labels = null;
		List<BoardDimming> dimmings = null;
		if (mf != null)
		{	marks = mf.getMarkup();
			labels = mf.getLabel();
			dimmings = mf.getDimming();
		}
		if (marks != null)
			marks.removeAll(objects);
		if (labels != null)
			labels.removeAll(objects);
		if (dimmings != null)
			dimmings.removeAll(objects);
		if (((marks==null)||marks.isEmpty()) && ((labels==null)||labels.isEmpty()) && ((dimmings==null)||dimmings.isEmpty()))
				editor.editProperty(node,this,null);
		return change;
	}

	/**
	 * Only boardObjects is filled; the opponent collection is never touched by this family.
	 */
	@Override
	public void getBoardObjects(Game game, Node node, Collection<BoardObject> boardObjects, Collection<BoardObject> boardObjectOpponents)
	{	ValueMark mf = (ValueMark)node.getFamilyValue(this);
		if (mf == null)
			return;
		if (boardObjects!=null)
		{	if (mf.getMarkup()!=null)
				boardObjects.addAll(mf.getMarkup());
			if (mf.getLabel()!=null)
				boardObjects.addAll(mf.getLabel());
			if (mf.getDimming()!=null)
				boardObjects.addAll(mf.getDimming());
		}
	}

	/**
	 * Writes labels, markup symbols, dimming and both kinds of evaluation back into SGF properties
	 * of the container.
	 */
	@Override
	public void parseNode2SGF(Game game, Node node, NodeDataContainer cont)
	{	ValueMark mf = node.getValueMark();
		if (mf==null)
			return;
		List<BoardLabel> labels = mf.getLabel();
		// The L property gets the labels selected by generateList; LB is then written one value
		// per label, as a point plus its text.
		cont.addProperty(getProperty("L"),generateList(labels,"L"));
		if (labels!=null)
			for(int i=0;i<labels.size();i++)
			{	BoardLabel label = labels.get(i);
				if (label.includeThis("LB"))		// only labels that belong to the LB property
				{	PropertyValue value = PropertyValue.getPropertyValue
					(	new BoardValue(label.getPosition()),
						new StringValue(label.getLabel())
					);
					cont.addProperty(getProperty("LB"),value);
				}
			}
		BoardObjectArray<BoardMarkup> markup = mf.getMarkup();
		cont.addProperty(getProperty("M"),generateList(markup,"M"));
		cont.addProperty(getProperty("CR"),generateList(markup,"CR"));
		cont.addProperty(getProperty("MA"),generateList(markup,"MA"));
		cont.addProperty(getProperty("SQ"),generateList(markup,"SQ"));
		cont.addProperty(getProperty("TR"),generateList(markup,"TR"));
		cont.addProperty(getProperty("SL"),generateList(markup,"SL"));
		BoardObjectArray<BoardDimming> dimmings = mf.getDimming();
		cont.addProperty(getProperty("DD"),generateEList(dimmings,"DD"));

		// evaluations are saved as compressed, base64 encoded json split into lines
		LinkedHashMap<BoardPosition,MoveEvaluation> eval = mf.getEvaluation();
		if (eval!=null)
		{	try
			{	StringWriter writer = new StringWriter();
				// Serialises through the custom writer so that floats are shortened before
				// compression.
				GsonHelpers.getGson().toJson(eval,eval.getClass(),createJsonWriter(writer));
				byte[] data = StreamUtil.compress(writer.toString().getBytes("utf-8"));
				String encoded = Base64.encode(data);
				// The encoded text is split into lines of at most 150 characters, each ending in a
				// newline, and the buffer size allows for those newlines. For example, 400
				// characters become lines of 150, 150 and 100, 403 characters in all, with room
				// for 400*152/150+5 = 410.
				StringBuilder sb = new StringBuilder(encoded.length()*152/150+5);
				int pos = 0;
				final int maxlen = 150;
				while (pos < encoded.length())
				{	final int end = Math.min(pos+maxlen,encoded.length());
					sb.append(encoded.substring(pos,end));
					sb.append('\n');
					pos = end;
				}
				encoded = sb.toString();
				cont.addProperty(getProperty(SGF_FULL_EVALUATION),PropertyValue.getPropertyValue(new StringValue(encoded)));
			}
			catch (UnsupportedEncodingException ignored){}
		}
		// The node evaluation is stored as plain JSON, without compression or line splitting.
		final NodeEvaluation node_eval = mf.getNodeEval();
		if (node_eval!=null)
		{	String encoded = GsonHelpers.toJson(node_eval);
			cont.addProperty(getProperty(SGF_NODE_EVALUATION),PropertyValue.getPropertyValue(new StringValue(encoded)));
		}
	}

	/**
	 * Builds a fresh ValueMark from one node's properties. Markup, label and dimming arrays are
	 * always set, even when empty, while the evaluation stays null unless one of the evaluation
	 * properties parses.
	 */
	@Override
	public FamilyValue parseSGF2Node(Game game, Node node, HashMap<GenericProperty,ArrayList<PropertyValue>> map) 
	{	ValueMark mark = new ValueMark();
		BoardObjectArray<BoardMarkup> markup = new BoardObjectArray<BoardMarkup>();
		BoardObjectArray<BoardLabel> labels = new BoardObjectArray<BoardLabel>();
		BoardObjectArray<BoardDimming> dimmings = new BoardObjectArray<BoardDimming>();
		LinkedHashMap<BoardPosition,MoveEvaluation> eval = null;
		for(Map.Entry<GenericProperty,ArrayList<PropertyValue>> e:map.entrySet())
		{	GenericProperty p = e.getKey();
			ArrayList<PropertyValue> values = e.getValue();
			final String id = p.getSGFId();
			switch (id)
			{	case "LB":
				case "L":
					for(PropertyValue val : values)
					{	ElementaryValue v1 = val.getValue1();
						if (!v1.isBoard(game))
							continue;
						BoardPosition pos = BoardPosition.getPosition(v1.getLocationX(),v1.getLocationY());
						if (!pos.isBoard(game))
							continue;
						BoardLabel l1 = new BoardLabel(pos);
						// A value with only a point (as L allows) yields a label with no text set.
						if (val.getValueCount()>1)
							l1.setLabel(val.getValue2().getString());
						labels.add(l1);
					}
					break;
				case "MA":
				case "M":
				case "CR":
				case "SQ":
				case "TR":
				case "SL":
					// markup symbol codes
					int symbol;
					// Maps each SGF id to the numeric symbol that is stored; postReadProcess
					// relies on 2 meaning circle. The default branch is never reached, because the
					// outer case labels admit only these six ids.
					switch (id)
					{	case "MA":	symbol = 1;	break;
						case "CR":	symbol = 2;	break;
						case "TR":	symbol = 3;	break;
						case "SQ":	symbol = 4;	break;
						case "SL":	symbol = 5;	break;
						case "M":	symbol = 6;	break;
						default:	symbol = 0;
					}
					// Points that fall off the current board are dropped one by one rather than
					// failing the whole property.
					ArrayList<BoardPosition> list = parseEList(values);	// can be points, or pointlists
					for(int i=0;i<list.size();i++)
					{	BoardPosition pos = list.get(i);
						if (!pos.isBoard(game))
							continue;
						BoardMarkup m = new BoardMarkup();
						m.setPosition(pos);
						m.setSymbol(symbol);
						markup.add(m);
					}
					break;
				case "DD":
					ArrayList<BoardPosition> list1 = parseEList(values);	// can be points, or pointlists
					for(int i=0;i<list1.size();i++)
					{	BoardPosition pos = list1.get(i);
						if (!pos.isBoard(game))
							continue;
						BoardDimming m = new BoardDimming();
						m.setPosition(pos);
						dimmings.add(m);
					}
					break;

				// Each value is a point paired with a JSON text. Values without a second part,
				// off-board points or bad JSON are skipped silently, and entries keep their
				// reading order in the LinkedHashMap.
				case SGF_MOVE_EVALUATION:
					for(PropertyValue val : values)
					{	ElementaryValue ev = val.getValue1();
						if (!ev.isBoard(game))
							continue;
						if (val.getValueCount()<=1)
							continue;
						BoardPosition pos = ev.getPosition();
						if (!pos.isBoard(game))
							continue;
						final String hint = val.getValue2().getString();
						try
						{	MoveEvaluation eval1 = GsonHelpers.fromJson(hint,MoveEvaluation.class);
							if (eval == null)
								eval = new LinkedHashMap<BoardPosition,MoveEvaluation>();
							eval.put(pos,eval1);
						} catch (JsonSyntaxException jse){}
					}
					break;
				case SGF_FULL_EVALUATION:
					// Only the first value is read, and whitespace is stripped to undo the line
					// splitting done in parseNode2SGF. The decoded map replaces eval entirely, so
					// per-move entries read earlier in the map's iteration order are lost; on
					// failure the error is printed and eval keeps its previous value.
					String compressText = values.get(0).getValue1().getString().replaceAll("\\s","");
					try
					{	byte[] cd = Base64.decode(compressText);
						byte[] data = net.alromex.util.StreamUtil.decompress(cd,0,cd.length);
						String uncompressText = new String(data,"utf-8");
						eval = (LinkedHashMap<BoardPosition,MoveEvaluation>) GsonHelpers.getGson().fromJson(uncompressText,
								new TypeToken<LinkedHashMap<BoardPosition,MoveEvaluation>>(){}.getType());
					} catch (JsonSyntaxException | UnsupportedEncodingException | Base64FormatError ex){System.err.println("read "+ex);}
					break;
				// Only the first value is used, and invalid JSON leaves the node evaluation unset.
				case SGF_NODE_EVALUATION:
					String sne = values.get(0).getValue1().getString();
					try
					{	NodeEvaluation nodev = GsonHelpers.fromJson(sne,NodeEvaluation.class);
						mark.setNodeEval(nodev);
					}
					catch (JsonSyntaxException ignored_json){}
					break;
			}
		}
		mark.setMarkup(markup);
		mark.setLabel(labels);
		mark.setDimming(dimmings);
		mark.setEvaluation(eval);
		return mark;
	}

	/**
	 * Runs only when the read configuration asks to ignore such circles. It removes at most one
	 * circle (symbol 2), the first found at the position of this node's move. It does nothing when
	 * the node has no move, no markup, or a move position that is not on the board.
	 */
	@Override
	public void postReadProcess(Game game, FamilyValue value)
	{
		if (!game.getReadConfig().getIgnoreCGobanCircleNow())
			return;

		final ValueMark mark = (ValueMark) value;
		Node node = value.getNode();
		FamilyDef famDef = FamilyMove.getFamilyMove();
		ValueMove vm = (ValueMove) node.getFamilyValue(famDef);

		if (vm != null)
		{
			List<BoardMarkup> ml = mark.getMarkup();
			if ((ml == null) || ml.isEmpty())
				return;
			final BoardBase bb = vm.getMove();
			if (bb == null)
				return;
			BoardPosition ppp = bb.getPosition();
			if (!ppp.isBoard())
				return;
			// remove the first circle placed on the move's position
			Iterator<BoardMarkup> it = ml.iterator();
			while (it.hasNext())
			{
				BoardMarkup bm = it.next();
				if ((bm.getSymbol() == 2) && bm.getPosition().equals(ppp))
				{
					it.remove();
					return;
				}
			}
		}
	}

	@Override
	public Class<ValueMark> getDataClass()
	{	return ValueMark.class;
	}

	/**
	 * Shared instance returned by getFamilyMark; the constructor is protected.
	 */
	static FamilyMark instance = new FamilyMark();

 /**
  * Property ids for per-move evaluations, the node evaluation and the compressed full evaluation,
  * also registered in the constructor.
  */
 public static final String SGF_MOVE_EVALUATION = "GWRIMEV";
 public static final String SGF_NODE_EVALUATION = "GWRINEV";
 public static final String SGF_FULL_EVALUATION = "GWRIEVA";

	public static FamilyMark getFamilyMark()
	{	return instance;
	}
}
