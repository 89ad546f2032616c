/*
 * Authorizes an app key and then drives a native card-scan engine. initCardScan takes one of two
 * paths. A long key goes straight to the native engine. A shorter key is checked against a cached
 * JSON authorization in SharedPreferences and, when that is missing or fails, against a network
 * request whose response is cached and checked the same way. Only a successful init sets ready,
 * which detectBorder and release check before touching the native engine; subclasses supply
 * recognize and may use the bitmap, time-string and save helpers.
 */
package com.pelrofen.vlcardscansdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import com.pelrofen.nativelib.VLCardScan;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.util.Calendar;

import org.json.JSONObject;

public abstract class SDK {
	// return errorcode
	public static final int AUTH_SUCCESS = 0;
	public static final int ERROR_PACKAGENAME = 101;
	public static final int ERROR_APP_KEY = 102;
	public static final int ERROR_EXPIRED = 103;
	public static final int ERROR_DEVICE_NUM_LIMITED = 104;
	public static final int ERROR_SIGNATURE = 201;
	public static final int ERROR_INNER = 202;
	public static final int SERVER_ERROR = 203;
	public static final int INTERNET_ERROR = 204;
	public static final int ERROR_APP = 205;

	/**
	 * Set only by a successful initCardScan; while it is false, detectBorder returns null and
	 * release does nothing.
	 */
	protected boolean ready = false;
	/**
	 * Filled by every checkAuthInfo call from the cached or downloaded JSON, even when that check
	 * then fails, and passed to the native engine after online success.
	 */
	private String secret = "";

	public int initCardScan(Context context, String appkey) {
		if (appkey == null) {
			return ERROR_APP_KEY;
		}
		int errorCode = AUTH_SUCCESS;

		// offline model
		if (appkey.length() >= 26) {
			errorCode = initEngine(context, appkey);
			if (errorCode == AUTH_SUCCESS) {
				ready = true;
			}
			return errorCode;
		}
		// online model
		final Context ctx = context;
		final String key = appkey;

		final SharedPreferences sp = ctx.getSharedPreferences("IDCardScanSDK",
				Context.MODE_PRIVATE);
		final String pkg = ctx.getPackageName();
		final String sig = getSignatureHash(ctx, pkg);
		Log.d("SDK", " pkg " + pkg + " " + sig);
		String autorizeInfoStr = sp.getString("AUTHINFO", null);
		if (!TextUtils.isEmpty(autorizeInfoStr)) {
			errorCode = checkAuthInfo(autorizeInfoStr, sig);
		} else {
			errorCode = ERROR_EXPIRED;
		}
		// A failed or missing cached check makes the caller wait for the network result. A good
		// one is returned at once while a background thread refreshes the cache for the next
		// start.
		if (errorCode != AUTH_SUCCESS) {
			errorCode = authorizeOnline(ctx, pkg, key, sig, sp);
		} else {
			new Thread(new Runnable() {
				public void run() {
					authorizeOnline(ctx, pkg, key, sig, sp);
				}
			}).start();
		}
		if (errorCode == AUTH_SUCCESS) {
			ready = true;
			// In the online path the engine is started with the secret from the authorization
			// JSON, not with the app key.
			initEngine(context, secret);
		}
		return errorCode;
	}

	/**
	 * Maps the native returns -1, -2 and -3 to ERROR_APP_KEY, ERROR_APP and ERROR_EXPIRED; any
	 * other value is returned unchanged, so 0 reads as AUTH_SUCCESS.
	 */
	private static int initEngine(Context context, String appkey) {
		int result = VLCardScan.InitEngine(context,appkey);
		if (result == -1) {
			return ERROR_APP_KEY;
		} else if (result == -2) {
			return ERROR_APP;
		} else if (result == -3) {
			return ERROR_EXPIRED;
		} else {
			return result;
		}
	}

