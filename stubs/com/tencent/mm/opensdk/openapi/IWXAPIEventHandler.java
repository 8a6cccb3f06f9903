package com.tencent.mm.opensdk.openapi;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;

/** Stand-in for the WeChat open SDK: what the app's entry activities get from handleIntent. */
public interface IWXAPIEventHandler
{
	void onReq(BaseReq req);
	void onResp(BaseResp resp);
}
