/*
 * Immutable triple of key, relation and value that forms one search term; equality and hashing
 * need all three to match.
 */
package net.alromex.protocols.json.search;

import net.alromex.util.NoObfuscation;

public class TextSearchTerm implements NoObfuscation
{
	private final String key;
	private final String rel;
	private final Object value;
	
	@SuppressWarnings("unused")
	private TextSearchTerm()
	{
		// Final fields must be assigned in every constructor, so this one sets all three to null.
		key=null;
		rel=null;
		value=null;
	}
	
	@Override
	public boolean equals(Object o)
	{
		if (!(o instanceof TextSearchTerm)) return false;
		TextSearchTerm ts=(TextSearchTerm)o;
		// The value is compared with its own equals, so Integer 5 and Long 5 do not match.
		return this.key.equals(ts.key) && this.rel.equals(ts.rel) && this.value.equals(ts.value);
	}
	
	public TextSearchTerm(String key, String rel, Object value)
	{
		this.key=key;
		this.rel=rel;
		this.value=value;
	}

	public String getKey()
	{
		return key;
	}

	public String getRelation()
	{
		return rel;
	}

	public Object getValue()
	{
		return value;
	}
	
	@Override
	public int hashCode()
	{
		// Example: key "a" (97), rel "=" (61) and value Integer 5 give 97+183+155 = 435.
		return key.hashCode()+rel.hashCode()*3+value.hashCode()*31;
	}
	
	@Override
	public String toString()
	{
		return "TextSearchTerm[key="+key+",rel="+rel+",val="+value+"]";
	}
	
	
}
