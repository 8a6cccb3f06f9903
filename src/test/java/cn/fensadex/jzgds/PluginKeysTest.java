/*
 * Writes only part of each plug-in's keys, then asks the page bridge which pay and login plug-ins
 * exist and sends pay and login requests. Each reply names the plug-in as not found, and the
 * request number comes back in app._result.
 */
package cn.fensadex.jzgds;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import cn.fensadex.common.CommonTool;

/** A plug-in whose keys are not all in the preferences is not installed. */
public class PluginKeysTest extends AppTestCase
{
	@Override
	protected void beforeStart()
	{
		// Compared with the full set that SharePayLoginTest writes, AliPay here has no rsakey,
		// WechatPay no partnerid, and WechatSession and WechatTimeline no appid.
		CommonTool.getSharedPreferences().edit().putString("AliPay.partner", "P1").putString("AliPay.seller", "S1")
			.putString("WechatPay.appid", "wx1").commit();
	}

	@Test
	public void pluginsWithoutTheirKeysAreNotFound() throws Exception
	{
		// Both lists are empty JSON arrays even though AliPay and WechatPay have some of their
		// keys.
		assertEquals("[]", bridge(main, "app/0/allPayWith"));
		assertEquals("[]", bridge(main, "app/0/allLoginWith"));
		assertEquals("false", bridge(main, "app/0/canShareWith/WechatTimeline"));
		// No key is written for SendEmail, yet it can share, so this plug-in is not held back by
		// the preferences.
		assertEquals("true", bridge(main, "app/0/canShareWith/SendEmail"));
		// The order is URL-encoded JSON ({amount:1}), and the answer for request 12 is read back
		// from the last script loaded into main.
		bridge(main, "app/12/payWith/AliPay/%7Bamount%3A1%7D");
		assertEquals("javascript:app._result(12,\"payWith: AliPay not found\")", lastLoaded(main));
		bridge(main, "app/13/payWith/WechatPay/%7Bamount%3A1%7D");
		assertEquals("javascript:app._result(13,\"payWith: WechatPay not found\")", lastLoaded(main));
		bridge(main, "app/14/loginWith/WechatSession");
		assertEquals("javascript:app._result(14,\"loginWith: WechatSession not found\")", lastLoaded(main));
	}
}
