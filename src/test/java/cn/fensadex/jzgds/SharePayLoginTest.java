/*
 * Writes every key of the AliPay, WeChat pay, share and login plug-ins, with AliPay's RSA private
 * key taken from a key pair made once for the class. The test then drives shareWith, payWith and
 * loginWith through the bridge. Email and text-message shares are read back from the chooser
 * intent that was started. WeChat requests are taken from WXAPIFactory.takeSent, and AliPay orders
 * from PayTask.takeOrder, where the signature is checked with the public key. WeChat counts as
 * installed only after installWeChat. Its pay and sign-in answers reach the page when a test
 * builds WXPayEntryActivity or WXEntryActivity with the matching extras.
 */
package cn.fensadex.jzgds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.util.Base64;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;

import org.junit.Test;
import org.robolectric.Robolectric;

import com.alipay.sdk.app.PayTask;
import com.tencent.mm.opensdk.constants.Build;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMusicObject;
import com.tencent.mm.opensdk.modelmsg.WXTextObject;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import cn.fensadex.common.CommonTool;
import cn.fensadex.jzgds.wxapi.WXEntryActivity;
import cn.fensadex.jzgds.wxapi.WXPayEntryActivity;

/** The page's shareWith, payWith and loginWith through the plug-ins, with all their keys set. */
public class SharePayLoginTest extends AppTestCase
{
	/**
	 * The private half is stored base64 as AliPay.rsakey, and the public half verifies the order's
	 * sign in aliPaySignsTheOrderAndAnswersWhetherPaid.
	 */
	private static final KeyPair KEYS;
	static {
		try {
			KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
			generator.initialize(1024);
			KEYS = generator.generateKeyPair();
		} catch (Exception e) {
			// A static initializer cannot throw the checked exceptions from getInstance, so they
			// are wrapped.
			throw new RuntimeException(e);
		}
	}

	@Override
	protected void beforeStart()
	{
		// Unlike PluginKeysTest, this adds AliPay.rsakey, WechatPay.partnerid and appids for
		// WechatSession and WechatTimeline.
		CommonTool.getSharedPreferences().edit()
			.putString("AliPay.partner", "P1").putString("AliPay.seller", "S1")
			.putString("AliPay.rsakey", Base64.encodeToString(KEYS.getPrivate().getEncoded(), Base64.NO_WRAP))
			.putString("WechatSession.appid", "wx1").putString("WechatTimeline.appid", "wx1")
			.putString("WechatPay.appid", "wx1").putString("WechatPay.partnerid", "M1").commit();
	}

	private void installWeChat()
	{
		PackageInfo info = new PackageInfo();
		info.packageName = "com.tencent.mm";
		// PAY_SUPPORTED_SDK_INT (0x22000001) is above TIMELINE_SUPPORTED_SDK_INT (0x21020001), so
		// this version meets both levels.
		info.versionCode = Build.PAY_SUPPORTED_SDK_INT;
		shadowOf(activity.getPackageManager()).installPackage(info);
	}

	/** The intent that the last share handed to the chooser titled `title`. */
	private Intent chosen(int title)
	{
		// getNextStartedActivity removes the intent it returns, so each call sees the next share's
		// chooser.
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		assertEquals(activity.getString(title), chooser.getStringExtra(Intent.EXTRA_TITLE));
		return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
	}

	private String call(String request) throws Exception
	{
		bridge(main, request);
		return lastLoaded(main);
	}

	private static String json(String json) throws Exception
	{
		// URL-encoding keeps braces, quotes and slashes inside one segment of the bridge request;
		// for example, Pictures/cat.png is sent as Pictures%2Fcat.png.
		return URLEncoder.encode(json, "utf-8");
	}

	@Test
	public void sharesByEmailAndByTextMessage() throws Exception
	{
		bridge(main, "app/11/shareWith/SendEmail/hello");
		Intent mail = chosen(R.string.str_sendemail);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals("message/rfc822", mail.getType());
		assertEquals("hello", mail.getStringExtra(Intent.EXTRA_TEXT));

		bridge(main, "app/11/shareWith/SendMessage/hello");
		Intent sms = chosen(R.string.str_sendmessage);
		assertEquals(Intent.ACTION_SENDTO, sms.getAction());
		// The SMS intent carries no number, only the smsto: scheme, and the text goes in sms_body.
		assertEquals("smsto:", sms.getDataString());
		assertEquals("hello", sms.getStringExtra("sms_body"));
	}

