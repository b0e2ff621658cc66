/*
 * Immutable-by-use value object that identifies a push subscription by package, content authority,
 * push type and push name, plus a watermark type and a numeric watermark. Both constructors reject
 * empty values for the first four fields. The four-argument form fills the watermark type with "p"
 * and the watermark with 0. equals and hashCode both cover all six fields, so two instances built
 * from the same values compare equal and hash alike.
 */
package miui.cloud;

import android.text.TextUtils;

public class CloudPushType {
    private final String mContentAuthority;
    private final String mPackageName;
    private final String mPushName;
    private final String mPushType;
    /**
     * Not final, but nothing in this class changes it after construction.
     */
    private long mWatermark;
    private final String mWatermarkType;

    public CloudPushType(String packageName, String contentAuthority, String pushType, String pushName) {
        this(packageName, contentAuthority, pushType, pushName, "p", 0);
    }

    public CloudPushType(String packageName, String contentAuthority, String pushType,
            String pushName, String watermarkType, long watermark) {
        // TextUtils.isEmpty treats null and "" alike, so both throw. watermarkType is not checked
        // and may be null or empty.
        if (TextUtils.isEmpty(packageName)
                || TextUtils.isEmpty(contentAuthority)
                || TextUtils.isEmpty(pushType)
                || TextUtils.isEmpty(pushName)) {
            throw new IllegalArgumentException(
                    "the packageName, contentAuthority, pushType and pushName must not be empty: ");
        }
        this.mPackageName = packageName;
        this.mContentAuthority = contentAuthority;
        this.mPushType = pushType;
        this.mPushName = pushName;
        this.mWatermarkType = watermarkType;
        this.mWatermark = watermark;
    }

    public boolean equals(Object target) {
        if (target == this) {
            return true;
        }
        if (!(target instanceof CloudPushType)) {
            return false;
        }
        CloudPushType cpt = (CloudPushType) target;
        // TextUtils.equals is null-safe, so two null watermark types compare equal. The watermark
        // is compared as a plain long.
        if (TextUtils.equals(this.mPackageName, cpt.mPackageName)
                && TextUtils.equals(this.mContentAuthority, cpt.mContentAuthority)
                && TextUtils.equals(this.mPushType, cpt.mPushType)
                && TextUtils.equals(this.mPushName, cpt.mPushName)
                && TextUtils.equals(this.mWatermarkType, cpt.mWatermarkType)
                && this.mWatermark == cpt.mWatermark) {
            return true;
        }
        return false;
    }

    public String getContentAuthority() {
        return this.mContentAuthority;
    }

    public String getPackageName() {
        return this.mPackageName;
    }

    public String getPushName() {
        return this.mPushName;
    }

    public String getPushType() {
        return this.mPushType;
    }

    public long getWatermark() {
        return this.mWatermark;
    }

    public String getWatermarkType() {
        return this.mWatermarkType;
    }

    public int hashCode() {
        // Standard 17/31 accumulation: 527 is 17 * 31 seeding the package hash, and each further
        // field multiplies the running value by 31 and adds its own hash. The long watermark is
        // folded to an int by XORing its high and low 32 bits, as Long.hashCode does, so a
        // watermark of 0 adds 0.
        return (((((527 + this.mPackageName.hashCode()) * 31
                + this.mContentAuthority.hashCode()) * 31
                + this.mPushType.hashCode()) * 31
                + this.mPushName.hashCode()) * 31
                + this.mWatermarkType.hashCode()) * 31
                + ((int) (this.mWatermark ^ (this.mWatermark >>> 32)));
    }

    public String toString() {
        return "MicloudPushType {packageName=" + this.mPackageName + ", contentAuthority="
                + this.mContentAuthority + ", pushType=" + this.mPushType + ", pushName="
                + this.mPushName + ", watermarkType=" + this.mWatermarkType + ", watermark="
                + this.mWatermark + "}";
    }
}
