/*
 * Download listener that passes the resolved info, together with its item, to
 * handleUpdateShoutcastInfo. On error id -3 or -1 it keeps the error HTML in lastBadHtml and
 * ignores all other errors.
 */
package com.mivorio.dev516441.app912874;

final class Radio252261ResolveListener implements Downloader.DownloadListener
{
	final Radio252261 radio;
	final AudioItem item;

	Radio252261ResolveListener(Radio252261 pRadio, AudioItem pItem)
	{
		radio = pRadio;
		item = pItem;
	}

	@Override
	public final void onDownloadComplete(ShoutcastInfo pInfo)
	{
		radio.handleUpdateShoutcastInfo(item, pInfo);
	}

	@Override
	public final void onDownloadError(String pErrorHTML, int pErrorId)
	{

		if ((pErrorId == -3)
				|| (pErrorId == -1))
		{
			radio.lastBadHtml = pErrorHTML;
		}
	}
}
