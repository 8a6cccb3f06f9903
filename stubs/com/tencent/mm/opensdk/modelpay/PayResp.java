package com.tencent.mm.opensdk.modelpay;

import com.tencent.mm.opensdk.modelbase.BaseResp;

/** Stand-in for the WeChat open SDK: WeChat's answer to a pay request. */
public class PayResp extends BaseResp
{
}
