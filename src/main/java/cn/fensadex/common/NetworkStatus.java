package cn.fensadex.common;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.Observable;

/** The current network, as the connectivity broadcasts report it; observers hear of each change. */
public class NetworkStatus extends Observable
{
	public static final int NONE = 0;
	public static final int WIFI = 1;
	public static final int MOBILE = 2;

	private static NetworkStatus _status = new NetworkStatus();

	public static NetworkStatus shared()
	{
		return _status;
	}

	public static boolean hasWiFi()
	{
		return _status.getStatus() == WIFI;
	}

	private int _type = NONE;

	public int getStatus()
	{
		return _type;
	}

	public void updateStatus(NetworkInfo info)
	{
		if (info == null || !info.isConnected())
			_type = NONE;
		else
			_type = (info.getType() == ConnectivityManager.TYPE_WIFI) ? WIFI : MOBILE;
		setChanged();
		notifyObservers(_type);
	}
}
