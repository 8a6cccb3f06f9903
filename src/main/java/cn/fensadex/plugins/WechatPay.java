/*
 * Registers a WeChat Pay plugin from two stored preferences. For each order it checks that WeChat
 * is installed and new enough, then sends a PayReq built from the order's fields. The listener is
 * parked in PluginManager under REQ_PAY before sending, so the reply activity can find it.
 */
package cn.fensadex.plugins;

import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import cn.fensadex.common.CommonTool;
import cn.fensadex.common.IAsyncResult;
import cn.fensadex.common.IPayment;
import cn.fensadex.common.PluginManager;

import com.tencent.mm.opensdk.constants.Build;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import org.json.JSONObject;

/**
 * Pays an order that the merchant's server prepared and signed (prepayId, nonceStr, timeStamp, sign, package)
 * with WeChat Pay; installed only when the WechatPay.appid and WechatPay.partnerid preferences are set.
 * WeChat's answer comes back through WXPayEntryActivity to the callback waiting under REQ_PAY.
 */
public class WechatPay implements IPayment {
	public static final String NAME = "WechatPay";
	public static final int REQ_PAY = 821;

	private final IWXAPI api;
	private final String appid;
	private final String partnerid;

	private WechatPay(String appid, String partnerid) {
		// Uses the application context rather than an Activity; registerApp binds the app id
		// before any request is sent.
		api = WXAPIFactory.createWXAPI(CommonTool.appContext(), appid, false);
		api.registerApp(appid);
		this.appid = appid;
		this.partnerid = partnerid;
	}

	public static void install() {
		SharedPreferences config = CommonTool.getSharedPreferences();
		String appid = config.getString(NAME+".appid", null);
		String partnerid = config.getString(NAME+".partnerid", null);
		// A missing app id is reported first. The plugin is not added when either value is empty.
		if (TextUtils.isEmpty(appid))
			CommonTool.log(Log.ERROR, CommonTool.getString(R.string.err_wechat_appid));
		else if (TextUtils.isEmpty(partnerid))
			CommonTool.log(Log.ERROR, CommonTool.getString(R.string.err_wechat_merchant));
		else PluginManager.shared().addPlugin(NAME, new WechatPay(appid, partnerid));
	}

	@Override
	public String getName() {
		return CommonTool.getString(R.string.str_wechatpay);
	}

	@Override
	public boolean shouldRunOnUiThread() {
		return true;
	}

	@Override
	public int checkOrderValid(JSONObject order) {
		// A missing or non-numeric amount reads as 0 and fails. For example, {"amount":5} without
		// prepayId gives err_wechat_prepayId; a result of 0 means the order is valid.
		if (order.optDouble("amount", 0) <= 0)
			return R.string.err_wechat_amount;
		return TextUtils.isEmpty(order.optString("prepayId")) ? R.string.err_wechat_prepayId : 0;
	}

	@Override
	public void startPay(JSONObject order, IAsyncResult listener) {
		int error = WechatShare.unsupported(api, Build.PAY_SUPPORTED_SDK_INT);
		if (error != 0) {
			CommonTool.showToast(error);
			// The failure goes to the listener as -1 with the error text, and no request is sent.
			listener.onResult(-1, CommonTool.getString(error));
			return;
		}
		PayReq req = new PayReq();
		req.appId = appid;
		req.partnerId = partnerid;
		req.prepayId = order.optString("prepayId");
		// Defaults to Sign=WXPay when the order has no package field.
		req.packageValue = order.optString("package", "Sign=WXPay");
		req.nonceStr = order.optString("nonceStr");
		req.timeStamp = order.optString("timeStamp");
		req.sign = order.optString("sign");
		// Registered before sendReq, so the reply delivered to WXPayEntryActivity finds it.
		PluginManager.shared().addListener(REQ_PAY, listener);
		api.sendReq(req);
	}
}
