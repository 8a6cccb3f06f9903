package com.tencent.mm.opensdk.modelpay;

import com.tencent.mm.opensdk.modelbase.BaseReq;

/** Stand-in for the WeChat open SDK: a pay request for an order that the merchant's server prepared. */
public class PayReq extends BaseReq
{
	public String appId;
	public String partnerId;
	public String prepayId;
	public String packageValue;
	public String nonceStr;
	public String timeStamp;
	public String sign;
}
