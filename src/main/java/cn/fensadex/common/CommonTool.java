package cn.fensadex.common;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Log;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.util.Locale;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONObject;

/** The app's shared helpers: the current activity, preferences, files, strings and requests. */
public class CommonTool
{
	private static Activity _context;

	/** Called by each activity at start: it becomes the app context, and the Constant values are set from it. */
	public static void setAppContext(Activity activity)
	{
		_context = activity;
		Constant.APP_ID = activity.getPackageName();
		Constant.APP_NAME = Constant.APP_ID.substring(Constant.APP_ID.lastIndexOf('.') + 1);
		Constant.APP_TITLE = activity.getApplicationInfo().loadLabel(activity.getPackageManager()).toString();
		try {
			PackageInfo info = activity.getPackageManager().getPackageInfo(Constant.APP_ID, 0);
			if (info.versionName != null)
				Constant.VERSION = info.versionName;
		} catch (Exception e) {
		}
		Constant.BASE_FOLDER = activity.getFilesDir();
		Constant.USER_AGENT = System.getProperty("http.agent", "Android") + " " + Constant.APP_NAME + "/" + Constant.VERSION;
	}

	public static Activity appContext()
	{
		return _context;
	}

	public static Object getSystemService(String name)
	{
		return _context.getSystemService(name);
	}

	public static String getString(int resId)
	{
		return _context.getString(resId);
	}

	/** The app's one preferences store; storagePreferences is the same store. */
	public static SharedPreferences getSharedPreferences()
	{
		return _context.getSharedPreferences("config", Context.MODE_PRIVATE);
	}

	public static SharedPreferences storagePreferences()
	{
		return getSharedPreferences();
	}

	/** The `homeurl` preference, whose default AppObject writes when it starts. */
	public static String homepage()
	{
		AppObject.shared();
		return getSharedPreferences().getString("homeurl", getString(R.string.app_url));
	}

	/** A page's argument counts as empty when it is missing, "", "0", "false" or "null". */
	public static boolean isEmpty(String value)
	{
		return value == null || value.length() == 0 || value.equals("0") || value.equals("false") || value.equals("null");
	}

	public static void log(int level, String message)
	{
		Log.println(level, "jself", message == null ? "null" : message);
	}

	public static void showToast(final String text)
	{
		_context.runOnUiThread(new Runnable() {
			public void run() {
				Toast.makeText(_context, text, Toast.LENGTH_SHORT).show();
			}
		});
	}

	public static void showToast(int resId)
	{
		showToast(getString(resId));
	}

	public static int pixelByDP(int dp)
	{
		return (int)(dp * _context.getResources().getDisplayMetrics().density + 0.5f);
	}

	public static String md5(String text)
	{
		try {
			byte[] hash = MessageDigest.getInstance("MD5").digest(text.getBytes("utf-8"));
			StringBuilder sb = new StringBuilder(32);
			for (byte b : hash)
				sb.append(String.format(Locale.US, "%02x", b & 0xff));
			return sb.toString();
		} catch (Exception e) {
			return null;
		}
	}

	/** The text as a JavaScript string literal. */
	public static String quote(String text)
	{
		return JSONObject.quote(text);
	}

	public static String deviceId()
	{
		String id = Settings.Secure.getString(_context.getContentResolver(), Settings.Secure.ANDROID_ID);
		if (id == null || id.length() == 0) {
			SharedPreferences config = getSharedPreferences();
			id = config.getString("deviceid", null);
			if (id == null) {
				id = UUID.randomUUID().toString();
				config.edit().putString("deviceid", id).commit();
			}
		}
		return id;
	}

	public static InputStream openAssets(String name) throws IOException
	{
		return _context.getAssets().open(name);
	}

	/** A file of the app folder by its name there; a file:// URL of that folder is taken by its path. */
	public static File fileByName(String name, boolean inAppFolder)
	{
		if (name.startsWith("file://"))
			name = name.substring(7);
		String base = Constant.BASE_FOLDER.getAbsolutePath() + "/";
		if (name.startsWith(base))
			name = name.substring(base.length());
		if (!inAppFolder && name.startsWith("/"))
			return new File(name);
		return new File(Constant.BASE_FOLDER, name);
	}

