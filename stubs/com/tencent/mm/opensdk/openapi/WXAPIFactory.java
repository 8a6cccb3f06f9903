package com.tencent.mm.opensdk.openapi;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelpay.PayResp;

/**
 * Stand-in for the WeChat open SDK's WXAPIFactory (the real SDK needs the WeChat app).
 * WeChat counts as installed only when the package manager knows the package com.tencent.mm (a test installs it);
 * the API level it supports is that package's versionCode. A sent request is kept for takeSent().
 * handleIntent plays WeChat's answer from the intent's extras: "type" ("auth" or "pay"), "errCode" (0 when done)
 * and, for "auth", "code".
 */
public class WXAPIFactory
{
	private static BaseReq _sent = null;

	/** For tests: the request that the app last sent to WeChat, handed out once. */
	public static BaseReq takeSent()
	{
		BaseReq req = _sent;
		_sent = null;
		return req;
	}

	/**
	 * checkSignature is ignored, unlike the real SDK, which checks WeChat's signature.
	 */
	public static IWXAPI createWXAPI(final Context context, String appId, boolean checkSignature)
	{
		return new IWXAPI() {
			public boolean registerApp(String appId)
			{
				// Always true here, unlike the real SDK.
				return true;
			}

			public boolean isWXAppInstalled()
			{
				return getWXAppSupportAPI() > 0;
			}

			@SuppressWarnings("deprecation")
			public int getWXAppSupportAPI()
			{
				try {
					PackageInfo info = context.getPackageManager().getPackageInfo("com.tencent.mm", 0);
					return Math.max(info.versionCode, 1);
				} catch (Exception e) {
					return 0;
				}
			}

			public boolean sendReq(BaseReq req)
			{
				if (!isWXAppInstalled())
					return false;
				_sent = req;
				return true;
			}

			public boolean handleIntent(Intent intent, IWXAPIEventHandler handler)
			{
				String type = intent.getStringExtra("type");
				BaseResp resp = "auth".equals(type) ? new SendAuth.Resp() : "pay".equals(type) ? new PayResp() : null;
				if (resp == null)
					return false;
				resp.errCode = intent.getIntExtra("errCode", BaseResp.ErrCode.ERR_OK);
				if (resp instanceof SendAuth.Resp)
					((SendAuth.Resp) resp).code = intent.getStringExtra("code");
				handler.onResp(resp);
				return true;
			}
		};
	}
}
