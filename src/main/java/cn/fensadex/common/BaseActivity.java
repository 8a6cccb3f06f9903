/*
 * Hosts the app's fragment stack in one content container and applies each fragment's display
 * settings to the window: the status bar overlay, the action bar, fullscreen mode and the title.
 * startFragment sets the root fragment. showFragment pushes fragments onto the back stack.
 * onBackStackChanged makes the revealed fragment active again after a pop. While the activity is
 * paused, fragment transactions are kept in a single pending slot and committed in onResume. The
 * class also serves BrowserView: openBrowser reuses or opens a WebFragment per window name, and
 * onShowCustomView/onHideCustomView swap a fullscreen video view over the content. Activity
 * results are routed to callbacks registered with CommonTool.
 */
package cn.fensadex.common;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebChromeClient;
import android.widget.TextView;

import java.lang.reflect.Field;

public class BaseActivity extends Activity implements BrowserView.IShowVideo, FragmentManager.OnBackStackChangedListener, BrowserView.IOpenBrowser {

    /**
     * Read only in onCreate's KitKat branch; onCreate calls customSetup before that branch, so a
     * subclass can set this there and skip the translucent bars and the overlay view.
     */
    protected boolean disableTranslucent = false;
    /**
     * Created only on API 19–20 when translucency is enabled, together with a positive
     * _statusHeight.
     */
    protected View _statusView;
    /**
     * Other methods treat _statusHeight > 0 as proof that _statusView exists and that the content
     * needs this much top padding.
     */
    protected int _statusHeight = 0;
    /**
     * Stays 0 until the first startFragment picks R.id.content, or android.R.id.content when the
     * layout lacks that id.
     */
    protected int _contentRes = 0;
    protected BaseFragment _activeFragment;

    /**
     * Holds at most one transaction built while paused; onResume commits it, and showFragment does
     * nothing while it is set.
     */
    private FragmentTransaction _transaction;
    /**
     * Time of the last "press back again" toast; the initial 0 makes the first back press always
     * show the toast.
     */
    private long _exitTime = 0;
    private WebChromeClient.CustomViewCallback _viewCallback;
    /**
     * True from the start and between onResume and onPause; decides whether a transaction commits
     * now or is deferred.
     */
    private boolean _actived = true;
    private View _videoView = null;
    private View _contentView = null;
    private TextView _titleView = null;
    /**
     * Browser that was active when openBrowser created a new window; onBrowserCreated hands it to
     * the new browser and clears it.
     */
    private BrowserView _opener = null;

