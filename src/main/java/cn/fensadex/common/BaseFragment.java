/*
 * Base class for fragments hosted by BaseActivity: each fragment keeps its status bar visibility,
 * orientation and toolbar mode and applies them to the host in onResume. BaseActivity fills
 * DEFAULT values before showing a fragment and calls onResume again when a pop reveals it. Helpers
 * store arguments before the fragment is attached, forward navigation to the host, and build
 * confirmation dialogs whose OK button can keep the dialog open through onDialogSubmit.
 */
package cn.fensadex.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

public abstract class BaseFragment extends Fragment {

    /**
     * False makes onResume put the host into fullscreen and keep the toolbar hidden.
     */
    protected boolean _statusVisible = true;
    /**
     * ORIENTATION_DEFAULT (0) means "not chosen"; BaseActivity replaces it with portrait for the
     * first fragment and with the active fragment's value for later ones.
     */
    protected int _orientation = ORIENTATION_DEFAULT;
    /**
     * TOOLBARMODE_DEFAULT (0) is resolved the same way: hidden for the first fragment, inherited
     * for later ones.
     */
    protected int _toolbarMode = TOOLBARMODE_DEFAULT;

    public final static int ORIENTATION_DEFAULT = 0;
    public final static int ORIENTATION_LANDSCAPE = 1;
    public final static int ORIENTATION_PORTRAIT = 2;
    public final static int ORIENTATION_SENSOR = 3;
    public final static int TOOLBARMODE_DEFAULT = 0;
    public final static int TOOLBARMODE_VISIBLE = 1;
    public final static int TOOLBARMODE_HIDDEN = 2;

    public BaseFragment() {
        // Required empty public constructor
    }

    public boolean isStatusVisible() {
        return _statusVisible;
    }

    public void setStatusVisible(boolean statusVisible) {
        _statusVisible = statusVisible;
    }

    public int getOrientation() {
        return _orientation;
    }

    /**
     * Requests the platform orientation at once only when the value changes, is not DEFAULT and
     * the fragment is attached; any value other than landscape or portrait requests sensor
     * rotation.
     */
    public void setOrientation(int orientation) {
        if(_orientation != orientation) {
            _orientation = orientation;
            if(orientation != ORIENTATION_DEFAULT) {
                Activity activity = getActivity();
                if(activity != null) {
                    if (orientation == ORIENTATION_LANDSCAPE) {
                        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                    } else if (orientation == ORIENTATION_PORTRAIT) {
                        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    } else {
                        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                    }
                }
            }
        }
    }

    public boolean isToolbarVisible() {
        return _toolbarMode == TOOLBARMODE_VISIBLE;
    }

    public void setToolbarVisible(boolean toolbarVisible) {
        // Reaches the host only on a real change and only when the host is a BaseActivity.
        int toolbarMode = (toolbarVisible ? TOOLBARMODE_VISIBLE : TOOLBARMODE_HIDDEN);
        if(_toolbarMode != toolbarMode) {
            _toolbarMode = toolbarMode;
            Activity activity = getActivity();
            if(activity instanceof BaseActivity) {
                ((BaseActivity)activity).showToolbar(toolbarVisible);
            }
        }
    }

    public void onResume() {
        super.onResume();
        Activity activity = getActivity();
        // Fullscreen is applied before the toolbar, because showToolbar sets the final content
        // padding; the toolbar is shown only when both the mode and the status bar allow it.
        if(activity instanceof BaseActivity) {
            ((BaseActivity)activity).setFullscreen(!_statusVisible);
            ((BaseActivity)activity).showToolbar(_toolbarMode == TOOLBARMODE_VISIBLE && _statusVisible);
        }
        else {
            if(_statusVisible) {
                activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            }
            else {
                activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            }
        }

        // Maps the current configuration to this class's constants so that an orientation request
        // is only made when the current one differs. UNDEFINED counts as sensor.
        Configuration cfg = this.getResources().getConfiguration();
        int orientation;
        if (cfg.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            orientation = ORIENTATION_LANDSCAPE;
        } else if (cfg.orientation == Configuration.ORIENTATION_PORTRAIT) {
            orientation = ORIENTATION_PORTRAIT;
        } else {
            orientation = ORIENTATION_SENSOR;
        }

        // No request is made when the device already has the wanted orientation. A fragment still
        // at DEFAULT never matches, so it ends up with the sensor request.
        if (_orientation != orientation) {
            if (_orientation == ORIENTATION_LANDSCAPE) {
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            } else if (_orientation == ORIENTATION_PORTRAIT) {
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            } else {
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
            }
        }
    }

