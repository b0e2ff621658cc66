/*
 * Builds a QR code bitmap for a supported app package and product category, and inflates a
 * decorated view into a caller's holder. generateQrCodeIcon checks the category and package, maps
 * the package to a tag, builds the code string, and has ZXing encode it into a cropped, padded and
 * rescaled bitmap. setQrCodeView inflates the layout into the holder and remembers that holder in
 * a static soft reference, so a repeat call with the same holder does nothing. After the first
 * layout pass it moves four planet images to offsets taken from on-screen positions. Planet sizes
 * are read once into static fields shared by every call.
 */
package mitv.sysapps.commons.qrcode;

import static mitv.sysapps.commons.Utils.PRODUCT_CATEGORY_BOX;
import static mitv.sysapps.commons.Utils.PRODUCT_CATEGORY_PROJECTOR;
import static mitv.sysapps.commons.Utils.PRODUCT_CATEGORY_TV;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.os.Build;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.TextView;

import java.lang.ref.SoftReference;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Locale;

import mitv.sysapps.commons.R;
import mitv.sysapps.commons.Utils;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;

public class QrCodeTool {
    private static final String TAG = "COMMON-QrCodeTool";
    private static final String VERSION_NO = "1.0.1";
    private static final String BOXPUBLIC = "http://weixin.qq.com/r/P3XO1lDE8w2MrRS19yAt";
    private static final String PROJECTORPUBLIC = "http://weixin.qq.com/r/N3Xv96DE_-2EreSU9yAl";
    private static final String TVPUBLIC = "http://weixin.qq.com/r/N3Xv96DE_-2EreSU9yAl";

    private static final int CODE_ICON_PADDING = 8;
    private static final int MAX_QRCODE_ICON_WIDTH = 720;
    private static final int MAX_QRCODE_ICON_HEIGHT = 720;
    private static final int CODE_ICON_DEFAULT_W = 480;
    private static final int CODE_ICON_DEFAULT_H = 480;
    /**
     * Pixel sizes used by the bitmap path; nothing in this class reassigns them, so they keep the
     * constant values above.
     */
    private static int px_max_qrcode_icon_width = MAX_QRCODE_ICON_WIDTH;
    private static int px_max_qrcode_icon_height = MAX_QRCODE_ICON_HEIGHT;
    private static int px_code_icon_default_w = CODE_ICON_DEFAULT_W;
    private static int px_code_icon_default_h = CODE_ICON_DEFAULT_H;
    private static int px_code_icon_padding = CODE_ICON_PADDING;

    /**
     * Holds the holder that was filled last. A soft reference lets that holder be collected even
     * though this class still points at it.
     */
    private static SoftReference<ViewGroup> softReference = null;
    /**
     * Besides the overlap distance, a zero value here means the planet dimensions have not been
     * loaded yet.
     */
    private static int upon = 0;
    private static int[] whPlanetBlue = null;
    private static int[] whPlanetRed = null;
    private static int[] whPlanetYellow = null;
    private static int[] whPlanetSkyBlue = null;

    /**
     * Maps a calling package name to the tag written into the code's app parameter;
     * generateQrCodeIcon rejects any package that is not a key here.
     */
    private static final HashMap<String, String> appTags = new HashMap<String, String>() {
        {
            put("com.xiaomi.mitv.tvmanager", "tvmanager");
            put("com.xiaomi.tweather", "tvweather");
            put("com.xiaomi.mitv.calendar", "tvcalendar");
            put("com.mitv.gallery", "tvgallery");
            put("com.xiaomi.mimusic2", "tvmusic");
            put("com.mitv.screensaver", "tvscreensaver");
            put("com.xiaomi.mitv.smartshare", "tvsmartshare");
        }
    };