	@Test
	public void sharesToWechatChatAndMoments() throws Exception
	{
		installWeChat();
		bridge(main, "app/11/shareWith/WechatSession/hello");
		SendMessageToWX.Req chat = (SendMessageToWX.Req) WXAPIFactory.takeSent();
		assertEquals(SendMessageToWX.Req.WXSceneSession, chat.scene);
		assertEquals("hello", ((WXTextObject) chat.message.mediaObject).text);

		// An object with title, text and url becomes a webpage message: the title stays the title
		// and the text becomes the description.
		bridge(main, "app/11/shareWith/WechatTimeline/" + json("{title:'T',text:'hi',url:'http://x.org/a'}"));
		SendMessageToWX.Req moments = (SendMessageToWX.Req) WXAPIFactory.takeSent();
		assertEquals(SendMessageToWX.Req.WXSceneTimeline, moments.scene);
		assertEquals("T", moments.message.title);
		assertEquals("hi", moments.message.description);
		assertEquals("http://x.org/a", ((WXWebpageObject) moments.message.mediaObject).webpageUrl);
	}

	@Test
	public void aliPaySignsTheOrderAndAnswersWhetherPaid() throws Exception
	{
		String order = json("{amount:1.5,orderId:'N7',subject:'Tea'}");
		bridge(main, "app/12/payWith/AliPay/" + order);
		// PayTask answers 6001 unless answerPaid was called, so the first payment answers false.
		// await is needed because the answer comes from the pay thread.
		assertEquals("javascript:app._result(12,false)", await("_result(12,"));
		String sent = PayTask.takeOrder();
		// The order is key="value" pairs joined by &, with sign last; the signed text is
		// everything before &sign=".
		int sign = sent.indexOf("&sign=\"");
		String signed = sent.substring(0, sign);
		assertTrue(signed, signed.startsWith("partner=\"P1\"&seller_id=\"S1\"&out_trade_no=\"N7\"&subject=\"Tea\""));
		// An amount of 1.5 is written with two decimals as 1.50.
		assertTrue(signed.contains("&total_fee=\"1.50\""));
		// sign + 7 skips the seven characters of &sign=" and reads up to the closing quote.
		String value = sent.substring(sign + 7, sent.indexOf('"', sign + 7));
		Signature verifier = Signature.getInstance("SHA1WithRSA");
		verifier.initVerify(KEYS.getPublic());
		verifier.update(signed.getBytes("UTF-8"));
		// The value is URL-encoded base64; it is verified as SHA1WithRSA over the UTF-8 bytes of
		// the signed text.
		assertTrue(verifier.verify(Base64.decode(URLDecoder.decode(value, "UTF-8"), Base64.NO_WRAP)));

		// PayTask.pay clears this flag, so only the next payment answers paid.
		PayTask.answerPaid();
		bridge(main, "app/13/payWith/AliPay/" + order);
		assertEquals("javascript:app._result(13,true)", await("_result(13,"));
	}

	/** Waits a bounded time for the pay thread's answer to reach the page. */
	private String await(String part) throws Exception
	{
		// It tries up to 500 times, 10 ms apart (about 5 s). String.valueOf guards against a null
		// last load, and on timeout the last script is returned anyway, so the assertion shows
		// what arrived.
		for (int i = 0; i < 500 && !String.valueOf(lastLoaded(main)).contains(part); i++)
			Thread.sleep(10);
		return lastLoaded(main);
	}

	@Test
	public void wechatPayRequestIsSentAndItsAnswerReachesThePage() throws Exception
	{
		installWeChat();
		bridge(main, "app/14/payWith/WechatPay/" + json("{amount:2,prepayId:'PP9',nonceStr:'n',timeStamp:'1',sign:'s'}"));
		PayReq req = (PayReq) WXAPIFactory.takeSent();
		assertEquals("PP9", req.prepayId);
		assertEquals("M1", req.partnerId);
		// partnerId comes from the WechatPay.partnerid preference, and packageValue is always
		// Sign=WXPay.
		assertEquals("Sign=WXPay", req.packageValue);

		// Building the pay entry activity with type "pay" delivers WeChat's answer, which reaches
		// request 14 as true.
		Robolectric.buildActivity(WXPayEntryActivity.class, new Intent().putExtra("type", "pay")).setup();
		assertEquals("javascript:app._result(14,true)", lastLoaded(main));
	}

