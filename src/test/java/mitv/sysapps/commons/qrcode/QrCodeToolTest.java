/*
 * Renders the QR code bitmap for a product category, decodes it back with ZXing and compares the
 * text. It also checks that generation throws for a context whose package name differs from this
 * app's and for the unknown category.
 */
package mitv.sysapps.commons.qrcode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Bitmap;


import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import mitv.sysapps.commons.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * Native graphics make the generated bitmap hold real pixels for the decoder to read.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class QrCodeToolTest {

    @Test
    public void qrCodeDecodesToThisAppsUrlForTheCategory() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Bitmap bitmap = QrCodeTool.generateQrCodeIcon(context, Utils.PRODUCT_CATEGORY_BOX);
        // Only the width is pinned; the pixel copy and decode use whatever height the bitmap has.
        assertEquals(480, bitmap.getWidth());

        // getPixels copies ARGB pixels row by row with a stride equal to the width, the layout
        // RGBLuminanceSource expects.
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        // HybridBinarizer turns luminance into black and white before QRCodeReader searches for
        // the code; decode throws if it finds none.
        String text = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels)))).getText();
        assertEquals("http://weixin.qq.com/r/P3XO1lDE8w2MrRS19yAt/info?app=tvcalendar&category=box"
                + "&lang=unknown&area=unknown", text);
    }

    @Test
    public void unknownPackageOrCategoryIsRefused() {
        Context context = RuntimeEnvironment.getApplication();
        // Same resources and environment as the application, but a different package name.
        Context other = new ContextWrapper(context) {
            @Override
            public String getPackageName() {
                return "com.example.other";
            }
        };
        assertThrows(IllegalArgumentException.class,
                () -> QrCodeTool.generateQrCodeIcon(other, Utils.PRODUCT_CATEGORY_TV));
        // The app's own package with the unknown category is refused as well.
        assertThrows(IllegalArgumentException.class,
                () -> QrCodeTool.generateQrCodeIcon(context, Utils.PRODUCT_CATEGORY_UNKNOWN));
    }
}
