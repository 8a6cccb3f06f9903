/*
 * Turns each share into a text-message intent and passes it to send, which adds the text as
 * sms_body and opens a chooser. Plain text and anything carrying a URL use ACTION_SENDTO with an
 * empty smsto: address, while a local image uses ACTION_SEND with the file attached.
 */
package cn.fensadex.common;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

/** Shares by text message through the apps that send it: an app image goes with the text, a URL goes in the text. */
public class SendMessage implements ISocialShare
{
	public void shareText(Activity activity, String text)
	{
		// An smsto: URI with no number leaves the recipient for the user to pick.
		send(activity, new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:")), text);
	}

	public void shareImage(Activity activity, String image, String text)
	{
		if (CommonTool.isUrl(image)) {
			shareText(activity, join(text, image));
			return;
		}
		Intent it = new Intent(Intent.ACTION_SEND);
		it.setType(CommonTool.mimeOf(image));
		it.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(CommonTool.fileByName(image, true)));
		// The text goes in EXTRA_TEXT for apps that read it, and again as sms_body in send.
		it.putExtra(Intent.EXTRA_TEXT, text);
		send(activity, it, text);
	}

	public void shareMusic(Activity activity, String text, String title, String image, String url)
	{
		shareWebpage(activity, text, title, image, url);
	}

	public void shareWebpage(Activity activity, String text, String title, String image, String url)
	{
		shareText(activity, join((text == null) ? title : text, url));
	}

	private static String join(String text, String url)
	{
		// Joins with a space; empty or null text leaves the URL alone.
		return (text == null || text.length() == 0) ? url : text + " " + url;
	}

	private void send(Activity activity, Intent it, String text)
	{
		it.putExtra("sms_body", text);
		activity.startActivity(Intent.createChooser(it, activity.getString(R.string.str_sendmessage)));
	}
}
