package cn.fensadex.common;

import android.app.Activity;

public class SendMessage implements ISocialShare
{
	public void shareText(Activity activity, String text)
	{
	}

	public void shareImage(Activity activity, String image, String text)
	{
	}

	public void shareMusic(Activity activity, String text, String title, String image, String url)
	{
	}

	public void shareWebpage(Activity activity, String text, String title, String image, String url)
	{
	}
}
