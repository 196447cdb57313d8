// Stand-in for ML Kit barcode scanning (com.google.mlkit:barcode-scanning; its native detector does not run here): reads the codes in an image by handing the image to zxing (com.google.zxing:core).
package com.google.mlkit.vision.barcode;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Point;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.mlkit.vision.common.InputImage;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.LuminanceSource;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.ResultPoint;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.multi.GenericMultipleBarcodeReader;

import java.io.Closeable;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Decodes every code of the wanted formats in the (upright turned) image on a worker thread; the
 * task gives an empty list when there is none. Corner points are in the upright image.
 */
public class BarcodeScanner implements Closeable {
    private static final ExecutorService WORKER = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "barcode-scanner");
        t.setDaemon(true);
        return t;
    });

    private static final Object[][] FORMATS = {
            {Barcode.FORMAT_CODE_128, BarcodeFormat.CODE_128}, {Barcode.FORMAT_CODE_39, BarcodeFormat.CODE_39},
            {Barcode.FORMAT_CODE_93, BarcodeFormat.CODE_93}, {Barcode.FORMAT_CODABAR, BarcodeFormat.CODABAR},
            {Barcode.FORMAT_DATA_MATRIX, BarcodeFormat.DATA_MATRIX}, {Barcode.FORMAT_EAN_13, BarcodeFormat.EAN_13},
            {Barcode.FORMAT_EAN_8, BarcodeFormat.EAN_8}, {Barcode.FORMAT_ITF, BarcodeFormat.ITF},
            {Barcode.FORMAT_QR_CODE, BarcodeFormat.QR_CODE}, {Barcode.FORMAT_UPC_A, BarcodeFormat.UPC_A},
            {Barcode.FORMAT_UPC_E, BarcodeFormat.UPC_E}, {Barcode.FORMAT_PDF417, BarcodeFormat.PDF_417},
            {Barcode.FORMAT_AZTEC, BarcodeFormat.AZTEC}};

    private final Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
    private volatile boolean closed;

    BarcodeScanner(BarcodeScannerOptions options) {
        Set<BarcodeFormat> wanted = EnumSet.noneOf(BarcodeFormat.class);
        for (Object[] entry : FORMATS) {
            if (options.formats == Barcode.FORMAT_ALL_FORMATS || (options.formats & (Integer) entry[0]) != 0) {
                wanted.add((BarcodeFormat) entry[1]);
            }
        }
        hints.put(DecodeHintType.POSSIBLE_FORMATS, wanted);
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
    }

    public Task<List<Barcode>> process(final InputImage image) {
        final TaskCompletionSource<List<Barcode>> source = new TaskCompletionSource<>();
        if (closed) {
            source.setException(new IllegalStateException("This detector is already closed!"));
            return source.getTask();
        }
        WORKER.execute(() -> {
            try {
                source.setResult(decode(image));
            } catch (Exception e) {
                source.setException(e);
            }
        });
        return source.getTask();
    }

    @Override
    public void close() {
        closed = true;
    }

    private List<Barcode> decode(InputImage image) {
        LuminanceSource luminance = image.getBitmapInternal() != null ? fromBitmap(image) : fromBytes(image);
        BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(luminance));
        MultiFormatReader reader = new MultiFormatReader();
        reader.setHints(hints);
        List<Barcode> barcodes = new ArrayList<>();
        try {
            for (Result result : new GenericMultipleBarcodeReader(reader).decodeMultiple(bitmap, hints)) {
                barcodes.add(toBarcode(result));
            }
        } catch (NotFoundException e) {
            // no code in the image
        }
        return barcodes;
    }

    private static LuminanceSource fromBitmap(InputImage image) {
        Bitmap bitmap = image.getBitmapInternal();
        if (image.getRotationDegrees() != 0) {
            Matrix matrix = new Matrix();
            matrix.postRotate(image.getRotationDegrees());
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        }
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        return new RGBLuminanceSource(width, height, pixels);
    }

    private static LuminanceSource fromBytes(InputImage image) {
        int width = image.getWidth();
        int height = image.getHeight();
        byte[] y = image.getLuminanceInternal();
        int rotation = image.getRotationDegrees();
        if (rotation == 0) {
            return new PlanarYUVLuminanceSource(y, width, height, 0, 0, width, height, false);
        }
        boolean swap = rotation == 90 || rotation == 270;
        int outWidth = swap ? height : width;
        int outHeight = swap ? width : height;
        byte[] rotated = new byte[width * height];
        for (int row = 0; row < height; row++) {
            for (int col = 0; col < width; col++) {
                int x;
                int yy;
                if (rotation == 90) {
                    x = height - 1 - row;
                    yy = col;
                } else if (rotation == 180) {
                    x = width - 1 - col;
                    yy = height - 1 - row;
                } else {
                    x = row;
                    yy = width - 1 - col;
                }
                rotated[yy * outWidth + x] = y[row * width + col];
            }
        }
        return new PlanarYUVLuminanceSource(rotated, outWidth, outHeight, 0, 0, outWidth, outHeight, false);
    }

    private static Barcode toBarcode(Result result) {
        int format = Barcode.FORMAT_UNKNOWN;
        for (Object[] entry : FORMATS) {
            if (entry[1] == result.getBarcodeFormat()) {
                format = (Integer) entry[0];
            }
        }
        // These are whatever points zxing reports, such as the two ends of a 1D code's scan line
        // or the centres of a QR code's finder patterns, not the four corners ML Kit gives, so
        // getBoundingBox spans only these points.
        ResultPoint[] points = result.getResultPoints();
        List<Point> corners = new ArrayList<>();
        if (points != null) {
            for (ResultPoint point : points) {
                if (point != null) {
                    corners.add(new Point(Math.round(point.getX()), Math.round(point.getY())));
                }
            }
        }
        return new Barcode(format, result.getText(), corners.toArray(new Point[0]));
    }
}
