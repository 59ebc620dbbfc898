/*
 * Holds a game's info property, stored as SGF keys such as PB, PW, RE, RU, HA, DT, KM, OT and TM
 * in the text-value map. Raw getters join the stored value through combineSGFString, and typed
 * getters wrap a non-empty raw string in GameDate, GameResult, GameTime, GameOverTime or GameRule.
 * applyValue marks the node as the diagram's game-info node, adds a comment when comments are
 * collected, and passes rules and komi on. parseKomi turns komi text into a number.
 */
package net.alromex.sgf.property;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.alromex.sgf.FamilyDef;
import net.alromex.sgf.FamilyValue;
import net.alromex.sgf.Game;
import net.alromex.sgf.Node;
import net.alromex.sgf.view.Diagram;
import net.alromex.sgf.view.TextComment;

public class ValueInfo extends ValueTextBase {

	@Override
    public void clearValue(Game game,Node node,Diagram view)
    {
    	//not needed
    }
    
	@Override
    public void applyValue(Game game,Node node,Diagram view,boolean first)
    {
        // The node is recorded before anything else, whether or not rules or komi are present.
        view.setGameInfoNode(node);
        
        if (view.getState().isCollectComment())
        {
        	TextComment comment = new TextComment(view,node,this);
        	view.addComment(comment);
        }
        
        GameRule rl=getRules();
        if (rl!=null)
        {
        	view.setRules(rl);
        }

        String komiRaw=getKomiRaw();
        // Komi is passed on only when KM has text, so the diagram's komi is not overwritten by the
        // default that getKomi falls back to.
        if (komiRaw!=null && !komiRaw.isEmpty())
		{
        	view.setKomi(getKomi());
		}

    }

	@Override
    public FamilyDef getFamily()
    {
    	return FamilyInfo.getFamilyInfo();
    }

	public double getKomi()
	{
		String komiRaw=getKomiRaw();
		
		// With a handicap, unreadable komi falls back to 0; otherwise it falls back to 6.5.
		if (getHandicap()>0)
		{
			//no komi
			return parseKomi(komiRaw,0,false);
		}
		else
		{
			return parseKomi(komiRaw,6.5,false);
		}
	}
	
	public static double parseKomi(String komiRaw,double defaultValue,boolean doubleKomi)
    {
        try {
            Matcher matcher = komiPattern.matcher(komiRaw);
            // The pattern is anchored at the start and any trailing text is ignored, so "6.5
            // points" gives 6.5. For "-3 1/2", the sign is -1, the whole part 3 and the fraction
            // 0.5, giving -3.5. An empty string makes group 2 empty, parseDouble throws, and the
            // default is returned.
            if (!matcher.find()) return defaultValue;
            double sign = matcher.group(1).equals("-") ? -1 : 1;
            double value=0;
            // A lone dot leaves the whole part at 0.
            if (!matcher.group(2).equals("."))
            {
                value=Double.parseDouble(matcher.group(2));	
            }
            boolean doubled = doubleKomi;
            String dCh = matcher.group(5);
            // A trailing marker matched by group 5 doubles the result, as doubleKomi does.
            if (dCh!=null && dCh.length()>0)
            {
            	doubled=true;
            }
            
            
            String num = matcher.group(3);
            String denom = matcher.group(4);
            // A zero denominator skips the fraction instead of dividing by zero.
            if (num!=null && denom!=null && Double.parseDouble(denom)>0)
            {
            	value=value+Double.parseDouble(num)/Double.parseDouble(denom);
            }
            return value*sign*(doubled ? 2:1);
        }
        catch (NumberFormatException e)
        {
            return defaultValue;	
        }        
    }
    
    /**
     * Groups: 1 is an optional minus, 2 the whole part, 3 and 4 a fraction joined by spaces or a
     * separator character, and 5 an optional trailing marker.
     */
    static Pattern komiPattern=Pattern.compile("^\\s*(\\-?)\\s*(\\d*\\.?\\d*)(?:(?:\\s*又\\s*|\\s*)(\\d+)/(\\d+))?\\s*(子)?");
    
    
    
    public GameOverTime getOverTime()
	{
    	String value = FamilyValue.combineSGFString(getTextValues().get("OT"));
    	// An empty or missing value yields null instead of an object.
    	if (value==null || value.length()==0) return null;
    	else return new GameOverTime(value);
	}

    
    public GameTime getTime()
	{
    	String value = FamilyValue.combineSGFString(getTextValues().get("TM"));
    	if (value==null || value.length()==0) return null;
    	else return new GameTime(value);
	}

