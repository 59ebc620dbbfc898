package net.alromex.sgf.search.engine;

/**
 * SGF property id and value pair of a packed game.
 */
public class PackedSGFValue
{
	public final String id;
	public final String value;

	/**
	 * The value comes first and the id second, the reverse of the field order.
	 */
	public PackedSGFValue(String value, String id)
	{
		this.id = id;
		this.value = value;
	}

	@Override
	public boolean equals(Object o)
	{
		if (!(o instanceof PackedSGFValue))
			return false;
		PackedSGFValue pv = (PackedSGFValue) o;
		// Any null id or value makes equals false, even when comparing an instance with itself.
		return (id != null && pv.id != null && id.equals(pv.id) && value != null && pv.value != null
			&& value.equals(pv.value));
	}
	
	/**
	 *	Get the identifier of the SGF property, e.g. 'C' for the comments.
	 * 
	 * @return the id
	 */
	public String getId()
	{
		return id;
	}

	@Override
	public int hashCode()
	{
		return 67 * (201 + (id != null ? id.hashCode() : 0)) + (value != null ? value.hashCode() : 0);
	}

	/**
	 *	String value of the SGF property.
	 * 
	 * @return the value
	 */
	public String getValue()
	{
		return value;
	}
}
