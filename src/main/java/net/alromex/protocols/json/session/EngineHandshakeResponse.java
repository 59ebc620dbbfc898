/*
 * Carries login and session messages on top of the status and error from HactarResponse; either
 * may be null, and toString then prints an empty slot.
 */
package net.alromex.protocols.json.session;

public class EngineHandshakeResponse extends HactarResponse
{
	private LoginMsg login;
	
	private SessionMsg session;
	
	public LoginMsg getLogin()
	{
		return login;
	}
	
	public SessionMsg getSession()
	{
		return session;
	}
	
	public void setLogin(LoginMsg login)
	{
		this.login = login;
	}
	
	public void setSession(SessionMsg session)
	{
		this.session = session;
	}
	
	@Override
	public String toString()
	{
		return "Handshake["+((login==null) ? "" : login)+","+((session==null) ? "" : session)+super.toString()+"]";
	}
	
	
}
