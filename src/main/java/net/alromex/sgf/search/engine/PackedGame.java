package net.alromex.sgf.search.engine;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.SortedSet;

import net.alromex.sgf.BoardBounds;
import net.alromex.sgf.Constants;
import net.alromex.sgf.FamilyValue;
import net.alromex.sgf.Game;
import net.alromex.sgf.Node;
import net.alromex.sgf.Variation;
import net.alromex.sgf.board.BoardSetup;
import net.alromex.sgf.property.BoardObjectArray;
import net.alromex.sgf.property.FamilyInfo;
import net.alromex.sgf.property.GameDate;
import net.alromex.sgf.property.ValueInfo;
import net.alromex.sgf.property.ValueMove;
import net.alromex.sgf.property.ValueSetup;
import net.alromex.sgf.property.ValueTextBase;
import net.alromex.sgf.util.GameData;
import net.alromex.sgf.util.GameIdentity;

/**
 * A SGF game packed in the short form.
 * Contains the moves of game sequence compressed in a single byte array,
 * together with the game info of the first game info node.
 * 
 * Not thread safe.
 */
public class PackedGame<R extends GameIdentity> implements FastBoardData
{
	/*
	 * Structure of the packed sequence byte array:
	 * 1. 4 byte length (in bytes) of the variation span list
	 * 2. for each variation: start and length, 2 bytes each
	 * 3. the compressed packed game structure
	 */

	/**
	 * Reference to the source game.
	 */
	private R ref;

	/**
	 * Source type of the game, null if not defined.
	 */
	private SourceProp sgfType;

	/**
	 * Dimension of the game board.
	 */
	private byte xSize, ySize;

	/**
	 * Move sequence of the packed game stored in simple Binary array object.
	 */
	private byte[]	packedSequence;

	private ArrayList<PackedSGFValue> sgfValues;

	private PackedGameInfo info;

	public PackedGame()
	{}

	/**
	 * Fill packedSequence and game info from given Game instance.
	 * 
	 * @param game	game to pack
	 * @param map	position to node map to fill
	 * @param pb	pack board instance with working buffers for compression 
	 * @return	always true
	 */
	private boolean fillPacked(Game game, HashMap<Integer,Node> map, PackBoard pb) 
	{
		setSize(game.getXSize(),game.getYSize());
		sgfValues = new ArrayList<>();
		pb.packVariation(game.getRoot(),map,sgfValues);
		//chain length, chain list, sequence
		int chainSize = pb.variationSpans.size()*4, chainEnd = chainSize + 4;
		byte[] data = new byte[chainEnd + pb.packed.size()];
		// write chain length in bytes
		writeInt(data,chainSize,0);
		int off,i;
		// write chain positions and lengths
		for (i=0; i<pb.variationSpans.size(); i++){
			int[] spos = pb.variationSpans.get(i);
			off = i*4+4;
			// Start and length are written as 16 bits each, so only values up to 65535 are stored
			// unchanged.
			writeShort(data,spos[0],off);
			writeShort(data,spos[1],off+2);
		}
		// write packed game to the end
		pb.packed.copyTo(data,chainEnd);
		packedSequence = data;
		// Only the first game info node is used. With none, info is not assigned here.
		SortedSet<Node> gameinfos = game.getGameinfoNodes();
		if (gameinfos.size()>0) {
			Node first = gameinfos.first();
			if (first != null)
				info = buildGameInfo(game, first);	
		}
		return true;
	}

