package cn.fensadex.common;

/** The `fso` object: files under the app folder. */
public class FsoObject implements IScriptable
{
	private static FsoObject _fso = new FsoObject();

	public static FsoObject shared()
	{
		return _fso;
	}

	public String objectId()
	{
		return "fso";
	}

	public String allMethods()
	{
		return "exists readText writeText remove";
	}

	public String allProperties()
	{
		return "";
	}

	public void execute(String[] param, IAsyncResult callback)
	{
		callback.onResult(Constant.ERROR_IMPLEMENT, param[0] + " not found");
	}
}
