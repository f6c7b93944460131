/*
 * Turns one scanned advertisement into beacon visits. handleScan first sorts packets by a fixed
 * byte signature. Packets without it are split into three fields, looked up in the local beacon
 * store and passed straight to dispatchBeacon. Packets with it are looked up by their extracted
 * id, which may first need an hourly-limited list download and a throttled authentication request;
 * their payload is then decrypted, and the decoded count is kept in a static map for ten minutes.
 * dispatchBeacon hands the beacon to BeaconVisitTasks and forwards the resulting visits to
 * VisitDispatcher. reportExpiredVisits and reportStoredVisits flush session-file visits without
 * needing a scan.
 */
package jp.evvetro.android.tasks;

import android.content.Context;
import android.text.TextUtils;

import java.util.Date;
import java.util.HashMap;
import java.util.List;

import jp.evvetro.android.PPAppleiBeacon;
import jp.evvetro.android.PPPPBeacon;
import jp.evvetro.android.PPiBeacon;
import jp.evvetro.android.PPiBeaconVisit;
import jp.evvetro.android.obfuscated.dbaccess.BeaconDatabaseOps;
import jp.evvetro.android.obfuscated.dbaccess.BeaconDbAccess;
import jp.evvetro.android.obfuscated.fetch.BeaconAuthFetcher;
import jp.evvetro.android.obfuscated.fetch.PpBeaconListFetcher;
import jp.evvetro.android.obfuscated.model.PpBeacon;
import jp.evvetro.android.obfuscated.packet.PacketDecoder;
import jp.evvetro.android.obfuscated.prefs.PrefsHelper;
import jp.evvetro.android.obfuscated.throttle.RequestThrottle;

public final class BeaconScanHandler {
    /**
     * Maps an extracted id to the time its count was decoded and that count. getBeaconCache
     * creates it on first use. A stale entry is removed only when handleScan reads that id again,
     * so an id that is never rescanned stays in the map.
     */
    private static HashMap<String, DatedCount> beaconCache = null;

    /**
     * Synchronized on the class, so two dispatches never interleave their session-file work. A
     * PPAppleiBeacon without a name takes the updateVisits path, which only builds departs for
     * that id's due sessions. Every other beacon goes through recordVisit, whose single visit is
     * then routed by its status.
     */
    private static synchronized void dispatchBeacon(Context context, PPiBeacon ppiBeacon, int rssi) {
        if (ppiBeacon instanceof PPAppleiBeacon) {
            PPAppleiBeacon beacon = (PPAppleiBeacon) ppiBeacon;
            if (null == beacon.getName()) {
                String localId = ppiBeacon.getBeaconID();
                List<PPiBeaconVisit> list = BeaconVisitTasks.updateVisits(context, localId, rssi,
                        ppiBeacon);
                // Null means no session for this id was due, so nothing is sent.
                if (list == null) {
                    return;
                }
                VisitDispatcher.sendPendingVisits(context, list);
                return;
            }
        }

        PPiBeaconVisit result = BeaconVisitTasks.recordVisit(context, ppiBeacon.getBeaconID(), rssi, ppiBeacon);
        // recordVisit returns null when, for example, no session is open and the RSSI is below the
        // arrive setting; nothing is forwarded then.
        if (result == null || null == result.getPPiBeaconVisitStatus()) {
            return;
        }

        // Visits of beacons without tags are still recorded in the session file but are never
        // forwarded. Statuses other than the three cases fall through the switch untouched.
        if (null != ppiBeacon.getTags()) {
            String beaconID = ppiBeacon.getBeaconID();
            switch (result.getPPiBeaconVisitStatus()) {
                case PP_IBEACON_VISIT_STATUS_ARRIVE:
                    VisitDispatcher.onVisitArrive(context, beaconID, result);
                    break;
                case PP_IBEACON_VISIT_STATUS_SIGHTING:
                    VisitDispatcher.onVisitSighting(context, beaconID, result);
                    break;
                case PP_IBEACON_VISIT_STATUS_DEPART:
                    VisitDispatcher.onVisitDepart(context, beaconID, result);
                    break;
            }
        }
    }

