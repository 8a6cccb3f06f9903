package cn.fensadex.common;

/** Methods that a plug-in adds to the app object under the names it is added with. */
public interface IPluggable
{
	public void execute(String[] param, IAsyncResult callback);
}