	public static File cachePathOfURL(String url)
	{
		return new File(Constant.BASE_FOLDER, Constant.APP_DIR_CACHES + md5(url));
	}

	public static String mimeOf(String name)
	{
		String ext = MimeTypeMap.getFileExtensionFromUrl(name.toLowerCase(Locale.US));
		String mime = (ext == null) ? null : MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
		return (mime == null) ? "application/octet-stream" : mime;
	}

	/** Reads the stream to its end and closes it. */
	public static String readStream(InputStream is, String charset) throws IOException
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			copyStream(is, out);
		} finally {
			is.close();
		}
		return out.toString(charset);
	}

	private static void copyStream(InputStream is, OutputStream out) throws IOException
	{
		byte[] buffer = new byte[8192];
		int length;
		while ((length = is.read(buffer)) != -1)
			out.write(buffer, 0, length);
	}

	/** Copies the stream into the file and closes the stream; false when that failed. */
	public static boolean copyFile(InputStream is, File file)
	{
		try {
			File parent = file.getParentFile();
			if (parent != null && !parent.exists())
				parent.mkdirs();
			FileOutputStream out = new FileOutputStream(file);
			try {
				copyStream(is, out);
			} finally {
				out.close();
				is.close();
			}
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}

	/** Unpacks the zip into the folder; false when it is no zip or an entry leads outside the folder. */
	public static boolean unzip(File zip, File folder)
	{
		int entries = 0;
		try {
			ZipInputStream in = new ZipInputStream(new FileInputStream(zip));
			try {
				String root = folder.getCanonicalPath() + File.separator;
				ZipEntry entry;
				while ((entry = in.getNextEntry()) != null) {
					File file = new File(folder, entry.getName());
					if (!file.getCanonicalPath().startsWith(root))
						return false;
					entries++;
					if (entry.isDirectory()) {
						file.mkdirs();
						continue;
					}
					file.getParentFile().mkdirs();
					FileOutputStream out = new FileOutputStream(file);
					try {
						copyStream(in, out);
					} finally {
						out.close();
					}
				}
			} finally {
				in.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
		return entries > 0;
	}

	/** The file path of a content or file URI; the URI's own path when the provider has none. */
	public static String getRealPath(Uri uri, String selection)
	{
		String path = null;
		if ("content".equals(uri.getScheme())) {
			try {
				Cursor cursor = _context.getContentResolver().query(uri,
						new String[] { MediaStore.MediaColumns.DATA }, selection, null, null);
				if (cursor != null) {
					if (cursor.moveToFirst())
						path = cursor.getString(0);
					cursor.close();
				}
			} catch (Exception e) {
			}
		}
		return (path != null) ? path : uri.getPath();
	}

	/** A new file under Pictures/ of the app folder for a photo, or a video when video is true. */
	public static File getOutputMediaFile(boolean video)
	{
		File folder = new File(Constant.BASE_FOLDER, Constant.APP_DIR_PICTURES);
		if (!folder.exists())
			folder.mkdirs();
		String name = "" + System.currentTimeMillis() + (video ? ".mp4" : ".jpg");
		return new File(folder, name);
	}

	/** Takes back the callback stored under a request code: once. */
	public static IAsyncResult findReuqest(int requestCode)
	{
		return PluginManager.shared().getListener(requestCode);
	}

	// The pickers and the camera: finished by the issue on windows and pickers.
	public static void pickDate(String current, String title, IAsyncResult callback)
	{
		callback.onResult(Constant.ERROR_IMPLEMENT, false);
	}

	public static void pickTime(String current, String title, IAsyncResult callback)
	{
		callback.onResult(Constant.ERROR_IMPLEMENT, false);
	}

	public static void takeImage(String source, IAsyncResult callback)
	{
		callback.onResult(Constant.ERROR_IMPLEMENT, false);
	}

	public static void pickImage(String source, IAsyncResult callback)
	{
		callback.onResult(Constant.ERROR_IMPLEMENT, false);
	}

	public static void takeVideo(String source, IAsyncResult callback)
	{
		callback.onResult(Constant.ERROR_IMPLEMENT, false);
	}
}
