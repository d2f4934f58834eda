/*
 * Turns an image reached through a content URI into a JPEG page in the cache directory and returns
 * a random id for it. The input is first copied to a temporary file, capped at 64 MiB. It is then
 * decoded, scaled down so its longer side is at most 2400 pixels, flattened onto white if it has
 * alpha, and written as JPEG at quality 94. Callers read the page with open and delete it with
 * release, both keyed by that id. isTemporary matches the two file-name prefixes used for these
 * cache files.
 */
package de.galdalio.documents;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ImageDecoder;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.UUID;

final class ScanFiles {

	private static final String INPUT_PREFIX = "scan-original-";
	private static final String OUTPUT_PREFIX = "scan-page-";
	private static final long MAX_INPUT_BYTES = 64L * 1024L * 1024L;
	private static final int MAX_SIDE = 2400;
	/**
	 * Directory that holds both the temporary copies and the staged pages.
	 */
	private final File cache;

	ScanFiles(File cache) {
		this.cache = cache;
	}

	static boolean isTemporary(String name) {
		return name.startsWith(INPUT_PREFIX) ||
				name.startsWith(OUTPUT_PREFIX);
	}

	/**
	 * Accepts only lowercase hex in the 8-4-4-4-12 shape that UUID.toString produces, so any name
	 * containing a slash or dot fails.
	 */
	static boolean validId(String id) {
		return id != null &&
				id.matches("[0-9a-f]{8}(-[0-9a-f]{4}){3}-[0-9a-f]{12}");
	}

	/**
	 * Every lookup by id passes this check, so open and release only reach scan-page-<id>.jpg
	 * files directly inside the cache directory.
	 */
	private File stagedFile(String id) {
		if (!validId(id))
			throw new IllegalArgumentException("Invalid scan reference");
		return new File(cache, OUTPUT_PREFIX + id + ".jpg");
	}

	InputStream open(String id) throws IOException {
		return new FileInputStream(stagedFile(id));
	}

	void release(String id) {
		stagedFile(id).delete();
	}

	String stage(ContentResolver resolver, Uri uri) throws IOException {
		if (uri == null || !"content".equals(uri.getScheme()))
			throw new IOException("Invalid image source");
		// The copy goes to disk so its length can be checked and the decoders can read it by path;
		// the finally block removes it whether staging succeeds or throws.
		File original = File.createTempFile(INPUT_PREFIX, ".img", cache);
		try {
			try (InputStream input = resolver.openInputStream(uri);
					FileOutputStream output = new FileOutputStream(original)) {
				if (input == null)
					throw new IOException("Image is unavailable");
				byte[] buffer = new byte[32768];
				long total = 0;
				int read;
				while ((read = input.read(buffer)) != -1) {
					// The total is checked before each write, so at most 64 MiB ever reaches the
					// temporary file.
					total += read;
					if (total > MAX_INPUT_BYTES)
						throw new IOException("Image is too large");
					output.write(buffer, 0, read);
				}
			}
			return stage(original);
		} finally {
			original.delete();
		}
	}

	String stage(File image) throws IOException {
		if (image.length() <= 0 || image.length() > MAX_INPUT_BYTES)
			throw new IOException("Invalid image size");
		Bitmap decoded = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ?
			decodeImage(image) :
			decodeLegacyImage(image);
		// This method owns the decoded bitmap and recycles it here; stage(Bitmap) recycles only
		// the bitmaps it creates itself.
		try {
			return stage(decoded);
		} finally {
			decoded.recycle();
		}
	}

	String stage(Bitmap decoded) throws IOException {
		int sourceWidth = decoded.getWidth();
		int sourceHeight = decoded.getHeight();
		// Never enlarges; for 4800 by 3600 the scale is 0.5, giving 2400 by 1800, while 2000 by
		// 1000 keeps scale 1.0 and reuses the same bitmap.
		double scale = Math.min(1.0,
				MAX_SIDE / (double) Math.max(sourceWidth, sourceHeight));
		Bitmap output = scale == 1.0 ? decoded : Bitmap.createScaledBitmap(
				decoded,
				Math.max(1, (int) Math.round(sourceWidth * scale)),
				Math.max(1, (int) Math.round(sourceHeight * scale)),
				true);
		String id = UUID.randomUUID().toString();
		File staged = stagedFile(id);
		Bitmap encoded = output;
		try {
			if (output.hasAlpha()) {
				// JPEG has no alpha channel, so flatten onto white
				encoded = Bitmap.createBitmap(
						output.getWidth(), output.getHeight(),
						Bitmap.Config.ARGB_8888);
				Canvas canvas = new Canvas(encoded);
				canvas.drawColor(Color.WHITE);
				canvas.drawBitmap(output, 0, 0, null);
			}
			try (FileOutputStream file = new FileOutputStream(staged)) {
				if (!encoded.compress(Bitmap.CompressFormat.JPEG, 94,
						file)) {
					throw new IOException("Image encoding failed");
				}
			}
			return id;
		} catch (IOException | RuntimeException | Error t) {
			staged.delete();
			throw t;
		} finally {
			if (encoded != output)
				encoded.recycle();
			if (output != decoded)
				output.recycle();
		}
	}