    private static HashMap<String, DatedCount> getBeaconCache() {
        if (beaconCache == null) {
            beaconCache = new HashMap<>();
        }
        return beaconCache;
    }

    /**
     * 受信したAdvertisementDataからビーコンを特定し、Visitを処理する。
     * PPビーコンの場合は10分間カウントをキャッシュし、未登録・未認証のものはビーコンリスト取得と認証を行う。
     *
     * @param context   コンテキスト
     * @param scanData  受信スキャンデータ
     * @param rssi      RSSI(波の強さ)
     */
    public static void handleScan(Context context, byte[] scanData, int rssi) {
        /* PPBeaconかどうかを判定する */
        if (!isPPBeaconPacket(scanData)) {
            // A packet without the signature needs at least three decoded fields; fewer fields, or
            // a null list, drops the scan. The first three fields go to findBeacon in order.
            List<String> packetList = PacketDecoder.splitFields(scanData);
            if (packetList == null || 3 > packetList.size()) return;
            PPiBeacon ppiBeacon = BeaconDbAccess.findBeacon(context, packetList.get(0),
                    packetList.get(1), packetList.get(2));
            dispatchBeacon(context, ppiBeacon, rssi);
            return;
        }

        String sAdvertisementData = PacketDecoder.extractId(scanData);
        // stored ends up null unless an entry exists and is at most 600000 ms (ten minutes) old.
        DatedCount stored = getBeaconCache().get(sAdvertisementData);
        Date cacheDate = null == stored ? null : stored.date;
        // キャッシュされたデータがある場合は10分以上でないかチェックする
        if (null != cacheDate) {
            long baseTimeStamp = cacheDate.getTime();
            long currentTimeStamp = new Date().getTime();
            // Example: a count cached at 12:00:00.000 and a scan at 12:10:00.001 gives 600001 >
            // 600000, so the entry is dropped and the payload is decrypted again. A gap of exactly
            // 600000 ms still uses the cache.
            if (currentTimeStamp - baseTimeStamp > 600000L) {
                stored = null;
                getBeaconCache().remove(sAdvertisementData);
            }
        } else {
            stored = null;
        }

        /* キャッシュされたデータがある場合はその旨をPPPPBeaconに記録して終わる */
        if (null != stored) {
            PPPPBeacon ppiBeacon = null;
            // A cache hit only saves decryption: name, tags and product number are still read from
            // the database. If the row is gone, the scan is dropped while the entry stays cached.
            PpBeacon ppBeacon = BeaconDatabaseOps.loadBeaconByName(context, sAdvertisementData);
            if (ppBeacon != null) {
                ppiBeacon = new PPPPBeacon(ppBeacon.productNo, ppBeacon.name, ppBeacon.tags,
                        stored.count);
                dispatchBeacon(context, ppiBeacon, rssi);
            }
            return;
        }

        /* ビーコンDBから、製品No.に対応するビーコンが登録されているか取得する */
        int count = 0;
        PpBeacon ppBeacon = null;
        String sProductNo = PacketDecoder.extractId(scanData);
        // A missing row leads to a download of the beacon list followed by a reload.
        ppBeacon = BeaconDatabaseOps.loadBeaconByName(context, sProductNo);

        // ビーコン検知結果
        if (null == ppBeacon) {
            PpBeaconListFetcher beaconListFetcher = new PpBeaconListFetcher(context);
            // ビーコンリスト取得日時のタイムスタンプを取得
            long lastHttpsPostDate = PrefsHelper.getLong(context,
                    "pp_logs_data",
                    "ppbeacon_list_client_date"); // ms

            // 前回取得から60分以上経過している場合のみリクエストする
            long timeStamp = new Date().getTime();
            // Example: a list fetched at 09:00 and a scan at 09:59 gives 3540000 ms, which is
            // under 3600000, so no request is made and the scan ends at the null check below.
            if (3600000L <= timeStamp - lastHttpsPostDate) {
                // GW 取得結果
                boolean httpResult = beaconListFetcher.fetchBeaconList();
                if (httpResult) {
                    ppBeacon = BeaconDatabaseOps.loadBeaconByName(context, sProductNo);
                    if (ppBeacon != null) {
                        // A freshly downloaded beacon without a serverDate is authenticated at
                        // once, throttled on the product number. When RequestThrottle refuses,
                        // ppBeacon becomes null and the scan is dropped.
                        if (TextUtils.isEmpty(ppBeacon.serverDate) || 0 == ppBeacon.serverDate.length()) {
                            // 認証済みでない場合、認証を行う
                            long tokenTimeStamp = System.currentTimeMillis();
                            if (RequestThrottle.tryRecord(sProductNo, tokenTimeStamp, true)) {
                                // 認証処理
                                BeaconAuthFetcher beaconAuthFetcher = new BeaconAuthFetcher(
                                        context);
                                ppBeacon = beaconAuthFetcher.requestBeaconAuth(scanData);
                            } else {
                                ppBeacon = null;
                            }
                        }
                    }
                }
            }
        }

        /* 取得に失敗した場合は終了する */
        if (ppBeacon == null) {
            return;
        }

        // Decryption needs a non-empty serverDate. Without one, or when decryption yields null or
        // no bytes, authentication is requested again, throttled on the extracted id.
        byte[] toAesBytes = null;
        /* すでに認証済み(server date が存在する場合) */
        if (!TextUtils.isEmpty(ppBeacon.serverDate)) {
            toAesBytes = PacketDecoder.decryptPayload(context, scanData, ppBeacon);
        }
        if (toAesBytes == null || 0 == toAesBytes.length) {
            // 認証を行う
            long tokenTimeStamp = System.currentTimeMillis();
            if (RequestThrottle.tryRecord(sAdvertisementData, tokenTimeStamp, true)) {
                // 認証処理
                BeaconAuthFetcher beaconAuthFetcher = new BeaconAuthFetcher(context);
                // On this path count stays 0 and nothing is cached, so the beacon is dispatched
                // with count 0 and the next scan of this id repeats the lookup.
                ppBeacon = beaconAuthFetcher.requestBeaconAuth(scanData);
            } else {
                ppBeacon = null;
            }
        } else {
            // カウントを取得してキャッシュする
            count = PacketDecoder.decodeCount(toAesBytes);
            Date baseDate = new Date();
            DatedCount newEntry = new DatedCount(baseDate, count);
            getBeaconCache().put(sAdvertisementData, newEntry);
        }

        /* 取得に失敗した場合は終了する */
        if (ppBeacon == null) {
            return;
        }

        PPPPBeacon ppiBeacon = new PPPPBeacon(ppBeacon.productNo, ppBeacon.name, ppBeacon.tags, count);

        dispatchBeacon(context, ppiBeacon, rssi);
    }

