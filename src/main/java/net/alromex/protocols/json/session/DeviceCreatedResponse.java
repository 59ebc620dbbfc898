/*
 * A hello response extended with a created-device message; toString puts the device first and then
 * the parent's own Hello[...] text.
 */
package net.alromex.protocols.json.session;

public class DeviceCreatedResponse extends HelloResponse 
{
	private DeviceCreatedMsg newdevice;
	
	public DeviceCreatedMsg getNewdevice()
	{
		return newdevice;
	}
	public void setNewdevice(DeviceCreatedMsg newdevice)
	{
		this.newdevice = newdevice;
	}
	
	@Override
	public String toString()
	{
		return "Hello["+((newdevice==null) ? "" : newdevice)+super.toString()+"]";
	}
	
	
}
