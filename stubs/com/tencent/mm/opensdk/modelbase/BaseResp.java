package com.tencent.mm.opensdk.modelbase;

/** Stand-in for the WeChat open SDK: WeChat's answer to a request. */
public abstract class BaseResp
{
	public interface ErrCode
	{
		int ERR_OK = 0;
	}

	public int errCode;
}
