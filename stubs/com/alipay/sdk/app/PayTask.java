package com.alipay.sdk.app;

import android.app.Activity;

/** Stand-in for the AliPay SDK's PayTask (billing is not rebuilt here): it answers not paid. */
public class PayTask
{
	public PayTask(Activity activity)
	{
	}

	public String pay(String orderInfo, boolean showLoading)
	{
		return "resultStatus={6001};memo={};result={}";
	}
}
