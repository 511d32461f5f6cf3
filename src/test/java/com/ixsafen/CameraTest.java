/*
 * Robolectric tests of video capture through the plug-in. The first test registers a back camera
 * at id 0 and a front one at id 1, starts a front-facing capture and gives the preview view a
 * surface. It then checks the recorder setup, the frame size, the preview transform for three view
 * sizes, and what is sent when capture stops. The second test stops before any surface exists and
 * expects a cancellation.
 */
package com.ixsafen;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaRecorder;

import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.media.MediaRecorder;
import android.view.TextureView;

public class CameraTest extends UnityTest
{
	@Test
	public void recordsFromFrontCameraThenStops()
	{
		Camera.CameraInfo back = new Camera.CameraInfo(), front = new Camera.CameraInfo();
		front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
		ShadowCamera.addCameraInfo( 0, back );
		// The front camera is registered second, so the later check that id 1 was opened shows the
		// facing search ran rather than the fallback to camera 0.
		ShadowCamera.addCameraInfo( 1, front );
		plugin.startCameraCapture( true, 0, 0, 800, 400 );
		// Idling the main looper runs the work the plug-in posted to the UI thread, after which
		// the preview view exists.
		ShadowLooper.idleMainLooper();
		TextureView tv = CameraHelper.previewTextureView;
		// The host makes no surface by itself, so the test attaches one and delivers the
		// availability callback itself.
		tv.setSurfaceTexture( new SurfaceTexture( 0 ) );
		plugin.onSurfaceTextureAvailable( tv.getSurfaceTexture(), 800, 400 );
		ShadowLooper.idleMainLooper();

		CameraHelper helper = CameraHelper.instance();
		// The shadow is taken now because stopping releases the recorder and sets the helper's
		// field to null.
		ShadowMediaRecorder recorder = shadowOf( helper._recorder );
		assertEquals( 1, ShadowCamera.getLastOpenedCameraId() );
		assertSame( helper._camera, recorder.getCamera() );
		assertEquals( MediaRecorder.VideoSource.CAMERA, recorder.getVideoSource() );
		assertEquals( MediaRecorder.AudioSource.CAMCORDER, recorder.getAudioSource() );
		assertEquals( ShadowMediaRecorder.STATE_RECORDING, recorder.getState() );
		String path = recorder.getOutputPath();
		assertTrue( path.startsWith( activity.getCacheDir().getPath() ) );
		// The frame size is the preview size the shadow camera reports, because CameraHelper
		// records at the preview size.
		assertEquals( 640, CameraHelper.videoFrameWidth );
		assertEquals( 480, CameraHelper.videoFrameHeight );
		// the 640x480 frame fitted into 800x400 stretches the height by 1.5
		float[] m = new float[9];
		tv.getTransform( null ).getValues( m );
		assertEquals( 1.5f, m[Matrix.MSCALE_Y], 0.001f );
		// in a 320x200 view the frame keeps its own size; in a 1000x800 one it grows by 800/480 and 1000/640
		plugin.cameraCaptureSetFrame( 0, 0, 320, 200 );
		ShadowLooper.idleMainLooper();
		tv.getTransform( null ).getValues( m );
		// A frame kept at 640x480 in a view 200 high is scaled 480/200 = 2.4 vertically.
		assertEquals( 2.4f, m[Matrix.MSCALE_Y], 0.001f );
		plugin.cameraCaptureSetFrame( 0, 0, 1000, 800 );
		ShadowLooper.idleMainLooper();
		tv.getTransform( null ).getValues( m );
		assertEquals( 1.667f, m[Matrix.MSCALE_X], 0.001f );

		// Stopping sends the file's path, takes the preview view off the screen, and leaves the
		// recorder released; the shadow kept earlier still reports that release.
		plugin.stopCameraCapture();
		assertEquals( path, sent( "videoRecordingSucceeded" ) );
		assertNull( tv.getParent() );
		assertEquals( ShadowMediaRecorder.STATE_RELEASED, recorder.getState() );
	}

	@Test
	public void stopWithNothingRecordingCancels()
	{
		plugin.startCameraCapture( false, 0, 0, 100, 100 );
		ShadowLooper.idleMainLooper();
		// No surface was ever given, so no recorder exists, stopRecording returns null, and the
		// cancellation carries an empty message.
		plugin.stopCameraCapture();
		assertEquals( "", sent( "videoRecordingCancelled" ) );
	}
}
