package com.alipay.sdk.app;

import android.app.Activity;

/**
 * Stand-in for the AliPay SDK's PayTask (billing is not rebuilt here): it answers not paid (resultStatus 6001)
 * unless a test's own call to answerPaid() makes the next pay answer paid (9000); it keeps the order it got for takeOrder().
 */
public class PayTask
{
	private static boolean _paid = false;
	private static String _order = null;

	/**
	 * Ignored here; the SDK pays through this activity.
	 */
	public PayTask(Activity activity)
	{
	}

	public String pay(String orderInfo, boolean showLoading)
	{
		_order = orderInfo;
		String status = _paid ? "9000" : "6001";
		_paid = false;
		return "resultStatus={" + status + "};memo={};result={}";
	}

	/** For tests: the next pay answers paid. */
	public static void answerPaid()
	{
		_paid = true;
	}

	/** For tests: the order string that the last pay got, handed out once. */
	public static String takeOrder()
	{
		String order = _order;
		_order = null;
		return order;
	}
}
