/*
 * Holds a list of text search terms plus a color flag; equality and hashing combine both, and a
 * null list and an empty list both count as empty.
 */
package net.alromex.protocols.json.search;

import java.util.List;

import net.alromex.util.NoObfuscation;

public class TextSearchCondition implements NoObfuscation
{
	private List<TextSearchTerm> cond;

	/**
	 * Defaults to true, so a condition built without calling setFixColor has the flag on.
	 */
	private boolean fixColor=true; 
	
	
	@Override
	public boolean equals(Object o)
	{
		if (!(o instanceof TextSearchCondition)) return false;
		TextSearchCondition ss=(TextSearchCondition) o;
		if (this.fixColor!=ss.fixColor) return false;
		// List.equals compares the terms pairwise in order, so the same terms in another order are
		// not equal.
		return (this.cond==null) ? (ss.cond==null) : this.cond.equals(ss.cond);
	}

	@Override
	public int hashCode()
	{
		// Example: fixColor true with a null list gives 234+3245 = 3479.
		int res=(fixColor) ? 234 : 0;
		res+=3245;
		res+=(cond==null) ? 0 : cond.hashCode();
		return res;
	}

	public List<TextSearchTerm> getConditions() {
		return cond;
	}
	
	public boolean isEmpty()
	{
		return (cond==null) || (cond.isEmpty());
	}

	public boolean isFixColor() {
		return fixColor;
	}

	public void setConditions(List<TextSearchTerm> cond) {
		this.cond = cond;
	}

	public void setFixColor(boolean fixColor) {
		this.fixColor = fixColor;
	}

	@Override
	public String toString()
	{
		return "TextSearchCondition[fix="+fixColor+",cond="+cond+"]";
	}
	
}
