package cn.fensadex.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Log;
import android.webkit.MimeTypeMap;
import android.widget.DatePicker;
import android.widget.TimePicker;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Calendar;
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

	/** True for a web address, false for an app file's name or a file:// URL. */
	public static boolean isUrl(String name)
	{
		return name.indexOf("://") > 0 && !name.startsWith("file://");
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
	public static IAsyncResult findRequest(int requestCode)
	{
		return PluginManager.shared().getListener(requestCode);
	}

	/** A value's format as it came in: its digit runs take the letters in turn (e.g. 2024/1/05 is yyyy/M/dd); the plainest when there is none. */
	private static SimpleDateFormat formatOf(String value, String letters, String plainest)
	{
		StringBuilder sb = new StringBuilder(16);
		int field = 0;
		for (int i = 0; value != null && i < value.length() && field < letters.length(); i++) {
			char c = value.charAt(i);
			if (Character.isDigit(c)) {
				sb.append(letters.charAt(field));
				if (i + 1 == value.length() || !Character.isDigit(value.charAt(i + 1)))
					field++;
			} else if (c == '\'')
				sb.append("''");
			else if (Character.isLetter(c))
				sb.append('\'').append(c).append('\'');
			else
				sb.append(c);
		}
		return new SimpleDateFormat(field > 1 ? sb.toString() : plainest, Locale.US);
	}

	/** The current value parsed by its format, else now. */
	private static Calendar calendarOf(SimpleDateFormat format, String value)
	{
		Calendar calendar = Calendar.getInstance();
		try {
			calendar.setTime(format.parse(value));
		} catch (Exception e) {
		}
		return calendar;
	}

	/** Shows a picker dialog, titled when a title is given; cancel answers -1, "canceled". */
	private static void showPicker(final AlertDialog dialog, String title, final IAsyncResult callback)
	{
		if (!isEmpty(title))
			dialog.setTitle(title);
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface d) {
				callback.onResult(-1, "canceled");
			}
		});
		dialog.show();
	}

	/** A date dialog set to the current value (or now); the chosen date goes back in the current value's format. */
	public static void pickDate(final String current, final String title, final IAsyncResult callback)
	{
		_context.runOnUiThread(new Runnable() {
			public void run() {
				final SimpleDateFormat format = formatOf(current, "yMdHms", "yyyy-MM-dd");
				final Calendar calendar = calendarOf(format, current);
				showPicker(new DatePickerDialog(_context, new DatePickerDialog.OnDateSetListener() {
					public void onDateSet(DatePicker view, int year, int month, int day) {
						calendar.set(year, month, day);
						callback.onResult(0, format.format(calendar.getTime()));
					}
				}, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH)), title, callback);
			}
		});
	}

	/** A time dialog set to the current value (or now); the chosen time goes back in the current value's format. */
	public static void pickTime(final String current, final String title, final IAsyncResult callback)
	{
		_context.runOnUiThread(new Runnable() {
			public void run() {
				final SimpleDateFormat format = formatOf(current, "Hms", "HH:mm");
				final Calendar calendar = calendarOf(format, current);
				showPicker(new TimePickerDialog(_context, new TimePickerDialog.OnTimeSetListener() {
					public void onTimeSet(TimePicker view, int hour, int minute) {
						calendar.set(Calendar.HOUR_OF_DAY, hour);
						calendar.set(Calendar.MINUTE, minute);
						callback.onResult(0, format.format(calendar.getTime()));
					}
				}, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), true), title, callback);
			}
		});
	}

	/** Answers a request with the app path of the file chosen at its start, else with the path of the picked file's URI. */
	private static class RequestResult implements IAsyncResult
	{
		private final String _path;
		private final IAsyncResult _callback;

		RequestResult(File file, IAsyncResult callback)
		{
			_path = (file == null) ? null : Constant.APP_DIR_PICTURES + file.getName();
			_callback = callback;
		}

		public void onResult(int errcode, Object result)
		{
			if (errcode == 0)
				result = (_path != null) ? _path : getRealPath((Uri)result, null);
			_callback.onResult(errcode, result);
		}
	}

	/** Starts another app for a result; the activity's onActivityResult hands it to the callback stored under the request code. */
	private static void startRequest(Intent intent, int requestCode, IAsyncResult callback)
	{
		PluginManager.shared().addListener(requestCode, callback);
		_context.startActivityForResult(intent, requestCode);
	}

	/** The camera app writes the photo to a new file under Pictures/; its app path goes back. */
	public static void takeImage(String source, IAsyncResult callback)
	{
		File photo = getOutputMediaFile(false);
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photo));
		startRequest(intent, Constant.REQ_TAKE_IMAGE, new RequestResult(photo, callback));
	}

	/** The gallery: the picked image's path goes back. */
	public static void pickImage(String source, IAsyncResult callback)
	{
		Intent intent = new Intent(Intent.ACTION_PICK);
		intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
		startRequest(intent, Constant.REQ_PICK_IMAGE, new RequestResult(null, callback));
	}

	/** One clip: VideoFragment records it when the activity is a BaseActivity, else the camera app writes it under Pictures/. */
	public static void takeVideo(String source, IAsyncResult callback)
	{
		if (_context instanceof BaseActivity) {
			final VideoFragment fragment = new VideoFragment();
			fragment.setCallback(callback);
			_context.runOnUiThread(new Runnable() {
				public void run() {
					((BaseActivity)_context).showFragment(fragment, "video");
				}
			});
			return;
		}
		File clip = getOutputMediaFile(true);
		Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(clip));
		startRequest(intent, Constant.REQ_TAKE_VIDEO, new RequestResult(clip, callback));
	}
}
