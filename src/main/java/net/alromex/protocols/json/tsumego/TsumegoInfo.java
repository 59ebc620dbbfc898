/*
 * One tsumego entry: a name, an id, raw SGF bytes and three per-problem counters that default to
 * 0.
 */
package net.alromex.protocols.json.tsumego;

import net.alromex.util.NoObfuscation;

public class TsumegoInfo implements NoObfuscation
{
	private String name, id;

	private byte[] sgf;

	private int visited, solved, solvedHints;

	public String getId()
	{
		return id;
	}

	public String getName()
	{
		return name;
	}

	/**
	 * Returns the stored array itself, so changes the caller makes show in this object; setSgf
	 * likewise keeps the array it is given.
	 */
	public byte[] getSgf()
	{
		return sgf;
	}

	public int getSolved()
	{
		return solved;
	}

	public int getSolvedHints()
	{
		return solvedHints;
	}

	public int getVisited()
	{
		return visited;
	}

	public void setId(String id)
	{
		this.id = id;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public void setSgf(byte[] sgf)
	{
		this.sgf = sgf;
	}

	public void setSolved(int solved)
	{
		this.solved = solved;
	}

	public void setSolvedHints(int solvedHints)
	{
		this.solvedHints = solvedHints;
	}

	public void setVisited(int visited)
	{
		this.visited = visited;
	}
	
	@Override
	public String toString()
	{
		// Prints only the name, and an empty string rather than "null" when the name is unset.
		return "Tsumego[name="+((name==null) ?  "" : name)+"]";
	}
}
