/*
 * A single shared object answers script calls by name, keeps app settings in shared preferences,
 * fetches URLs, plays audio and applies downloaded updates. execute dispatches on param[0] and
 * treats the remaining entries as arguments. Calls that finish at once report through the callback
 * at the end of execute. Calls that open another activity report nothing. Calls that play audio,
 * fetch, pick media or run plugins hand the callback on and return early. HttpRequestTask does the
 * network work on its own thread. The AutoUpdater listener checks, unpacks and applies update
 * packages, and update() starts an update check when the network status changes.
 */
package cn.fensadex.common;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.AssetFileDescriptor;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.Iterator;
import java.util.Locale;
import java.util.Observable;
import java.util.Observer;

import org.json.JSONObject;

/**
 * Serves three roles at once: it is the script object, the listener for the end of audio playback,
 * and the observer of network status changes. The player fields are shared by playAudio,
 * stopVoice, onCompletion and the activity lifecycle hooks.
 */
public class AppObject implements MediaPlayer.OnCompletionListener, IScriptable, Observer
{
    /**
     * Created eagerly when the class loads. The constructor reads preferences, queries the window
     * manager, creates folders and registers with NetworkStatus, so CommonTool's context must be
     * usable before shared() is first called.
     */
    private static AppObject _app = new AppObject();

    public static AppObject shared() {
        return _app;
    }

    public String objectId() {
        return "app";
    }

    /**
     * Returns method names separated by spaces. The plugin list is appended straight after
     * "stopVoice", so its text must begin with its own separator or the names run together.
     */
    public String allMethods() {
        return "networkType update md5 base64 showDownload removeDownload isDownloading" +
                " showSetting fetchUrl playAudio playVideo showStatus setValue getValue intValue" +
                " setStatusColor setToolbarColor setTitleColor cleanCache setOrientation openBrowser" +
                " makeCall allPlugins allLoginWith allShareWith allPayWith" +
                " canLoginWith canShareWith canPayWith loginWith shareWith payWith" +
                " shareAuto sendSms sendMail openSetting showToast takePhoto takeImage pickImage" +
                " takeVideo pickDate pickTime stopVoice" + PluginManager.shared().allPluggable();
    }

    /**
     * Builds a fragment that starts with a comma so it can be appended to another object literal.
     * String values sit between single quotes and are inserted as they are. lastime and osInfo go
     * in raw as a number and a JSON object, for example ",name:'..',lastime:12345,osInfo:{...}".
     */
    public String allProperties()
    {
        StringBuilder sb = new StringBuilder(64);
        sb.append(",name:'").append(Constant.APP_NAME);
        sb.append("',title:'").append(Constant.APP_TITLE);
        sb.append("',appid:'").append(Constant.APP_ID);
        sb.append("',userid:'").append(userid);
        sb.append("',fileUrl:'").append(fileURL);
        sb.append("',baseUrl:'").append(baseURL);
        sb.append("',url:'").append(onlineURL);
        sb.append("',version:'").append(Constant.VERSION);
        sb.append("',lastime:").append(lastime);
        sb.append(",osInfo:").append(osInfo);
        return sb.toString();
    }

    /**
     * A missing key reads as 0. The value is written back only when add is non-zero. For example,
     * with 5 stored, add 3 commits and returns 8, while add 0 returns 5 and writes nothing. The
     * sum wraps on int overflow.
     */
    public int intValue(String key, int add)
    {
        SharedPreferences config = CommonTool.storagePreferences();
        int result = config.getInt(key, 0);
        if (add != 0) {
            result += add;
            config.edit().putInt(key, result).commit();
        }
        return result;
    }

    public String getValue(String key, String defval)
    {
        SharedPreferences config = CommonTool.storagePreferences();
        // With a null defval, an absent key yields null.
        return config.getString(key, defval);
    }

    public void setValue(String key, String value)
    {
        SharedPreferences config = CommonTool.storagePreferences();
        // commit writes synchronously, so the value is on disk before the method returns.
        config.edit().putString(key, value).commit();
    }

    public void setValue(String key, float value)
    {
        SharedPreferences config = CommonTool.storagePreferences();
        config.edit().putFloat(key, value).commit();
    }

    public void setValue(String key, boolean value)
    {
        SharedPreferences config = CommonTool.storagePreferences();
        config.edit().putBoolean(key, value).commit();
    }

    public int networkType()
    {
        return NetworkStatus.shared().getStatus();
    }

    /**
     * File URLs under /data or /sys are refused at once with code -1 on the calling thread. Any
     * other URL is fetched on a new thread, so the callback then runs on that background thread.
     */
    public void fetchUrl(String url, String post, String files, IAsyncResult callback)
    {
        if (url.startsWith("file:///data") || url.startsWith("file:///sys")) {
            callback.onResult(-1, false);
            return;
        }

        HttpRequestTask task = new HttpRequestTask(url, post, callback);
        task.setFiles(files);
        new Thread(task).start();
    }

