package cn.fensadex.common;

public interface IAsyncResult
{
	public void onResult(int errcode, Object result);
}
