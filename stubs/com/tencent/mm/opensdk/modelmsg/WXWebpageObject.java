package com.tencent.mm.opensdk.modelmsg;

/** Stand-in for the WeChat open SDK: a web page as a message's content. */
public class WXWebpageObject implements WXMediaMessage.IMediaObject
{
	public String webpageUrl;
}
