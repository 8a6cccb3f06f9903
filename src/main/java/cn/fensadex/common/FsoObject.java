package cn.fensadex.common;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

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

	/** A name that leads outside the app folder (`../`, another absolute path) answers false. */
	public void execute(String[] param, IAsyncResult callback)
	{
		Object o = "void";
		String func = param[0];
		int count = param.length - 1;
		File file = null;

		try {
			if (count > 0) {
				file = CommonTool.fileByName(param[1], false);
				if (!BrowserView.isInsideFolder(Constant.BASE_FOLDER, file)) {
					callback.onResult(0, false);
					return;
				}
			}
			if (func.equals("exists")) {
				if (count <= 0)
					param[0] = "exists(name)";
				else
					o = file.exists();
			} else if (func.equals("readText")) {
				if (count <= 0)
					param[0] = "readText(name)";
				else if (file.isFile())
					o = CommonTool.readStream(new FileInputStream(file), Constant.APP_CHARSET);
				else
					o = false;
			} else if (func.equals("writeText")) {
				if (count <= 1)
					param[0] = "writeText(name, text)";
				else
					o = CommonTool.copyFile(new ByteArrayInputStream(param[2].getBytes(Constant.APP_CHARSET)), file);
			} else if (func.equals("remove")) {
				if (count <= 0)
					param[0] = "remove(name)";
				else
					o = file.delete();
			} else {
				param[0] = func + " not found";
			}
		} catch (IOException e) {
			o = false;
		}
		callback.onResult(0, o);
	}
}