	private static Bitmap decodeImage(File image) throws IOException {
		ImageDecoder.Source source = ImageDecoder.createSource(image);
		return ImageDecoder.decodeBitmap(source,
				(decoder, info, imageSource) -> {
					int sourceWidth = info.getSize().getWidth();
					int sourceHeight = info.getSize().getHeight();
					double scale = Math.min(1.0,
							MAX_SIDE / (double) Math.max(
									sourceWidth, sourceHeight));
					// Requests a software-backed bitmap, since stage(Bitmap) may draw it onto a
					// Canvas.
					decoder.setAllocator(
							ImageDecoder.ALLOCATOR_SOFTWARE);
					if (scale < 1.0) {
						decoder.setTargetSize(
								Math.max(1, (int) Math.round(
										sourceWidth * scale)),
								Math.max(1, (int) Math.round(
										sourceHeight * scale)));
					}
				});
	}

	private static Bitmap decodeLegacyImage(File image) throws IOException {
		BitmapFactory.Options options = new BitmapFactory.Options();
		// This first pass reads only the dimensions and allocates no pixels.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(image.getPath(), options);
		int largest = Math.max(options.outWidth, options.outHeight);
		if (options.outWidth <= 0 || options.outHeight <= 0)
			throw new IOException("Unsupported image format");
		options.inJustDecodeBounds = false;
		options.inSampleSize = 1;
		// Doubles the sample size until the longer side is at most 4800, leaving the exact fit to
		// 2400 for stage(Bitmap); for 10000 pixels it goes 1, 2, 4 and decodes about 2500.
		while (largest / options.inSampleSize > MAX_SIDE * 2)
			options.inSampleSize *= 2;
		Bitmap decoded = BitmapFactory.decodeFile(
				image.getPath(), options);
		if (decoded == null)
			throw new IOException("Image decoding failed");
		int orientation;
		// If the EXIF data can't be read, the image is returned unrotated.
		try {
			orientation = new ExifInterface(image.getPath()).getAttributeInt(
					ExifInterface.TAG_ORIENTATION,
					ExifInterface.ORIENTATION_NORMAL);
		} catch (IOException ignored) {
			return decoded;
		}
		Matrix matrix = new Matrix();
		switch (orientation) {
		case ExifInterface.ORIENTATION_ROTATE_90:
			matrix.setRotate(90);
			break;
		case ExifInterface.ORIENTATION_ROTATE_180:
			matrix.setRotate(180);
			break;
		case ExifInterface.ORIENTATION_ROTATE_270:
			matrix.setRotate(-90);
			break;
		case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
			matrix.setScale(-1, 1);
			break;
		case ExifInterface.ORIENTATION_FLIP_VERTICAL:
			matrix.setScale(1, -1);
			break;
		// Transpose is a 90 degree rotation followed by a horizontal mirror; transverse uses -90
		// degrees with the same mirror.
		case ExifInterface.ORIENTATION_TRANSPOSE:
			matrix.setRotate(90);
			matrix.postScale(-1, 1);
			break;
		case ExifInterface.ORIENTATION_TRANSVERSE:
			matrix.setRotate(-90);
			matrix.postScale(-1, 1);
			break;
		default:
			return decoded;
		}
		try {
			Bitmap output = Bitmap.createBitmap(decoded, 0, 0,
					decoded.getWidth(), decoded.getHeight(), matrix,
					true);
			// createBitmap can return the source itself, so the source is recycled only when a new
			// bitmap was made.
			if (output != decoded)
				decoded.recycle();
			return output;
		} catch (RuntimeException | OutOfMemoryError t) {
			decoded.recycle();
			throw t;
		}
	}
}
