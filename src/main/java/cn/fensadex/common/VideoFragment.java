/*
 * Records a landscape video clip with the device camera and hands the saved file path, or false,
 * to a callback. surfaceCreated opens the camera, surfaceChanged picks preview and picture sizes
 * and starts preview, and a tap on the round control starts MediaRecorder on the unlocked camera.
 * Every ending goes through stopRecording: the control, the cancel button, back, the countdown, a
 * recorder size or duration limit, or a failed start. _status moves from ready to preview to
 * record, and it decides both whether the recorder is stopped and whether a path is reported. With
 * no callback the fragment shows only a bare clickable surface and never opens the camera.
 */
package cn.fensadex.common;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class VideoFragment extends BaseFragment implements
        SurfaceHolder.Callback, MediaRecorder.OnInfoListener, View.OnClickListener {
    /**
     * The order of these values matters, because onClick treats anything up to STATUS_PREVIEW as
     * "not recording".
     */
    private final static int STATUS_READY = 0;
    private final static int STATUS_PREVIEW = 1;
    private final static int STATUS_RECORD = 2;

    /**
     * stopRecording reports the clip path only for values of STOPPED_STOP or higher, so STOP and
     * LIMIT hand back the file, while BACK and ERROR report false.
     */
    private final static int STOPPED_BACK = 1;
    private final static int STOPPED_ERROR = 2;
    private final static int STOPPED_STOP = 3;
    private final static int STOPPED_LIMIT = 4;

    /**
     * _callback also picks the mode in onCreateView and surfaceCreated, so it has to be set before
     * the view is created.
     */
    private IAsyncResult _callback;
    private Camera _camera;
    /**
     * These are set by surfaceChanged and read by getOptimalSize. They stay 0 until the first
     * surfaceChanged.
     */
    private int _surfaceWidth = 0;
    private int _surfaceHeight = 0;
    private SurfaceView surfaceView;
    private int _status = STATUS_READY; // 0: 未初始化或未开始预览，1：预览，2：录制
    private String _fullPath;
    /**
     * This is used as a format string with one float argument, the seconds left.
     */
    private String str_timeleft = CommonTool.getString(R.string.str_timeleft);
    private MediaRecorder mediaRecorder;
    private ImageView controlBtn;
    private Button cancelBtn;
    private CountDownTimer downTimer;

    public VideoFragment() {
        // Landscape matches the fixed 1280x720 recording size set in startRecord.
        _orientation = ORIENTATION_LANDSCAPE;
    }

    public void setCallback(IAsyncResult callback){
        _callback = callback;
    }

    /**
     * The setters follow MediaRecorder's required order: camera and sources first, then output
     * format, then size, rate and encoders, then prepare, then start. The camera has to be
     * unlocked before the recorder can take it. The method returns true only after start succeeds.
     * Any exception shows its message and goes to stopRecording(STOPPED_ERROR); _status is not yet
     * STATUS_RECORD at that point, so the callback gets false.
     */
    private boolean startRecord(){
        boolean ret = false;
        try {
            _camera.unlock();
            Bundle args = getArguments();
            mediaRecorder = new MediaRecorder();
            mediaRecorder.setCamera(_camera);
            mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            mediaRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
            mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);

            // maxDuration is in milliseconds. A missing key reads as 0, which means no limit. When
            // the limit is reached, onInfo fires.
            if(args != null && args.getInt("maxDuration") > 0)
                mediaRecorder.setMaxDuration(args.getInt("maxDuration"));

            // The path is kept so that stopRecording can report it after a successful stop.
            _fullPath = CommonTool.getOutputMediaFile(true).getAbsolutePath();
            mediaRecorder.setOutputFile(_fullPath);

            mediaRecorder.setVideoFrameRate(15);
            mediaRecorder.setVideoSize(1280, 720);
            // The bit rate equals the pixel count, 921600 bits per second.
            mediaRecorder.setVideoEncodingBitRate(1280 * 720);

            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            else
                mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);

            mediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
            // The recorder draws on the same surface the camera previews to.
            mediaRecorder.setPreviewDisplay(surfaceView.getHolder().getSurface());
            // A missing or non-positive maxBytes sets no size limit. Reaching the limit also
            // arrives through onInfo.
            if(args != null && args.getInt("maxBytes") > 0)
                mediaRecorder.setMaxFileSize(args.getInt("maxBytes"));
            mediaRecorder.setOnInfoListener(this);

            mediaRecorder.prepare();
            mediaRecorder.start();
            // downTimer exists only when maxDuration was given. It runs next to the recorder's own
            // duration limit, and whichever ends first stops the recording.
            if(downTimer != null)
                downTimer.start();
            // The status is set only after start succeeds, so a start that failed is never treated
            // as a recording to stop or report.
            _status = STATUS_RECORD;
            ret = true;
        } catch (Exception e) {
            CommonTool.showToast(e.getMessage());
            e.printStackTrace();
            stopRecording(STOPPED_ERROR);
        }
        return ret;
    }

    /**
     * Single teardown path for every exit. It cancels the timer, stops the recorder if it is
     * recording, releases the camera and recorder, reports to the callback and dismisses. A stop
     * that fails, as right after the start, leaves no clip and counts as an error.
     */
    private void stopRecording(int stopped){
        CommonTool.log(Log.INFO,"stopRecording: " + stopped);
        if(downTimer != null)
            downTimer.cancel();
        // stop() is called only while recording. In ready or preview state there is no started
        // recorder to stop.
        if(_status == STATUS_RECORD){
            try {
                mediaRecorder.stop();
            } catch (RuntimeException e) {
                stopped = STOPPED_ERROR;
            }
        }
        if(_camera != null){
            _camera.stopPreview();
            _camera.release();
            _camera = null;
        }
        if (mediaRecorder != null) {
            mediaRecorder.reset();
            mediaRecorder.release();
            mediaRecorder = null;
        }
        if(_callback != null){
            // A path is sent only when a recording was running and the reason is STOP or LIMIT.
            // For example, a back press during recording reports false, and so does a stop() that
            // threw.
            if(_status == STATUS_RECORD && stopped >= STOPPED_STOP)
                _callback.onResult(0, _fullPath);
            else
                _callback.onResult(0, false);
        }
        dismiss();
    }

    @Override
    @SuppressLint("RtlHardcoded")
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view;
        // The surface is built in code. Its holder callbacks drive the whole camera lifecycle:
        // open, configure and release.
        surfaceView = new SurfaceView(inflater.getContext());
        SurfaceHolder holder = surfaceView.getHolder();
        holder.addCallback(this);
        // Camera preview on older Android needs push buffers. Newer versions ignore this setting.
        holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        // With a callback, a recording overlay is built: the surface fills the frame, the control
        // is at the bottom center, and the cancel button is at the top right.
        if(_callback != null){ // 非只播放模式
            FrameLayout layout = new FrameLayout(inflater.getContext());
            view = layout;
            FrameLayout.LayoutParams lps = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            layout.addView(surfaceView,lps);
            controlBtn = new ImageView(inflater.getContext());
            controlBtn.setImageResource(R.drawable.ic_record_start);
            lps = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lps.bottomMargin = CommonTool.pixelByDP(20);
            lps.gravity = Gravity.BOTTOM| Gravity.CENTER_HORIZONTAL;
            controlBtn.setOnClickListener(this);
            layout.addView(this.controlBtn,lps);
            // Making the frame clickable keeps taps on empty areas from reaching views behind the
            // fragment.
            layout.setClickable(true);

            Bundle args = getArguments();

            // The cancel button doubles as the countdown display when a duration limit is set.
            cancelBtn = new Button(inflater.getContext());
            lps = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lps.gravity = Gravity.TOP|Gravity.RIGHT;
            lps.topMargin = CommonTool.pixelByDP(4);
            lps.rightMargin = lps.topMargin;
            layout.addView(this.cancelBtn, lps);

            cancelBtn.setTextColor(Color.WHITE);
            if(args != null && args.getInt("maxDuration") > 0){
                final int measureInterval  = 100;
                final int maxDuration = args.getInt("maxDuration");
                cancelBtn.setText(String.format(str_timeleft, (float) maxDuration / 1000));
                // The timer ticks every 100 ms. For example, maxDuration 10000 first shows 10.0
                // seconds, and the display counts down from there. It only starts in startRecord,
                // not when it is built here.
                downTimer = new CountDownTimer(maxDuration, measureInterval) {
                    @Override
                    public void onTick(long millisUntilFinished) {
                        cancelBtn.setText(String.format(str_timeleft, (float) millisUntilFinished / 1000));
                    }

                    @Override
                    public void onFinish() {
                        // downTimer is cleared before stopRecording, so a timer that has already
                        // finished is not cancelled again.
                        downTimer = null;
                        stopRecording(STOPPED_STOP);
                    }
                };
            }else
                cancelBtn.setText(android.R.string.cancel);
            // This gives a half-transparent black background, so the text stays readable over the
            // preview.
            cancelBtn.setBackgroundColor(0x80000000);
            cancelBtn.setOnClickListener(this);
        }else {
            surfaceView.setClickable(true);
            view = surfaceView;
        }

        return view;
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // Camera.open() takes the first back-facing camera and yields null if there is none. A
        // thrown error is swallowed and also leaves _camera null, which leads to the toast, a
        // false result and dismiss.
        if(_callback != null){
            try {
                _camera = Camera.open();
            } catch (Exception e) {
            }
            if (_camera != null) {
                // The parameters are read and written back unchanged. The real sizes are applied
                // in surfaceChanged.
                Camera.Parameters p = _camera.getParameters();
                _camera.setParameters(p);
            } else {
                CommonTool.showToast(R.string.err_open_camera);
                _callback.onResult(0, false);
                dismiss();
            }
        }
    }

    /**
     * Sorts sizes widest first, then keeps the first size matching the surface aspect within one
     * pixel. fallback ends up as the smallest listed size still at least as wide as the surface, or
     * the widest size if none qualifies. The loop stops below half the surface width. If no aspect
     * match is found it returns fallback.
     */
    private Camera.Size getOptimalSize(List<Camera.Size> sizes){
        // The list from the camera parameters is sorted in place by width, largest first.
        Collections.sort(sizes, new Comparator<Camera.Size>() {
            @Override
            public int compare(Camera.Size lhs, Camera.Size rhs) {
                return rhs.width - lhs.width;
            }
        });
        Camera.Size fallback = null;
        Camera.Size match = null;
        // Camera sizes are landscape, so the rate is the surface's short side over its long side
        // in either orientation. For example, 720x1280 gives rate 0.5625, which 1280x720 matches.
        float rate = (float)Math.min(_surfaceWidth, _surfaceHeight) / Math.max(_surfaceWidth, _surfaceHeight);
        int minW = _surfaceWidth / 2; // 只要高质量的。
        for(Camera.Size s:sizes){
            // Sizes at least as wide as the surface keep overwriting fallback and, when the aspect
            // fits, match. Trace for a 1280x720 surface (rate 0.5625, minW 640) with sizes
            // 1920x1080, 1600x1200, 1280x720, 640x480: 1920 matches, 1600 does not, 1280 matches,
            // and 640 is narrower with a match already held, so the loop stops and 1280x720 is
            // returned.
            if(fallback != null && s.width < _surfaceWidth){
                if(match != null)
                    break;
            }else
                fallback = s;
            if(Math.abs(s.width * rate - s.height) <= 1) {
                match = s;
            }
            if(s.width < minW)
                break;
        }
        // An empty list leaves fallback null too, so the result can be null. surfaceChanged checks
        // the picture size result for null.
        if(match == null)
            match = fallback;
        return match;
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // The size is recorded even in play-only mode or without a camera, for later use by
        // getOptimalSize.
        _surfaceWidth = width;
        _surfaceHeight = height;
        if(_callback != null && _camera != null){
            // Preview sizes cannot be changed while the preview is running, so a running preview
            // is stopped first.
            if(_status == STATUS_PREVIEW)
                _camera.stopPreview();
            Camera.Parameters p = _camera.getParameters();
            Camera.Size pictureSize = getOptimalSize(p.getSupportedPictureSizes());
            if(pictureSize != null){
                // Preview and picture sizes are chosen separately from their own supported lists,
                // both against the surface aspect.
                Camera.Size previewSize = getOptimalSize(p.getSupportedPreviewSizes());
                p.setPreviewSize(previewSize.width, previewSize.height);
                p.setPictureSize(pictureSize.width, pictureSize.height);
            }
            List<Integer> formats;
            // JPEG is the fallback when the camera does not list RGB_565.
            formats = p.getSupportedPictureFormats();
            if(formats.contains(ImageFormat.RGB_565))
                p.setPictureFormat(ImageFormat.RGB_565);
            else
                p.setPictureFormat(ImageFormat.JPEG);

            _camera.setParameters(p);
            try {
                _camera.setPreviewDisplay(holder);
                _camera.startPreview();
                _status = STATUS_PREVIEW;
            } catch (Exception e) {
                CommonTool.showToast(e.getMessage());
                // If preview fails, the status drops to ready. onClick still lets a recording
                // attempt run; any failure there is then handled by startRecord's own error path.
                _status = STATUS_READY;
                e.printStackTrace();
            }
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // The camera, and a recording still running, are let go with the surface, so that
        // surfaceCreated can open the camera again when the fragment shows once more. After the
        // surface is gone, preview counts as not running, so the next surfaceChanged will not call
        // stopPreview.
        if(downTimer != null)
            downTimer.cancel();
        if(mediaRecorder != null){
            try {
                mediaRecorder.stop();
            } catch (RuntimeException e) {
            }
            mediaRecorder.release();
            mediaRecorder = null;
            // The icon is reset, so the control shows "start" again when the surface comes back.
            controlBtn.setImageResource(R.drawable.ic_record_start);
        }
        if(_camera != null){
            _camera.stopPreview();
            _camera.release();
            _camera = null;
        }
        _status = STATUS_READY;
    }

    @Override
    protected boolean onBackPressed() {
        // Back always tears down the fragment, reports to the callback and consumes the press.
        stopRecording(STOPPED_BACK);
        return true;
    }

    @Override
    public void onInfo(MediaRecorder mr, int what, int extra) {
        // These events come from the setMaxDuration and setMaxFileSize limits. STOPPED_LIMIT
        // counts as a normal stop, so the clip path is reported.
        if(what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED ||
                what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_FILESIZE_REACHED){
            stopRecording(STOPPED_LIMIT);
        }
    }

    @Override
    public void onClick(View v) {
        // The only Button is cancelBtn. controlBtn is an ImageView, so it falls through to the
        // else branch.
        if(v instanceof Button)
            stopRecording(STOPPED_BACK);
        else {
            // Ready counts as well, so a tap after a failed preview still tries to record.
            if (_status <= STATUS_PREVIEW) {  // ready or preview
                controlBtn.setImageResource(R.drawable.ic_record_stop);
                startRecord();
            } else {
                controlBtn.setImageResource(R.drawable.ic_record_start);
                stopRecording(STOPPED_STOP);
            }
        }
    }
}
