package com.tencent.mm.opensdk.openapi;

import android.content.Intent;

import com.tencent.mm.opensdk.modelbase.BaseReq;

/** Stand-in for the WeChat open SDK (com.tencent.mm.opensdk): the calls to WeChat; WXAPIFactory makes it. */
public interface IWXAPI
{
	boolean registerApp(String appId);
	boolean isWXAppInstalled();
	int getWXAppSupportAPI();
	boolean sendReq(BaseReq req);
	boolean handleIntent(Intent intent, IWXAPIEventHandler handler);
}
