/*
 * Stand-in for the JPEG encoder of android.graphics.YuvImage, which Robolectric
 * leaves unimplemented: a shadow that encodes the NV21 image with javax.imageio.
 */
package com.pelrofen.stubs;

import android.graphics.Rect;
import android.graphics.YuvImage;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(YuvImage.class)
public class ShadowYuvImage {
	@RealObject
	private YuvImage realImage;

	@Implementation
	protected boolean compressToJpeg(Rect rectangle, int quality, OutputStream stream) {
		// This stub reads every image as NV21 with rows exactly the width apart, ignoring the
		// image's format and strides, which the real YuvImage honours, for example for YUY2
		// images.
		byte[] nv21 = realImage.getYuvData();
		int width = realImage.getWidth();
		int frameSize = width * realImage.getHeight();
		BufferedImage image = new BufferedImage(rectangle.width(), rectangle.height(),
				BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < rectangle.height(); y++) {
			for (int x = 0; x < rectangle.width(); x++) {
				int px = rectangle.left + x;
				int py = rectangle.top + y;
				int luma = nv21[py * width + px] & 0xFF;
				int chroma = frameSize + (py / 2) * width + (px & ~1);
				int v = (nv21[chroma] & 0xFF) - 128;
				int u = (nv21[chroma + 1] & 0xFF) - 128;
				int r = clamp(luma + 1.402 * v);
				int g = clamp(luma - 0.344 * u - 0.714 * v);
				int b = clamp(luma + 1.772 * u);
				image.setRGB(x, y, (r << 16) | (g << 8) | b);
			}
		}
		ImageWriter writer = ImageIO.getImageWritersByFormatName("jpeg").next();
		ImageWriteParam param = writer.getDefaultWriteParam();
		param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
		param.setCompressionQuality(quality / 100f);
		try (ImageOutputStream out = ImageIO.createImageOutputStream(stream)) {
			writer.setOutput(out);
			writer.write(null, new IIOImage(image, null, null), param);
			return true;
		} catch (IOException e) {
			return false;
		} finally {
			writer.dispose();
		}
	}

	private static int clamp(double value) {
		return (int) Math.max(0, Math.min(255, Math.round(value)));
	}
}