    /**
     * PPビーコンのパケットか判定する
     *
     * @param byteArray AdvertisementData
     * @return true:PPビーコン false:それ以外
     */
    public static boolean isPPBeaconPacket(byte[] byteArray) {
        boolean isPPBeaconCompany = false;
        // The packet must be longer than 10 bytes so that indices 3 to 10 exist, and each of those
        // eight bytes must equal the fixed value shown.
        if (byteArray == null || byteArray.length <= 10) {
            return false;
        }
        if (byteArray[3] == 3
                && byteArray[4] == 3 &&
                byteArray[5] == 15 &&
                byteArray[6] == 24 &&
                byteArray[7] == 23 &&
                byteArray[8] == 22 &&
                byteArray[9] == 15 &&
                byteArray[10] == 24) {
            isPPBeaconCompany = true;
        }
        return isPPBeaconCompany;
    }

    /**
     * 判定時間を過ぎたビーコンのVisitを送信する
     *
     * @param context コンテキスト
     */
    public static void reportExpiredVisits(Context context) {
        // collectExpiredVisits returns null when nothing is due, and that null is passed on as is.
        List<PPiBeaconVisit> visitList = BeaconVisitTasks.collectExpiredVisits(context);
        VisitDispatcher.sendPendingVisits(context, visitList);
    }

    public static void reportStoredVisits(Context context) {
        // takeStoredVisits builds a depart for every stored session and deletes the session file,
        // so later scans start new arrives.
        List<PPiBeaconVisit> visitList = BeaconVisitTasks.takeStoredVisits(context);
        VisitDispatcher.sendSessions(context, visitList);
    }
}
