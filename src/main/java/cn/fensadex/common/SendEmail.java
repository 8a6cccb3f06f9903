/*
 * Builds one ACTION_SEND intent of type message/rfc822 for every kind of share and opens it in a
 * chooser. Text, page and music shares reduce to an optional subject plus a body, and an image
 * share adds an attachment stream.
 */
package cn.fensadex.common;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

/** Shares by e-mail through the apps that send it: an image goes as an attachment, a web page or music as its URL. */
public class SendEmail implements ISocialShare
{
	public void shareText(Activity activity, String text)
	{
		send(activity, null, text, null);
	}

	public void shareImage(Activity activity, String image, String text)
	{
		// A URL is passed on as parsed; any other name is turned into a file through
		// fileByName(image, true).
		send(activity, null, text, CommonTool.isUrl(image) ? Uri.parse(image) : Uri.fromFile(CommonTool.fileByName(image, true)));
	}

	public void shareMusic(Activity activity, String text, String title, String image, String url)
	{
		// Music goes the same way as a page: only its URL travels, and the image is not attached.
		shareWebpage(activity, text, title, image, url);
	}

	public void shareWebpage(Activity activity, String text, String title, String image, String url)
	{
		send(activity, title, (text == null || text.length() == 0) ? url : text + "\n" + url, null);
	}

	private void send(Activity activity, String subject, String text, Uri attachment)
	{
		Intent it = new Intent(Intent.ACTION_SEND);
		// The message/rfc822 type limits the chooser to apps that handle mail messages.
		it.setType("message/rfc822");
		if (subject != null && subject.length() > 0)
			it.putExtra(Intent.EXTRA_SUBJECT, subject);
		it.putExtra(Intent.EXTRA_TEXT, text);
		if (attachment != null)
			it.putExtra(Intent.EXTRA_STREAM, attachment);
		activity.startActivity(Intent.createChooser(it, activity.getString(R.string.str_sendemail)));
	}
}
