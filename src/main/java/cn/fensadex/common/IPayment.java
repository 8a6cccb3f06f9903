package cn.fensadex.common;

import org.json.JSONObject;

public interface IPayment
{
	public String getName();
	public boolean shouldRunOnUiThread();
	/** 0 when the order is valid, else the string resource id of the error. */
	public int checkOrderValid(JSONObject order);
	public void startPay(JSONObject order, IAsyncResult listener);
}