    /**
     * The argument count is param.length minus one. When arguments are missing, a branch
     * overwrites param[0] with a usage text and leaves the result at "void". A branch that sets
     * the intent launches an activity and gives no callback on success. Branches that return early
     * leave the callback to the code they call.
     */
    public void execute(String[] param, IAsyncResult callback)
    {
        Object o = "void";
        Intent it = null;
        String func = param[0];
        int count = param.length - 1;
        int request = 0;

        if (func.equals("showStatus")) {
            if (count <= 0) {
                param[0] = "showStatus(boolean)";
            } else {
                // Shows the status bar when the argument passes CommonTool.isEmpty as non-empty,
                // and hides it otherwise. The window flags are changed inside runOnUiThread
                // because window changes must run on the UI thread.
                boolean isShow = CommonTool.isEmpty(param[1]) == false;
                o = isShow;
                final boolean show = isShow;
                CommonTool.appContext().runOnUiThread(new Runnable() {
                    public void run() {
                        if (show) {
                            CommonTool.appContext().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                        } else {
                            CommonTool.appContext().getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                        }
                    }
                });
            }
        } else if (func.equals("networkType")) {
            o = networkType();
        } else if (func.equals("update")) {
            // Needs both name and title. A third, non-empty argument turns on repeat. The result
            // of the update check arrives later through the AutoUpdater listener.
            if (count <= 1) {
                param[0] = "update(name, title, repeat=false)";
            } else {
                boolean repeat = false;
                if (count > 2) repeat = CommonTool.isEmpty(param[3]) == false;
                DownloadManager.shared().checkUpdate(param[1], param[2], repeat, AutoUpdater);
            }
        } else if (func.equals("md5")) {
            if (count <= 0) {
                param[0] = "md5(string)";
            } else {
                o = CommonTool.md5(param[1]);
            }
        } else if (func.equals("base64")) {
            if (count <= 0) {
                param[0] = "base64(string)";
            } else {
                try {
                    // The text is encoded as UTF-8 and then as Base64 without line breaks. For
                    // example, "ab" becomes "YWI=".
                    byte[] bytes = param[1].getBytes("utf-8");
                    o = Base64.encodeToString(bytes, Base64.NO_WRAP);
                } catch (Exception e) {
                    o = false;
                }
            }
        } else if (func.equals("playAudio")) {
            if (count <= 0) {
                param[0] = "playAudio(url, loop=false)";
            } else {
                // Looping is on only when a non-empty second argument is given. No result is sent
                // here: playAudio reports a failure itself, and a success is reported when
                // playback completes.
                playAudio(callback, param[1], count > 1 && CommonTool.isEmpty(param[2]) == false);
                return;
            }
        } else if (func.equals("playVideo")) {
            if (count <= 0) {
                param[0] = "playVideo(url)";
            } else if (param[1].indexOf("://") > 0) {
                it = new Intent(Intent.ACTION_VIEW);
                it.setDataAndType(Uri.parse(param[1]), "video/*");
            } else {
                File video = CommonTool.fileByName(param[1], true);
                if (video.isFile()) {
                    it = new Intent(Intent.ACTION_VIEW);
                    it.setDataAndType(Uri.fromFile(video), "video/*");
                } else {
                    o = "false";
                }
            }
        } else if (func.equals("setValue")) {
            if (count <= 1) {
                param[0] = "setValue(name, value)";
            } else {
                setValue(param[1], param[2]);
                o = true;
            }
        } else if (func.equals("getValue")) {
            if (count <= 0) {
                param[0] = "getValue(name, defval=null)";
            } else {
                o = getValue(param[1], (count > 1) ? param[2] : null);
                // An absent key with no default is turned into the text "null" so that the
                // callback still receives a value.
                if (o == null) o = "null";
            }
        } else if (func.equals("intValue")) {
            if (count <= 0) {
                param[0] = "intValue(name, add=0)";
            } else {
                try {
                    // A non-numeric add argument makes parseInt throw, and the call then answers
                    // false instead of changing the stored count.
                    int add = (count > 1) ? Integer.parseInt(param[2]) : 0;
                    o = intValue(param[1], add);
                } catch (Exception e) {
                    o = false;
                }
            }
        } else if (func.equals("setStatusColor")) {
            if (count <= 0) {
                param[0] = "setStatusColor(color)";
            } else {
                // A colour that Color.parseColor rejects falls back to black. If the current
                // activity is not a BaseActivity, nothing changes and the result stays "void". The
                // same pattern is repeated for the toolbar and title colours.
                int color = Color.BLACK;
                try { color = Color.parseColor(param[1]); }
                catch (Exception e) { }
                Activity activity = CommonTool.appContext();
                if (activity instanceof BaseActivity) {
                    ((BaseActivity)activity).setStatusColor(color);
                }
            }
        } else if (func.equals("setToolbarColor")) {
            if (count <= 0) {
                param[0] = "setToolbarColor(color)";
            } else {
                int color = Color.BLACK;
                try { color = Color.parseColor(param[1]); }
                catch (Exception e) { }
                Activity activity = CommonTool.appContext();
                if (activity instanceof BaseActivity) {
                    ((BaseActivity)activity).setToolbarColor(color);
                }
            }
        } else if (func.equals("setTitleColor")) {
            if (count <= 0) {
                param[0] = "setTitleColor(color)";
            } else {
                int color = Color.BLACK;
                try { color = Color.parseColor(param[1]); }
                catch (Exception e) { }
                Activity activity = CommonTool.appContext();
                if (activity instanceof BaseActivity) {
                    ((BaseActivity)activity).setTitleColor(color);
                }
            }
        } else if (func.equals("setOrientation")) {
            if (count <= 0) {
                param[0] = "setOrientation(orient)";
            } else {
                // The name is compared case-insensitively, so "Portrait" also matches. Any text
                // other than portrait or landscape selects sensor-driven rotation.
                param[1] = param[1].toLowerCase(Locale.US);
                if (param[1].equals("portrait")) {
                    request = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                } else if (param[1].equals("landscape")) {
                    request = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                } else {
                    request = ActivityInfo.SCREEN_ORIENTATION_SENSOR;
                }
                CommonTool.appContext().setRequestedOrientation(request);
                o = true;
            }
        } else if (func.equals("openBrowser")) {
            if (count <= 0) {
                param[0] = "openBrowser(url)";
            } else {
                Uri uri = Uri.parse(param[1]);
                it = new Intent(Intent.ACTION_VIEW, uri);
            }
        } else if (func.equals("makeCall")) {
            if (count <= 0) {
                param[0] = "makeCall(tel)";
            } else {
                Uri uri = Uri.parse("tel:" + param[1]);
                // ACTION_DIAL only opens the dialler with the number filled in. The user still has
                // to start the call.
                it = new Intent(Intent.ACTION_DIAL, uri);
            }
        } else if (func.equals("allPlugins")) {
            o = PluginManager.shared().allPlugins();
        } else if (func.equals("allLoginWith")) {
            o = PluginManager.shared().allLoginWith();
        } else if (func.equals("allShareWith")) {
            o = PluginManager.shared().allShareWith();
        } else if (func.equals("allPayWith")) {
            o = PluginManager.shared().allPayWith();
        } else if (func.equals("canLoginWith")) {
            if (count <= 0) {
                param[0] = "loginWith(callback, type)";
            } else {
                o = PluginManager.shared().canLoginWith(param[1]);
            }
        } else if (func.equals("canShareWith")) {
            if (count <= 0) {
                param[0] = "loginWith(callback, type)";
            } else {
                o = PluginManager.shared().canShareWith(param[1]);
            }
        } else if (func.equals("canPayWith")) {
            if (count <= 0) {
                param[0] = "loginWith(callback, type)";
            } else {
                o = PluginManager.shared().canPayWith(param[1]);
            }
        } else if (func.equals("loginWith")) {
            if (count <= 0) {
                param[0] = "loginWith(callback, type)";
            } else {
                PluginManager.shared().loginWith(param[1], callback);
                return;
            }
        } else if (func.equals("payWith")) {
            if (count <= 1) {
                param[0] = "payWith(callback, type, order)";
            } else {
                PluginManager.shared().payWith(param[1], param[2], callback);
                return;
            }
        } else if (func.equals("shareWith")) {
            if (count <= 1) {
                param[0] = "shareWith(callback, type, json)";
            } else {
                // The literal text "null" coming from script is turned into a Java null before it
                // is passed to the plugin manager.
                if ("null".equals(param[1])) param[1] = null;
                PluginManager.shared().shareWith(param[1], param[2], callback);
                return;
            }
        } else if (func.equals("shareAuto")) {
            if (count <= 0) {
                param[0] = "shareAuto(text)";
            } else {
                it = new Intent(Intent.ACTION_SEND);
                it.putExtra(Intent.EXTRA_TEXT, param[1]);
                it.setType("text/plain");
                String sendto = CommonTool.getString(R.string.sendto);
                // The chooser is started here, and the intent is then cleared so that the common
                // launch block further down does not start the plain intent a second time.
                CommonTool.appContext().startActivity(Intent.createChooser(it, sendto));
                o = true;
                it = null;
            }
        } else if (func.equals("sendSms")) {
            if (count <= 0) {
                param[0] = "sendSms(to, body=null)";
            } else {
                String body = (count > 1) ? param[2] : null;
                // Commas between recipients are turned into semicolons for the smsto URI, so
                // "123,456" becomes "smsto:123;456". A comma at position 0 fails the > 0 test and
                // is left as it is.
                if (param[1].indexOf(',') > 0) param[1] = param[1].replace(',', ';');
                Uri uri = Uri.parse("smsto:" + param[1]);
                it = new Intent(Intent.ACTION_SENDTO, uri);
                if (body != null && body.length() > 0) {
                    it.putExtra("sms_body", body);
                }
            }
        } else if (func.equals("sendMail")) {
            if (count <= 0) {
                param[0] = "sendMail(to, subject=null, body=null)";
            } else {
                String subject = (count > 1) ? param[2] : null;
                String body = (count > 2) ? param[3] : null;
                if (param[1].indexOf(",") > 0) {
                    // SENDTO reaches mail apps only through a mailto: address; the list goes as an extra.
                    it = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
                    // Splitting on the comma does not trim the parts, so "a@x, b@y" keeps the
                    // leading space on the second address.
                    it.putExtra(Intent.EXTRA_EMAIL, param[1].split(","));
                } else {
                    Uri uri = Uri.parse("mailto:" + param[1]);
                    it = new Intent(Intent.ACTION_SENDTO, uri);
                }
                // The subject extra is added even when no subject was given, in which case its
                // value is null.
                it.putExtra(Intent.EXTRA_SUBJECT, subject);
                if (body != null && body.length() > 0) {
                    it.putExtra(Intent.EXTRA_TEXT, body);
                }
            }
        } else if (func.equals("openSetting") || func.equals("showSetting")) {
            // Takes no arguments and opens the system settings screen.
            it = new Intent(Settings.ACTION_SETTINGS);
        } else if (func.equals("showToast")) {
            if (count <= 0) {
                param[0] = "showToast(text)";
            } else {
                CommonTool.showToast(param[1]);
                o = true;
            }
        } else if (func.equals("removeDownload")) {
            if (count <= 0) {
                param[0] = "removeDownload(name)";
            } else {
                o = DownloadManager.shared().removeByName(param[1]);
            }
        } else if (func.equals("isDownloading")) {
            if (count <= 0) {
                param[0] = "isDownloading(name)";
            } else {
                o = DownloadManager.shared().isDownloading(param[1]);
            }
        } else if (func.equals("fetchUrl")) {
            if (count <= 0) {
                param[0] = "fetchUrl(url, post=null)";
            } else {
                // This repeats the path check in fetchUrl, but here a refused path is answered
                // synchronously with code 0 and false, whereas fetchUrl itself reports -1.
                if (param[1].startsWith("file:///data") || param[1].startsWith("file:///sys")) {
                    o = false;
                } else {
                    String post = (count > 1) ? param[2] : null;
                    String files = (count > 2) ? param[3] : null;
                    fetchUrl(param[1], post, files, callback);
                    return;
                }
            }
        } else if (func.equals("takeImage") || func.equals("takePhoto")) {
            // The source argument is optional and is passed on as null when it is absent.
            String source = (count > 0) ? param[1] : null;
            CommonTool.takeImage(source, callback);
            return;
        } else if (func.equals("pickImage")) {
            String source = (count > 0) ? param[1] : null;
            CommonTool.pickImage(source, callback);
            return;
        } else if (func.equals("pickDate")) {
            // Testing param.length > 1 is the same as testing count > 0.
            String current = (param.length > 1) ? param[1] : null;
            String title = (param.length > 2) ? param[2] : null;
            CommonTool.pickDate(current, title, callback);
            return;
        } else if (func.equals("pickTime")) {
            String current = (param.length > 1) ? param[1] : null;
            String title = (param.length > 2) ? param[2] : null;
            CommonTool.pickTime(current, title, callback);
            return;
        } else if (func.equals("cleanCache")) {
            // Only the direct entries of the cache folder are deleted. File.delete does not remove
            // a directory that still has contents.
            for (File f : new File(Constant.BASE_FOLDER, Constant.APP_DIR_CACHES).listFiles()) f.delete();
            o = true;
        } else if (func.equals("stopVoice")) {
            boolean realStop = false;
            // With a non-empty argument the player is stopped and reset. Without one, or with an
            // empty one, it is only paused.
            if (count > 0) realStop = CommonTool.isEmpty(param[1]) == false;
            o = stopVoice(realStop);
        } else if (func.equals("takeVideo")) {
            CommonTool.takeVideo(null, callback);
            return;
        } else {
            // Any name not handled above is looked up among the plugins. If no plugin claims it,
            // param[0] becomes "<name> not found" and the result stays "void".
            IPluggable plugin = PluginManager.shared().getPluggable(func);
            if (plugin != null) {
                plugin.execute(param, callback);
                return;
            } else {
                param[0] = func + " not found";
            }
        }

        if (it != null) {
            try {
                // In the branches shown, request is set only by setOrientation, which builds no
                // intent, so the intents here go through startActivity.
                if (request > 0) {
                    CommonTool.appContext().startActivityForResult(it, request);
                } else {
                    CommonTool.appContext().startActivity(it);
                }
                // A successful launch returns without calling the callback. If the launch throws,
                // for example because no app handles the intent, the result is false.
                return;
            } catch (Exception e) {
                e.printStackTrace();
                o = false;
            }
        }

        // A null result turns into false whenever param[0] is set. Otherwise the result is passed
        // through unchanged, including "void" and the usage texts left in param[0].
        callback.onResult(0, (param[0] != null && o == null) ? false : o);
    }

