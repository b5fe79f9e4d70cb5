/*
 * Holds a verified license's issue and expiry times and decides whether it is in force at a given
 * time.
 */
package app.webview;

public final class License {
    public final long issued;   // وقت الإصدار (ميلي ثانية منذ 1970)
    public final long expires;  // وقت الانتهاء، أو 0 = لا ينتهي

    public License(long issued, long expires) {
        this.issued = issued;
        this.expires = expires;
    }

    // صالح ما لم يكن صادراً في المستقبل أو منتهياً.
    public final boolean isValidAt(long now) {
        long skew = 2 * 60_000; // هامش دقيقتين
        // Expiry is exclusive. With issued = 1,000,000, a check at now = 900,000 still passes,
        // since 1,000,000 <= 1,020,000.
        return issued <= now + skew && (expires == 0 || now < expires);
    }
}
