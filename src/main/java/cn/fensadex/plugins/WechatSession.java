package cn.fensadex.plugins;

import android.app.Activity;
import android.text.TextUtils;
import android.util.Log;

import cn.fensadex.common.CommonTool;
import cn.fensadex.common.IAsyncResult;
import cn.fensadex.common.ISocialLogin;
import cn.fensadex.common.PluginManager;

import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;

/**
 * Shares to a WeChat chat and signs in with WeChat; installed only when the WechatSession.appid preference is set.
 * The sign-in code comes back through WXEntryActivity to the callback waiting under REQ_LOGIN.
 */
public class WechatSession extends WechatShare implements ISocialLogin {
	public static final String NAME = "WechatSession";
	public static final int REQ_LOGIN = 820;

	private WechatSession(String appid) {
		// The API level is 0 for a chat, so only the check that WeChat is installed applies.
		super(appid, SendMessageToWX.Req.WXSceneSession, 0);
	}

	public static void install() {
		String appid = CommonTool.getSharedPreferences().getString(NAME+".appid", null);
		if (TextUtils.isEmpty(appid))
			CommonTool.log(Log.ERROR, CommonTool.getString(R.string.err_wechat_appid));
		else PluginManager.shared().addPlugin(NAME, new WechatSession(appid));
	}

	@Override
	public void login(Activity activity, IAsyncResult listener) {
		// With level 0, only a missing WeChat fails here.
		int error = unsupported(api, 0);
		if (error != 0) {
			listener.onResult(-1, CommonTool.getString(error));
			return;
		}
		SendAuth.Req req = new SendAuth.Req();
		req.scope = "snsapi_userinfo";
		// state comes back in the answer and names this plugin.
		req.state = NAME;
		// The listener waits under REQ_LOGIN until WXEntryActivity gets the answer.
		PluginManager.shared().addListener(REQ_LOGIN, listener);
		api.sendReq(req);
	}
}