    /////////////////////////////////////////////////////////////////////////////
    private int lastime;
    /**
     * Filled from CommonTool.deviceId once, in the constructor.
     */
    private String userid;
    private String osInfo;
    /**
     * Always the app_url resource. It does not depend on the stored home URL.
     */
    private String onlineURL;
    /**
     * The directory part of the home URL, ending in a slash.
     */
    private String baseURL;
    /**
     * A file URL for the base folder, ending in a slash.
     */
    private String fileURL;
    public Runnable checkVersion = new Runnable() {
        @Override
        public void run() {
        }
    };

    /**
     * Seeded from the low 24 bits of the current time in milliseconds, that is the time masked
     * with 0xFFFFFF. Each form post increments it while holding the AppObject.class lock.
     */
    private static int _seqid = (int)(System.currentTimeMillis() & 0xFFFFFF);

    /**
     * For each package, DownloadManager calls willDownload first to check the response headers,
     * then didFinished with the downloaded file. _version and _updated carry values from those
     * checks and from the SQL script over to the point where didFinished saves them.
     */
    public DownloadManager.DownloadListener AutoUpdater = new DownloadManager.DownloadListener() {
        private int _version = 0;
        private int _updated = 0;

        // A missing script counts as success. A first line such as "-- version: 12.50000" yields
        // the eight characters after the 12-character prefix, "12.50000", which are parsed and cut
        // to the integer 12. A script shorter than 20 characters makes substring throw, and the
        // method returns false. The script file is deleted whether or not it ran.
        private boolean runSql(File file)
        {
            boolean succ = true;
            if (file.isFile()) {
                FileInputStream fileIn = null;
                try {
                    fileIn = new FileInputStream(file);
                    String sql = CommonTool.readStream(fileIn, "utf-8");
                    if (sql.startsWith("-- version: ")) {
                        String head = sql.substring(12, 20);
                        _version = (int)Float.parseFloat(head);
                    }
                    succ = DbiObject.shared().batchSQL(sql);
                } catch (Exception e) {
                    succ = false;
                    e.printStackTrace();
                } finally {
                    if (fileIn != null) try { fileIn.close(); } catch (Exception e) {}
                }
                file.delete();
            }
            return succ;
        }

        @Override
        public void didFinished(String name, File file, boolean error) {
            if (!error) {
                File baseDir = new File(Constant.BASE_FOLDER, Constant.APP_DIR_UPDATES);
                if (!CommonTool.unzip(file, baseDir) || !runSql(new File(baseDir, "update.sql"))) {
                    error = true;
                } else {
                    SharedPreferences.Editor editor = CommonTool.getSharedPreferences().edit();
                    if (_version > 0) editor.putInt("version", _version);
                    editor.putInt("lastime_" + name, _updated).commit();
                }
            }
            BrowserView webView = (BrowserView)PluginManager.shared().objectForKey("main");
            webView.runJscript("app_download('" + name + "', 'update', " + error + ")");
            file.delete();
        }

        // Returns null to accept the download and an error text to refuse it. The Last-Updated
        // value must be above 86400. If the Project-Name or Project-Update header is missing,
        // calling equals on null throws inside the try, and the initial "error: project" is
        // returned.
        public String willDownload(HttpURLConnection response, String name) {
            String result = "error: project";
            try {
                _updated = response.getHeaderFieldInt("Last-Updated", 0);
                if (_updated <= 86400) {
                    result = "error: last-updated";
                } else if (!response.getHeaderField("Project-Name").equals(Constant.APP_NAME)) {
                    result = "error: project-name";
                } else if (!response.getHeaderField("Project-Update").equals(name)) {
                    result = "error: project-update";
                } else {
                    result = null;
                }
            } catch (Exception e) { }
            return result;
        }
    };

