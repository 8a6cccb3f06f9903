/*
 * Registers a Moments sharer from the WechatTimeline.appid preference. All sharing comes from
 * WechatShare; this class sets the Moments scene and requires TIMELINE_SUPPORTED_SDK_INT, so an
 * older WeChat gets err_wechat_version on each share.
 */
package cn.fensadex.plugins;

import android.text.TextUtils;
import android.util.Log;

import cn.fensadex.common.CommonTool;
import cn.fensadex.common.PluginManager;

import com.tencent.mm.opensdk.constants.Build;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;

/** Shares to WeChat Moments; installed only when the WechatTimeline.appid preference is set. */
public class WechatTimeline extends WechatShare {
	public static final String NAME = "WechatTimeline";

	private WechatTimeline(String appid) {
		super(appid, SendMessageToWX.Req.WXSceneTimeline, Build.TIMELINE_SUPPORTED_SDK_INT);
	}

	public static void install() {
		String appid = CommonTool.getSharedPreferences().getString(NAME+".appid", null);
		if (TextUtils.isEmpty(appid))
			CommonTool.log(Log.ERROR, CommonTool.getString(R.string.err_wechat_appid));
		else PluginManager.shared().addPlugin(NAME, new WechatTimeline(appid));
	}
}
