package com.ixsafen;
public class CameraHelper {
	public static android.view.TextureView previewTextureView; public boolean _useFrontFacingCamera; public static int videoFrameWidth, videoFrameHeight;
	private static CameraHelper _i = new CameraHelper(); public static CameraHelper instance() { return _i; }
	public void startRecording( android.view.TextureView v, boolean f ) {} public String stopRecording() { return null; } public void onPause() {}
}