    private AppObject()
    {
        String url;
        // When no home URL is stored, it is set to the bundled index.html if that asset opens, and
        // to the app_url resource otherwise. The chosen value is then saved.
        SharedPreferences config = CommonTool.getSharedPreferences();
        baseURL = config.getString("homeurl", "");
        SharedPreferences.Editor editor = config.edit();
        if (baseURL.length() < 1) {
            try {
                InputStream is = CommonTool.openAssets("index.html");
                is.close();
                url = "app://m/index.html";
            } catch (Exception e) {
                url = CommonTool.getString(R.string.app_url);
            }
            baseURL = url;
            editor.putString("homeurl", baseURL);
        }
        int pos = baseURL.lastIndexOf("/");
        if (pos < 7) {
            baseURL += "/";
        } else {
            baseURL = baseURL.substring(0, pos + 1);
        }
        // The launch time saved by the previous run is read before this run's time, in seconds, is
        // stored below. allProperties therefore reports the previous launch.
        lastime = config.getInt("lastime", 0);
        userid = CommonTool.deviceId();
        fileURL  = "file://" + Constant.BASE_FOLDER.getAbsolutePath() + "/";
        onlineURL = CommonTool.getString(R.string.app_url);
        editor.putInt("lastime", (int)(System.currentTimeMillis() / 1000L));
        /////////////////////////////////////////////////////////////////////////
        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager wm = (WindowManager)CommonTool.getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(metrics);
        // Formatted with Locale.US so that the numbers use ASCII digits, giving JSON that script
        // can read directly.
        osInfo = String.format(Locale.US, "{\"name\":\"%s\", \"version\":\"%s\""
                        + ", \"width\":%d, \"height\":%d}",
                "Android", Build.VERSION.RELEASE,
                metrics.widthPixels, metrics.heightPixels);
        /////////////////////////////////////////////////////////////////////////
        try {
            // mkdir creates a single level only, so each subfolder needs the base folder to exist
            // first.
            if (!Constant.BASE_FOLDER.exists()) Constant.BASE_FOLDER.mkdir();
            File child = new File(Constant.BASE_FOLDER, Constant.APP_DIR_CACHES);
            if (!child.exists()) child.mkdir();
            child = new File(Constant.BASE_FOLDER, Constant.APP_DIR_UPDATES);
            if (!child.exists()) child.mkdir();
            child = new File(Constant.BASE_FOLDER, Constant.APP_DIR_PICTURES);
            if (!child.exists()) child.mkdir();
        } catch (Exception e) {
            CommonTool.showToast(e.getMessage());
        }
        String currentVersion = config.getString("currentVersion", "");
        if (CommonTool.isEmpty(currentVersion) || currentVersion.equals(Constant.VERSION) == false) {
            editor.putString("currentVersion", Constant.VERSION);
        }
        // A single commit writes the home URL, the launch time and the current version together.
        editor.commit();
        DownloadManager.shared().loadFromConfig(CommonTool.appContext());
        // Registering as an observer makes every later network change call update(), which may
        // start an automatic update.
        NetworkStatus.shared().addObserver(this);
    }

