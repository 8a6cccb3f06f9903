package com.tencent.mm.opensdk.modelmsg;

/** Stand-in for the WeChat open SDK: music as a message's content. */
public class WXMusicObject implements WXMediaMessage.IMediaObject
{
	public String musicUrl;
}
