package jp.evvetro.android.tasks;

import java.util.Date;

/**
 * A cache entry of BeaconScanHandler: when a PP beacon's payload was decoded, and the count it
 * gave.
 */
final class DatedCount {
    /**
     * Both fields are final, so an entry never changes once cached.
     */
    final Date date;
    final int count;

    DatedCount(Date date, int count) {
        this.date = date;
        this.count = count;
    }
}
