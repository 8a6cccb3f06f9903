/*
 * Receives WeChat's reply intent and lets the SDK dispatch it to onResp, using the app id stored
 * under WechatSession.appid; the activity then finishes at once. Only sign-in replies are passed
 * on, to the listener that WechatSession.login left under REQ_LOGIN.
 */
package cn.fensadex.jzgds.wxapi;

import android.app.Activity;
import android.os.Bundle;

import cn.fensadex.common.CommonTool;
import cn.fensadex.common.IAsyncResult;
import cn.fensadex.common.PluginManager;
import cn.fensadex.plugins.WechatSession;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

/** WeChat answers here: a sign-in code goes to the page's callback, false when the sign-in failed. */
public class WXEntryActivity extends Activity implements IWXAPIEventHandler {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String appid = CommonTool.getSharedPreferences().getString(WechatSession.NAME+".appid", null);
		WXAPIFactory.createWXAPI(this, appid, false).handleIntent(getIntent(), this);
		finish();
	}

	@Override
	public void onReq(BaseReq req) {
	}

	@Override
	public void onResp(BaseResp resp) {
		// Other replies, such as share results, are dropped.
		if (!(resp instanceof SendAuth.Resp))
			return;
		IAsyncResult listener = PluginManager.shared().getListener(WechatSession.REQ_LOGIN);
		// No listener means no sign-in is waiting. The callback gets WeChat's own error code, with
		// the sign-in code or Boolean false as the result.
		if (listener != null)
			listener.onResult(resp.errCode, resp.errCode == BaseResp.ErrCode.ERR_OK ? ((SendAuth.Resp) resp).code : false);
	}
}
