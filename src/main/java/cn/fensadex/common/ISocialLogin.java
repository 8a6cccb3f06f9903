package cn.fensadex.common;

import android.app.Activity;

public interface ISocialLogin
{
	public void login(Activity activity, IAsyncResult listener);
}
