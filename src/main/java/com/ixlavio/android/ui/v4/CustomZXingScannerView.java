/*
 * Decodes barcodes from camera preview frames with ZXing, decoding one frame at a time. A reader
 * is built from the chosen formats, which default to SUPPORTED_FORMATS, and rebuilt whenever they
 * change. Each frame is rotated first when the screen is in portrait, then decoded over the whole
 * frame. A failed decode asks the camera for one more frame. A success is handed to the main
 * looper, which detaches the handler, stops the preview and delivers the Result once. Scanning
 * then waits until resumeScanning supplies a handler and resumes the preview.
 */
package com.ixlavio.android.ui.v4;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Log;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import me.dm7.barcodescanner.core.BarcodeScannerView;
import me.dm7.barcodescanner.core.DisplayUtils;

public class CustomZXingScannerView extends BarcodeScannerView {
    private static final String TAG = "ZXingScannerView";

    /**
     * Default format set used whenever no explicit list is given; getFormats returns this same
     * list.
     */
    public static final List<BarcodeFormat> SUPPORTED_FORMATS = new ArrayList<>();
    static {
        SUPPORTED_FORMATS.add(BarcodeFormat.UPC_A);
        SUPPORTED_FORMATS.add(BarcodeFormat.UPC_E);
        SUPPORTED_FORMATS.add(BarcodeFormat.EAN_13);
        SUPPORTED_FORMATS.add(BarcodeFormat.EAN_8);
        SUPPORTED_FORMATS.add(BarcodeFormat.RSS_14);
        SUPPORTED_FORMATS.add(BarcodeFormat.CODE_39);
        SUPPORTED_FORMATS.add(BarcodeFormat.CODE_93);
        SUPPORTED_FORMATS.add(BarcodeFormat.CODE_128);
        SUPPORTED_FORMATS.add(BarcodeFormat.ITF);
        SUPPORTED_FORMATS.add(BarcodeFormat.CODABAR);
        SUPPORTED_FORMATS.add(BarcodeFormat.QR_CODE);
        SUPPORTED_FORMATS.add(BarcodeFormat.DATA_MATRIX);
        SUPPORTED_FORMATS.add(BarcodeFormat.PDF_417);
    }

    /**
     * Rebuilt by initReader from every constructor and from setFormats, so it always exists before
     * a frame arrives.
     */
    private MultiFormatReader reader;
    private List<BarcodeFormat> formats;
    /**
     * Null means not scanning: frames are ignored until resumeScanning or setResultHandler sets
     * it.
     */
    private ResultHandler resultHandler;
    
    private Context context;

    public CustomZXingScannerView(Context context) {
        super(context);
        this.context = context;
        initReader();
    }

    public CustomZXingScannerView(Context context, AttributeSet attrsName) {
        super(context, attrsName);
        this.context = context;
        initReader();
    }
    
    

    /**
     * Passing null reverts the reader to SUPPORTED_FORMATS, since getFormats falls back to it.
     */
    public void setFormats(List<BarcodeFormat> formats) {
        this.formats = formats;
        initReader();
    }

    public void setResultHandler(ResultHandler resultHandler) {
        this.resultHandler = resultHandler;
    }

    public Collection<BarcodeFormat> getFormats() {
        if(formats == null) {
            return SUPPORTED_FORMATS;
        }
        return formats;
    }

    /**
     * Sets only the POSSIBLE_FORMATS hint, so decoding is limited to the formats in effect when
     * this runs.
     */
    private void initReader() {
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        hints.put(DecodeHintType.POSSIBLE_FORMATS, getFormats());
        reader = new MultiFormatReader();
        reader.setHints(hints);
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        // Returns without requesting another frame, so frames stop until the preview is resumed.
        if(resultHandler == null) {
            return;
        }

        try {
            Camera.Parameters parameters = camera.getParameters();
            Camera.Size size = parameters.getPreviewSize();
            int width = size.width;
            int height = size.height;
            
            // Portrait screens get a frame rotated to match, with width and height swapped
            // afterwards.
            if (DisplayUtils.getScreenOrientation(getContext()) == Configuration.ORIENTATION_PORTRAIT) {
                // Rotate the frame by 90 degrees for portrait mode
                byte[] rotatedData = new byte[data.length];
                for (int y = 0; y < height; y++) {
                    for (int x = 0; x < width; x++) {
                        // Moves pixel (x, y) to row x, column height-1-y of a frame that is height
                        // wide. For example, with width 4 and height 2, data[1] at (1, 0) goes to
                        // index 1*2+2-0-1 = 3. Only the first width*height bytes are rearranged.
                        rotatedData[x * height + height - y - 1] = data[x + y * width];
                    }
                }
                int tmp = width;
                width = height;
                height = tmp;
                data = rotatedData;
            }
            
            Result rawResult = null;
            // A null source skips decoding and leads to another frame request below.
            PlanarYUVLuminanceSource source = createLuminanceSource(data, width, height);
            if (source != null) {
                BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(source));
                try {
                    // Decode failures of the listed kinds leave rawResult null, which counts as
                    // "nothing found".
                    rawResult = reader.decodeWithState(bitmap);
                } catch (ReaderException re) {
                    // continue
                } catch (NullPointerException npe) {

                } catch (ArrayIndexOutOfBoundsException aoe) {

                } finally {
                    // Reset after each attempt so no state from this frame carries into the next
                    // decode.
                    reader.reset();
                }
            }

            // A new one-shot callback is registered only when nothing was found, so after a hit no
            // further frames arrive.
            if (rawResult != null) {
                final Result finalRawResult = rawResult;
                (new Handler(Looper.getMainLooper())).post(new Runnable() {
                    @Override
                    public void run() {
                        // Clears the field before delivering, so frames already in flight return
                        // early and the result is delivered once.
                        ResultHandler tmpResultHandler = resultHandler;
                        resultHandler = null;

                        stopCameraPreview();
                        if (tmpResultHandler != null) {
                            tmpResultHandler.handleResult(finalRawResult);
                        }
                    }
                });
            } else {
                camera.setOneShotPreviewCallback(this);
            }
        } catch(RuntimeException e) {
            Log.e(TAG, e.toString(), e);
        }
    }

    /**
     * Sets the handler first, so the frames that arrive after the preview resumes are decoded.
     */
    public void resumeScanning(ResultHandler resultHandler) {
        this.resultHandler = resultHandler;
        resumeCameraPreview();
    }

    /**
     * Builds a luminance source covering the whole preview frame.
     *
     * @param data A preview frame.
     * @param width The width of the image.
     * @param height The height of the image.
     * @return A PlanarYUVLuminanceSource instance, or null if there is no framing rect
     *         or the source could not be created.
     */
    public PlanarYUVLuminanceSource createLuminanceSource(byte[] data, int width, int height) {
        // The rect serves only as a null check; the source itself covers the full width by height
        // frame from offset 0,0.
        Rect rect = getFramingRectInPreview(width, height);

        PlanarYUVLuminanceSource source = null;
        if(rect != null) {
            try {
            source = new PlanarYUVLuminanceSource(
                    data, width, height, 0, 0, width, height, false);
            } catch (Exception e) {}
        }
        return source;
    }

    /**
     * Called on the main looper with the first decoded Result; scanning stays stopped until
     * resumeScanning is called again.
     */
    public interface ResultHandler {
        public void handleResult(Result rawResult);
    }
}
