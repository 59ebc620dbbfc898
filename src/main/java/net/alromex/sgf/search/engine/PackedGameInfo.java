package net.alromex.sgf.search.engine;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.alromex.sgf.property.GameResult;

/**
 * Game info for {@link PackedGame}.
 * 
 */
public class PackedGameInfo
{	
	// Number, optional space and rank letter (k, d or p).
	private static final Pattern RANK_PATTERN = Pattern.compile("([0-9]+) ?([kdp])");	
	
	private String black,white,event,source,language,blackRank,whiteRank;

	private Float komi,time;
	private Integer handicap,blackRankInt,whiteRankInt;
	private GameResult result;
	
	/**
	 * <b>Date</b>: first date of the game info as string.
	 */
	private String startDate;

	/**
	 * <b>misc property values</b>: game info values without own field.
	 */
	private Map<String,String> misc;
	

	/**
	 * A missing info object is treated like a missing value and sorts last.
	 */
	public static int compare(String key, int order, PackedGameInfo pi1, PackedGameInfo pi2) {
		String v1 = pi1!=null ? pi1.getKey(key) : null, 
			   v2 = pi2!=null ? pi2.getKey(key) : null;
		return compare(order,v1,v2);
	}
	
	/**
	 * Compare key values allowing null values (sorted last) and reversed order.
	 * 
	 * @param order	Sort order direction
	 * @param s1	Key value to be compared
	 * @param s2	Key value to be compared
	 * @return		comparison result
	 */
	public static int compare(int order, String s1,String s2) {
		if (s1==null && s2==null)
			return 0;
		if (s1==null)
			return 1;
		if (s2==null)
			return -1;
		// Pass 1 for ascending and -1 for descending. Nulls stay last in both directions.
		int ret = order*s1.compareTo(s2);
		if (ret==0)
			return 0;
		return ret;
	}
	
	/**
	 * Rank encoding to int. Kyu maps to 0 and below (1k = 0), dan to 1-10 and
	 * pro to 11-20.
	 * 
	 * @param rank
	 */
	public Integer encodeRank(String rank) {
		// lookingAt only anchors at the start, so trailing text is ignored. "5 dan", "5d" and
		// "5d*" all match as 5d.
		Matcher m = RANK_PATTERN.matcher(rank.trim().toLowerCase());
		if (!m.lookingAt())
			return null;
		try {
			int ri = Integer.parseInt(m.group(1));
			// Numbers outside 1..100 give null. Digit runs too long for int fail in parseInt and
			// also give null.
			if (ri<1||ri>100)
				return null;
			switch (m.group(2).charAt(0)) {
				case 'p':
					// 1p maps to 11 and 10p to 20. 11p and above give null.
					return ri<11 ? ri + 10 : null;
				case 'd':
					return ri<11 ? ri : null;
				case 'k':
					// 1k maps to 0, 5k to -4 and 30k to -29, so a higher value means a stronger
					// rank.
					return - ri + 1;
				default: 
					return null;
			}
		} catch(NumberFormatException numex) {
			// silent	
		}
		return null;
	}
	
	/**
	 * Return sort key value for given property id or null. Only DT is supported.
	 * 
	 * @param key property id
	 * @return value for given key
	 */	
	public String getKey(String key) {
		if (key==null)
			return null;
		String ret = null;
		if (key.equals("DT")) {
			if (startDate!=null)
				ret = startDate;	
		} 
		return ret;
	}
	
	/**
	 * Game quality estimation between 0 (no properties) and 1, based on
	 * the game info properties present.
	 */		
	public double getQuality() {
		// The weights add up to at most 290 and are divided by 270, then capped at 1. Players
		// alone give 200/270, about 0.74.
		int qual = 0;
		if (black!=null)
			qual += 100;
		if (white!=null)
			qual += 100;
		if (blackRankInt!=null)
			qual += 10;
		if (whiteRankInt!=null)
			qual += 10;
		if (time!=null)	
			qual += 10;
		if (event!=null)
			qual += 10;
		if (result!=null)
			qual += 10;
		if (source!=null)
			qual += 10;
		if (komi!=null)
			qual += 10;
		if (startDate!=null)
			qual += 10;
		if (misc!=null)
			qual += Math.min(misc.size(), 10);
		return Math.min(1,qual/270.0);
	}
	
