/*
 * Replacement for the code-scanner kit's camera view (no registry serves the kit). The camera is
 * the device's part: each frame it would see is handed to onFrame, which decodes it with ZXing in
 * the formats given to the Builder and hands each code read to the callback while scanning is on
 * (resumed and not paused). The bounding box is kept; the whole frame is searched.
 */
package com.huawei.hms.hmsscankit;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Bundle;
import android.widget.FrameLayout;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.huawei.hms.ml.scan.HmsScan;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

public class RemoteView extends FrameLayout {
    private final Rect boundingBox;
    private final boolean continuouslyScan;
    private final MultiFormatReader reader = new MultiFormatReader();
    private OnResultCallback callback;
    private boolean resumed;
    private boolean paused;

    private RemoteView(Builder builder) {
        super(builder.context);
        boundingBox = builder.boundingBox;
        continuouslyScan = builder.continuouslyScan;
        List<BarcodeFormat> formats = new ArrayList<>();
        // Only the QR code and Data Matrix type numbers are mapped here; any other format is
        // silently dropped, whereas the kit itself reads many more barcode types.
        for (int format : builder.formats) {
            if (format == HmsScan.QRCODE_SCAN_TYPE) {
                formats.add(BarcodeFormat.QR_CODE);
            } else if (format == HmsScan.DATAMATRIX_SCAN_TYPE) {
                formats.add(BarcodeFormat.DATA_MATRIX);
            }
        }
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        hints.put(DecodeHintType.POSSIBLE_FORMATS, formats);
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        reader.setHints(hints);
    }

    public void setOnResultCallback(OnResultCallback callback) {
        this.callback = callback;
    }

    /**
     * One camera frame. Returns true when a code was read and handed on.
     */
    public boolean onFrame(Bitmap frame) {
        if (!resumed || paused || callback == null) {
            return false;
        }
        int width = frame.getWidth();
        int height = frame.getHeight();
        int[] pixels = new int[width * height];
        frame.getPixels(pixels, 0, width, 0, 0, width, height);
        Result result;
        try {
            result = reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(
                    new RGBLuminanceSource(width, height, pixels))));
        } catch (NotFoundException e) {
            return false;
        } finally {
            reader.reset();
        }
        if (!continuouslyScan) {
            paused = true;
        }
        callback.onResult(new HmsScan[]{new HmsScan(result.getText())});
        return true;
    }

    public void pauseContinuouslyScan() {
        paused = true;
    }

    public void resumeContinuouslyScan() {
        paused = false;
    }

    /**
     * Empty here, unlike the kit's view, which drives its own camera through these lifecycle
     * calls; in this stub only onResume, onPause and onStop change whether frames are read.
     */
    public void onCreate(Bundle savedInstanceState) {
    }

    public void onStart() {
    }

    public void onResume() {
        resumed = true;
    }

    public void onPause() {
        resumed = false;
    }

    public void onStop() {
        resumed = false;
    }

    public void onDestroy() {
        callback = null;
    }

    public static class Builder {
        private Activity context;
        private Rect boundingBox;
        private boolean continuouslyScan;
        private int[] formats = new int[0];

        public Builder setContext(Activity context) {
            this.context = context;
            return this;
        }

        public Builder setBoundingBox(Rect boundingBox) {
            this.boundingBox = boundingBox;
            return this;
        }

        public Builder setContinuouslyScan(boolean continuouslyScan) {
            this.continuouslyScan = continuouslyScan;
            return this;
        }

        public Builder setFormat(int format, int... otherFormats) {
            formats = new int[otherFormats.length + 1];
            formats[0] = format;
            System.arraycopy(otherFormats, 0, formats, 1, otherFormats.length);
            return this;
        }

        public RemoteView build() {
            return new RemoteView(this);
        }
    }
}
