/*
 * Main screen built on the shared web activity; after the base onCreate setup it calls install on
 * five plugin classes in a fixed order, again on every activity recreation.
 */
package cn.fensadex.jzgds;

import android.os.Bundle;

import cn.fensadex.common.AudioRecorder;
import cn.fensadex.common.WebActivity;
import cn.fensadex.plugins.AliPay;
import cn.fensadex.plugins.WechatPay;
import cn.fensadex.plugins.WechatSession;
import cn.fensadex.plugins.WechatTimeline;

public class MainActivity extends WebActivity {
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
    	//安装分享和支付功能
        WechatSession.install();
        WechatTimeline.install();
        WechatPay.install();
        AliPay.install();
        AudioRecorder.install();
    }

}
