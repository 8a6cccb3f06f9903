package cn.fensadex.common;

/** An object that pages reach through the bridge under its objectId. */
public interface IScriptable
{
	public String objectId();
	public String allMethods();
	/** Appended as it is to the object's script literal: empty, or starting with a comma. */
	public String allProperties();
	public void execute(String[] param, IAsyncResult callback);
}
