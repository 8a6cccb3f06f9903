package com.tencent.mm.opensdk.modelmsg;

/** Stand-in for the WeChat open SDK: a text as a message's content. */
public class WXTextObject implements WXMediaMessage.IMediaObject
{
	public String text;
}
