/*
 * Common base of the chat and Moments sharers. Each share builds a WeChat media object, wraps it
 * with message() and sends it through send(). send() first uses unsupported() to check that WeChat
 * is installed and supports the subclass's API level. Subclasses fix the scene and that level in
 * the constructor; WechatPay and WechatSession.login also call unsupported directly.
 */
package cn.fensadex.plugins;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import cn.fensadex.common.CommonTool;
import cn.fensadex.common.ISocialShare;

import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXMusicObject;
import com.tencent.mm.opensdk.modelmsg.WXTextObject;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

/** Shares to WeChat: WechatSession to a chat, WechatTimeline to Moments. An image URL goes as a link to it. */
abstract class WechatShare implements ISocialShare {
	/**
	 * Visible to subclasses, which send their own requests through it.
	 */
	protected final IWXAPI api;
	private final int scene;
	/**
	 * Lowest WeChat API level this sharer needs, compared with getWXAppSupportAPI; WechatSession
	 * passes 0.
	 */
	private final int sdk;

	WechatShare(String appid, int scene, int sdk) {
		api = WXAPIFactory.createWXAPI(CommonTool.appContext(), appid, false);
		api.registerApp(appid);
		this.scene = scene;
		this.sdk = sdk;
	}

	/** 0 when WeChat takes requests that need this API level, else the string resource id of the error. */
	static int unsupported(IWXAPI api, int sdk) {
		if (!api.isWXAppInstalled())
			return R.string.err_wechat_install;
		// Installation is checked first, so a missing app reports err_wechat_install rather than a
		// version error.
		return api.getWXAppSupportAPI() < sdk ? R.string.err_wechat_version : 0;
	}

	@Override
	public void shareText(Activity activity, String text) {
		WXTextObject object = new WXTextObject();
		object.text = text;
		// The text is both the text object's content and the message description.
		send(message(object, text, null, null));
	}

	@Override
	public void shareImage(Activity activity, String image, String text) {
		if (CommonTool.isUrl(image)) {
			// A remote image is sent as a web page link, with the text as title and description
			// and no thumbnail.
			shareWebpage(activity, text, text, null, image);
			return;
		}
		WXImageObject object = new WXImageObject();
		// A local name resolves through fileByName(image, true), and the same image also becomes
		// the thumbnail.
		object.imagePath = CommonTool.fileByName(image, true).getAbsolutePath();
		send(message(object, text, null, image));
	}

	@Override
	public void shareMusic(Activity activity, String text, String title, String image, String url) {
		WXMusicObject object = new WXMusicObject();
		object.musicUrl = url;
		send(message(object, text, title, image));
	}

	@Override
	public void shareWebpage(Activity activity, String text, String title, String image, String url) {
		WXWebpageObject object = new WXWebpageObject();
		object.webpageUrl = url;
		send(message(object, text, title, image));
	}

	private static WXMediaMessage message(WXMediaMessage.IMediaObject object, String text, String title, String image) {
		WXMediaMessage msg = new WXMediaMessage(object);
		msg.description = text;
		msg.title = title;
		// an app image becomes the message's thumbnail
		if (image != null && !CommonTool.isUrl(image)) {
			// A file that fails to decode leaves the message without a thumbnail; a decoded one is
			// scaled to 100x100 with filtering.
			Bitmap bitmap = BitmapFactory.decodeFile(CommonTool.fileByName(image, true).getAbsolutePath());
			if (bitmap != null)
				msg.setThumbImage(Bitmap.createScaledBitmap(bitmap, 100, 100, true));
		}
		return msg;
	}

	private void send(WXMediaMessage msg) {
		// On failure the error is logged and shown as a toast, nothing is sent, and no listener is
		// told.
		int error = unsupported(api, sdk);
		if (error != 0) {
			CommonTool.log(Log.ERROR, CommonTool.getString(error));
			CommonTool.showToast(error);
			return;
		}
		SendMessageToWX.Req req = new SendMessageToWX.Req();
		// The current time in milliseconds tags the request as its transaction.
		req.transaction = String.valueOf(System.currentTimeMillis());
		req.message = msg;
		// The scene chosen by the subclass picks a chat or Moments.
		req.scene = scene;
		api.sendReq(req);
	}
}
