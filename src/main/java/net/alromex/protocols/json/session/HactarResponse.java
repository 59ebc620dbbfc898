/*
 * Base response for the JSON protocol: an HTTP-style status that defaults to 200 plus an optional
 * error, and equality and hashing are built only from these two. Subclasses add payload fields.
 * posList turns packed SGF coordinates into a set of board positions.
 */
package net.alromex.protocols.json.session;

import java.util.HashSet;
import java.util.Set;

import net.alromex.protocols.json.ErrorMsg;
import net.alromex.sgf.BoardPosition;
import net.alromex.util.NoObfuscation;

public class HactarResponse implements NoObfuscation
{
	private int http=200;

	private ErrorMsg error;
	
	// Parses a string of two-character SGF coordinates on a 19x19 board
	public static Set<BoardPosition> posList(String str)
	{
		// A null string gives null, not an empty set.
		if (str==null) return null;
		Set<BoardPosition> ret=new HashSet<BoardPosition>();
		// Steps two characters at a time, so with an odd length the last character is dropped: for
		// "aabbc" only "aa" and "bb" are parsed. Repeated pairs collapse in the set.
		for (int i=0; i<str.length()-1; i+=2)
		{
			String pos=str.substring(i, i+2);
			BoardPosition p=BoardPosition.getSGFPosition(pos, 19);
			ret.add(p);
		}
		return ret;
	}
	
	public HactarResponse()
	{
		
	}
	
	public HactarResponse(int http)
	{
		this.http=http;
	}

	public HactarResponse(ErrorMsg error)
	{
		this.error = error;
	}

	protected boolean canEqual(Object other)
	{
		return other instanceof HactarResponse;
	}

	@Override
	public boolean equals(Object o)
	{
		if (o == this)
		{
			return true;
		}
		if (!(o instanceof HactarResponse))
		{
			return false;
		}
		HactarResponse other = (HactarResponse) o;
		// The other object's canEqual must also accept this one, so a subclass that overrides
		// canEqual keeps its instances from equaling a plain HactarResponse.
		if (!other.canEqual(this))
		{
			return false;
		}
		if (this.getHttp()!=other.getHttp()) return false;
		ErrorMsg this$error = this.getError();
		ErrorMsg other$error = other.getError();
		if (!(this$error == null ? other$error == null : this$error
				.equals(other$error)))
		{
			return false;
		}
		return true;
	}

	public ErrorMsg getError()
	{
		return error;
	}
	
	public int getHttp()
	{
		return http;
	}

	/**
	 * Second property name for the same http field; setHttpRes writes it too.
	 */
	public int getHttpRes()
	{
		return http;
	}

	@Override
	public int hashCode()
	{
		final int prime = 59;
		int h=this.getHttp()+prime;
		ErrorMsg $error = this.getError();
		// Example: http 200 with no error gives (200+59)*59+43 = 15324.
		return h*prime + ($error == null ? 43 : $error.hashCode());
	}

	public void setError(ErrorMsg error)
	{
		this.error = error;
	}
	
	public void setHttp(int http)
	{
		this.http = http;
	}

	public void setHttpRes(int httpRes)
	{
		this.http = httpRes;
	}
	
	@Override
	public String toString()
	{
		return "Hactar[http="+http+((error==null) ? "" : error)+"]";
	}
	
}