    /**
     * Registered in onResume and unregistered in onPause, so network changes reach NetworkStatus
     * only while in the foreground.
     */
    private BroadcastReceiver _networkReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            try {
                ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkStatus.shared().updateStatus(connMgr.getActiveNetworkInfo());
            } catch (Exception e) {
                // ignore
            }
        }
    };

    @SuppressLint({ "InlinedApi", "NewApi" })
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        CommonTool.setAppContext(this);
        // Runs before any window feature or flag is chosen, so overrides can still change those
        // choices.
        customSetup();
        // 支持ActionBar的写法
        try {
            // requestFeature has to run before super.onCreate adds content; the action bar feature
            // is requested only when the support Toolbar class is absent.
            Class.forName("android.support.v7.widget.Toolbar");
        } catch (ClassNotFoundException e) {
            getWindow().requestFeature(Window.FEATURE_ACTION_BAR);
        }

        // 强制显示溢出菜单
        try {
            ViewConfiguration config = ViewConfiguration.get(this);
            // Forcing this private static field to false makes the overflow menu show even on
            // devices with a hardware menu key; any reflection failure leaves the default
            // behaviour.
            Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
            if (menuKeyField != null) {
                menuKeyField.setAccessible(true);
                menuKeyField.setBoolean(config, false);
            }
        } catch (Exception ex) {
            // Ignore
        }

        // layout_flags模拟全屏
        int flags = 0;
        Resources res = getResources();
        DisplayMetrics metrics = res.getDisplayMetrics();
        // On Lollipop and later the window draws its own bar backgrounds, and setStatusColor then
        // uses setStatusBarColor instead of an overlay view.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            flags = (WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        }
        else if(disableTranslucent == false && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            flags = (WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
            flags |= WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;

            _statusView = new View(this);
            int resId = res.getIdentifier("status_bar_height", "dimen", "android");
            if (resId == 0) {
                // Fallback when the platform dimension is missing: 25 dp, so 75 px at density 3.
                _statusHeight = (int)(25 * metrics.density);
            }
            else {
                _statusHeight = res.getDimensionPixelSize(resId);
            }
            ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, _statusHeight);
            TypedValue typedValue = new TypedValue();
            _statusView.setBackgroundColor(typedValue.data);
            ((ViewGroup)getWindow().getDecorView()).addView(_statusView, params);

            // The window may already be fullscreen from its theme, in which case the overlay
            // starts hidden.
            if ((getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0) {
                _statusView.setVisibility(View.GONE); // 如果是隐藏状态, 不显示
            }
        }

        if(flags != 0) {
            getWindow().addFlags(flags);
        }

        // Registered before the fragment manager restores state, so onBackStackChanged sees every
        // later pop and push.
        getFragmentManager().addOnBackStackChangedListener(this);
        super.onCreate(savedInstanceState);

        // The action bar starts hidden; showToolbar reveals it when the active fragment's toolbar
        // mode asks for it.
        ActionBar actionBar = this.getActionBar();
        if (actionBar != null) {
            // 修改actionbar的显示效果
            actionBar.hide();
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setDisplayUseLogoEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(false);
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setDisplayShowCustomEnabled(true);
            actionBar.setHomeButtonEnabled(true);

            actionBar.setLogo(R.drawable.ic_menu_back);

            View view = this.findViewById(android.R.id.home);
            int padL, padR = 0;
            // At density 2 this gives 20 px left and 8 px right around the back logo.
            padL = (int)(10 * metrics.density);     // android.R.id.home 默认间距要大
            padR = (int)(4 * metrics.density);
            if(view != null) {
                view.setPadding(padL, 0, padR, 0);
            }

            // The title text goes into this custom view, and the setTitle and setTitleColor
            // overrides write to it instead of the platform title.
            _titleView = new TextView(this);
            _titleView.setGravity(Gravity.CENTER_VERTICAL);
            _titleView.setTextSize(17);
            _titleView.setText("TextView");
            _titleView.setSingleLine(true);
            actionBar.setCustomView(_titleView);
        }
    }

    public void openBrowser(String url, String name) {
        // 仅限WebFragment可以
        if(_activeFragment instanceof WebFragment) {
            // When the active fragment is a WebFragment with no browser, nothing is opened; when
            // its browser already has this name, only the URL changes.
            BrowserView browser = ((WebFragment)_activeFragment).getBrowser();
            if(browser == null) {
                return;
            }
            else if(browser.getName().equals(name))   {  // 如果是相同创建的, 重复出现更新操作
                browser.loadUrl(url);
                return;
            }
        }
        // 找到相同网页匹配的浏览器
        BrowserView browser = (BrowserView) PluginManager.shared().objectForKey(name);
        if(browser == null || findFragment(name) == null) { // a closed window's browser stays registered: reuse only one still open
            // Remembered so onBrowserCreated can link the new window to the one that opened it.
            _opener = (_activeFragment instanceof WebFragment) ? ((WebFragment)_activeFragment).getBrowser() : null;
            WebFragment web = new WebFragment();
            Bundle argv = new Bundle();
            argv.putString("name", name);
            argv.putString("_url", url);
            web.setArguments(argv);

            // The name doubles as the fragment tag and the back stack entry name, which
            // findFragment and popBackStack(name, 0) rely on.
            showFragment(web, name);
        }
        else {
            browser.scrollTo(0, 0);
            browser.loadUrl(url);
            // Flag 0 pops every entry above the named one and keeps that entry, which brings the
            // reused window back to the top.
            getFragmentManager().popBackStack(name, 0);
        }
    }

    /**
     * Pops the top back stack entry, whichever fragment that is.
     */
    public void closeBrowser() {
        FragmentManager manager = this.getFragmentManager();
        if(manager != null) {
            manager.popBackStack();
        }
    }

    /** The window that was active when openBrowser made a new one is the new one's opener. */
    public void onBrowserCreated(BrowserView browser) {
        browser.setOpener(_opener);
        _opener = null;
    }

    /**
     * Hook for subclasses; empty here, called at the very start of onCreate.
     */
    protected void customSetup() {

    }

    /**
     * Looks up the platform's internal action bar container by resource name; returns null when
     * the id is not found, and callers then skip the change.
     */
    private View getToolbar() {
        int resId = getResources().getIdentifier("action_bar_container", "id", "android");
        if(resId == 0) {
            return null;
        }
        return getWindow().getDecorView().findViewById(resId);
    }

    /**
     * Does nothing until startFragment has set _contentView. The top padding is recomputed each
     * time so the content sits below the status overlay and, when shown, the toolbar.
     */
    public void showToolbar(boolean visible) {
        if(_contentView != null) {
            ActionBar actionBar = getActionBar();
            if(actionBar != null) {
                if(visible) {
                    actionBar.show();
                }
                else {
                    actionBar.hide();
                }
            }
            else {
                View toolbar = getToolbar();
                if(toolbar == null) {
                    return;
                }
                if(visible) {
                    toolbar.setVisibility(View.VISIBLE);
                }
                else {
                    toolbar.setVisibility(View.GONE);
                }
            }
            // Only with the KitKat overlay: for example, a 48 px status height plus
            // CommonTool.pixelByDP(36) when the toolbar is visible, and 48 px alone when it is
            // hidden.
            if(_statusHeight >= 1) {
                int padding = _statusHeight;
                if(visible) {
                    padding += CommonTool.pixelByDP(36);
                }
                _contentView.setPadding(0, padding, 0, 0);
            }
        }
    }

    /**
     * The overlay view is colored on KitKat; on Lollipop and later the window's status bar color
     * is set; older versions ignore the call.
     */
    public void setStatusColor(int color) {
        if(_statusView != null) {
            _statusView.setBackgroundColor(color);
        }
        else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(color);
        }
    }

    /**
     * Has no effect when getToolbar cannot find the container.
     */
    public void setToolbarColor(int color) {
        View toolbar = getToolbar();
        if(toolbar != null) {
            toolbar.setBackgroundColor(color);
        }
    }

    /**
     * Goes to the custom title view when onCreate created one, otherwise to the platform title.
     */
    public void setTitleColor(int color) {
        if(_titleView == null) {
            super.setTitleColor(color);
        }
        else {
            _titleView.setTextColor(color);
        }
    }

    public void setTitle(int titleId) {
        if(_titleView == null) {
            super.setTitle(titleId);
        }
        else {
            _titleView.setText(titleId);
        }
    }

    public void setTitle(CharSequence title) {
        if(_titleView == null) {
            super.setTitle(title);
        }
        else {
            _titleView.setText(title);
        }
    }

    /**
     * Hides or shows the KitKat overlay and moves the content top padding between 0 and the status
     * height. BaseFragment.onResume calls showToolbar right after this, which can add toolbar
     * height to that padding.
     */
    public void setFullscreen(boolean fullscreen) {
        if(fullscreen) {
            if(_statusHeight > 0) {
                _statusView.setVisibility(View.GONE);
                View view = findViewById(_contentRes);
                if(view != null) {
                    view.setPadding(0, 0, 0, 0);
                }
            }
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        else {
            if(_statusHeight > 0) {
                _statusView.setVisibility(View.VISIBLE);
                View view = findViewById(_contentRes);
                if(view != null) {
                    view.setPadding(0, _statusHeight, 0, 0);
                }
            }
            // Leaving fullscreen also drops the window background drawable.
            getWindow().setBackgroundDrawable(null);
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }

    public boolean isFullscreen() {
        return (getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0;
    }

    /**
     * The first call sets up the container and the root fragment, with DEFAULT orientation turned
     * into portrait and DEFAULT toolbar mode into hidden. Later calls inherit both from the active
     * fragment and add on top. The fadeIn flag is not read.
     */
    public void startFragment(BaseFragment fragment, boolean fadeIn) {
        if(_activeFragment == null) {
            if(fragment._orientation == BaseFragment.ORIENTATION_DEFAULT) {
                fragment._orientation = BaseFragment.ORIENTATION_PORTRAIT;
            }
            if(fragment._toolbarMode == BaseFragment.TOOLBARMODE_DEFAULT) {
                fragment._toolbarMode = BaseFragment.TOOLBARMODE_HIDDEN;
            }

            // The layout's own R.id.content is preferred; when it is absent, the platform content
            // frame is used.
            _contentView = findViewById(R.id.content);
            if (_contentView == null) {
                _contentRes = android.R.id.content;
                _contentView = findViewById(_contentRes);
            }
            else {
                _contentRes = R.id.content;
            }

            if(_statusHeight > 0) {
                if(_contentView != null) {
                    _contentView.setPadding(0, _statusHeight, 0, 0);
                }
            }
        }
        else {
            if(fragment._orientation == BaseFragment.ORIENTATION_DEFAULT) {
                fragment._orientation = _activeFragment._orientation;
            }
            if(fragment._toolbarMode == BaseFragment.TOOLBARMODE_DEFAULT) {
                fragment._toolbarMode = _activeFragment._toolbarMode;
            }
            // When resumed, the whole back stack is cleared first, so the new fragment becomes the
            // new root; when paused, the stack is left as it is.
            if(_actived) { // 清空记录
                getFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            }
        }

        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        // Only the first fragment replaces whatever the container holds; later ones are added and
        // are not put on the back stack.
        if(_activeFragment == null) {
            transaction.replace(_contentRes, fragment); // 首次替换所有内容
        }
        else {
            transaction.add(_contentRes, fragment);
        }

        // A transaction committed after onPause could fail on saved state, so it is deferred to
        // onResume instead.
        if(_actived) {
            transaction.commit();
        }
        else {
            _transaction = transaction; // 延迟显示
        }
        _activeFragment = fragment;
    }

    public BaseFragment activeFragment() {
        return _activeFragment;
    }

    /**
     * Returns null for a null or empty tag and for a tagged fragment that is not a BaseFragment.
     */
    public BaseFragment findFragment(String tag) {
        if(tag == null || tag.length() < 1) {
            return null;
        }

        Fragment fragment = getFragmentManager().findFragmentByTag(tag);
        return !(fragment instanceof BaseFragment) ? null : (BaseFragment)fragment;
    }

    /**
     * Removal follows the same commit-or-defer rule; a deferred removal replaces any transaction
     * already waiting.
     */
    public void removeFragment(BaseFragment fragment) {
        if(fragment != null) {
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.remove(fragment);
            if(_actived) {
                transaction.commit();
            }
            else {
                _transaction = transaction; // 延迟显示
            }
        }
    }

    public void showFragment(BaseFragment fragment, String tag) {
        // Ignored for null and while a deferred transaction is pending, so at most one transaction
        // ever waits for onResume.
        if(fragment != null && _transaction == null) {
            if(_activeFragment == null) {
                startFragment(fragment, true);
            }
            else {
                if(fragment._orientation == BaseFragment.ORIENTATION_DEFAULT) {
                    fragment._orientation = _activeFragment._orientation;
                }
                if(fragment._toolbarMode == BaseFragment.TOOLBARMODE_DEFAULT) {
                    fragment._toolbarMode = _activeFragment._toolbarMode;
                }

                FragmentTransaction transaction = getFragmentManager().beginTransaction();
                _activeFragment = fragment;
                // Added under the tag and put on the back stack, so back or popBackStack(tag, 0)
                // returns to the fragment below.
                transaction.add(_contentRes, fragment, tag).addToBackStack(tag);
                if(_actived) {
                    transaction.commit();
                }
                else {
                    _transaction = transaction; // 延迟显示
                }
            }
        }
    }

    /**
     * Forwards destruction to the shared AppObject after the platform's own teardown.
     */
    protected void onDestroy() {
        super.onDestroy();
        AppObject.shared().onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        _actived = true;
        // Commits the transaction that was deferred while paused, now that state can change again.
        if(_transaction != null) {
            _transaction.commit();
            _transaction = null;
        }

        AppObject.shared().onResume();
        // Registered on each resume; onPause unregisters it, which keeps registrations balanced.
        registerReceiver(_networkReceiver, new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"));
    }

    @Override
    protected void onPause() {
        super.onPause();
        AppObject.shared().onPause();
        _actived = false;
        // unregisterReceiver throws if the receiver is not registered, so that case is ignored.
        try {
            this.unregisterReceiver(_networkReceiver);
        } catch(Exception e) {
            // ignore
        }
    }

    @Override
    public void onBackPressed() {
        // While a fullscreen custom view is shown, back only closes it.
        if(_viewCallback != null) {
            onHideCustomView(); // 隐藏自定义View
            return;
        }
        try { // 隐藏键盘
            InputMethodManager inputMgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            inputMgr.hideSoftInputFromWindow(this.getCurrentFocus().getWindowToken(), 0);
        } catch(Exception e) {
            // ignore
        }

        // The fragment can consume back by returning true. Otherwise a back stack entry is popped,
        // or, at the root, two presses within 2000 ms are needed to finish.
        if(_activeFragment == null || _activeFragment.onBackPressed() == false) {
            if (getFragmentManager().getBackStackEntryCount() > 0) {
                super.onBackPressed();
                return;
            }
            // Example: a press at 10000 ms shows the toast and stores 10000; a press at 11500 ms
            // is only 1500 ms later and finishes the activity; a press at 13000 ms would toast
            // again instead.
            long stamp = System.currentTimeMillis();
            if(stamp - _exitTime > 2000) {
                CommonTool.showToast(R.string.str_exiting);
                _exitTime = stamp;
            }
            else {
                finish();
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret;
        // Home is always reported as handled, but it only navigates back when there is a back
        // stack entry.
        if (item.getItemId() == android.R.id.home) {
            if (getFragmentManager().getBackStackEntryCount() > 0) {
                onBackPressed();
            }
            ret = true;
        }
        else {
            ret = _activeFragment == null ? false : _activeFragment.onOptionsItemSelected(item);
        }
        return ret;
    }

    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only requests registered through CommonTool get a callback. The success code is 0 with a
        // per-request payload; any other result code gives -1 and "canceled".
        IAsyncResult callback = CommonTool.findRequest(requestCode);
        if(callback != null) {
            if(resultCode == RESULT_OK) {
                if(requestCode == Constant.REQ_SELECT_FILE) {
                    Uri uri = data.getData();
                    // Content URIs are resolved to a file path through CommonTool; other URIs pass
                    // their path as is.
                    if(uri.getScheme().equals("content")) {
                        callback.onResult(0, CommonTool.getRealPath(uri, null));
                    }
                    else {
                        callback.onResult(0, uri.getPath());
                    }
                }
                else if(requestCode == Constant.REQ_PICK_IMAGE) {
                    callback.onResult(0, data.getData());
                }
                else if(requestCode == Constant.REQ_SCAN_QRCODE) {
                    callback.onResult(0, data.getStringExtra("result"));
                }
                else if(requestCode == Constant.REQ_TAKE_IMAGE) {
                    callback.onResult(0, null);
                }
                else if(requestCode == Constant.REQ_TAKE_VIDEO) {
                    callback.onResult(0, null);
                }
                else if(requestCode == Constant.REQ_BLUETOOTH_ENABLE) {
                    callback.onResult(0, null);
                }
                else if(requestCode == Constant.REQ_BUNDLE_EXTRAS) {
                    callback.onResult(0, data.getExtras());
                }
                else {
                    callback.onResult(0, data);
                }
            }
            else {
                callback.onResult(-1, "canceled");
            }
        }
    }

    @Override
    public void onBackStackChanged() {
        // Runs after every push and pop and looks at the fragment now on top of the container.
        Fragment fragment = getFragmentManager().findFragmentById(_contentRes);
        if(fragment != null) {
            int count = getFragmentManager().getBackStackEntryCount();
            if(fragment == _activeFragment) {
                // With exactly one entry left and the top fragment still the active one, the
                // window background is removed.
                if(count == 1) { // 取消背景
                    getWindow().setBackgroundDrawable(null);
                }
            }
            else {  // View控件可能需要重载
                // After a pop, the revealed fragment is resumed by hand so its fullscreen, toolbar
                // and orientation settings are applied again, and it becomes the active fragment.
                fragment.onResume();
                if(fragment instanceof BaseFragment) {
                    _activeFragment = (BaseFragment) fragment;
                }
            }
        }
    }

    /**
     * A second custom view first ends the one already shown. The video is added over the content
     * at full size, and the first child of the container is hidden.
     */
    public void onShowCustomView(View view, WebChromeClient.CustomViewCallback callback) {
        ViewGroup parent = (ViewGroup) findViewById(_contentRes);
        if (_viewCallback != null) { // 已经是全屏
            _viewCallback.onCustomViewHidden();
            _viewCallback = null;
            parent.removeView(_videoView);
        }
        // 显示自定义视图
        _videoView = view;
        _viewCallback = callback;
        parent.addView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Child 0 is taken to be the original content; onHideCustomView makes it visible again.
        parent.getChildAt(0).setVisibility(View.GONE);

        int flags = WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
        flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
        getWindow().addFlags(flags); // 全屏显示
    }

    /**
     * Does nothing when no custom view is shown; otherwise it reverses onShowCustomView and clears
     * the keep-screen-on and fullscreen flags.
     */
    public void onHideCustomView() {
        if (_viewCallback != null) {
            _viewCallback.onCustomViewHidden();
            _viewCallback = null;
            ViewGroup parent = (ViewGroup) findViewById(_contentRes);
            parent.getChildAt(0).setVisibility(View.VISIBLE);
            parent.removeView(_videoView);
            _videoView = null;

            int flags = WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
            flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
            getWindow().clearFlags(flags); // 取消全屏显示
        }
    }
}
