/*
 * Adds a session message and a server time to the base status and error; time is a Long, so it can
 * be absent and then prints as "null".
 */
package net.alromex.protocols.json.session;

public class HelloResponse extends HactarResponse
{
	private SessionMsg session;

	private Long time;

	public SessionMsg getSession()
	{
		return session;
	}
	public Long getTime()
	{
		return time;
	}

	public void setSession(SessionMsg session)
	{
		this.session = session;
	}
	public void setTime(Long time)
	{
		this.time = time;
	}
	@Override
	public String toString()
	{
		return "Hello[time="+time+","+((session==null) ? "" : session)+super.toString()+"]";
	}
	
	
}