	@Test
	public void wechatSignInCodeReachesThePage() throws Exception
	{
		installWeChat();
		// Once WeChat is installed, WechatSession is listed, where PluginKeysTest's missing keys
		// give an empty list.
		assertEquals("[\"WechatSession\"]", bridge(main, "app/0/allLoginWith"));
		bridge(main, "app/15/loginWith/WechatSession");
		assertEquals("snsapi_userinfo", ((SendAuth.Req) WXAPIFactory.takeSent()).scope);

		// The code extra is passed to the page unchanged as request 15's string result.
		Robolectric.buildActivity(WXEntryActivity.class, new Intent().putExtra("type", "auth").putExtra("code", "C0DE")).setup();
		assertEquals("javascript:app._result(15,\"C0DE\")", lastLoaded(main));
	}

	@Test
	public void ordersAndWechatAreCheckedBeforePaying() throws Exception
	{
		// Each check answers with its own quoted error string: an AliPay amount of 0, a WechatPay
		// order without amount, and one without prepayId.
		String amount = activity.getString(R.string.err_alipay_amount);
		assertEquals("javascript:app._result(16," + CommonTool.quote(amount) + ")",
				call("app/16/payWith/AliPay/" + json("{amount:0}")));
		assertEquals("javascript:app._result(17," + CommonTool.quote(activity.getString(R.string.err_wechat_amount)) + ")",
				call("app/17/payWith/WechatPay/" + json("{prepayId:'PP9'}")));
		assertEquals("javascript:app._result(18," + CommonTool.quote(activity.getString(R.string.err_wechat_prepayId)) + ")",
				call("app/18/payWith/WechatPay/" + json("{amount:2}")));

		// A complete WeChat order, a WeChat login and a WeChat share all fail the same way while
		// WeChat is not installed; the share sends no request at all.
		String install = CommonTool.quote(activity.getString(R.string.err_wechat_install));
		assertEquals("javascript:app._result(19," + install + ")",
				call("app/19/payWith/WechatPay/" + json("{amount:2,prepayId:'PP9'}")));
		assertEquals("javascript:app._result(20," + install + ")", call("app/20/loginWith/WechatSession"));
		bridge(main, "app/21/shareWith/WechatSession/hello");
		assertEquals(null, WXAPIFactory.takeSent());
	}

	@Test
	public void shareWithFallsBackOnTitleImageNameAndMusic() throws Exception
	{
		// With only a title, the title is used as the email text.
		bridge(main, "app/11/shareWith/SendEmail/" + json("{title:'Only a title'}"));
		assertEquals("Only a title", chosen(R.string.str_sendemail).getStringExtra(Intent.EXTRA_TEXT));

		// A plain path answers the file name as the text and attaches the file under Pictures as
		// EXTRA_STREAM.
		bridge(main, "app/11/shareWith/SendEmail/" + json("Pictures/cat.png"));
		Intent mail = chosen(R.string.str_sendemail);
		assertEquals("cat.png", mail.getStringExtra(Intent.EXTRA_TEXT));
		assertTrue(mail.<Uri>getParcelableExtra(Intent.EXTRA_STREAM).getPath().endsWith("/Pictures/cat.png"));

		installWeChat();
		// A url ending in .mp3 becomes a music message, and its missing title becomes an empty
		// string rather than null.
		bridge(main, "app/11/shareWith/WechatSession/" + json("{text:'song',url:'http://x.org/a.mp3'}"));
		SendMessageToWX.Req req = (SendMessageToWX.Req) WXAPIFactory.takeSent();
		assertEquals("http://x.org/a.mp3", ((WXMusicObject) req.message.mediaObject).musicUrl);
		assertEquals("", req.message.title);
	}
}