	/**
	 * Returns the upper-case MD5 hex of the first signing certificate, or null when there is none
	 * or the lookup throws.
	 */
	private String getSignatureHash(Context ctx, String packageName) {
		Signature[] signatures;
		try {
			PackageInfo packageInfo = ctx.getPackageManager().getPackageInfo(
					packageName, PackageManager.GET_SIGNATURES);
			signatures = packageInfo.signatures;
			if (signatures.length == 0) {
				return null;
			}
			return md5Hex(signatures[0].toByteArray());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	private String md5Hex(byte[] bytes) {
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			md.update(bytes);
			byte[] digest = md.digest();
			char[] hex = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9',
					'A', 'B', 'C', 'D', 'E', 'F' };
			StringBuilder sb = new StringBuilder();
			for (byte b : digest) {
				// Masking after the shift keeps negative bytes in range: byte -1 (0xFF) gives
				// index 15 both times, so it becomes 'FF'.
				sb.append(hex[(b >> 4) & 0x0F]);
				sb.append(hex[(b & 0x0F)]);
			}
			return sb.toString();
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Reads error, secret and deadLine from the JSON. Missing keys default to 0 or an empty string
	 * through the opt getters, and any parse failure gives ERROR_INNER.
	 */
	private int checkAuthInfo(String authInfo, String signatureMd5) {
		try {
			JSONObject json = new JSONObject(authInfo);
			int error = json.optInt("error");
			String secret = json.optString("secret");
			long deadline = json.optLong("deadLine");
			this.secret = secret;
			long time = System.currentTimeMillis() / 1000;

			if (error != AUTH_SUCCESS) {
				return error;
			}
			// The secret doubles as a signature check. Colons are stripped and letters
			// upper-cased, so 'ab:cd' compares as 'ABCD' against md5Hex output; an empty secret
			// skips this check.
			if (!TextUtils.isEmpty(secret)) {
				String sig = secret.replace(":", "").toUpperCase();
				if (!TextUtils.equals(signatureMd5, sig)) {
					return ERROR_SIGNATURE;
				}
			}
			// deadLine is in seconds, hence the division by 1000 above; a missing deadLine reads
			// as 0, so any current time counts as expired.
			if (time > deadline) {
				return ERROR_EXPIRED;
			}
		} catch (Exception e) {
			e.printStackTrace();
			return ERROR_INNER;
		}
		return AUTH_SUCCESS;
	}

	@SuppressWarnings("deprecation")
	private int authorizeOnline(Context context, String pkg, String appkey,
			String signatureMd5, SharedPreferences sp) {
		int errorCode = ERROR_INNER;
		HttpURLConnection con = null;
		try {
			StringBuilder sb = new StringBuilder();
			// The body is three key:value lines joined by newlines, with no newline after the
			// last.
			sb.append("app_id:").append(pkg).append("\n");
			sb.append("device_id:").append(getDeviceId(context, sp))
					.append("\n");
			sb.append("app_key:").append(appkey);
			String body = sb.toString();
			String urlStr = "https://cardscan-auth.example/bcr/BCRSDK_Update_Usage_2?app_key="
					+ appkey + "&app_id=" + pkg;
			URL u = new URL(urlStr);
			con = (HttpURLConnection) u.openConnection();
			con.setRequestMethod("POST");
			con.getOutputStream().write(body.getBytes());
			int sc = con.getResponseCode();
			if (sc != 200) {
				errorCode = SERVER_ERROR;
			} else {
				String info = readStream(con.getInputStream());
				// The raw response is cached before it is checked, so the next initCardScan reads
				// this same response from preferences.
				sp.edit().putString("AUTHINFO", info).commit();
				errorCode = checkAuthInfo(info, signatureMd5);
			}
		} catch (UnknownHostException e) {
			errorCode = INTERNET_ERROR;
		} catch (Exception e) {
			e.printStackTrace();
			errorCode = INTERNET_ERROR;
		} finally {
			if (con != null) {
				con.disconnect();
			}
		}
		return errorCode;
	}

	private String getDeviceId(Context context, SharedPreferences sp) {
		// Once stored, the id is reused on every later call, so the steps below run only the first
		// time.
		String result = sp.getString("DEVICEID", null);
		if (result != null) {
			return result;
		}
		TelephonyManager telephonyManager = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		try {
			result = telephonyManager.getDeviceId();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// an id made mostly of zeros is treated as invalid
		boolean useSerial = TextUtils.isEmpty(result);
		if (!useSerial) {
			int zeros = 0;
			for (char ch : result.toCharArray()) {
				if (ch == '0') {
					zeros++;
				}
			}
			// An id with more than ten '0' characters anywhere, for example 11 zeros in a 15-digit
			// id, is passed over in favour of the serial number.
			useSerial = zeros > 10;
		}
		if (useSerial) {
			try {
				// Reads the ro.serialno system property through reflection; if the call throws,
				// result keeps its previous value.
				Class<?> c = Class.forName("android.os.SystemProperties");
				Method get = c.getMethod("get", String.class);
				result = (String) (get.invoke(c, "ro.serialno"));
			} catch (Exception e) {
				// fall back to the android id below
			}
		}
		if (TextUtils.isEmpty(result)) {
			result = Settings.Secure.getString(context.getContentResolver(),
					Settings.Secure.ANDROID_ID);
		}
		if (TextUtils.isEmpty(result)) {
			// As a last resort the current time in milliseconds is used as a string, and it stays
			// fixed once saved below.
			result = System.currentTimeMillis() + "";
		}
		sp.edit().putString("DEVICEID", result).commit();
		return result;
	}

	private static String readStream(InputStream inputStream)
			throws IOException {
		BufferedReader reader = new BufferedReader(new InputStreamReader(
				inputStream));
		StringBuffer sb = new StringBuffer();
		String line = null;
		while ((line = reader.readLine()) != null) {
			sb.append(line + "\n");
		}
		return sb.toString();
	}

	/**
	 * Subclasses decode one frame into a ResultData, given an output folder that may be null; the
	 * activity treats a null return as no result.
	 */
	protected abstract ResultData recognize(byte[] data, int width, int height,
			String outputDirPath);

	public int[] detectBorder(byte[] data, int width, int height,
			int top, int left, int baseWidth, int baseHeight) {
		if (!ready) {
			return null;
		}
		// The native call fills this 8-int array, which is returned only when the call reports a
		// positive value; otherwise the method returns null.
		int[] corners = new int[8];
		int result = VLCardScan.DetectCard(data, width, height, top, left,
				baseWidth, baseHeight, corners);
		if (result > 0) {
			return corners;
		}
		return null;
	}

	public void release() {
		if (ready) {
			VLCardScan.ReleaseMemory();
		}
	}

	protected static Bitmap yuvToBitmap(byte[] data, int width, int height) {
		Bitmap bitmap = null;
		try {
			YuvImage yuvImage = new YuvImage(data, ImageFormat.NV21, width,
					height, null);
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			// NV21 preview bytes become a bitmap by encoding them as JPEG at quality 70 and
			// decoding that JPEG; any exception yields null.
			yuvImage.compressToJpeg(new Rect(0, 0, width, height), 70, baos);
			byte[] rawImage = baos.toByteArray();
			bitmap = BitmapFactory
					.decodeByteArray(rawImage, 0, rawImage.length);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return bitmap;
	}

	protected static Bitmap processPreviewBitmap(byte[] yuv, int width,
			int height, VLCardScan.Result output) {
		Bitmap bitmap = null;
		try {
			VLCardScan.ProcessImagePreview(yuv, width, height, output);
			if (output.processedImage != null) {
				// The processed buffer is read as 4 bytes per ARGB_8888 pixel, so a 640 by 400
				// result needs 1,024,000 bytes.
				bitmap = Bitmap.createBitmap(output.newWidth, output.newHeight,
						Bitmap.Config.ARGB_8888);
				bitmap.copyPixelsFromBuffer(ByteBuffer
						.wrap(output.processedImage));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return bitmap;
	}

	protected static String getTimeString() {
		Calendar calendar = Calendar.getInstance();
		StringBuilder sb = new StringBuilder();
		sb.append(calendar.get(Calendar.YEAR)).append("-");
		// Calendar months start at 0, hence the +1. No field is zero-padded, so minute 7 appears
		// as '7', and the parts are joined by '-'.
		sb.append(calendar.get(Calendar.MONTH) + 1).append("-");
		sb.append(calendar.get(Calendar.DATE)).append("-");
		sb.append(calendar.get(Calendar.HOUR_OF_DAY)).append("-");
		sb.append(calendar.get(Calendar.MINUTE)).append("-");
		sb.append(calendar.get(Calendar.SECOND)).append("-");
		sb.append(calendar.get(Calendar.MILLISECOND));
		return sb.toString();
	}

	protected static String saveBitmap(String saveDir, String fileName,
			Bitmap bitmap) {
		if (TextUtils.isEmpty(saveDir) || TextUtils.isEmpty(fileName)
				|| bitmap == null) {
			return null;
		}
		File f = new File(saveDir, fileName);
		// An existing file with the same name is deleted and rewritten as JPEG at quality 90. The
		// absolute path is returned, or null when an argument is empty or the file cannot be
		// opened or written.
		if (f.exists()) {
			f.delete();
		}
		try (FileOutputStream fos = new FileOutputStream(f)) {
			bitmap.compress(Bitmap.CompressFormat.JPEG, 90, fos);
			fos.flush();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return null;
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
		return f.getAbsolutePath();
	}
}
