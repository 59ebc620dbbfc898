/*
 * Lists tsumego collections, with the list kept by reference. With a null list, toString gives
 * Catalog[tsumegocatalog=[],Hactar[http=200]].
 */
package net.alromex.protocols.json.tsumego;

import java.util.List;

import net.alromex.protocols.json.session.HactarResponse;

public class TsumegoCatalogResponse extends HactarResponse
{
	private List<TsumegoCollectionInfo> tsumegocatalog; 

	public List<TsumegoCollectionInfo> getTsumegoCatalog()
	{
		return tsumegocatalog;
	}

	public void setTsumegoCatalog(List<TsumegoCollectionInfo> tsumegocatalog)
	{
		this.tsumegocatalog = tsumegocatalog;
	}
	
	@Override
	public String toString()
	{
		return "Catalog[tsumegocatalog=["+((tsumegocatalog==null) ? "" : tsumegocatalog)+"]"+","+super.toString()+"]";
	}
	
}
