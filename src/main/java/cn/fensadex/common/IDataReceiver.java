/*
 * Receives device data by type, and disconnect notices by device id.
 */
package cn.fensadex.common;

public interface IDataReceiver
{
	public void onReceive(int type, String data);
	public void onDisconnect(String devid);
}