	/**
	 * Parse <b>Handicap</b> from string.  
	 * 
	 * @param ha handicap text
	 */
	public void setHandicap(String ha) {
		try {
			int i = Integer.parseInt(ha);
			// Out-of-range or unparsable text leaves the field unchanged.
			if (i>=0 && i<100)
				handicap = i;
		} catch(NumberFormatException pe) {
			// Silent, value remain null
		}		
	}

	public void setKomi(String komi) {
		try {
			float k = Float.parseFloat(komi);
			// Komi must lie strictly between -1000 and 1000. Otherwise the field is unchanged.
			if (k>-1000 && k<1000)
				this.komi = k;
		} catch(NumberFormatException pe) {
			// Silent, value remain null
		}		
	}

	/**
	 * Parse <b>Time</b> from string.  
	 * 
	 * @param tm time text
	 */
	public void setTime(String tm) {
		try {
			this.time = Float.parseFloat(tm);
		} catch(NumberFormatException pe) {
			// Silent, value remain null
		}		
	}	

	public void setHandicap(Integer handicap)
	{
		this.handicap = handicap;
	}

	public void setKomi(Float komi)
	{
		this.komi = komi;
	}

	public void setTime(Float time)
	{
		this.time = time;
	}	

	/**
	 * @return value of black, may be null
	 */
	public String getBlack()
	{
		return black;
	}

	/**
	 * @return the black rank (SGF Simple text)
	 */
	public String getBlackRank()
	{
		return blackRank;
	}

	/**
	 * @return the blackRankInt
	 */
	public Integer getBlackRankInt()
	{
		return blackRankInt;
	}

	/**
	 * @return value of "event"
	 */
	public String getEvent()
	{
		return event;
	}

	/**
	 * @return the handicap
	 */
	public Integer getHandicap()
	{
		return handicap;
	}

	/**
	 * @return the komi
	 */
	public Float getKomi()
	{
		return komi;
	}
	
	/**
	 * @return language if present 
	 */
	public String getLanguage()
	{
		return language;
	}
	
	public Map<String, String> getMisc()
	{
		return misc;
	}

	/**
	 * @return the result
	 */
	public GameResult getResult()
	{
		return result;
	}

	/**
	 * @return from SO
	 */
	public String getSource()
	{
		return source;
	}	
	
	/**
	 * @return first start date as string
	 */
	public String getStartDate()
	{
		return startDate;
	}	

	/**
	 * @return the time
	 */
	public Float getTime()
	{
		return time;
	}

	/**
	 * @return value of white, may be null
	 */
	public String getWhite()
	{
		return white;
	}

	/**
	 * @return the whiteRank (SGF Simple Text)
	 */
	public String getWhiteRank()
	{
		return whiteRank;
	}

	/**
	 * @return the whiteRankInt
	 */
	public Integer getWhiteRankInt()
	{
		return whiteRankInt;
	}

	public void setBlack(String black)
	{
		this.black = black;
	}

	public void setBlackRank(String s)
	{
		blackRank = s;
	}	

	public void setBlackRankInt(Integer rank)
	{
		blackRankInt = rank;
	}

	public void setEvent(String event)
	{
		this.event = event;
	}
	
	public void setLanguage(String lang) {
		language = lang;
	}
	
	public void setMisc(Map<String, String> misc)
	{
		this.misc = misc;
	}

	public void setResult(GameResult result)
	{
		this.result = result;
	}

	/**
	 * @param s the game source
	 */	
	public void setSource(String s)
	{
		source = s;
	}	

	/**
	 * Start date, simple.
	 * 
	 * @param sd
	 */
	public void setStartDate(String sd) {
		startDate = sd;
	}
	
	public void setWhite(String white)
	{
		this.white = white;
	}

	public void setWhiteRank(String whiteRank)
	{
		this.whiteRank = whiteRank;
	}

	public void setWhiteRankInt(Integer whiteRankInt)
	{
		this.whiteRankInt = whiteRankInt;
	}
}
