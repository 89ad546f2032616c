/*
 * Tests ISCardScanActivity under Robolectric: the licence check's error codes, a scan from camera
 * frame to result intent, no result before the SDK is ready, and releasing the engine on close.
 * The static helpers card, start, runLicenceCheck and deliverFrame are shared with BaseSDKTest and
 * ScanExample. Starting the activity queues the licence check on the paused executor, so the check
 * runs only when runLicenceCheck is called. Tests that need a ready SDK set sdk.ready directly
 * instead.
 */
package com.pelrofen.vlcardscansdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;

import com.pelrofen.nativelib.VLCardScan;
import com.pelrofen.stubs.ShadowVLCardScan;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSurfaceView;

@RunWith(RobolectricTestRunner.class)
public class ISCardScanActivityTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	/** Holds the licence check's background task until the test runs it. */
	private final PausedExecutorService background = new PausedExecutorService();

	@Before
	public void setUp() {
		ShadowVLCardScan.reset();
		// Sends AsyncTask work to the paused executor, where it waits until runAll.
		ShadowPausedAsyncTask.overrideExecutor(background);
	}

	@After
	public void tearDown() {
		// Drops tasks that never ran, such as the queued check of tests that set sdk.ready
		// themselves.
		background.shutdownNow();
	}

	/** A card as the engine reads it: its type, rotate angle and lines of type and text. */
	static VLCardScan.Result card(int cardType, int rotateAngle, Object... typeAndText) {
		VLCardScan.Result card = new VLCardScan.Result();
		card.type = cardType;
		card.rotateAngle = rotateAngle;
		// Integer division means a trailing unpaired argument is ignored; three type-text pairs
		// give three lines.
		card.linesNum = typeAndText.length / 2;
		for (int i = 0; i < card.linesNum; i++) {
			card.lineType[i] = (Integer) typeAndText[i * 2];
			card.lineText[i] = (String) typeAndText[i * 2 + 1];
			card.successFlag[i] = 1;
			for (int j = 0; j < 8; j++) {
				card.lineOriginalPos[i * 8 + j] = i * 100 + j;
			}
			int[] box = { i * 100, i * 100 + 1, 80, 20 };
			System.arraycopy(box, 0, card.linePos, i * 4, 4);
		}
		return card;
	}

	static ActivityController<ISCardScanActivity> start(String imageFolder, String appKey) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ISCardScanActivity.class)
				.putExtra(ISCardScanActivity.EXTRA_KEY_IMAGE_FOLDER, imageFolder)
				.putExtra("EXTRA_KEY_APP_KEY", appKey);
		// setup takes the activity through create, start and resume, so the camera is open, but
		// the preview still waits for the surface.
		return Robolectric.buildActivity(ISCardScanActivity.class, intent).setup();
	}

	static void runLicenceCheck(PausedExecutorService background) {
		background.runAll();
		// The main looper must be idled as well, so that whatever the finished check posts to the
		// main thread runs.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The surface comes up, then the back camera delivers one NV21 frame of its preview size. */
	static void deliverFrame(ISCardScanActivity activity) {
		ViewGroup content = activity.findViewById(android.R.id.content);
		ShadowSurfaceView.FakeSurfaceHolder holder =
				shadowOf((SurfaceView) content.getChildAt(0)).getFakeSurfaceHolder();
		for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
			// surfaceCreated marks the surface ready and starts the preview, which registers the
			// activity as the preview callback; without this step, invokePreviewCallback would
			// reach no callback.
			callback.surfaceCreated(holder);
		}
		Camera.Size size = activity.camera.getParameters().getPreviewSize();
		byte[] nv21 = new byte[size.width * size.height * 3 / 2];
		for (int i = 0; i < nv21.length; i++) {
			// The luma is a horizontal ramp of x mod 256 through the byte cast, and every chroma
			// byte is 128, so the picture is grey.
			nv21[i] = (byte) (i < size.width * size.height ? i % size.width : 128);
		}
		// Runs onPreviewFrame, which passes the frame to detectBorder and, once a card is found,
		// to recognizeCard.
		shadowOf(activity.camera).invokePreviewCallback(nv21);
	}

	private int errorCodeFor(String appKey) {
		ISCardScanActivity activity = start(null, appKey).get();
		runLicenceCheck(background);
		assertTrue(activity.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
		return shadowOf(activity).getResultIntent()
				.getIntExtra(ISCardScanActivity.EXTRA_KEY_RESULT_ERROR_CODE, -1);
	}

	@Test
	public void licenceCheckRefusesKeys() {
		assertEquals(SDK.ERROR_APP_KEY, errorCodeFor(null));
		// A null key and this 26-letter key are both expected to fail with ERROR_APP_KEY.
		assertEquals(SDK.ERROR_APP_KEY, errorCodeFor("ABCDEFGHIJKLMNOPQRSTUVWXYZ"));
		// the authorization server cannot be reached here
		assertEquals(SDK.INTERNET_ERROR, errorCodeFor("SHORTKEY"));
	}

	@Test
	public void scanReturnsTheRecognizedLicence() throws Exception {
		File folder = new File(tmp.getRoot(), "scans");
		ISCardScanActivity activity = start(folder.getPath(), "SHORTKEY").get();
		// The folder did not exist before start, so the activity is expected to create it.
		assertTrue(folder.isDirectory());
		// The queued licence check never runs here; ready is set as a passed check would leave it.
		activity.sdk.ready = true;
		Camera.Size size = activity.camera.getParameters().getPreviewSize();
		ShadowVLCardScan.cardInView = card(VLCardScan.CARD_CHS_VEHICLE_LICENSE_MAIN, 0,
				VLCardScan.ITEM_VEHICLE_LICENSE_MAIN_PLATE_NUM, "A12345",
				VLCardScan.ITEM_VEHICLE_LICENSE_MAIN_VIN, "LSVAA4180E2012345");

		deliverFrame(activity);

		assertTrue(activity.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		Intent result = shadowOf(activity).getResultIntent();
		ResultData data = (ResultData) result.getSerializableExtra(
				ISCardScanActivity.EXTRA_KEY_RESULT_DATA);
		assertEquals("A12345", data.getPlateNo());
		assertArrayEquals(new int[] { 0, 1, 2, 3, 4, 5, 6, 7 }, data.getPlateNoPos());
		assertEquals("LSVAA4180E2012345", data.getVin());
		assertArrayEquals(new int[] { 100, 101, 102, 103, 104, 105, 106, 107 }, data.getVinPos());
		File image = new File(result.getStringExtra(ISCardScanActivity.EXTRA_KEY_RESULT_IMAGE));
		assertEquals(folder, image.getParentFile());
		BufferedImage picture = ImageIO.read(image);
		// The saved image keeps the full preview size.
		assertEquals(size.width, picture.getWidth());
		assertEquals(size.height, picture.getHeight());
		assertTrue(new File(data.getTrimImagePath()).isFile());
	}

	@Test
	public void noResultBeforeTheLicenceCheckPasses() {
		ISCardScanActivity activity = start(null, "SHORTKEY").get();
		ShadowVLCardScan.cardInView = card(VLCardScan.CARD_CHS_VEHICLE_LICENSE_MAIN, 0,
				VLCardScan.ITEM_VEHICLE_LICENSE_MAIN_PLATE_NUM, "A12345");

		deliverFrame(activity);

		// sdk.ready is still false, so the frame gives no result.
		assertFalse(activity.isFinishing());
		assertNull(shadowOf(activity).getResultIntent());
	}

	@Test
	public void closingReleasesTheEngineOnlyWhenReady() {
		start(null, "SHORTKEY").pause().stop().destroy();
		// Closing while the SDK is not ready leaves ReleaseMemory uncalled.
		assertFalse(ShadowVLCardScan.released);

		ActivityController<ISCardScanActivity> ready = start(null, "SHORTKEY");
		ready.get().sdk.ready = true;
		ready.pause().stop().destroy();
		assertTrue(ShadowVLCardScan.released);
	}
}