    public GameDate getDate()
	{
    	String value = getDateRaw();
    	if (value==null || value.length()==0) return null;
    	else return new GameDate(value);
	}

    public GameResult getResult()
	{
    	String result = getResultRaw();
    	if (result==null || result.length()==0) return null;
    	else return new GameResult(result);
	}


    public String getWhitePlayer()
    {
    	return FamilyValue.combineSGFString(getTextValues().get("PW"));
    }

    public String getBlackPlayer()
    {
    	return FamilyValue.combineSGFString(getTextValues().get("PB"));
    }

	public String getBlackRank()
	{
		return FamilyValue.combineSGFString(getTextValues().get("BR"));
	}


	public void setBlackRank(String blackRank)
	{
		getTextValues().put("BR", blackRank);
	}


	public String getWhiteRank()
	{
		return FamilyValue.combineSGFString(getTextValues().get("WR"));
	}


	public void setWhiteRank(String whiteRank)
	{
		getTextValues().put("WR", whiteRank);
	}


	public String getResultRaw()
	{
		return FamilyValue.combineSGFString(getTextValues().get("RE"));
	}


	public String getRulesRaw()
	{
		return FamilyValue.combineSGFString(getTextValues().get("RU"));
	}


	public String getHandicapRaw()
	{
		return FamilyValue.combineSGFString(getTextValues().get("HA"));
	}


	public String getDateRaw()
	{
		return FamilyValue.combineSGFString(getTextValues().get("DT"));
	}

	public void setDateRaw(String dt)
	{
	    getTextValues().put("DT",dt);
	}
	
	public void setDate(GameDate gd)
	{
	    setDateRaw(gd.getSgfString());
	}
	

	public void setBlackPlayer(String blackPlayer)
	{
		getTextValues().put("PB",blackPlayer);
	}


	public void setWhitePlayer(String whitePlayer)
	{
		getTextValues().put("PW",whitePlayer);
	}

	public void setResultRaw(String result)
	{
		getTextValues().put("RE",result);
	}

	public void setRulesRaw(String rules)
	{
		getTextValues().put("RU",rules);
	}

	
	
	public GameRule getRules()
	{
		// Empty rules text yields null, which applyValue takes as "leave the diagram's rules
		// unchanged".
		if (getRulesRaw().isEmpty())
		{
			return null;
		}
		return new GameRule(getRulesRaw());
	}
	
	public void setRules(GameRule rule)
	{
		if (rule==null)
		{
			setRulesRaw(null);
		}
		else
		{
			setRulesRaw(rule.toString());
		}
		
	}

	public String getKomiRaw()
	{
		return FamilyValue.combineSGFString(getTextValues().get("KM"));
	}

	public void setKomiRaw(String komi)
	{
		getTextValues().put("KM",komi);
	}

	public void setKomi(double komi)
	{
		// Written with Double.toString, so 6.5 is stored as "6.5" and reads back the same through
		// parseKomi.
		setKomiRaw(Double.toString(komi));
	}

	public int getHandicap()
	{
		// Whitespace is trimmed, and text that is not an integer counts as handicap 0.
		String h=getHandicapRaw().trim();
		try {
			return Integer.parseInt(h);
		}
		catch (NumberFormatException e)
		{
			return 0;
		}
	}
	
	public void setHandicap(int handicap)
	{
		setHandicapRaw(Integer.toString(handicap));
	}

	
	public void setHandicapRaw(String hd)
	{
		getTextValues().put("HA",hd);
	}
	
	public int getGameVersion()
	{
		String version=FamilyValue.combineSGFString(getTextValues().get("GWRVER"));
		try
		{
			// A missing or non-integer version reads as 0.
			return Integer.parseInt(version);
		}
		catch(NumberFormatException ex)
		{
			return 0;
		}
	}
	
	public void setGameVersion(Integer gameVersion)
	{
		// A null version removes the key instead of storing an empty entry.
		if (gameVersion==null)
		{
			getTextValues().remove("GWRVER");
		}
		else
		{
			getTextValues().put("GWRVER",gameVersion.toString());
		}
	}

	public ValueInfo()
	{
		super(true);
	}
	
	public void setResult(GameResult result)
	{
		// A null result is stored as an empty string, so getResult then returns null.
		setResultRaw(result==null ? "" : result.toString());
	}
	
}