	/**
	 * Builds search info from the node's text values. Unknown keys with non-empty text go to misc.
	 * Without HA, the handicap may be inferred from the opening black stones.
	 */
	private PackedGameInfo buildGameInfo(Game game, Node gi) {
		PackedGameInfo ret = new PackedGameInfo();
		Map<String,String> misc = new HashMap<>();
		ValueInfo svinfo = (ValueInfo)gi.getFamilyValue(FamilyInfo.getFamilyInfo());
		if (svinfo!=null) {
			GameDate gd = svinfo.getDate();
			if (gd!=null) {
				if (gd.getSgfDateFirst()!=null)
					ret.setStartDate(gd.getSgfDateFirst().toString());
			}
			ret.setResult(svinfo.getResult());
			for (Map.Entry<String,String> me : svinfo.getTextValues().entrySet()) {
				String pval = FamilyValue.combineSGFString(me.getValue());
				switch (me.getKey()) {
					case "PB":
						ret.setBlack(pval); break;
					case "PW":
						ret.setWhite(pval); break;
					case "BR": 
						ret.setBlackRank(pval); ret.setBlackRankInt(ret.encodeRank(pval)); break;
					case "WR": 
						ret.setWhiteRank(pval); ret.setWhiteRankInt(ret.encodeRank(pval)); break;
					case "HA": 
						ret.setHandicap(pval);	break;										
					case "KM": 
						ret.setKomi(pval);	break;
					case "TM": 
						ret.setTime(pval);	break;										
					case "EV": 
						ret.setEvent(pval);	break;
					case "SO": 
						ret.setSource(pval) ; break;
					// RE and DT are read from the typed getters above, so they are skipped here to
					// keep them out of misc.
					case "RE": break;
					case "DT": break;
					default:
						if (pval.length()>0)
							misc.put(me.getKey(), pval); 
				}
			}
		}
		if (misc.size() > 0)
			ret.setMisc(misc);
		
		// Handicap empty, then let's try to figure out from the black stones placed first,
		// it can be game with empty handicap property
		if (ret.getHandicap()==null) {
			// Null marks that a setup stone other than black was seen, which stops the handicap
			// from being inferred.
			HashSet<Object> hcap = new HashSet<>(1);
			ValueSetup vs = game.getRootNode().getValueSetup();
			if (vs!=null) {
				BoardObjectArray<BoardSetup> bbset = vs.getMove();
				// Only root setups with 2 to 9 stones are examined.
				if (bbset!=null && bbset.size()>1 && bbset.size()<10) {
					for (BoardSetup bs : bbset) {
						if (bs.getColor()==Constants.COLOR_BLACK)
							hcap.add(bs.getPosition());
						else {
							hcap = null;
							break;
						}						
					}
				}
			} else {
				// leading black moves of the main line
				Variation rv = game.getRoot();
				// Without a move, the scan stops, except at the first node when it also has no
				// setup. That node is skipped.
				for (int ci = 0; ci<rv.getChildCount(); ci++) {
					Node nc = rv.getNodeAt(ci);
					ValueMove vm = nc.getValueMove();
					if (vm==null) {
						if (ci>0 || nc.getValueSetup()!=null)
							break;
						continue;
					}
					if (vm.getMove()!=null && vm.getMove().getColor()==Constants.COLOR_BLACK)
						hcap.add(vm.getMove().getPosition());					
					else
						break;					
				}
			}
			// At least two black stones are needed, all on positions from Game.handicapPositions.
			// The handicap is then the stone count, e.g. 4.
			if (hcap!=null && hcap.size()>1) {
				if (Game.handicapPositions(game,9,9).containsAll(hcap))
					ret.setHandicap(hcap.size());						
			}				
		}
		return ret;
	}

	/**
	 * Write 4 byte int, lowest byte first.
	 * 
	 * @param a	the byte buffer
	 * @param i	the int value
	 * @param off	byte offset to start
	 */
	private void writeInt(byte[] a, int i, int off)
	{//lowest byte first
		a[off  ] = (byte)(0xff & 	i);				
		a[off+1] = (byte)(0xff & (  i >> 8));				
		a[off+2] = (byte)(0xff & (  i >> 16));
		a[off+3] = (byte)(0xff & (  i >> 24));
	}

	private void writeShort(byte[] a, int i, int off)
	{//lowest byte first
		a[off  ] = (byte)(0xff & 	i);				
		a[off+1] = (byte)(0xff & (  i >> 8));				
	}

	/**
	 * Packs the game and returns the map from packed positions to nodes.
	 * 
	 * @param game game to pack
	 * @return position to node map
	 */
	public static HashMap<Integer,Node> getGameNodemap(Game game)
	{
		HashMap<Integer,Node> reverseMap = new HashMap<>();
		// A throwaway instance is packed only to fill the map. A null PackBoard makes packGame
		// create one.
		new PackedGame<>().packGame(game, reverseMap, null);		
		return reverseMap;
	}

	/**
	 *	Get the SGF node of the game for the search match position.
	 *
	 *	@param game2show game to search
	 *	@param pos packed position
	 *  @return node at the position, or null
	 */
	public static Node searchGame(Game game2show, int pos)
	{
		// The whole game is repacked on every call.
		HashMap<Integer,Node> m = getGameNodemap(game2show);
		return m.get(pos);	
	}
	/**
	 * True iff the board size and packedSequence are equal to the given game.
	 */
	public boolean movesEqual(PackedGame<?> pg)
	{
		if(xSize != pg.xSize || ySize != pg.ySize)
			return false;
		return Arrays.equals(packedSequence, pg.packedSequence);
	}

	/**
	 * The HashCode for packed game which is consistent with movesEqual.
	 */
	public int movesHash()
	{
		// This uses the same fields as movesEqual, so games that are equal in moves hash equally.
		int h = 1001 * xSize + 101001*ySize;
		h += Arrays.hashCode(packedSequence);
		return h;
	}

