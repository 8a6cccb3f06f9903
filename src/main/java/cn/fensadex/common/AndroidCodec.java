package cn.fensadex.common;

import android.annotation.SuppressLint;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Handler;
import android.util.Log;

import java.io.File;
import java.util.UUID;

/**
 * Wraps one MediaRecorder per recording: after stop or a failed setup the recorder is released or
 * dropped, and setOutput builds a fresh one, so every other method checks it for null first.
 */
public class AndroidCodec implements Runnable, IAudioCodec, MediaRecorder.OnErrorListener {
    private MediaRecorder _mediaRecorder;
    private long _startTime = 0, _stopTime = 0;
    private String _lastError;
    private Handler _handler = null;
    private String _output;
    private boolean _isRecording;
    private VolumeListener _volumeListener;
    
    public AndroidCodec() {
        _mediaRecorder = new MediaRecorder();
        configure();
    }
    
    /**
     * Only the source and the error listener are set here. Format, encoder and file are set later
     * by setOutput, which has to run after this because MediaRecorder accepts them only after the
     * source.
     */
    private void configure() {
    	try {
	        _mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
	        _mediaRecorder.setOnErrorListener(this);
	        _lastError = null;
    	} catch (Exception e) {
    		// On failure the recorder is set to null and the error is kept, so startRecord returns
    		// false and the other calls do nothing until reset builds a new one.
    		_lastError = e.getMessage();
    		_mediaRecorder = null;
    		CommonTool.showToast(R.string.err_open_audio);
    	}
    }
    
    public void reset() {
    		if (_mediaRecorder == null) {
    			_mediaRecorder = new MediaRecorder();
    		} else {
		        _mediaRecorder.reset();
    		}
        configure();
    }
    
    @SuppressLint("InlinedApi")
	public void setOutput(String fileName) {
    	String ext;
    	// With no name, a random UUID name is used with ".aac" on API 16 and later and ".amr"
    	// below that. A name like ".3gp" (a dot at position 0) keeps its extension but gets a
    	// random base.
    	if (fileName == null || fileName.length() < 1) {
    		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
    			ext = ".aac";
    		} else {
    			ext = ".amr";
    		}
    		fileName = UUID.randomUUID().toString() + ext;
    	} else {
    		int pos = fileName.lastIndexOf('.');
    		if (pos == 0) {
    			ext = fileName;
    			fileName = UUID.randomUUID().toString() + ext;
    		} else if (pos > 0) {
    			ext = fileName.substring(pos);
    		} else {
    			// A name without a dot is used as it is. The extension only picks the format, so
    			// the file itself gets no suffix.
    			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
        			ext = ".aac";
        		} else {
        			ext = ".amr";
        		}
    		}
    	}
    	_output = Constant.APP_DIR_PICTURES + fileName;
    	File output = new File(Constant.BASE_FOLDER, _output);
    	// An existing file is deleted first so no stale recording stays under the same name.
    	if (output.isFile()) {
    		output.delete();
    	}
    	// The recorder is reset here because setOutputFormat can only follow setAudioSource on a
    	// freshly configured recorder.
    	reset();
    	if (_mediaRecorder == null)
    		return;
    	if (ext.equals(".aac") || ext.equals(".m4a")) {
    		_mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.AAC_ADTS);
        _mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
    	} else if (ext.equals(".3gp")) {
        _mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
        _mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.DEFAULT);
    	} else {
        _mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.DEFAULT);
        _mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
    	}
      _mediaRecorder.setOutputFile(output.getAbsolutePath());
      _mediaRecorder.setAudioChannels(1);
    }
    
    public String getOutput() {
    	// Returns a path only after a stop with no error recorded. While recording, or after a
    	// failed start, the result is null.
    	return (_lastError == null && _stopTime != 0) ? _output : null;
    }
    
    public float getSeconds() {
    	return (_startTime == 0 || _stopTime == 0) ? 0.0f : (_stopTime - _startTime) / 1000.0f;
    }
    
    public void setMaxSeconds(int seconds) {
    	if (_mediaRecorder != null) {
    		// The value is in milliseconds, so 60 seconds becomes 60000. A very large seconds
    		// value overflows int.
    		_mediaRecorder.setMaxDuration(seconds * 1000);
    	}
    }
    
    public boolean startRecord() {
    	// After a stop the recorder is gone, so the next recording gets a new one and a new file.
    	if (_output == null || _mediaRecorder == null)
    		setOutput(null);
    	if (_mediaRecorder == null)
    		return false;
    	CommonTool.log(Log.INFO, "AndroidCodec.startRecord: " + _output);
    	try {
    		_mediaRecorder.prepare();
    		_mediaRecorder.start();
    		// The times are set only after start() succeeds, so getSeconds stays 0 if prepare or
    		// start throws.
    		_stopTime = 0;
    		_startTime = System.currentTimeMillis();
    		// The Handler binds to the calling thread's Looper, so startRecord must run on a
    		// thread that has one, normally the UI thread. It starts even with no volume listener
    		// yet, as the record dialog sets its listener just after this call.
    		_handler = new Handler();
    		_handler.postDelayed(this, 500);
    		_isRecording = true;
    	} catch (Exception e) {
    		e.printStackTrace();
    		_lastError = e.getMessage();
    		CommonTool.showToast(_lastError);
    		_isRecording = false;
    	}
    	return _isRecording;
    }
    
    public void stopRecord() {
    	if (!_isRecording)
    		return ;
    	_isRecording = false;
    	CommonTool.log(Log.INFO, "AndroidCodec.stopRecord");
    	_stopTime = System.currentTimeMillis();
    	if (_handler != null) {
    		_handler.removeCallbacks(this);
    		_handler = null;
    	}
    	try {
      	_mediaRecorder.stop();
    	} catch (Exception e) {
    		_lastError = e.getMessage();
    	} finally {
    		// release() runs even if stop() throws. stop() throws when no valid data was captured,
    		// as with a very short press.
    		_mediaRecorder.release();
    	}
    	// A released recorder cannot be reused; setOutput builds a new one for the next recording.
    	// The error of a failed stop stays, so getOutput answers no file.
    	_mediaRecorder = null;
    }

    public boolean isRecording() {
    	return _isRecording;
    }
    
    public String lastError() {
  		return _lastError;
    }
    
    public String getAudioType() {
    	return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN ? "aac" : "amr";
    }
    
    public void setVolumeListener(VolumeListener volumeListener) {
    	_volumeListener = volumeListener;
    }

	@Override
	public void onError(MediaRecorder mr, int what, int extra) {
		_isRecording = false;
    	if (_handler != null) {
    		_handler.removeCallbacks(this);
    		_handler = null;
    	}
  		if (_mediaRecorder != null) {
  			try {
  				_stopTime = System.currentTimeMillis();
  				CommonTool.log(Log.INFO, "AndroidRecord.stopRecord");
      		// After reset the recorder needs configure and setOutput before it can record again.
      		// setOutput does both.
      		_mediaRecorder.reset();
          _lastError = "onError: " + what;
  			} catch (Exception ex) {
  				ex.printStackTrace();
  				_lastError = ex.getMessage();
  			}
  		}
	}

	@Override
	public void run() {
		if (_volumeListener != null) {
			// Scales the 16-bit peak amplitude to 0..1000. For example, 16384 becomes 500.
			_volumeListener.onVolume(_mediaRecorder.getMaxAmplitude() * 1000 / 32768);
			_handler.postDelayed(this, 500);
		}
	}

}
