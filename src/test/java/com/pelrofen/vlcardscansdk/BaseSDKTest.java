/*
 * Checks BaseSDK.recognize and the lookups of VLCardScan.Result under Robolectric, with
 * ShadowVLCardScan answering in place of the native engine. Each recognize test sets what the
 * shadow reads and which code it returns, runs one small frame through the SDK, and compares the
 * ResultData with the positions that ISCardScanActivityTest.card builds. The shadow's state is
 * static, so setUp clears it before every test.
 */
package com.pelrofen.vlcardscansdk;

import static com.pelrofen.vlcardscansdk.ISCardScanActivityTest.card;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Rect;

import com.pelrofen.nativelib.VLCardScan;
import com.pelrofen.stubs.ShadowVLCardScan;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BaseSDKTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private final BaseSDK sdk = new BaseSDK();
	/**
	 * An NV21 frame of 16 by 12 pixels: 192 luma bytes plus 96 bytes of interleaved chroma, 288 in
	 * all.
	 */
	private final byte[] frame = new byte[16 * 12 * 3 / 2];

	@Before
	public void setUp() {
		ShadowVLCardScan.reset();
	}

	/**
	 * A null engineCode makes the shadow return the card's number of lines as its code.
	 */
	private ResultData recognize(VLCardScan.Result card, Integer engineCode, String folder) {
		ShadowVLCardScan.cardInView = card;
		ShadowVLCardScan.engineCode = engineCode;
		return sdk.recognize(frame, 16, 12, folder);
	}

	@Test
	public void recognizeKeepsOnlyReadVehicleLicenceMainPages() {
		VLCardScan.Result licence = card(VLCardScan.CARD_CHS_VEHICLE_LICENSE_MAIN, 0,
				VLCardScan.ITEM_VEHICLE_LICENSE_MAIN_OWNER, "Zhang San");
		// A driver licence main page is expected to give null even though it carries an owner
		// line.
		assertNull(recognize(card(VLCardScan.CARD_CHS_DRIVER_LICENSE_MAIN, 0,
				VLCardScan.ITEM_VEHICLE_LICENSE_MAIN_OWNER, "Zhang San"), null, null));
		assertNull(recognize(licence, 0, null));
		assertNull(recognize(licence, -1, null));
		// ERROR_PRINTED_CARD_NOT_SUPPORT with no lines gives null, but the next assertion expects
		// a result for the same code when there is an owner line.
		assertNull(recognize(card(VLCardScan.CARD_CHS_VEHICLE_LICENSE_MAIN, 0),
				VLCardScan.ERROR_PRINTED_CARD_NOT_SUPPORT, null));
		assertEquals("Zhang San", recognize(licence,
				VLCardScan.ERROR_PRINTED_CARD_NOT_SUPPORT, null).getOwner());
	}

	@Test
	public void recognizeTurnsCornersOfACardReadUpsideDown() {
		ResultData upsideDown = recognize(card(VLCardScan.CARD_CHS_VEHICLE_LICENSE_MAIN, 180,
				VLCardScan.ITEM_ADDRESS, "1 Road",
				VLCardScan.ITEM_VEHICLE_LICENSE_MAIN_ISSUE_DATE, "2020-01-02"),
				null, tmp.getRoot().getPath());
		assertEquals("1 Road", upsideDown.getAddress());
		// At 180 degrees each four-corner box is expected with its first two corners swapped with
		// its last two, so 0..7 becomes 4,5,6,7,0,1,2,3.
		assertArrayEquals(new int[] { 4, 5, 6, 7, 0, 1, 2, 3 }, upsideDown.getAddressPos());
		assertEquals("2020-01-02", upsideDown.getIssueDate());
		assertArrayEquals(new int[] { 104, 105, 106, 107, 100, 101, 102, 103 },
				upsideDown.getIssueDatePos());
		assertEquals(180, upsideDown.getAngel());

		ResultData turned = recognize(card(VLCardScan.CARD_CHS_VEHICLE_LICENSE_MAIN, 90,
				VLCardScan.ITEM_ADDRESS, "1 Road"), null, null);
		// At 90 degrees the corners are expected unchanged.
		assertArrayEquals(new int[] { 0, 1, 2, 3, 4, 5, 6, 7 }, turned.getAddressPos());
	}

	@Test
	public void recognizeSavesNoImageWithoutAFolder() {
		ResultData data = recognize(card(VLCardScan.CARD_CHS_VEHICLE_LICENSE_MAIN, 0,
				VLCardScan.ITEM_VEHICLE_LICENSE_MAIN_MODEL, "XY7150"), null, "");
		assertEquals("XY7150", data.getModel());
		assertNull(data.getOriImagePath());
		assertNull(data.getTrimImagePath());
		assertEquals(0, tmp.getRoot().list().length);
	}

	@Test
	public void resultLooksUpTheFirstLineOfAType() {
		VLCardScan.Result result = card(VLCardScan.CARD_CHS_VEHICLE_LICENSE_MAIN, 0,
				VLCardScan.ITEM_VEHICLE_LICENSE_MAIN_VIN, "VIN1",
				VLCardScan.ITEM_VEHICLE_LICENSE_MAIN_ENGINE_NO, "E1",
				VLCardScan.ITEM_VEHICLE_LICENSE_MAIN_VIN, "VIN2");
		// Marks the first VIN line as failed, while the later VIN line keeps flag 1.
		result.successFlag[0] = 0;
		assertEquals("VIN1", result.getItemString(VLCardScan.ITEM_VEHICLE_LICENSE_MAIN_VIN));
		assertNull(result.getItemString(VLCardScan.ITEM_VEHICLE_LICENSE_MAIN_PLATE_NUM));
		assertEquals(new Rect(100, 101, 180, 121),
				result.getItemPos(VLCardScan.ITEM_VEHICLE_LICENSE_MAIN_ENGINE_NO));
		assertNull(result.getItemPos(VLCardScan.ITEM_VEHICLE_LICENSE_MAIN_PLATE_NUM));
		// False although the later VIN line succeeded, because the flag is taken from the first
		// line of that type.
		assertFalse(result.GetItemSuccess(VLCardScan.ITEM_VEHICLE_LICENSE_MAIN_VIN));
		assertTrue(result.GetItemSuccess(VLCardScan.ITEM_VEHICLE_LICENSE_MAIN_ENGINE_NO));
		assertFalse(result.isEmpty());
		assertTrue(new VLCardScan.Result().isEmpty());
	}
}