    /**
     * Uses this fragment's view token; does nothing before the view exists.
     */
    public void hideKeyboard() {
        View view = this.getView();
        if (view != null) {
            InputMethodManager inputMgr = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            inputMgr.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    public void setTitle(String title) {
        Activity activity = getActivity();
        if(activity != null) {
            activity.setTitle(title);
        }
    }

    /**
     * BaseActivity.onBackPressed asks this first; returning true consumes the back press.
     */
    protected boolean onBackPressed() {
        return false;
    }

    /**
     * Returns null when there are no arguments or no string under that name.
     */
    public String getArgument(String name) {
        Bundle argv = getArguments();
        return argv == null ? null : argv.getString(name);
    }

    /**
     * Stores a value only while the fragment is not added, which is when setArguments is allowed;
     * a null value is skipped, as is any call made after attach.
     */
    public void putArgument(String name, String value) {
        if(!isAdded() && value != null) {
            Bundle argv = getArguments();
            if(argv == null) {
                argv = new Bundle();
            }
            argv.putString(name, value);
            setArguments(argv);
        }
    }

    /**
     * Same rule as the string version: ignored once the fragment is added.
     */
    public void putArgument(String name, boolean value) {
        if (!isAdded()) {
            Bundle argv = getArguments();
            if (argv == null) {
                argv = new Bundle();
            }
            argv.putBoolean(name, value);
            setArguments(argv);
        }
    }

    public void putArgument(String name, int value) {
        if (!isAdded()) {
            Bundle argv = getArguments();
            if (argv == null) {
                argv = new Bundle();
            }
            argv.putInt(name, value);
            setArguments(argv);
        }
    }

    public final Drawable getDrawable(int resId) {
        return this.getResources().getDrawable(resId);
    }

    /**
     * Pops the top entry of the back stack, which is this fragment only when it was the last one
     * shown.
     */
    public void dismiss() {
        FragmentManager manager = this.getFragmentManager();
        if(manager != null) {
            manager.popBackStack();
        }
    }

    /**
     * Removes this fragment through the host, which defers the removal while paused.
     */
    protected void removeMyself()  {
        Activity activity = this.getActivity();
        if(activity instanceof BaseActivity) {
            ((BaseActivity)activity).removeFragment(this);
        }
    }

    /**
     * Forwards to BaseActivity.showFragment, which inherits this fragment's settings when this is
     * the active one.
     */
    protected void showFragment(BaseFragment fragment, String tag) {
        Activity activity = this.getActivity();
        if(activity instanceof BaseActivity) {
            ((BaseActivity)activity).showFragment(fragment, tag);
        }
    }

    public AlertDialog.Builder dialogBuilder(int resId, OnClickListener listener) {
        return dialogBuilder(getString(resId), listener);
    }

    /**
     * OK calls the given listener; Cancel only cancels the dialog.
     */
    public AlertDialog.Builder dialogBuilder(String message, OnClickListener listener) {
        return new AlertDialog.Builder(getActivity())
            .setMessage(message)
            .setCancelable(true)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, new OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            });
    }

    public AlertDialog.Builder dialogBuilder(int resId, final Object object) {
        return dialogBuilder(getString(resId), object);
    }

    /**
     * The object goes back to onDialogSubmit and onDialogCancel. When it is a View, it becomes the
     * dialog's content.
     */
    public AlertDialog.Builder dialogBuilder(String message, final Object object) {
        final OnClickListener submit = new OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (onDialogSubmit(object)) {
                        dialog.dismiss();
                    }
                }
            };
        // The platform closes an AlertDialog after any of its buttons, so once the dialog shows,
        // OK calls submit straight from its own click listener.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity()) {
                @Override
                public AlertDialog create() {
                    // show() builds through create(), so every dialog from this builder gets the
                    // rewired OK button and stays open whenever onDialogSubmit returns false.
                    final AlertDialog dialog = super.create();
                    dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                        @Override
                        public void onShow(DialogInterface d) {
                            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    submit.onClick(dialog, AlertDialog.BUTTON_POSITIVE);
                                }
                            });
                        }
                    });
                    return dialog;
                }
            }
            .setMessage(message)
            .setCancelable(true)
            .setPositiveButton(android.R.string.ok, submit).setNegativeButton(android.R.string.cancel, new OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                    // Only the Cancel button calls this; a back press or outside tap also cancels
                    // the dialog but does not reach onDialogCancel.
                    onDialogCancel(object);
                }
            });
            // A View argument becomes the dialog body, for example an input field that
            // onDialogSubmit can read and check.
            if(object instanceof View) {
                builder.setView((View) object);
        }
        return builder;
    }

    /**
     * Default accepts at once; override and return false to keep the dialog showing.
     */
    public boolean onDialogSubmit(Object object) {
        return true;
    }

    /**
     * Default does nothing; called after Cancel with the same object given to dialogBuilder.
     */
    public void onDialogCancel(Object object){
    }
}