    /**
     * Runs on its own thread and reports once to the listener. The result is the response text
     * with code 0, or the exception message with Constant.ERROR_EXCEPTION. _cacheTime is in
     * milliseconds and defaults to one day.
     */
    public static class HttpRequestTask implements Runnable {
        private long _cacheTime = 1 * 24 * 60 * 60 * 1000;  // 1 day
        public String _uri;
        public String _post;
        public String _files;
        public String _result;
        public final IAsyncResult _listener;

        HttpRequestTask(String uri, String post, IAsyncResult listener) {
            _uri = uri;
            _post = post;
            _listener = listener;
        }

        public void setFiles(String files) {
            _files = files;
        }

        public void setCacheTime(long cacheTime) {
            _cacheTime = cacheTime;
        }

        /**
         * Splits on "&" and URL-encodes each key and value. A part without "=" at position 1 or
         * later becomes "key=", so "a=1 2&b" becomes "a=1+2&b=". A part whose encoding throws is
         * dropped.
         */
        private String stringToPair(String pair, String charset)
        {
            StringBuilder sb = new StringBuilder(32);
            String[] pairs = pair.split("&");
            boolean first = true;
            for (String part : pairs) {
                try {
                    String key, val;
                    int pos = part.indexOf("=");
                    if (pos > 0) {
                        key = URLEncoder.encode(part.substring(0, pos), charset);
                        val = URLEncoder.encode(part.substring(pos + 1), charset);
                    } else {
                        key = URLEncoder.encode(part, charset);
                        val = "";
                    }
                    if (first) {
                        first = false;
                    } else {
                        sb.append('&');
                    }
                    sb.append(key).append('=').append(val);
                } catch (Exception e) { }
            }
            return sb.toString();
        }

