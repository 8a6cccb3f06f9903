package cn.fensadex.plugins;

import android.util.Log;

import cn.fensadex.common.CommonTool;

public class WechatTimeline
{
	public static void install()
	{
		CommonTool.log(Log.ERROR, CommonTool.getString(R.string.err_wechat_appid));
	}
}