	/**
	 * @param game Source SGF
	 * @param posNode position map to set the nodes, can be null
	 * @param reuse Pack board for this, can be null
	 * @return success if the board size is valid at all
	 */
	public boolean packGame(Game game, HashMap<Integer,Node> posNode, PackBoard reuse)
	{
		if (reuse == null)
			reuse = new PackBoard();
		// A size rejected by the PackBoard returns false before any field is set.
		if (!reuse.setSize(game.getXSize(),game.getYSize()))
			return false;
		return(fillPacked(game, posNode, reuse));
	}

	/**
	 * Obtain simple String of comments and node names of the main line.
	 *
	 * @return string for search
	 */
	public String packedGameText(Game game)
	{
		StringBuilder tbuf = new StringBuilder();
		Variation cvar = game.getRoot();
		for(int j = 0; j < cvar.getChildCount(); j++)
		{	Node n = cvar.getNodeAt(j);
		   if (n.getComment() !=null)
		   	tbuf.append(" "+n.getComment());
		   if(n.getNodeName() != null)
		   	tbuf.append(" "+n.getNodeName());
		}
		return(tbuf.toString());
	}

	/**
	 * Keys whose values packedGameinfoText appends. Values are taken as stored, without
	 * combineSGFString.
	 */
	static HashSet<String> playerAndEventKeys = 
			new HashSet<>(Arrays.asList("PB","PW","EV")); 
	
	/**
	 *	Packed Game info. Textual fingerprint of the game from the first
	 * game info: event and player names (black and white).
	 * 
 	 * @return string for search
	 */
	public String packedGameinfoText(Game game)
	{
		StringBuilder tbuf = new StringBuilder();
		ValueTextBase gi = game.getFirstGameinfo();
		if (gi != null) {
			for (Map.Entry<String,String> me : gi.getTextValues().entrySet()) {
				if (playerAndEventKeys.contains(me.getKey()))
					tbuf.append(" " + me.getValue());							
			}			
		}
		return(tbuf.toString());
	}

	/**
	 * Initialize packed game data to the given size.
	 * 
	 * @param x
	 * @param y
	 */
	public void setSize(int x, int y)
	{
		// Each size is kept in one signed byte, so only values up to 127 survive unchanged.
		xSize = (byte) x;
		ySize = (byte) y;
	}

	/**
	 *	Create packed game with given reference.
	 * 
	 * @param r Reference of the original SGF game object.
	 */
	public PackedGame(R r)
	{
		ref = r;
	}

	/**
	 * Create PackedGame associated with given ref with same content as pg.
	 * The packed sequence array is shared with pg.
	 */
	public PackedGame(PackedGame<?> pg, R r)
	{
		ref = r;
		xSize = (byte)pg.getXSize();
		ySize = (byte)pg.getYSize();
		packedSequence = pg.getPackedSequence();
		// The sgfValues list and the info object are shared with pg as well, not only the
		// sequence.
		sgfValues = pg.sgfValues;
		info = pg.info;
	}

	@Override
	public int getBoardAreaSize() {
		// Example: a 19x19 board gives 361.
		return xSize*ySize;
	}
   
	/**
	 * Returns the game data of the reference.
	 * @return	the game data
	 */
	public GameData getGameData()
	{
		return ref.getGameData();
	}

	/**
	 * The info from game header to search algorithms.
	 * 
	 * @return the packedGameInfo
	 */
	public PackedGameInfo getInfo()
	{
		return info;
	}

	/**
	 * @return the packedSequence
	 */
	@Override
	public byte[] getPackedSequence()
	{
		return packedSequence;
	}

	/**
	 * @return	the game reference
	 */
	public R getRef()
	{
		return ref;
	}

	/**
	 * @return	sgf type if set.
	 */
	public SourceProp getSgfType()
	{
		return sgfType;
	}

	/**
	 * get the size x of game.
	 * 
	 */
	@Override
	public int getXSize()
	{
		return xSize;
	}

	/**
	 * get the size y of game.
	 * 
	 */
	@Override
	public int getYSize()
	{
		return ySize;
	}

	@Override
	public boolean inBoard(int cx,int cy) {

		return BoardBounds.isOnBoard(this, cx, cy);	
	}

	/**
	 * Flag whether game contains other extra sgf text values besides moves.
	 */	 
	public boolean isSGFComments()
	{
		return sgfValues!= null && sgfValues.size()>0;
	}

	public void setInfo(PackedGameInfo pi)
	{
		info = pi;
	}

	/**
	 * @param packedSequence the packedSequence to set
	 */
	public void setPackedSequence(byte[] packedSequence)
	{
		this.packedSequence = packedSequence;
	}

	public void setSgfType(SourceProp sgfType)
	{
		this.sgfType = sgfType;
	}
}
