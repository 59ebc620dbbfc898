/*
 * Delivers one collection's info together with its tsumego list. toString prints the collection
 * but leaves out the tsumegos, so the entries never appear in that text.
 */
package net.alromex.protocols.json.tsumego;

import java.util.List;

import net.alromex.protocols.json.session.HactarResponse;

public class TsumegoDownloadResponse extends HactarResponse
{
	private TsumegoCollectionInfo collection;
	
	private List<TsumegoInfo> tsumegos;

	public TsumegoCollectionInfo getCollection()
	{
		return collection;
	}
	public List<TsumegoInfo> getTsumegos()
	{
		return tsumegos;
	}
	public void setCollection(TsumegoCollectionInfo collection)
	{
		this.collection = collection;
	}
	public void setTsumegos(List<TsumegoInfo> tsumegos)
	{
		this.tsumegos = tsumegos;
	}
	@Override
	public String toString()
	{
		return "Download[collection=["+((collection==null) ? "" : collection)+"],"+super.toString()+"]";
	}
	
	
	
}
