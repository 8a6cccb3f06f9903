/*
 * Shows a BrowserView inside a fragment, either as a bare "main" browser or as a named window
 * framed with a close button. Built with a name and url, the fragment stores them as arguments and
 * creates the browser in onCreateView. Built with a BaseActivity, it creates and loads the "main"
 * browser at once and later asks the activity to start this fragment, either when the page
 * finishes or after a delay. Resume, pause and back are forwarded to the browser, and the close
 * button asks the activity to close the window.
 */
package cn.fensadex.common;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

public class WebFragment extends BaseFragment implements BrowserView.OnFinishListener, View.OnClickListener {
    private BrowserView _browser;
    private ImageView _closeBtn;
    private BaseActivity _activity;

    public WebFragment() {
    }


    public WebFragment(String name, String url) {
        Bundle bs = new Bundle();

        bs.putString("name", name);
        // An empty or null url is not stored, so onCreateView falls back to the homepage.
        if(url != null && url.length() > 0)
            bs.putString("_url", url);
        setArguments(bs);
    }

    public BrowserView getBrowser() {
        return _browser;
    }

    public WebFragment(BaseActivity activity, String url) {
        this(activity, url, 0);
    }

    /**
     * With delayInterval 0, the fragment listens for page finish and also sets a 2000 ms fallback.
     * Whichever comes first starts the fragment, and the other finds _activity null and does
     * nothing. Any other value only waits that many milliseconds. Handler() binds to the calling
     * thread's Looper, so this has to run on such a thread.
     */
    public WebFragment(BaseActivity activity, String url, int delayInterval) {
        if(url == null)
            url = CommonTool.homepage();
        _browser = new BrowserView(activity, "main");
        WebViewHelper.initialize(_browser);
        activity.onBrowserCreated(_browser);
        _browser.loadUrl(url);
        if(delayInterval == 0) {
            _browser.setOnFinishListener(this);
            delayInterval = 2000; // 默认等待是两秒
        }

        {
            _activity = activity;
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    onPageFinished(null);
                }
            }, delayInterval);
        }
    }

    @Override
    @SuppressLint("RtlHardcoded")
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = null;

        // Saved state is used first, then the arguments. Both are read for the keys "name" and
        // "_url".
        if (savedInstanceState == null)
            savedInstanceState = getArguments();
        String url = null;
        String name = null;
        if (savedInstanceState != null) {
            name = savedInstanceState.getString("name");
            url = savedInstanceState.getString("_url");
        }

        if (url == null)
            url = CommonTool.homepage();
        if(name == null)
            name = "main";

        Activity activity = getActivity();
        // A browser built by the activity constructor is kept. With no arguments, the name then
        // defaults to "main", so it is shown bare.
        if (_browser == null) {
            _browser = new BrowserView(activity, name);
            WebViewHelper.initialize(_browser);
            if (activity instanceof BrowserView.IOpenBrowser){
                ((BrowserView.IOpenBrowser) activity).onBrowserCreated(_browser);
            }
            _browser.loadUrl(url);
        }

        // The "main" browser gets no close button, matching the activity, which never closes main.
        if(name.equals("main"))
            view =  _browser;
        else{
            FrameLayout layout = new FrameLayout(activity);
            layout.addView(_browser, new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
            _closeBtn = new ImageView(activity);
            _closeBtn.setImageResource(R.drawable.btn_close);
            FrameLayout.LayoutParams lps = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            lps.gravity = Gravity.RIGHT|Gravity.TOP;
            layout.addView(_closeBtn,lps);
            _closeBtn.setOnClickListener(this);
            view = layout;
        }
        return view;
    }

    @Override
    protected boolean onBackPressed() {
        // Back goes to the browser and returns whatever the browser reports.
        return _browser.onBackPressed();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (_browser != null){
            _browser.onResume();
            _browser.requestFocus(View.FOCUS_DOWN);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (_browser != null)
            _browser.onPause();
    }

    @Override
    public void setTitle(String title) {
    }

    @Override
    public void onPageFinished(String url) {
        // _activity is cleared, so the fragment is started at most once, whether page finish or
        // the delayed run comes first.
        if (_activity != null){
            _activity.startFragment(this, true);
            _activity = null;
        }
    }

    @Override
    public void onClick(View v) {
        // Closing is left to the hosting BaseActivity. The fragment removes nothing itself.
        if(getActivity() instanceof  BaseActivity){
            BaseActivity activity = (BaseActivity) getActivity();
            activity.closeBrowser();
        }
    }
}
