/*
 * Stand-in for the native card engine (the library VLCardScan: card detection
 * and text recognition), which cannot be had here: a Robolectric shadow of
 * com.pelrofen.nativelib.VLCardScan with only the members the project calls.
 * What the engine would read from the card in view is set by the caller in
 * cardInView, like holding a card in front of the camera.
 */
package com.pelrofen.stubs;

import android.content.Context;

import com.pelrofen.nativelib.VLCardScan;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(VLCardScan.class)
public class ShadowVLCardScan {
	/** What the engine reads from the card in view; null while no card is in view. */
	public static VLCardScan.Result cardInView;
	/** The code RecognizeCardPreview returns for the card in view; null gives its number of lines. */
	public static Integer engineCode;
	public static boolean released;

	/** Robolectric calls no resetter of a custom shadow: tests call this before each test. */
	public static void reset() {
		cardInView = null;
		engineCode = null;
		released = false;
	}

	@Implementation
	protected static void __staticInitializer__() {
		// no native library to load
	}

	/** The engine's own check of an offline app key: it always refuses. */
	@Implementation
	protected static int InitEngine(Context context, String path) {
		return -1;
	}

	/** With a card in view, the card is found at the corners of the box it was given. */
	@Implementation
	protected static int DetectCard(byte[] image, int width, int height,
			int left, int top, int right, int bottom, int[] outSize) {
		if (cardInView == null) {
			return 0;
		}
		int[] corners = { left, top, right, top, right, bottom, left, bottom };
		System.arraycopy(corners, 0, outSize, 0, corners.length);
		return 1;
	}

	@Implementation
	protected static int RecognizeCardPreview(byte[] image, int width,
			int height, VLCardScan.Result result) {
		VLCardScan.Result card = cardInView;
		if (card == null) {
			return 0;
		}
		result.type = card.type;
		result.cardType = card.cardType;
		result.linesNum = card.linesNum;
		result.rotateAngle = card.rotateAngle;
		System.arraycopy(card.lineType, 0, result.lineType, 0, card.lineType.length);
		System.arraycopy(card.lineText, 0, result.lineText, 0, card.lineText.length);
		System.arraycopy(card.linePos, 0, result.linePos, 0, card.linePos.length);
		System.arraycopy(card.lineOriginalPos, 0, result.lineOriginalPos, 0,
				card.lineOriginalPos.length);
		System.arraycopy(card.successFlag, 0, result.successFlag, 0, card.successFlag.length);
		return engineCode != null ? engineCode : card.linesNum;
	}

	/** The processed image is the frame itself: its luma as grey, four bytes a pixel. */
	@Implementation
	protected static int ProcessImagePreview(byte[] image, int width,
			int height, VLCardScan.Result result) {
		byte[] pixels = new byte[width * height * 4];
		for (int i = 0; i < width * height; i++) {
			pixels[i * 4] = pixels[i * 4 + 1] = pixels[i * 4 + 2] = image[i];
			pixels[i * 4 + 3] = (byte) 0xFF;
		}
		result.processedImage = pixels;
		result.newWidth = width;
		result.newHeight = height;
		return 1;
	}

	@Implementation
	protected static int ReleaseMemory() {
		released = true;
		return 0;
	}
}
