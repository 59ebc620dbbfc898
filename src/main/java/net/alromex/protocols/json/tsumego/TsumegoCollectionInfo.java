/*
 * Mutable description of one tsumego collection: identifying strings, a version, a category and a
 * count, plus three randomization flags. clone makes a field-by-field copy, and toString shows
 * only id, prod, title and desc.
 */
package net.alromex.protocols.json.tsumego;

import net.alromex.util.NoObfuscation;

public class TsumegoCollectionInfo implements Cloneable,NoObfuscation
{
	private String id, prod, title, desc, longInfo;

	/**
	 * internal_id is exposed through getInternalId and setInternalId, so its bean property name
	 * differs from the field name.
	 */
	private int version, category, tsumegoCount, internal_id;
	
	private boolean randomColor, randomRotation, randomColorTextEdit; 
	
	@Override
	public TsumegoCollectionInfo clone()
	{
		try
		{
			// Object.clone copies each field. The strings are immutable and the other fields are
			// primitives, so the copy shares nothing that can change under it.
			return (TsumegoCollectionInfo)super.clone();
		}
		catch (CloneNotSupportedException e)
		{
			// The class implements Cloneable, so super.clone does not throw here and this branch
			// is not reached.
			return null;
		}
	}

	public int getCategory()
	{
		return category;
	}
	public String getDesc()
	{
		return desc;
	}
	public String getId()
	{
		return id;
	}
	public int getInternalId()
	{
		return internal_id;
	}
	public String getLongInfo()
	{
		return longInfo;
	}
	public String getProd()
	{
		return prod;
	}
	public String getTitle()
	{
		return title;
	}
	public int getTsumegoCount()
	{
		return tsumegoCount;
	}
	public int getVersion()
	{
		return version;
	}
	public boolean isRandomColor()
	{
		return randomColor;
	}
	public boolean isRandomColorTextEdit()
	{
		return randomColorTextEdit;
	}
	public boolean isRandomRotation()
	{
		return randomRotation;
	}
	public void setCategory(int category)
	{
		this.category = category;
	}
	public void setDesc(String desc)
	{
		this.desc = desc;
	}
	public void setId(String id)
	{
		this.id = id;
	}
	public void setInternalId(int internal_id)
	{
		this.internal_id = internal_id;
	}
	public void setLongInfo(String longInfo)
	{
		this.longInfo = longInfo;
	}
	public void setProd(String prod)
	{
		this.prod = prod;
	}
	public void setRandomColor(boolean randomColor)
	{
		this.randomColor = randomColor;
	}
	public void setRandomColorTextEdit(boolean randomColorTextEdit)
	{
		this.randomColorTextEdit = randomColorTextEdit;
	}
	public void setRandomRotation(boolean randomRotation)
	{
		this.randomRotation = randomRotation;
	}
	public void setTitle(String title)
	{
		this.title = title;
	}
	public void setTsumegoCount(int tsumegoCount)
	{
		this.tsumegoCount = tsumegoCount;
	}
	public void setVersion(int version)
	{
		this.version = version;
	}
	@Override
	public String toString()
	{
		return "SubscriptionInfo[id="+id+",prod="+prod+",title="+title+",desc="+desc+"]";
	}
	
}
