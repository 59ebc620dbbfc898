/*
 * Plain holder for a login result string, a nickname and a numeric id. The no-argument constructor
 * leaves the strings null and the id 0, while the three-argument one sets every field.
 */
package net.alromex.protocols.json.session;

import net.alromex.util.NoObfuscation;

public class LoginMsg implements NoObfuscation
{
	private String res;

	private String nick;

	private int id;

	public LoginMsg()
	{
	}

	public LoginMsg(String res, String nick, int id)
	{
		this.res = res;
		this.nick = nick;
		this.id = id;
	}

	public int getId()
	{
		return id;
	}
	public String getNick()
	{
		return nick;
	}

	public String getRes()
	{
		return res;
	}
	public void setId(int id)
	{
		this.id = id;
	}
	public void setNick(String nick)
	{
		this.nick = nick;
	}

	public void setRes(String res)
	{
		this.res = res;
	}

	@Override
	public String toString()
	{
		return "Login[res="+getRes()+",id="+getId()+",nick="+getNick()+"]";
	}
}
