/*
 * Hosts a stack of named BrowserView windows in one FrameLayout, starting with "main" loaded from
 * the homepage. openBrowser either reuses a window with the requested name or creates one that
 * remembers the current window as its opener, then loads the url into it. onPageFinished reveals
 * that window on top with a close button, and closeBrowser removes it and brings back the topmost
 * remaining window. Until a second window has ever been opened, a finished page instead fades the
 * whole root in after one second. Lifecycle calls go to the current browser and to AppObject, and
 * a connectivity receiver is registered only between onResume and onPause.
 */
package cn.fensadex.common;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.ImageView;

public class WebActivity extends Activity implements Animation.AnimationListener,
        BrowserView.OnFinishListener, BrowserView.IOpenBrowser, View.OnClickListener {
    private FrameLayout _rootLayout;
    private BrowserView _browser;
    /**
     * This holds the time of the last back press that showed the exit toast. A second press within
     * 2000 ms finishes the activity.
     */
    private long _exitTime = 0;
    /**
     * _closeBtn stays null until the first extra window is opened. Whether it exists also decides
     * which branch onPageFinished takes.
     */
    private ImageView _closeBtn;
    /**
     * On each connectivity broadcast, the current active network is passed to NetworkStatus.
     * Errors are ignored.
     */
    private BroadcastReceiver _networkReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                ConnectivityManager cm;

                cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkStatus.shared().updateStatus(cm.getActiveNetworkInfo());
            } catch (Exception e) {
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The app context is set before customSetup and before any other CommonTool call below.
        CommonTool.setAppContext(this);
        customSetup();

        _rootLayout = new FrameLayout(this);
        // The root stays invisible until the first page finish fades it in.
        _rootLayout.setVisibility(View.INVISIBLE);
        _browser = new BrowserView(this,"main");
        _rootLayout.addView(_browser, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        // The browser is initialized and handed to the subclass hook before its first load.
        WebViewHelper.initialize(_browser);
        onBrowserCreated(_browser);
        _browser.setOnFinishListener(this);
        _browser.loadUrl(CommonTool.homepage());
        setContentView(_rootLayout);
    }

    @Override
    @SuppressLint("RtlHardcoded")
    public void openBrowser(String url, String name) {
        // Asking for the current window's own name just navigates it in place.
        if(! _browser.getName().equals(name)){
            // The close button is created once, hidden, and shown later by onPageFinished.
            if(_closeBtn == null){
                _closeBtn = new ImageView(this);
                _closeBtn.setImageResource(R.drawable.btn_close);
                _closeBtn.setVisibility(View.GONE);
                FrameLayout.LayoutParams lps = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
                lps.gravity = Gravity.RIGHT | Gravity.TOP;
                _rootLayout.addView(_closeBtn, lps);
                _closeBtn.setOnClickListener(this);
            }
            int counts = _rootLayout.getChildCount();
            BrowserView bw = null;
            View child;
            // An existing window with the same name is reused. It keeps its original opener.
            for(int i = 0; i < counts; i++){
                child = _rootLayout.getChildAt(i);
                if(child instanceof BrowserView){
                    BrowserView bv = (BrowserView) child;
                    if(bv.getName().equals(name)){
                        bw = bv;
                        break;
                    }
                }
            }
            if(bw != null)
                _browser = bw;
            else{
                // A new window remembers the current one as its opener. It is added at index 0,
                // behind everything, and stays hidden until its page finishes, when onPageFinished
                // shows it and brings it to the front.
                BrowserView opener = _browser;
                _browser = new BrowserView(this, name);
                _browser.setOpener(opener);
                _browser.setVisibility(View.GONE);
                _rootLayout.addView(_browser,0,new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
                WebViewHelper.initialize(_browser);
                onBrowserCreated(_browser);
            }
            _browser.loadUrl(url);
            _browser.setOnFinishListener(this);
        }
        else
            _browser.navigate(url, true);
    }

    @Override
    public void closeBrowser(){
        // The "main" browser is never closed. After the current one is removed, the loop walks
        // children from the highest index down. The first BrowserView it meets, the top one left,
        // is made current and brought forward.
        if (_closeBtn != null && !_browser.getName().equals("main")) {
            // idx starts above the last valid index. getChildAt returns null for out-of-range
            // indexes, so those steps are skipped until a real child is reached.
            int idx = _rootLayout.getChildCount();
            View child;
            _rootLayout.removeView(_browser);
            while (idx >= 0) {
                child = _rootLayout.getChildAt(idx--);
                if (child instanceof BrowserView) {
                    _browser = (BrowserView) child;
                    _browser.setVisibility(View.VISIBLE);
                    _browser.bringToFront();
                    if (_browser.getName().equals("main"))
                        _closeBtn.setVisibility(View.GONE);
                    else
                        _closeBtn.bringToFront();
                    break;
                }
            }
        }
    }
    /**
     * These are hooks for subclasses and do nothing here. onBrowserCreated runs for every new
     * window before its first load.
     */
    @Override
    public void onBrowserCreated(BrowserView view) {
    }

    /**
     * customSetup runs in onCreate before any view exists.
     */
    protected void customSetup(){
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // AppObject gets destroy, resume and pause calls that mirror this activity's lifecycle.
        AppObject.shared().onDestroy();
    }

    @Override
    public void onResume(){
        super.onResume();
        // The receiver is registered here and unregistered in onPause, so broadcasts arrive only
        // while the activity is in the foreground.
        registerReceiver(_networkReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        AppObject.shared().onResume();
        // Only the current window is resumed or paused. Windows behind it are left as they are.
        _browser.onResume();
        _browser.requestFocus(View.FOCUS_DOWN);
    }

    @Override
    public void onPause(){
        super.onPause();
        unregisterReceiver(_networkReceiver);
        _browser.onPause();

        AppObject.shared().onPause();
    }

    @Override
    public void onBackPressed() {
        try {
            InputMethodManager imm;
            imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            // This hides the soft keyboard. With no focused view, getCurrentFocus gives null and
            // the resulting exception is swallowed.
            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        } catch (Exception e) {
        }

        // The current browser handles back first. Only when it declines does the double-press exit
        // apply.
        if (_browser.onBackPressed()) {
        } else {
            long now = System.currentTimeMillis();
            // For example, presses at t and t+1500 ms exit, while a second press at t+2500 ms just
            // shows the toast again.
            if (now - _exitTime > 2000) {
                CommonTool.showToast(R.string.str_exiting);
                _exitTime = now;
            } else
                WebActivity.this.finish();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        IAsyncResult callback;

        // Callbacks are looked up by request code. Codes with no registered callback are ignored.
        callback = CommonTool.findRequest(requestCode);
        if (callback != null) {
            if (resultCode == RESULT_OK) {
                if (requestCode == Constant.REQ_SELECT_FILE) {
                    Uri uri = data.getData();

                    // Content URIs are turned into a file path through CommonTool. Other schemes
                    // use the URI's path part.
                    if (uri.getScheme().equals("content")) {
                        callback.onResult(0, CommonTool.getRealPath(uri, null));
                    } else {
                        callback.onResult(0, uri.getPath());
                    }
                } else if (requestCode == Constant.REQ_PICK_IMAGE) {
                    callback.onResult(0, data.getData());
                } else if (requestCode == Constant.REQ_SCAN_QRCODE) {
                    callback.onResult(0, data.getStringExtra("result"));
                } else if (requestCode == Constant.REQ_TAKE_IMAGE) {
                    // These requests pass null and signal only success.
                    callback.onResult(0, null);
                } else if (requestCode == Constant.REQ_TAKE_VIDEO) {
                    callback.onResult(0, null);
                } else if (requestCode == Constant.REQ_BLUETOOTH_ENABLE) {
                    callback.onResult(0, null);
                } else if (requestCode == Constant.REQ_BUNDLE_EXTRAS) {
                    callback.onResult(0, data.getExtras());
                } else {
                    callback.onResult(0, data);
                }
            } else
                callback.onResult(-1, "canceled");
        }
    }

    @Override
    public void onAnimationStart(Animation animation) {
        // These run for the first-load fade-in: fullscreen is cleared when the fade starts, and
        // the window background is dropped when it ends.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        getWindow().setBackgroundDrawable(null);
    }

    @Override
    public void onAnimationRepeat(Animation animation) {

    }

    @Override
    public void onPageFinished(String url) {
        // A null close button means no extra window was ever opened, so this is the main page
        // loading and the root is faded in.
        if(_closeBtn != null) {
            _browser.setVisibility(View.VISIBLE);
            _browser.bringToFront();
            // Main, shown again below a closed window, is never closed, so it gets no close button.
            _closeBtn.setVisibility(_browser.getName().equals("main") ? View.GONE : View.VISIBLE);
            _closeBtn.bringToFront();
        }else {
            final Animation fadeIn = AnimationUtils.loadAnimation(this, android.R.anim.fade_in);
            fadeIn.setAnimationListener(this);
            // The fade-in and the reveal of the root start one second after the page finishes.
            _browser.postDelayed(new Runnable() {
                @Override
                public void run() {
                    _browser.startAnimation(fadeIn);
                    _rootLayout.setVisibility(View.VISIBLE);
                }
            }, 1000);
        }
    }

    @Override
    public void onClick(View v) {
        // The close button is the only view this activity listens to for clicks.
        closeBrowser();
    }
}