    /**
     * Picks the base string by category and then appends the path with the app and category, then
     * the lang and area parameters. For example, tag "tvweather" with TV gives base +
     * "/info?app=tvweather&category=tv&lang=unknown&area=unknown". TVPUBLIC and PROJECTORPUBLIC
     * hold the same text, so those two categories differ only in the category parameter.
     */
    private static String createQrCodeString(String appTag, int productCategory) {
        String category;
        StringBuffer sb = null;
        if (productCategory == PRODUCT_CATEGORY_TV) {
            sb = new StringBuffer(TVPUBLIC);
        } else if (productCategory == PRODUCT_CATEGORY_BOX) {
            sb = new StringBuffer(BOXPUBLIC);
        } else if (productCategory == PRODUCT_CATEGORY_PROJECTOR) {
            sb = new StringBuffer(PROJECTORPUBLIC);
        }
        if (sb != null) {
            category = "unknown";
            if (productCategory == PRODUCT_CATEGORY_TV) {
                category = "tv";
            } else if (productCategory == PRODUCT_CATEGORY_BOX) {
                category = "box";
            } else if (productCategory == PRODUCT_CATEGORY_PROJECTOR) {
                category = "projector";
            }
            sb.append(String.format("/info?app=%s&category=%s", appTag, category));
            String area = getArea();
            String lang = getLang();
            sb.append(String.format("&lang=%s&area=%s", lang, area));
        }
        return sb.toString();
    }

    private static void localizeParameters(Context context) {
    }

    private static String getLang() {
        return "unknown";
    }

    private static String getArea() {
        return "unknown";
    }

    /**
     * Throws IllegalArgumentException for a null context, for a category other than TV, BOX or
     * PROJECTOR, or for a package missing from appTags. The category is checked before the
     * package. The calling context's own package name is the lookup key.
     */
    public static Bitmap generateQrCodeIcon(Context context, int productCategory) throws IllegalArgumentException {
        if (context == null) {
            throw new IllegalArgumentException("Error: context null!");
        }
        StringBuilder sb = new StringBuilder();
        sb.append("==================> generateQrCodeIcon, (");
        sb.append(getVersion());
        sb.append("), context = ");
        sb.append(context);
        sb.append(", appTag = ");
        String appTag = context.getPackageName();
        sb.append(appTag);
        sb.append(", productCategory = ");
        sb.append(productCategory);
        Log.i(TAG, sb.toString());
        if (productCategory != PRODUCT_CATEGORY_TV && productCategory != PRODUCT_CATEGORY_BOX && productCategory != PRODUCT_CATEGORY_PROJECTOR) {
            throw new IllegalArgumentException(String.format("Error: invalid productCategory! (%s)", productCategory));
        } else if (appTags.containsKey(appTag)) {
            String qrCodeString = createQrCodeString(appTags.get(appTag), productCategory);
            Log.i(TAG, "==================> qrCodeString = " + qrCodeString);
            localizeParameters(context);
            // The default size of 480 by 480 lies within the 720 limit that the private overload
            // enforces, so that size check passes.
            Bitmap qrCodeIcon = generateQrCodeIcon(qrCodeString, px_code_icon_default_w, px_code_icon_default_h);
            Log.i(TAG, "==================> generateQrCodeIcon, bitmap = " + qrCodeIcon);
            return qrCodeIcon;
        } else {
            throw new IllegalArgumentException(String.format("Error: no such app supported! (%s)", appTag));
        }
    }

