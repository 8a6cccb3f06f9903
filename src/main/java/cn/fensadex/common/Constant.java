/*
 * Holds app-wide settings and codes: mutable strings and the base folder that startup code fills
 * in, fixed folder names and the charset, request codes for Activity results, and the error codes
 * passed to IAsyncResult callbacks.
 */
package cn.fensadex.common;

import java.io.File;

public class Constant
{
	public static String APP_NAME;
	public static String APP_TITLE;
	public static String APP_ID;
	public static String USER_AGENT = "";
	public static String VERSION = "1.0";
	/**
	 * Root for files the page saves; BrowserView keeps saveImage output inside it.
	 */
	public static File BASE_FOLDER;

	public static final String APP_CHARSET = "utf-8";
	public static final String APP_TEMPLET = ".stm"; //应用模板
	public static final String APP_UPDATES = "Updates/";
	public static final String APP_DIR_CACHES = "Caches/";
	public static final String APP_DIR_PICTURES = "Pictures/";
	/**
	 * Not final, unlike the other folder names, so it can change from its Updates/ default;
	 * saveImage uses it as the folder for plain file names.
	 */
	public static String APP_DIR_UPDATES = APP_UPDATES;
	
	public static final int REQ_BUNDLE_EXTRAS = 1;  //BUNDLE传递参数的序号
	public static final int REQ_SELECT_FILE = 800;
	public static final int REQ_PICK_IMAGE = 801;  //从本地选择照片
	public static final int REQ_TAKE_IMAGE = 802;
	public static final int REQ_TAKE_PHOTO = 803;
	public static final int REQ_SCAN_QRCODE = 805;
	public static final int REQ_RECOGNIZE = 806;
	public static final int REQ_PICK_VIDEO = 807;
	public static final int REQ_TAKE_VIDEO = 808;
	public static final int REQ_BLUETOOTH_ENABLE = 810;
	
	/**
	 * Zero means success and every failure code is negative.
	 */
	public static final int ERROR_SUCCESS = 0;
	public static final int ERROR_FAILURE = -1;
	public static final int ERROR_CANCELED = -2;
	public static final int ERROR_NETWORK = -3;
	public static final int ERROR_REQUEST = -4;
	public static final int ERROR_CONTEXT = -5;
	public static final int ERROR_VERSION = -6;
	public static final int ERROR_NOTFOUND = -7;
	public static final int ERROR_TIMEOUT = -8;
	public static final int ERROR_EXCEPTION = -9;
	public static final int ERROR_IMPLEMENT = -10;
	
	//默认是有摄影头的
	public static boolean CAMERA = true;
}
