/*
 * Carries updated user info; equality is inherited from HactarResponse, so two instances compare
 * by status and error only.
 */
package net.alromex.protocols.json.session;

public class UpdateUserResponse extends HactarResponse
{
	private UserInfoMsg updateuser;

	public UserInfoMsg getUpdateuser()
	{
		return updateuser;
	}

	public void setUpdateuser(UserInfoMsg updateuser)
	{
		this.updateuser = updateuser;
	}
	
	@Override
	public String toString()
	{
		return "UpdateUser["+((updateuser==null) ? "" : updateuser)+super.toString()+"]";
	}
}