    /**
     * Returns null instead of throwing when the string is empty, when a side is not in the range 1
     * to the maximum, or when encoding fails. Otherwise the bitmap is exactly w by h.
     */
    private static Bitmap generateQrCodeIcon(String qrCodeString, int w, int h) {
        if (!Utils.concreteString(qrCodeString)) {
            return null;
        }
        if (w <= 0 || h <= 0 || w > px_max_qrcode_icon_width || h > px_max_qrcode_icon_height) {
            return null;
        }
        BitMatrix matrix;
        try {
            // The UTF-8 character set hint makes non-ASCII text in the string encode as UTF-8
            // bytes.
            Hashtable<EncodeHintType, String> hints = new Hashtable<>();
            hints.put(EncodeHintType.CHARACTER_SET, "utf-8");
            matrix = new MultiFormatWriter().encode(qrCodeString, BarcodeFormat.QR_CODE, w, h, hints);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
            e.printStackTrace();
            return null;
        }
        // Crop the code to its enclosing rectangle and surround it with a fixed padding.
        int pw = px_code_icon_padding * 2;
        // The rectangle is {left, top, width, height} of the set bits, so copying from it drops
        // the quiet-zone margin that the encoder adds. For example, with padding 8 and a 450 by
        // 450 rectangle, tmpMatrix is 466 by 466 and the bits land in columns and rows 8 through
        // 457.
        int[] wh = matrix.getEnclosingRectangle();
        BitMatrix tmpMatrix = new BitMatrix(wh[2] + pw, pw + wh[3]);
        tmpMatrix.clear();
        // Destination (i, j) reads source (i - padding + left, j - padding + top). The untouched
        // border of padding width stays clear, which gives the white frame.
        for (int i = px_code_icon_padding; i < tmpMatrix.getWidth() - px_code_icon_padding; i++) {
            for (int j = px_code_icon_padding; j < tmpMatrix.getHeight() - px_code_icon_padding; j++) {
                if (matrix.get((i - px_code_icon_padding) + wh[0], (j - px_code_icon_padding) + wh[1])) {
                    tmpMatrix.set(i, j);
                }
            }
        }
        int qrcodeWidth = tmpMatrix.getWidth();
        int qrcodeHeight = tmpMatrix.getHeight();
        // One ARGB int per module, stored row by row, so index = width * y + x, matching the
        // stride passed to setPixels.
        int[] pixels = new int[(qrcodeWidth * qrcodeHeight)];
        for (int y = 0; y < qrcodeHeight; y++) {
            for (int x = 0; x < qrcodeWidth; x++) {
                if (tmpMatrix.get(x, y)) {
                    // Set bits become opaque black, the others opaque white.
                    pixels[(qrcodeWidth * y) + x] = 0xFF000000;
                } else {
                    pixels[(qrcodeWidth * y) + x] = Color.WHITE;
                }
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(qrcodeWidth, qrcodeHeight, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, qrcodeWidth, 0, 0, qrcodeWidth, qrcodeHeight);
        Matrix matrix2 = new Matrix();
        // Scales the cropped image back to the requested size. For example, 466 to 480 gives a
        // factor of about 1.03 on each axis. The filter flag set to true smooths the enlarged
        // module edges.
        matrix2.postScale(((float) w) / ((float) qrcodeWidth), ((float) h) / ((float) qrcodeHeight));
        return Bitmap.createBitmap(bitmap, 0, 0, qrcodeWidth, qrcodeHeight, matrix2, true);
    }

    public static String getVersion() {
        return VERSION_NO;
    }

    /**
     * Validates the context, the holder and the category, all of which throw
     * IllegalArgumentException. It then adds the inflated view to the holder unless that same
     * holder is still remembered from an earlier call.
     */
    public static void setQrCodeView(Context context, ViewGroup holder, int productCategory, boolean langChineseOnly) throws IllegalArgumentException {
        ViewGroup monitorGroup;
        Log.i(TAG, "==================> setQrCodeView, productCategory = " + productCategory + ", langChineseOnly = " + langChineseOnly);
        if (context == null) {
            throw new IllegalArgumentException("Error: context null!");
        } else if (holder == null) {
            throw new IllegalArgumentException("Error: view holder null!");
        } else {
            if (productCategory != PRODUCT_CATEGORY_TV && productCategory != PRODUCT_CATEGORY_BOX && productCategory != PRODUCT_CATEGORY_PROJECTOR) {
                throw new IllegalArgumentException(String.format("Error: invalid productCategory! (%s)", productCategory));
            }
            // Planet dimensions are read once from the first context passed in and are reused for
            // every later holder.
            if (upon == 0) {
                upon = context.getResources().getDimensionPixelOffset(R.dimen.sysappscommons_qrcode_planet_blue_upon);
                whPlanetBlue = new int[]{context.getResources().getDimensionPixelOffset(R.dimen.sysappscommons_qrcode_planet_blue_w), context.getResources().getDimensionPixelOffset(R.dimen.sysappscommons_qrcode_planet_blue_h)};
                whPlanetRed = new int[]{context.getResources().getDimensionPixelOffset(R.dimen.sysappscommons_qrcode_planet_red_w), context.getResources().getDimensionPixelOffset(R.dimen.sysappscommons_qrcode_planet_red_h)};
                whPlanetYellow = new int[]{context.getResources().getDimensionPixelOffset(R.dimen.sysappscommons_qrcode_planet_yellow_w), context.getResources().getDimensionPixelOffset(R.dimen.sysappscommons_qrcode_planet_yellow_h)};
                whPlanetSkyBlue = new int[]{context.getResources().getDimensionPixelOffset(R.dimen.sysappscommons_qrcode_planet_skyblue_w), context.getResources().getDimensionPixelOffset(R.dimen.sysappscommons_qrcode_planet_skyblue_h)};
            }
            // Rebuilds when no holder is remembered, when the remembered one has been collected,
            // or when it is a different holder. A previously filled holder keeps its own view.
            if (softReference == null || (monitorGroup = softReference.get()) == null || monitorGroup != holder) {
                View view = generateQrCodeView(context, productCategory, langChineseOnly);
                if (view != null) {
                    holder.addView(view);
                    ViewGroup.LayoutParams lp = view.getLayoutParams();
                    if (lp != null) {
                        // The view was inflated without a parent, so these
                        // params are the ones assigned by addView.
                        lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
                        lp.height = ViewGroup.LayoutParams.MATCH_PARENT;
                    }
                    // Drops the old reference when it points at another holder, before the new
                    // holder replaces it.
                    if (softReference != null) {
                        ViewGroup monitorGroup2 = softReference.get();
                        if (monitorGroup2 != null && monitorGroup2 != holder) {
                            softReference.clear();
                        }
                    }
                    softReference = new SoftReference<>(holder);
                    // Place the planet decorations around the code once the holder has been laid out.
                    holder.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
                        public void onGlobalLayout() {
                            Log.i(QrCodeTool.TAG, "==================> onGlobalLayout.");
                            try {
                                // Removed from the holder it was added to, which the stored
                                // reference may no longer point at.
                                holder.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                                if (QrCodeTool.softReference != null) {
                                    ViewGroup monitorGroup = QrCodeTool.softReference.get();
                                    if (monitorGroup != null) {
                                        // The first child is the view added above only when the
                                        // holder had no children before addView.
                                        View view = monitorGroup.getChildAt(0);
                                        if (view != null) {
                                            int[] location = new int[2];
                                            view.findViewById(R.id.sysappscommons_qrcode_image).getLocationOnScreen(location);
                                            // On-screen coordinates are used directly as
                                            // translation offsets. Blue sits left of the code
                                            // image, overlapping it by upon pixels and 20 pixels
                                            // below its top. For example, an image left of 600, a
                                            // blue width of 100 and upon of 30 give tx 530.
                                            float tx = (location[0] - QrCodeTool.whPlanetBlue[0]) + QrCodeTool.upon;
                                            float ty = location[1] + 20;
                                            view.findViewById(R.id.sysappscommons_qrcode_planet_blue).setTranslationX(tx);
                                            view.findViewById(R.id.sysappscommons_qrcode_planet_blue).setTranslationY(ty);
                                            // Each planet is shown only after
                                            // it has been positioned.
                                            view.findViewById(R.id.sysappscommons_qrcode_planet_blue).setVisibility(View.VISIBLE);
                                            // location is reused and now holds the layout's
                                            // top-left corner, which the red, yellow and sky-blue
                                            // positions are all based on.
                                            view.findViewById(R.id.sysappscommons_qrcode_layout).getLocationOnScreen(location);
                                            // Red is placed outside the layout's left edge by its
                                            // own width plus upon, with its bottom 20 pixels below
                                            // the layout's bottom edge.
                                            float tx2 = (location[0] - QrCodeTool.whPlanetRed[0]) - QrCodeTool.upon;
                                            float ty2 = (location[1] + view.findViewById(R.id.sysappscommons_qrcode_layout).getHeight()) - QrCodeTool.whPlanetRed[1] + 20;
                                            view.findViewById(R.id.sysappscommons_qrcode_planet_red).setTranslationX(tx2);
                                            view.findViewById(R.id.sysappscommons_qrcode_planet_red).setTranslationY(ty2);
                                            view.findViewById(R.id.sysappscommons_qrcode_planet_red).setVisibility(View.VISIBLE);
                                            // Yellow starts 24 pixels inside the layout's right
                                            // edge, with its bottom 20 pixels above the layout's
                                            // bottom edge.
                                            float tx3 = (location[0] + view.findViewById(R.id.sysappscommons_qrcode_layout).getWidth()) - 24;
                                            float ty3 = ((location[1] + view.findViewById(R.id.sysappscommons_qrcode_layout).getHeight()) - QrCodeTool.whPlanetYellow[1]) - 20;
                                            view.findViewById(R.id.sysappscommons_qrcode_planet_yellow).setTranslationX(tx3);
                                            view.findViewById(R.id.sysappscommons_qrcode_planet_yellow).setTranslationY(ty3);
                                            view.findViewById(R.id.sysappscommons_qrcode_planet_yellow).setVisibility(View.VISIBLE);
                                            // Sky-blue is placed at the layout's top-right corner.
                                            float tx4 = location[0] + view.findViewById(R.id.sysappscommons_qrcode_layout).getWidth();
                                            float ty4 = location[1];
                                            view.findViewById(R.id.sysappscommons_qrcode_planet_skyblue).setTranslationX(tx4);
                                            view.findViewById(R.id.sysappscommons_qrcode_planet_skyblue).setTranslationY(ty4);
                                            view.findViewById(R.id.sysappscommons_qrcode_planet_skyblue).setVisibility(View.VISIBLE);
                                            Log.i(QrCodeTool.TAG, "==================> onGlobalLayout. re-layouted.");
                                        }
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                    Log.i(TAG, "==================> setQrCodeView, completed.");
                    return;
                }
                // Reached only when no view came back from generateQrCodeView, so the holder is
                // left unchanged and no listener is added.
                throw new IllegalArgumentException("Error: inflate view failed.");
            }
            Log.i(TAG, "==================> setQrCodeView, holder the same, return.");
        }
    }

    /**
     * Inflates the layout and sets its caption, and swaps the code image only for the box
     * category. It throws IllegalArgumentException for a null context or an unsupported category.
     */
    private static View generateQrCodeView(Context context, int productCategory, boolean langChineseOnly) throws IllegalArgumentException {
        Log.i(TAG, "==================> generateQrCodeView, productCategory = " + productCategory + ", langChinese = " + langChineseOnly);
        if (context == null) {
            throw new IllegalArgumentException("Error: context null!");
        } else if (productCategory == PRODUCT_CATEGORY_TV || productCategory == PRODUCT_CATEGORY_BOX || productCategory == PRODUCT_CATEGORY_PROJECTOR) {
            // Inflated with no root, so the view has no layout params until setQrCodeView adds it
            // to the holder.
            View view = LayoutInflater.from(context).inflate(R.layout.sysappscommons_qrcode_view, null);
            Resources res = null;
            // With langChineseOnly set, strings come from a separate Resources whose locale is
            // Locale.PRC, whatever the device locale is. The context's own resources are not
            // changed.
            if (langChineseOnly) {
                Configuration config = new Configuration(context.getResources().getConfiguration());
                config.locale = Locale.PRC;
                res = new Resources(context.getResources().getAssets(), context.getResources().getDisplayMetrics(), config);
            } else {
                res = context.getResources();
            }
            int strid = R.string.sysappscommons_qrcode_tv;
            // Only BOX takes the else branch. TV and PROJECTOR both get the tv string and keep the
            // image that the layout defines.
            if (productCategory == PRODUCT_CATEGORY_TV || productCategory != PRODUCT_CATEGORY_BOX) {
                strid = R.string.sysappscommons_qrcode_tv;
            } else {
                ((ImageView) view.findViewById(R.id.sysappscommons_qrcode_image)).setImageResource(R.drawable.sysappscommons_qrcode_xm_box);
                strid = R.string.sysappscommons_qrcode_box;
            }
            String qrcodestring = res.getString(strid);
            // The text resource is used as a format string, with the product string as its single
            // argument.
            String qrcodestringtext = String.format(res.getString(R.string.sysappscommons_qrcode_text), qrcodestring);
            ((TextView) view.findViewById(R.id.sysappscommons_qrcode_text)).setText(qrcodestringtext);
            Log.i(TAG, "==================> generateQrCodeView, view = " + view);
            return view;
        } else {
            throw new IllegalArgumentException(String.format("Error: invalid productCategory! (%s)", productCategory));
        }
    }
}
