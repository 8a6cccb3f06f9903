package com.tencent.mm.opensdk.modelmsg;

/** Stand-in for the WeChat open SDK: an image file as a message's content. */
public class WXImageObject implements WXMediaMessage.IMediaObject
{
	public String imagePath;
}
