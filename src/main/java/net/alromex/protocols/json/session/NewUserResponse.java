/*
 * Carries user info for a newly created user; toString prints an empty slot when it is null.
 */
package net.alromex.protocols.json.session;

public class NewUserResponse extends HactarResponse
{
	private UserInfoMsg newuser;

	public UserInfoMsg getNewUser()
	{
		return newuser;
	}

	public void setNewUser(UserInfoMsg newuser)
	{
		this.newuser = newuser;
	}
	
	@Override
	public String toString()
	{
		return "NewUser["+((newuser==null) ? "" : newuser)+super.toString()+"]";
	}
}
