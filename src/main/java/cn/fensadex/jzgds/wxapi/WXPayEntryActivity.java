/*
 * Receives WeChat Pay's reply intent, dispatches it through the SDK with the app id stored under
 * WechatPay.appid, and finishes at once. onResp passes the outcome to the listener that
 * WechatPay.startPay left under REQ_PAY.
 */
package cn.fensadex.jzgds.wxapi;

import android.app.Activity;
import android.os.Bundle;

import cn.fensadex.common.CommonTool;
import cn.fensadex.common.IAsyncResult;
import cn.fensadex.common.PluginManager;
import cn.fensadex.plugins.WechatPay;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

/** WeChat Pay answers here: the page's callback gets true when the order is paid, else false. */
public class WXPayEntryActivity extends Activity implements IWXAPIEventHandler {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String appid = CommonTool.getSharedPreferences().getString(WechatPay.NAME+".appid", null);
		WXAPIFactory.createWXAPI(this, appid, false).handleIntent(getIntent(), this);
		finish();
	}

	@Override
	public void onReq(BaseReq req) {
	}

	@Override
	public void onResp(BaseResp resp) {
		// Any reply is taken as a pay reply. The error code sent on is 0 even on failure; success
		// shows only in the boolean.
		IAsyncResult listener = PluginManager.shared().getListener(WechatPay.REQ_PAY);
		if (listener != null)
			listener.onResult(0, resp.errCode == BaseResp.ErrCode.ERR_OK);
	}
}
