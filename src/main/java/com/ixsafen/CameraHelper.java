package com.ixsafen;

import java.io.File;

import android.hardware.Camera;
import android.media.MediaRecorder;
import android.util.Log;
import android.view.TextureView;

/**
 * Records video and sound from one camera into the cache directory while previewing into the
 * plug-in's TextureView. The camera and recorder are held only while recording.
 */
public class CameraHelper
{
	private static final String TAG = EtceteraPluginBase.TAG;
	private static final CameraHelper _instance = new CameraHelper();

	public static TextureView previewTextureView;
	public static int videoFrameWidth;
	public static int videoFrameHeight;

	public boolean _useFrontFacingCamera;
	Camera _camera;
	MediaRecorder _recorder;
	private String _path;

	public static CameraHelper instance()
	{
		return _instance;
	}


	public void startRecording( TextureView textureView, boolean useFrontFacingCamera )
	{
		try
		{
			// the first camera facing the requested way, else camera 0
			int wantedFacing = useFrontFacingCamera ? Camera.CameraInfo.CAMERA_FACING_FRONT : Camera.CameraInfo.CAMERA_FACING_BACK;
			int cameraId = 0;
			Camera.CameraInfo info = new Camera.CameraInfo();
			for( int i = 0; i < Camera.getNumberOfCameras(); i++ )
			{
				Camera.getCameraInfo( i, info );
				if( info.facing == wantedFacing )
				{
					cameraId = i;
					break;
				}
			}

			_camera = Camera.open( cameraId );
			Camera.Size size = _camera.getParameters().getPreviewSize();
			_camera.setPreviewTexture( textureView.getSurfaceTexture() );
			_camera.startPreview();
			_camera.unlock();

			// the video is recorded at the preview size
			_path = new File( textureView.getContext().getCacheDir(), "cameraCapture.mp4" ).getAbsolutePath();
			_recorder = new MediaRecorder();
			_recorder.setCamera( _camera );
			_recorder.setAudioSource( MediaRecorder.AudioSource.CAMCORDER );
			_recorder.setVideoSource( MediaRecorder.VideoSource.CAMERA );
			_recorder.setOutputFormat( MediaRecorder.OutputFormat.MPEG_4 );
			_recorder.setVideoSize( size.width, size.height );
			_recorder.setVideoEncoder( MediaRecorder.VideoEncoder.H264 );
			_recorder.setAudioEncoder( MediaRecorder.AudioEncoder.AAC );
			_recorder.setOutputFile( _path );
			_recorder.prepare();
			_recorder.start();

			videoFrameWidth = size.width;
			videoFrameHeight = size.height;
			Log.i( TAG, "recording " + size.width + "x" + size.height + " to " + _path );
		}
		catch( Exception e )
		{
			Log.e( TAG, "failed to start camera capture: " + e.getMessage() );
			release();
			return;
		}

		EtceteraPlugin.instance().cameraCaptureDidStart();
	}


	/**
	 * Returns the recorded file's path, or null when nothing was recording or the stop failed.
	 */
	public String stopRecording()
	{
		if( _recorder == null )
			return null;

		String path = _path;
		try
		{
			_recorder.stop();
		}
		catch( RuntimeException e )
		{
			// stop throws when no valid data was recorded
			Log.e( TAG, "failed to stop camera capture: " + e.getMessage() );
			path = null;
		}
		release();
		return path;
	}


	public void onPause()
	{
		stopRecording();
	}


	private void release()
	{
		if( _recorder != null )
			_recorder.release();
		if( _camera != null )
		{
			_camera.stopPreview();
			_camera.release();
		}

		_recorder = null;
		_camera = null;
		_path = null;
		videoFrameWidth = 0;
		videoFrameHeight = 0;
	}
}
