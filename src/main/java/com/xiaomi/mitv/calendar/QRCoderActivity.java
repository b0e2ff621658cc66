/*
 * Shows a QR code generated for the device's product category, with a guide text chosen for TV and
 * projector or for box. start launches the screen from another activity.
 */
package com.xiaomi.mitv.calendar;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

import mitv.sysapps.commons.Utils;
import mitv.sysapps.commons.qrcode.QrCodeTool;

public class QRCoderActivity extends BaseActivity {

    /**
     * Exceptions from startActivity are only printed, so a failed launch leaves the caller's
     * screen in place.
     */
    public static void start(Activity activity) {
        try {
            Intent intent = new Intent(activity, QRCoderActivity.class);
            activity.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_qr_coder);

        TextView textView = (TextView)findViewById(R.id.qr_code_guide);
        ImageView imageView = (ImageView)findViewById(R.id.qr_code_image);

        int category = Utils.getProductCategory();
        Bitmap bitmap = QrCodeTool.generateQrCodeIcon(this, category);
        // A null bitmap leaves the image view as the layout defines it.
        if (bitmap != null) {
            imageView.setImageBitmap(bitmap);
        }
        // Categories other than TV, projector and box keep the layout's guide text.
        switch (category){
            case Utils.PRODUCT_CATEGORY_TV:
            case Utils.PRODUCT_CATEGORY_PROJECTOR:
                textView.setText(R.string.name_qr_code_guide_tv);
                break;
            case Utils.PRODUCT_CATEGORY_BOX:
                textView.setText(R.string.name_qr_code_guide_box);
                break;
        }
    }

}
