/*
 * Registers an Alipay payment plugin only when partner, seller and RSA key are all set in shared
 * preferences. It then turns an order JSON into a signed Alipay order string and runs the payment
 * on a background thread. install must run first, because it fills the static credentials and the
 * error that startPay reads. The listener gets -1 with the error text when configuration failed,
 * or 0 with whether the returned resultStatus is "9000".
 */
package cn.fensadex.plugins;

import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import cn.fensadex.common.CommonTool;
import cn.fensadex.common.IAsyncResult;
import cn.fensadex.common.IPayment;
import cn.fensadex.common.PluginManager;

import com.alipay.sdk.app.PayTask;

import java.net.URLEncoder;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Locale;

import org.json.JSONObject;

public class AliPay  implements IPayment {
	public static final String NAME = "AliPay";
	private static String PARTNER  = null;
	private static String SELLER   = null;
	private static String RSA_PRIVATE = null;
	
	/**
	 * Set by install when any credential is empty; startPay then reports it instead of paying.
	 */
	private static String _error = null;
	private String _payInfo = null;
	
	private AliPay(){}

	public static void install() {
		PluginManager manager = PluginManager.shared();
		_error = null;
		SharedPreferences config = CommonTool.getSharedPreferences();
		PARTNER = config.getString(NAME+".partner", null);
		SELLER = config.getString(NAME+".seller", null);
		RSA_PRIVATE = config.getString(NAME+".rsakey", null);
		if (TextUtils.isEmpty(PARTNER) || TextUtils.isEmpty(SELLER) || TextUtils.isEmpty(RSA_PRIVATE)) {
			_error = CommonTool.getString(R.string.err_alipay_partner);
			CommonTool.log(Log.ERROR, _error);
		} else manager.addPlugin(NAME, new AliPay());
	}
	
	@Override
	public String getName() {
		return CommonTool.getString(R.string.str_alipay);
	}
	
	@Override
	public boolean shouldRunOnUiThread(){
		return false;
	}

	@Override
	public int checkOrderValid(JSONObject order) {
		// A missing or non-positive amount returns the error resource id; 0 means the order is
		// valid.
		return order.optDouble("amount", 0)<=0 ? R.string.err_alipay_amount: 0;
	}

	@Override
	public void startPay(JSONObject order, final IAsyncResult listener) {
		if (null!=_error) {
			CommonTool.showToast(_error);
			listener.onResult(-1, _error);
			return;
		}
		StringBuilder sb = new StringBuilder(256);
		double total_fee = order.optDouble("amount");
		// Each value is wrapped in double quotes, and each field's closing quote is appended
		// together with the next field's name.
		sb.append("partner=\"").append(PARTNER);
		sb.append("\"&seller_id=\"").append(SELLER);
		sb.append("\"&out_trade_no=\"").append(order.optString("orderId"));
		String subject = CommonTool.getString(R.string.str_alipay_subject);
		sb.append("\"&subject=\"").append(order.optString("subject",subject));
		sb.append("\"&body=\"").append(order.optString("body", "App Order"));
		// Locale.US keeps a dot as the decimal separator, so 12.5 becomes "12.50".
		sb.append("\"&total_fee=\"").append(String.format(Locale.US, "%.2f", total_fee));
		
		sb.append("\"&notify_url=\"").append(order.optString("notify_url"));
		sb.append("\"&service=\"mobile.securitypay.pay");
		sb.append("\"&payment_type=\"1\"&_input_charset=\"utf-8");
		sb.append("\"&it_b_pay=\"300m\""); //订单过期时间
		String orderInfo = sb.toString();

		// 对订单做RSA 签名
		try {
			// 仅需对sign 做URL编码
			PKCS8EncodedKeySpec priPKCS8 = new PKCS8EncodedKeySpec(Base64.decode(RSA_PRIVATE, Base64.NO_WRAP));		
			KeyFactory keyf = KeyFactory.getInstance("RSA","BC");		
			Signature signature = Signature.getInstance("SHA1WithRSA");			
			signature.initSign(keyf.generatePrivate(priPKCS8));		
			signature.update(orderInfo.getBytes("UTF-8"));		
			// The signature covers the raw orderInfo bytes; only the Base64 signature text is
			// URL-encoded.
			String sign = URLEncoder.encode(Base64.encodeToString(signature.sign(), Base64.NO_WRAP), "UTF-8");
			// 完整的符合支付宝参数规范的订单信息
			_payInfo = orderInfo + "&sign=\"" + sign + "\"&" + "sign_type=\"RSA\"";

			Thread paythread = new Thread() {
				public void run() {
					PayTask alipay = new PayTask(CommonTool.appContext());
					// 调用支付接口
					String result = alipay.pay(_payInfo, true);
					// A segment such as resultStatus={9000} yields 9000 through getValue; with no
					// such segment, the status stays empty and false is reported.
					String[] params = result.split(";");
					String resultStatus = "";
					for (String param : params) {
						if (param.startsWith("resultStatus"))
							resultStatus = getValue(param, "resultStatus");
					}
					listener.onResult(0, TextUtils.equals(resultStatus, "9000"));
				}
			};
			paythread.start();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns the text between "key={" and the last "}", so "resultStatus={9000}" gives "9000".
	 */
	private String getValue(String content, String key) {
		String prefix = key + "={";
		return content.substring(content.indexOf(prefix) + prefix.length(),
				content.lastIndexOf("}"));
	}
}
