/*
 * Records audio through a modal dialog on behalf of a plugin caller and answers it with the saved
 * file path. It registers itself with PluginManager under "startRecord stopRecord"; execute shows
 * a RecorderDialog on the UI thread, where holding the record button starts and releasing it stops
 * recording. The codec is the "audioCodec" plugin when one is registered, otherwise an
 * AndroidCodec. When the dialog is dismissed, setResult reports the outcome to the stored
 * IAsyncResult and deletes a recording that was not kept.
 */
package cn.fensadex.common;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;

import java.io.File;

public class AudioRecorder implements IPluggable {
    static public void install() {
    	PluginManager.shared().addPlugin("startRecord stopRecord", new AudioRecorder());
    }
    
    private IAsyncResult _asyncListener;
    private IAudioCodec _audioCodec;
    
    public AudioRecorder() {
    }
    
    public void setResultListener(IAsyncResult listener) {
    	_asyncListener = listener;
    }
    
    /**
     * Creates the codec on first use. An existing codec that is still recording makes the call a
     * no-op, so a second press cannot restart it. A null output lets the codec choose its own file
     * name.
     */
    public void startRecord(String output) {
      if (_audioCodec == null) {
        Object plugin = PluginManager.shared().getPlugin("audioCodec");
        if (plugin instanceof IAudioCodec) {
        	this._audioCodec = (IAudioCodec)plugin;
        } else {
        	this._audioCodec = new AndroidCodec();
        }
      } else {
      	if (_audioCodec.isRecording())
      		return ;
      }
      _audioCodec.setOutput(output);
      _audioCodec.startRecord();
    }
    
    public void stopRecord() {
    	if (_audioCodec != null) {
    		_audioCodec.stopRecord();
    	}
    }
    
    public String getResult() {
    	return _audioCodec == null ? null : _audioCodec.getOutput();
    }
    
    public float getSeconds() {
    	return _audioCodec == null ? 0.0f : _audioCodec.getSeconds();
    }
    
    /**
     * Answers the listener in one of three ways: no file (a setup, start or stop error, or never
     * stopped) gives (0, false); a kept file gives (0, path); a discarded file gives (-1,
     * "canceled"). A discarded file is deleted first, so it is never left behind on disk.
     */
    public void setResult(boolean success) {
      CommonTool.log(Log.INFO, "setResult: " + success);
      String output = getResult();
      if (!success && output != null) {
        File f = new File(Constant.BASE_FOLDER, output);
        if (f.isFile()) {
        	f.delete();
        }
      }
      if (_asyncListener != null) {
      	if (output == null) {
      		_asyncListener.onResult(0, false);
      	} else {
  	    	if (success) {
  		      _asyncListener.onResult(0, output);
  		    } else {
  		      _asyncListener.onResult(-1, "canceled");
  		    }
      	}
      }
    }
    
