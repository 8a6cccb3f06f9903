package com.tencent.mm.opensdk.constants;

/** Stand-in for the WeChat open SDK: the lowest WeChat API levels for Moments and for pay. */
public final class Build
{
	public static final int TIMELINE_SUPPORTED_SDK_INT = 0x21020001;
	public static final int PAY_SUPPORTED_SDK_INT = 0x22000001;
}
