/*
 * Runs a card scan screen. onCreate makes a BaseSDK, creates the optional image folder if it is
 * missing, and authorizes the app key from the intent on a background AsyncTask. If that fails,
 * the activity finishes with RESULT_CANCELED and the error code. Border detection and recognition
 * are handed to the same sdk object; a non-null recognition result goes back to the caller as
 * RESULT_OK and the activity finishes, and onDestroy releases the sdk.
 */
package com.pelrofen.vlcardscansdk;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;

import java.io.File;

public class ISCardScanActivity extends ISBaseScanActivity {
	/**
	 * Keys for intent extras: the caller passes the image folder in, and the error code, result
	 * data and image path go back out; the avatar and number-image keys are not written in this
	 * class.
	 */
	public static final String EXTRA_KEY_IMAGE_FOLDER = "EXTRA_KEY_IMAGE_FOLDER";
	public static final String EXTRA_KEY_RESULT_ERROR_CODE = "EXTRA_KEY_RESULT_ERROR_CODE";

	public static final String EXTRA_KEY_RESULT_DATA = "EXTRA_KEY_RESULT";
	public static final String EXTRA_KEY_RESULT_IMAGE = "EXTRA_KEY_RESULT_IMAGE";
	public static final String EXTRA_KEY_RESULT_AVATAR = "EXTRA_KEY_RESULT_AVATAR";
	public static final String EXTRA_KEY_RESULT_NUMBER_IMAGE = "EXTRA_KEY_RESULT_NUMBER_IMAGE";
	BaseSDK sdk = null;
	private String imageFolder = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		sdk = new BaseSDK();
		Intent intent = getIntent();
		imageFolder = intent.getStringExtra(EXTRA_KEY_IMAGE_FOLDER);
		// An empty or absent folder extra leaves imageFolder null, and that null is passed to
		// recognize as its output folder.
		if (!TextUtils.isEmpty(imageFolder)) {
			File folder = new File(imageFolder);
			if (!folder.exists())
				folder.mkdirs();
		}
		final String apiKey = intent.getStringExtra("EXTRA_KEY_APP_KEY");

		// Authorization runs off the main thread. On success nothing happens here and scanning
		// continues; on failure the activity closes with RESULT_CANCELED and the error code.
		new AsyncTask() {
			protected Object doInBackground(Object[] params) {
				return sdk.initCardScan(getApplicationContext(), apiKey);
			}

			protected void onPostExecute(Object result) {
				int errorCode = (Integer) result;
				if (errorCode != SDK.AUTH_SUCCESS) {
					Intent data = new Intent();
					data.putExtra(EXTRA_KEY_RESULT_ERROR_CODE, errorCode);
					ISCardScanActivity.this.setResult(RESULT_CANCELED, data);
					ISCardScanActivity.this.finish();
				}
			}
		}.execute();
	}

	@Override
	protected void onDestroy() {
		if (sdk != null) {
			sdk.release();
		}
		super.onDestroy();
	}

	@Override
	public int[] detectBorder(byte[] data, int width, int height,
			int top, int left, int baseWidth, int baseHeight) {
		return sdk.detectBorder(data, width, height, top, left, baseWidth,
				baseHeight);
	}

	@Override
	public int recognizeCard(byte[] data, int width, int height) {
		// A null result means this frame gave no card and is reported as -1; otherwise the
		// activity finishes with RESULT_OK and returns 1.
		ResultData resultData = sdk.recognize(data, width, height, imageFolder);
		if (resultData != null) {
			Intent intent = new Intent();
			if(!TextUtils.isEmpty(resultData.getOriImagePath())){
				intent.putExtra(EXTRA_KEY_RESULT_IMAGE, resultData.getOriImagePath());
			}
			intent.putExtra(EXTRA_KEY_RESULT_DATA, resultData);
			this.setResult(Activity.RESULT_OK, intent);
			this.finish();
			return 1;
		}
		return -1;
	}
}
