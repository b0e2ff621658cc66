/*
 * Starts the QR code activity with Robolectric's native graphics and reads back the bitmap from
 * its image view. It decodes the bitmap with ZXing to check how the encoded text ends. It then
 * checks which guide text is shown on a TV, and on a box when the build characteristics say stb.
 */
package com.xiaomi.mitv.calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowSystemProperties;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class QRCoderActivityTest {

    @Test
    public void showsTheQrCodeOfTheCalendarAndTheTvGuide() throws Exception {
        QRCoderActivity activity = Robolectric.setupActivity(QRCoderActivity.class);
        Bitmap qr = ((BitmapDrawable) ((ImageView) activity.findViewById(R.id.qr_code_image)).getDrawable()).getBitmap();
        assertEquals(480, qr.getWidth());
        // getPixels copies all 480 by 480 pixels row by row, with a stride of 480, into the int
        // array that RGBLuminanceSource expects. The NATIVE graphics mode on the class is what
        // gives the bitmap real drawn pixels.
        int[] pixels = new int[480 * 480];
        qr.getPixels(pixels, 0, 480, 0, 0, 480, 480);
        String text = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(480, 480, pixels)))).getText();
        // Only the ending of the decoded text is compared, and the full text is passed as the
        // failure message. In this environment both lang and area come out as unknown.
        assertTrue(text, text.endsWith("/info?app=tvcalendar&category=tv&lang=unknown&area=unknown"));
        assertEquals(activity.getString(R.string.name_qr_code_guide_tv),
                ((TextView) activity.findViewById(R.id.qr_code_guide)).getText());
    }

    @Test
    public void aBoxGetsTheBoxGuide() {
        // The property is overridden before the activity is created, so the activity already sees
        // the stb characteristics when it chooses its guide text.
        ShadowSystemProperties.override("ro.build.characteristics", "stb");
        QRCoderActivity activity = Robolectric.setupActivity(QRCoderActivity.class);
        assertEquals(activity.getString(R.string.name_qr_code_guide_box),
                ((TextView) activity.findViewById(R.id.qr_code_guide)).getText());
    }
}