        /**
         * Pairs are joined in the order the JSONObject's key iterator returns them. A key whose
         * value cannot be read as a string is left out.
         */
        private String jsonToPair(JSONObject json, String charset)
        {
            String key, val;
            Iterator<String> iter = json.keys();
            StringBuilder sb = new StringBuilder(32);
            boolean first = true;
            while (iter.hasNext()) {
                key = iter.next();
                try {
                    val = json.getString(key);
                    key = URLEncoder.encode(key, charset);
                    val = URLEncoder.encode(val, charset);
                    if (first) {
                        first = false;
                    } else {
                        sb.append('&');
                    }
                    sb.append(key).append('=').append(val);
                } catch (Exception e) { }
            }
            return sb.toString();
        }

        /**
         * The post argument is read in one of four ways. An empty text means none. A JSON object
         * may carry charset, method and cache_time settings, and its remaining keys become the
         * form body, sent with POST unless another method is given. "k=v" text is re-encoded.
         * "true", "false" or a charset name only set options and send no body. Any other text is
         * posted as it is.
         */
        @Override
        public void run() {
            boolean autocache = true;
            String charset = "utf-8";
            String method = "GET";
            InputStream is = null;
            JSONObject jsonPost = null;
            JSONObject jsonFile = null;
            int errcode = 0;
            _result = "";

            try {
                if (_post != null) {
                    if (_post.length() < 1) {
                        _post = null;
                    } else if (_post.charAt(0) == '{') {
                        jsonPost = new JSONObject(_post);
                        if (jsonPost.has("charset")) {
                            charset = jsonPost.getString("charset").toLowerCase(Locale.US);
                            jsonPost.remove("charset");
                        }
                        if (jsonPost.has("method")) {
                            method = jsonPost.getString("method");
                            jsonPost.remove("method");
                        } else {
                            method = "POST";
                        }
                        if (jsonPost.has("cache_time")) {
                            // cache_time is given in seconds. A value of 0 turns off cache reads,
                            // because the lookup below needs _cacheTime to be at least 1.
                            _cacheTime = jsonPost.getInt("cache_time") * 1000L;
                            jsonPost.remove("cache_time");
                        }
                        _post = (jsonPost.length() > 0) ? jsonToPair(jsonPost, charset) : "";
                        // The JSON fields are kept only when files are being sent, since they are
                        // then written as multipart text fields.
                        if (_files == null || _files.length() < 1) jsonPost = null;
                    } else if (_post.indexOf('=') > 0) {
                        // With files present, the fields are also collected into jsonPost for the
                        // multipart body. A part without a key position gets an empty value.
                        if (_files != null && _files.length() > 0) {
                            jsonPost = new JSONObject();
                            String[] pairs = _post.split("&");
                            for (String part : pairs) {
                                String key, val;
                                int pos = part.indexOf('=');
                                if (pos < 1) {
                                    key = part;
                                    val = "";
                                } else {
                                    key = part.substring(0, pos);
                                    val = part.substring(pos + 1);
                                }
                                jsonPost.put(key, val);
                            }
                        }
                        _post = stringToPair(_post, charset);
                    } else if (_post.equals("true") || _post.equals("false") || Charset.isSupported(_post)) {
                        if (_post.equals("true")) {
                            autocache = true;
                        } else if (_post.equals("false")) {
                            autocache = false;
                        } else {
                            charset = _post.toLowerCase(Locale.US);
                        }
                        _post = null;
                    }
                }

                // Files are given either as JSON or as "field=path" pairs joined by "&". Pairs
                // without a field name are skipped. Any file list forces POST.
                if (_files != null && _files.length() > 0) {
                    if (_files.charAt(0) != '{') {
                        jsonFile = new JSONObject();
                        String[] pairs = _files.split("&");
                        for (String part : pairs) {
                            String key, val;
                            int pos = part.indexOf('=');
                            if (pos < 1) continue;
                            key = part.substring(0, pos);
                            val = part.substring(pos + 1);
                            jsonFile.put(key, val);
                        }
                    } else {
                        jsonFile = new JSONObject(_files);
                    }
                    method = "POST";
                }

                // Re-encodes the query string, so "?q=a b" is sent as "?q=a+b".
                int query = _uri.indexOf('?');
                if (query > 0) {
                    _uri = _uri.substring(0, query + 1) + stringToPair(_uri.substring(query + 1), charset);
                }

                // What is posted is part of the cache key, so another body or file list is fetched anew.
                String cacheKey = ((_post == null || _post.length() < 1) && jsonFile == null) ? _uri : _uri + "\n" + _post + "\n" + _files;
                // With autocache off, no cache file is used, so the response is neither read from
                // nor written to the cache.
                File cacheFile = autocache ?  CommonTool.cachePathOfURL(cacheKey) : null;
                if (cacheFile != null && _cacheTime >= 1 && cacheFile.isFile()) {
                    long now = System.currentTimeMillis();
                    long lastime = cacheFile.lastModified();
                    // The cached copy is used while its age is within _cacheTime. For example, a
                    // copy written two hours ago is still used under the default of one day.
                    if (_cacheTime >= now - lastime) {
                        is = new FileInputStream(cacheFile);
                    }
                }

                if (is == null) {
                    // Both the connect and read timeouts are 120 seconds. The platform HTTP cache
                    // is turned off because responses are cached in files here instead.
                    HttpURLConnection conn = (HttpURLConnection) new URL(_uri).openConnection();
                    conn.setReadTimeout(120000);
                    conn.setConnectTimeout(120000);
                    conn.setUseCaches(false);
                    conn.setInstanceFollowRedirects(true);
                    conn.setRequestProperty("Connection", "keep-alive");
                    conn.setRequestProperty("User-Agent", Constant.USER_AGENT);
                    conn.setRequestMethod(method);

                    if (jsonFile != null && jsonFile.length() > 0) {
                        // The boundary is built from the file map's hash and the current time.
                        // Each part starts with CRLF followed by "--" and the boundary, and the
                        // body ends with the boundary followed by "--".
                        String boundary = "--" + jsonFile.hashCode() + System.currentTimeMillis();
                        conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
                        conn.setDoInput(true);
                        conn.setDoOutput(true);

                        DataOutputStream out = new DataOutputStream(conn.getOutputStream());
                        StringBuilder sb;
                        // The text fields are written before the files, encoded as UTF-8 whatever
                        // charset was chosen.
                        if (jsonPost != null && jsonPost.length() > 0) {
                            Iterator<String> fields = jsonPost.keys();
                            while (fields.hasNext()) {
                                String field = fields.next();
                                sb = new StringBuilder();
                                sb.append("\r\n--").append(boundary);
                                sb.append("\r\nContent-Disposition: form-data; name=\"");
                                sb.append(field).append("\"\r\n\r\n").append(jsonPost.getString(field));
                                out.write(sb.toString().getBytes("utf-8"));
                            }
                        }

                        int length;
                        String key;
                        File child;
                        byte[] buffer = new byte[8192];
                        Iterator<String> iter = jsonFile.keys();
                        while (iter.hasNext()) {
                            key = iter.next();
                            String val = jsonFile.getString(key);
                            // Entries whose path does not resolve to an existing file are skipped
                            // silently.
                            child = CommonTool.fileByName(val, true);
                            if (child.isFile()) {
                                is = new FileInputStream(child);
                                sb = new StringBuilder();
                                sb.append("\r\n--").append(boundary);
                                sb.append("\r\nContent-Disposition: form-data; name=\"");
                                sb.append(key).append("\"; filename=\"").append(child.getName());
                                sb.append("\"\r\nContent-Type: ").append(CommonTool.mimeOf(child.getName()));
                                sb.append("\r\n\r\n");
                                out.write(sb.toString().getBytes("utf-8"));
                                while ((length = is.read(buffer)) != -1) {
                                    out.write(buffer, 0, length);
                                }
                                is.close();
                            }
                        }

                        sb = new StringBuilder();
                        sb.append("\r\n--").append(boundary).append("--\r\n");
                        out.write(sb.toString().getBytes("utf-8"));
                    } else if (_post != null) {
                        int seqid;
                        // Tasks run on separate threads, so the increment is done under a lock to
                        // give each request its own id.
                        synchronized (AppObject.class) {
                            seqid = ++_seqid;
                        }
                        conn.addRequestProperty("Request-Id", "" + seqid);
                        // writeBytes writes one byte per character, so the length in characters
                        // equals the number of bytes sent.
                        conn.setRequestProperty("Content-Length", "" + _post.length());
                        // The digest covers the sequence id and the body length, formatted with a
                        // fixed prefix.
                        conn.addRequestProperty("Request-Md5", CommonTool.md5(
                                String.format(Locale.US, "examplesoft-%d-%d", seqid, _post.length())));
                        conn.setDoInput(true);
                        // An empty body sends only the headers, with Content-Length set to 0.
                        if (_post.length() > 0) {
                            conn.setDoOutput(true);
                            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                            DataOutputStream out = new DataOutputStream(conn.getOutputStream());
                            out.writeBytes(_post);
                            out.flush();
                            out.close();
                        }
                    } else {
                        conn.setRequestMethod("GET");
                        conn.setDoInput(true);
                    }

                    // Any status other than 200 is thrown, so the listener receives "Status code:
                    // N" with the error code.
                    int code = conn.getResponseCode();
                    if (code != HttpURLConnection.HTTP_OK) {
                        throw new Exception("Status code: " + code);
                    }
                    is = conn.getInputStream();
                    // When copying to the cache succeeds, the body is read back from the cache
                    // file.
                    if (cacheFile != null && CommonTool.copyFile(is, cacheFile)) {
                        is = new FileInputStream(cacheFile);
                    }
                }
                _result = CommonTool.readStream(is, charset);
            } catch (Exception e) {
                errcode = Constant.ERROR_EXCEPTION;
                _result = e.getMessage();
                e.printStackTrace();
            }
            // The listener runs on this worker thread, not on the UI thread.
            if (_listener != null) {
                _listener.onResult(errcode, _result);
            }
        }
    }

