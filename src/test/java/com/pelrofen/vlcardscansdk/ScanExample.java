/*
 * Runs the scan screen twice, as a host app would, and prints what it returns without asserting
 * anything. The first activity runs its licence check and prints the result code and error code it
 * finishes with. The second has sdk.ready set and sees a card held upside down. It prints each
 * field read, with its corner positions, the angle and the saved image paths.
 */
package com.pelrofen.vlcardscansdk;

import static com.pelrofen.vlcardscansdk.ISCardScanActivityTest.card;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.pelrofen.nativelib.VLCardScan;
import com.pelrofen.stubs.ShadowVLCardScan;

import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * Starts the scan screen as a host app would, under Robolectric with the
 * engine's stand-in: mvn -q test -Dtest=ScanExample
 */
@RunWith(RobolectricTestRunner.class)
public class ScanExample {
	@Test
	public void scan() throws Exception {
		// Images are written to a new temporary folder, which the run leaves in place for
		// inspection.
		String folder = Files.createTempDirectory("scans").toString();
		PausedExecutorService background = new PausedExecutorService();
		// Must come before any activity starts, so that its licence check waits in background.
		ShadowPausedAsyncTask.overrideExecutor(background);
		// Clears shadow state left by any earlier test in the same JVM.
		ShadowVLCardScan.reset();

		// 1. the licence check, as a host app meets it
		ISCardScanActivity refused = ISCardScanActivityTest.start(folder, "MY-APP-KEY").get();
		ISCardScanActivityTest.runLicenceCheck(background);
		System.out.println("licence check: result code " + shadowOf(refused).getResultCode()
				+ ", error code " + shadowOf(refused).getResultIntent()
						.getIntExtra(ISCardScanActivity.EXTRA_KEY_RESULT_ERROR_CODE, -1));

		// 2. behind the licence check: the SDK is ready as a passed check leaves it
		ISCardScanActivity activity = ISCardScanActivityTest.start(folder, "MY-APP-KEY").get();
		// The second activity's own check stays queued and never runs.
		activity.sdk.ready = true;
		// At 180 degrees the printed positions come out with their first two corners swapped with
		// their last two.
		ShadowVLCardScan.cardInView = card(VLCardScan.CARD_CHS_VEHICLE_LICENSE_MAIN, 180,
				VLCardScan.ITEM_VEHICLE_LICENSE_MAIN_PLATE_NUM, "A12345",
				VLCardScan.ITEM_VEHICLE_LICENSE_MAIN_OWNER, "Zhang San",
				VLCardScan.ITEM_ADDRESS, "1 Long Road, Beijing",
				VLCardScan.ITEM_VEHICLE_LICENSE_MAIN_VIN, "LSVAA4180E2012345",
				VLCardScan.ITEM_VEHICLE_LICENSE_MAIN_ISSUE_DATE, "2020-01-02");
		ISCardScanActivityTest.deliverFrame(activity);
		Intent result = shadowOf(activity).getResultIntent();
		ResultData data = (ResultData) result.getSerializableExtra(
				ISCardScanActivity.EXTRA_KEY_RESULT_DATA);
		System.out.println("scan: result code " + shadowOf(activity).getResultCode());
		System.out.println("plate " + data.getPlateNo() + " " + Arrays.toString(data.getPlateNoPos()));
		System.out.println("owner " + data.getOwner() + " " + Arrays.toString(data.getOwnerPos()));
		System.out.println("address " + data.getAddress() + " " + Arrays.toString(data.getAddressPos()));
		System.out.println("VIN " + data.getVin() + " " + Arrays.toString(data.getVinPos()));
		System.out.println("issue date " + data.getIssueDate() + " "
				+ Arrays.toString(data.getIssueDatePos()));
		System.out.println("angle " + data.getAngel());
		System.out.println("image " + result.getStringExtra(ISCardScanActivity.EXTRA_KEY_RESULT_IMAGE));
		System.out.println("trimmed image " + data.getTrimImagePath());
		// Drops the unrun check of the second activity.
		background.shutdownNow();
	}
}