    /**
     * methodNames[0] selects the action; any other name does nothing. The dialog has to be shown
     * with runOnUiThread because execute may run on another thread.
     */
    @Override
    public void execute(String[] methodNames, IAsyncResult asyncResult) {
      if (methodNames[0].equals("startRecord")) {
        setResultListener(asyncResult);
        // Each dialog records anew: an earlier dialog's file is not this one's to answer or delete.
        _audioCodec = null;
        final Activity activity = CommonTool.appContext();
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                new RecorderDialog(activity).show();
            }});
      } else if (methodNames[0].equals("stopRecord")) {
    	  // An external stop counts as success, so the file is answered unless the codec reports
    	  // no output.
    	  stopRecord();
        setResult(true);
      }
    }
    
    /**
     * Dialog flow: hold record, release, optionally play the file back, then OK or dismiss. Every
     * way of closing it ends in onDismiss, which answers the caller exactly once per dialog.
     */
    private class RecorderDialog extends Dialog
        implements View.OnClickListener, DialogInterface.OnDismissListener, MediaPlayer.OnCompletionListener, IAudioCodec.VolumeListener {
    	
    	private boolean _isPlaying = false;
    	private boolean _saveResult = false;
    	private ImageView _imageWave = null;
    	private ImageView _imagePlay = null;
    	private View _recordBtn = null;
    	private Button _okBtn = null;
    	
        public RecorderDialog(Context context) {
            super(context);
        }

        public RecorderDialog(Context context, int theme) {
            super(context, theme);
        }
        
        protected MediaPlayer mediaPlayer;
        
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            setContentView(R.layout.dialog_record);
            
        	  _imageWave = (ImageView)findViewById(R.id.volume);
            _recordBtn = findViewById(R.id.record);
	          // This handler uses _imagePlay and _okBtn, which are assigned further down in
	          // onCreate. That works because touch events only arrive after onCreate has returned.
	          _recordBtn.setOnTouchListener(new View.OnTouchListener() {
	    			   @SuppressLint("ClickableViewAccessibility")
							@Override
			        public boolean onTouch(View v, MotionEvent event) {
			        	boolean ret = false;
			        	switch (event.getActionMasked()) {
			        	// Only down, up and cancel are consumed. Any other action falls through to
			        	// performClick.
			        	case MotionEvent.ACTION_DOWN:
			        		((Button)_recordBtn).setTextColor(0xFFFFFFFF);
			        		_recordBtn.setBackgroundColor(0xFFFF0000);
			        		startRecord(null);
			        		// The listener is set after startRecord because execute cleared
			        		// _audioCodec, and startRecord is what creates a new one.
			        		_audioCodec.setVolumeListener(RecorderDialog.this);
			        		ret = true;
			        		break;
			        	// Cancel is treated like up, so a gesture taken over by the parent still
			        	// stops the recording.
			        	case MotionEvent.ACTION_CANCEL:
			        	case MotionEvent.ACTION_UP:
			        		stopRecord();
			        		_audioCodec.setVolumeListener(null);
			        		_imagePlay.setVisibility(View.VISIBLE);
			        		_okBtn.setVisibility(View.VISIBLE);
			        		_recordBtn.setVisibility(View.INVISIBLE);
			        		ret = true;
			        		break;
			        	}
		        		if (!ret) {
		        			ret = v.performClick();
		        		}
			            return ret;
			          }
			  		});
	          _imagePlay = (ImageView)findViewById(R.id.play);
            _imagePlay.setOnClickListener(new View.OnClickListener() {
            	@Override
              public void onClick(View v) {
            		if (_isPlaying) {
            			_imagePlay.setImageResource(R.drawable.ic_media_play);
            			stopPlay();
            		} else {
            			_imagePlay.setImageResource(R.drawable.ic_media_stop);
            			startPlay();
            		}
            	}
              });
            this.setCancelable(true);
            this.setCanceledOnTouchOutside(true);
            this.setOnDismissListener(this);
            
            _okBtn = (Button)findViewById(R.id.ok);
            _okBtn.setOnClickListener(this);
        }
        
        @Override
        public void onClick(View v) {
        	// A recording is kept only when OK is pressed and it lasted more than one second. For
        	// example, a 0.8 s clip fails the test, so onDismiss calls setResult(false), which
        	// deletes the file and answers "canceled".
        	if (v.getId() == R.id.ok && _audioCodec.getSeconds() > 1) {
        		_saveResult = true;
        	}
        	this.dismiss();
        }
        
        /**
         * The player is reset rather than released, so startPlay can reuse it. Clearing the
         * completion listener first keeps onCompletion from firing for a stopped playback.
         */
        private void stopPlay() {
      		_isPlaying = false;
      		if (mediaPlayer != null) {
      			try {
      			mediaPlayer.setOnCompletionListener(null);
      				mediaPlayer.reset();
      			} catch (Exception ex) {
      			}
      		}
        }
        
        private void startPlay() {
        	File f = null;
        	// getOutput is null until the recording has stopped without error, and playback then
        	// reports that no file was found.
        	String filename = _audioCodec.getOutput();
        	if (filename != null) {
        		f = new File(Constant.BASE_FOLDER, filename);
        	}
        	if (f != null && f.isFile()) {
	      		try {
	      			this._isPlaying = true;
	      			if (mediaPlayer != null) {
	      				mediaPlayer.reset();
	      			} else {
	      				mediaPlayer = new MediaPlayer();
	      			}
                mediaPlayer.setOnCompletionListener(this);
	              mediaPlayer.setDataSource(f.getAbsolutePath());
	              mediaPlayer.setLooping(false);
	              mediaPlayer.prepare();
	              mediaPlayer.start();
	      		} catch (Exception e) {
	      			e.printStackTrace();
	      			CommonTool.showToast(R.string.error_play_file);
	      		}
        	} else {
        		CommonTool.showToast(R.string.error_play_notfound);
        	}
      	}

				@Override
				public void onDismiss(DialogInterface dialog) {
					// setResult runs before the player is torn down. With _saveResult still false,
					// this also discards recordings closed by cancel or by a touch outside the
					// dialog.
					setResult(this._saveResult);
					if (this._isPlaying) {
						stopPlay();
					}
					// The dialog is gone, so its player is let go.
					if (mediaPlayer != null) {
						mediaPlayer.release();
					}
				}

				@Override
				public void onCompletion(MediaPlayer mp) {
					// The icon change is posted to the view, so it runs on the thread that owns
					// the view.
					_imagePlay.post(new Runnable() {
	          @Override
	          public void run() {
							_imagePlay.setImageResource(R.drawable.ic_media_play);
	          }});
					stopPlay();
				}

				@Override
				public void onVolume(int value) {
					int resid;
					if (value > 800) {
						resid = R.drawable.wave_5;
					} else if (value > 500) {
						resid = R.drawable.wave_4;
					} else if (value > 200) {
						resid = R.drawable.wave_3;
					} else if (value > 80) {
						resid = R.drawable.wave_2;
					} else {
						resid = R.drawable.wave_1;
					}
					final int resId = resid;
					_imageWave.post(new Runnable() {
		        @Override
		        public void run() {
								_imageWave.setImageResource(resId);
		        }});
				}
    }
}
