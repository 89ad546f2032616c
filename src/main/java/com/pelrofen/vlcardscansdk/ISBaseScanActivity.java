package com.pelrofen.vlcardscansdk;

import android.app.Activity;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.IOException;

/**
 * The camera scan screen: shows the back camera's preview and hands each
 * NV21 frame to detectBorder, with the guide box where the card is to be held,
 * and a frame in which a card is found to recognizeCard, until one is
 * recognized.
 */
public abstract class ISBaseScanActivity extends Activity implements
		SurfaceHolder.Callback, Camera.PreviewCallback {
	private SurfaceView preview = null;
	Camera camera = null;
	private Camera.Size previewSize = null;
	private boolean surfaceReady = false;
	private boolean recognized = false;

	public abstract int[] detectBorder(byte[] data, int width, int height,
			int top, int left, int baseWidth, int baseHeight);

	public abstract int recognizeCard(byte[] data, int width, int height);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		preview = new SurfaceView(this);
		preview.getHolder().addCallback(this);
		setContentView(preview);
	}

	@Override
	protected void onResume() {
		super.onResume();
		camera = Camera.open();
		startPreview();
	}

	@Override
	protected void onPause() {
		if (camera != null) {
			camera.setPreviewCallback(null);
			camera.stopPreview();
			camera.release();
			camera = null;
		}
		super.onPause();
	}

	public void surfaceCreated(SurfaceHolder holder) {
		surfaceReady = true;
		startPreview();
	}

	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
	}

	public void surfaceDestroyed(SurfaceHolder holder) {
		surfaceReady = false;
	}

	private void startPreview() {
		if (camera == null || !surfaceReady) {
			return;
		}
		try {
			camera.setPreviewDisplay(preview.getHolder());
		} catch (IOException e) {
			e.printStackTrace();
			return;
		}
		previewSize = camera.getParameters().getPreviewSize();
		camera.setPreviewCallback(this);
		camera.startPreview();
	}

	public void onPreviewFrame(byte[] data, Camera camera) {
		if (recognized) {
			return;
		}
		Camera.Size size = previewSize;
		// a centred guide box of a vehicle licence's shape (88 x 60 mm)
		int baseWidth = size.width * 4 / 5;
		int baseHeight = baseWidth * 60 / 88;
		int left = (size.width - baseWidth) / 2;
		int top = (size.height - baseHeight) / 2;
		if (detectBorder(data, size.width, size.height, top, left, baseWidth,
				baseHeight) != null) {
			recognized = recognizeCard(data, size.width, size.height) > 0;
		}
	}
}