    /**
     * Pauses only a player that is currently playing.
     */
    public void onPause()
    {
        if (player != null && player.isPlaying()) {
            try { player.pause(); } catch (Exception e) { }
        }
    }

    /**
     * Restarts any existing player, even one that was not paused by onPause. If the player is in a
     * state that refuses start, the exception is ignored.
     */
    public void onResume()
    {
        if (player != null) {
            try { player.start(); } catch (Exception e) { }
        }
    }

    public void onDestroy()
    {
        // Clearing the last URL makes the next playAudio call load its source again instead of
        // resuming.
        _lastPlay = null;
    }

    private MediaPlayer player = null;
    private String _lastPlay = null;
    private IAsyncResult _playCallback;

    public void playAudio(IAsyncResult callback, String url, boolean loop)
    {
        if (_lastPlay != null && _lastPlay.equals(url)) {
            try { player.start(); } catch (Exception e) { }
            return;
        }
        if (player == null) {
            player = new MediaPlayer();
        } else {
            try {
                player.stop();
                player.reset();
            } catch (Exception e) { }
        }

        try {
            if (url.startsWith("file:///android_asset/")) {
                AssetFileDescriptor afd = CommonTool.appContext().getAssets().openFd(url.substring(22));
                player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                afd.close();
            } else if (url.startsWith("file://")) {
                player.setDataSource(url.substring(7));
            } else if (url.indexOf(":/") < 0) {
                File audio = CommonTool.fileByName(url, true);
                if (audio.isFile()) {
                    player.setDataSource(audio.getAbsolutePath());
                } else {
                    AssetFileDescriptor afd = CommonTool.appContext().getAssets().openFd(url);
                    player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                    afd.close();
                }
            } else {
                player.setDataSource(url);
            }
            player.setLooping(loop);
            player.setOnCompletionListener(this);
            player.prepare();
            player.start();
            _lastPlay = url;
            _playCallback = callback;
        } catch (Exception e) {
            // On failure, _lastPlay and _playCallback keep their earlier values.
            callback.onResult(-1, false);
            return;
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp)
    {
        _lastPlay = null;
        try {
            if (_playCallback != null) {
                _playCallback.onResult(0, true);
            }
            player.release();
        } finally {
            this.player = null;
            _playCallback = null;
        }
    }

    /**
     * Returns false only when there is no player. A full stop clears _lastPlay, so the same URL
     * loads again next time. A pause keeps it, so playAudio with the same URL resumes. If stopping
     * throws, the player is released and dropped.
     */
    public boolean stopVoice(boolean realStop)
    {
        if (player == null) return false;
        try {
            if (realStop) {
                _lastPlay = null;
                player.stop();
                player.reset();
            } else {
                player.pause();
            }
        } catch (Exception e) {
            if (player != null) {
                try { player.release(); } finally { player = null; }
            }
        }
        return true;
    }

    /**
     * Acts only on NetworkStatus changes while Wi-Fi is available. js_update_time is stored as
     * text in seconds, and any value below 1 becomes 43200. For example, with the last try at
     * 1000, the next check runs once the time reaches 44200. The try time is saved as soon as the
     * check starts, before any download finishes.
     */
    public void update(Observable o, Object data) {
        if (!(o instanceof NetworkStatus)) return;
        if (!NetworkStatus.hasWiFi()) return;
        SharedPreferences config = CommonTool.getSharedPreferences();
        int update_trytime = config.getInt("update_trytime", 0);
        CommonTool.log(Log.INFO, "NetworkStatus changed: " + update_trytime);
        int now = (int)(System.currentTimeMillis() / 1000);
        int update_time = Integer.parseInt(config.getString("js_update_time", "0"));
        if (update_time < 1) update_time = 43200;
        if (update_trytime + update_time <= now) {
            String updatestr = CommonTool.getString(R.string.str_autoupdate);
            DownloadManager.shared().checkUpdate("critical", updatestr, false, AutoUpdater);
            config.edit().putInt("update_trytime", now).commit();
        }
    }
}
