/*
 * Holds a node's comment property. The comment text sits under key C in the long-value map, and
 * the node name and several other strings sit in the text-value map; a numeric value and position
 * flags are plain fields. When applied to a diagram whose state collects comments, it wraps itself
 * in a TextComment and adds it to the diagram, while clearing does nothing. isEmpty and
 * neutralContent decide whether the value carries anything, and merge folds another instance of
 * the same family into this one.
 */
package net.alromex.sgf.property;

import net.alromex.sgf.FamilyDef;
import net.alromex.sgf.FamilyValue;
import net.alromex.sgf.Game;
import net.alromex.sgf.Node;
import net.alromex.sgf.view.Diagram;
import net.alromex.sgf.view.TextComment;

public class ValueComment extends ValueTextBase {

	public static final int POSITION_NOTHING=0;
	public static final int POSITION_SEE_EQUAL=1;
	
    /**
     * Bit set of POSITION_ constants. Any non-zero value makes the property non-empty, and merge
     * ORs both sides, so flags 0 merged with 1 give 1.
     */
    private int positionFlags;
    
	/**
	 * Optional number, where null means unset. merge fills it from the source only while it is
	 * still null, so an existing value always wins.
	 */
	private Double value = null;


	@Override
    public void applyValue(Game game,Node node,Diagram view,boolean first)
    {
        // An empty value adds nothing to the diagram, even when comments are being collected.
        if (isEmpty()) return;
        
        if (view.getState().isCollectComment())
        {
        	TextComment comment = new TextComment(view,node,this);
        	view.addComment(comment);
        }
    }
    
	
	@Override
	public boolean isEmpty()
	{
		// The value is non-empty if it has a non-empty comment, node name, localization id or
		// exception text, a non-null value or non-zero flags. Only when none of these is set does
		// the base class decide.
		String comment=getComment();
		if (comment!=null && comment.length()>0) return false;
		String nodeName=getNodeName();
		if (nodeName!=null && nodeName.length()>0) return false;
		if (value!=null) return false;
		if (positionFlags!=0) return false;
		String localID=getLocalizationId();
		if (localID!=null && localID.length()>0) return false;
		String excText=getExceptionText();
		if (excText!=null && excText.length()>0) return false;
		return super.isEmpty();
	}

	
    @Override
    public void merge(FamilyValue sourceBase)
    {
        super.merge(sourceBase);
        // The cast assumes the source is of the same family; any other type throws
        // ClassCastException.
        ValueComment source = (ValueComment)sourceBase;
        if (value==null)
        {
            value = source.value;
        }
        positionFlags |= source.positionFlags;
    }


    @Override
    public void clearValue(Game game,Node node,Diagram view)
    {
    }


	@Override
    public boolean neutralContent()
    {
		// Neutral when the value is empty or the comment is null or only whitespace. A value
		// holding just a node name or a number therefore still counts as neutral.
		if (isEmpty()) return true;
		else
		{
			String comment = getComment();
			if (comment==null || comment.trim().length()==0)
			{
				return true;
			}
			else return false;
		}
    }


	@Override
	public Object clone()
	{
		// Adds no copying of its own, because value is an immutable Double and positionFlags is a
		// primitive.
		ValueComment clone = (ValueComment)super.clone();
		return clone;
	}


	public ValueComment(String comment)
	{
		super(true);
		setComment(comment);
	}
	
	public ValueComment()
	{
		super(true);
	}


	@Override
    public FamilyDef getFamily()
    {
    	return FamilyComment.getFamilyComment();
    }


	public String getComment()
	{
		// The comment is read from the long-value map, unlike the other strings here, which use
		// the text-value map.
		return getLongValues().get("C");
	}


	public void setComment(String comment)
	{
		setLongValue("C",comment);
	}


	public String getNodeName()
	{
		return getTextValues().get("N");
	}


	public void setNodeName(String nid)
	{
		setTextValue("N",nid);
	}


	public int getPositionFlags()
	{
		return positionFlags;
	}


	public void setPositionFlags(int positionFlags)
	{
		this.positionFlags = positionFlags;
	}


	public Double getValue()
	{
		return value;
	}

	public void setValue(Double value)
	{
		this.value = value;
	}


	public String getLocalizationId()
	{
		return getTextValues().get("GWRILID");
	}


	public void setLocalizationId(String localizationId)
	{
		setTextValue("GWRILID",localizationId);
	}


	public String getExceptionText()
	{
		return getTextValues().get("GWRIMEX");
	}


	public void setExceptionText(String exceptionText)
	{
		setTextValue("GWRIMEX",exceptionText);
	}


	public String getNodeId()
	{
		return getTextValues().get("GWRINID");
	}

	public void setNodeId(String nodeId)
	{
		setTextValue("GWRINID",nodeId);
	}


	public String getTsumegoDef()
	{
		return getTextValues().get("GWRITSU");
	}


	public void setTsumegoDef(String tsumegoDef)
	{
		setTextValue("GWRITSU",tsumegoDef);
	}


	@Override
	public String toString()
	{
		// Prints only value and flags; the comment and the text keys are left out.
		return "ValueComment(" +
				"fieldValue=" + this.value +
				", positionFlags=" + this.getPositionFlags() +
				")";
	}
	
}
