/*
 * Declares an audio recorder that records to an output path, caps its length, reports volume
 * through a listener, and exposes the duration, audio type and last error.
 */
package cn.fensadex.common;

public interface IAudioCodec
{
	public static interface VolumeListener {
		public void onVolume(int vol);
	}
	
	public boolean startRecord();
	public void stopRecord();
	public void reset();
	public boolean isRecording();
	public void setMaxSeconds(int seconds);
	public void setOutput(String path);
	public void setVolumeListener(VolumeListener listener);
	public float getSeconds(); //录制时长
	public String getOutput();
	public String getAudioType(); //音频类型
	public String lastError();
}
