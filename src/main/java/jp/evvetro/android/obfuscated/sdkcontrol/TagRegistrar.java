/*
 * Registers notification tags, Wi-Fi tags found by MAC address, and push receiver classes keyed by
 * sender id. registerTag and registerWifiTags both go through startTagService, which maps
 * exception types to failure ids sent through the shared dispatcher. dispatchNotifications
 * forwards delivered payloads to that same dispatcher. registerReceivers and unregisterReceivers
 * merge or remove entries in a map persisted by ReceiverRegistry, then clear the stored GCM
 * registration id and register the remaining sender ids again.
 */
package jp.evvetro.android.obfuscated.sdkcontrol;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import jp.evvetro.android.PPNotificationListener;
import jp.evvetro.android.PPSDKManagerListener;
import jp.evvetro.android.PPTagInf;
import jp.evvetro.android.PPWifiTag;
import jp.evvetro.android.notification.NotificationPayload;
import jp.evvetro.android.obfuscated.dbaccess.LocalCache;
import jp.evvetro.android.obfuscated.dispatch.NotificationDispatcher;
import jp.evvetro.android.obfuscated.dispatch.SdkManagerDispatcher;
import jp.evvetro.android.obfuscated.exception.ExceptionConverter;
import jp.evvetro.android.obfuscated.gcm.ReceiverRegistry;
import jp.evvetro.android.obfuscated.model.LocationEntry;
import jp.evvetro.android.obfuscated.model.StringRecord;
import jp.evvetro.android.obfuscated.network.ErrorReporter;
import jp.evvetro.android.obfuscated.prefs.CommonDataStore;
import jp.evvetro.android.obfuscated.util.NetworkHelper;
import jp.evvetro.android.tasks.GcmRegistrationHelper;

/**
 * Singleton for tag registration and push receiver bookkeeping. The failure dispatcher is a static
 * field, so the most recent registerTag call wins for all callbacks.
 */
public final class TagRegistrar {
	private static TagRegistrar instance = null;
	/**
	 * Null until the first registerTag, so notifyError and dispatchNotifications do nothing before
	 * then.
	 */
	private static NotificationDispatcher dispatcher = null;

	private TagRegistrar() {
	}

	public static synchronized TagRegistrar getInstance() {
		if (instance == null) {
			instance = new TagRegistrar();
		}
		return instance;
	}

	public final void registerTag(Context context, PPTagInf tag, PPNotificationListener listener) {
		// The dispatcher is replaced before validation, so even a rejected call sends later
		// callbacks to this listener.
		dispatcher = new NotificationDispatcher(listener);
		if (context == null || tag == null) {
			notifyError(1001);
			return;
		}
		// Example: when offline, failure 1002 is sent and no tag service starts.
		if (NetworkHelper.isNetworkConnected(context)) {
			startTagService(context, tag, false);
		} else {
			notifyError(1002);
		}
	}

	private static void notifyError(int errorId) {
		if (dispatcher != null) {
			dispatcher.notifyFailureNotice(errorId);
		}
	}

	public final void registerMacAddress(Context context, String macAddress, PPSDKManagerListener listener) {
		// Input errors here go to this per-call notifier, but errors raised while registering the
		// Wi-Fi tags go to the shared dispatcher.
		SdkManagerDispatcher notifier = new SdkManagerDispatcher(listener);
		if (TextUtils.isEmpty(macAddress)) {
			notifier.notifyServiceStartFailed(1005);
			return;
		}
		Pattern pattern = Pattern.compile("([0-9a-fA-F]{2}[:|¥-]){5}[0-9a-fA-F]{2}");
		if (pattern.matcher(macAddress).matches()) {
			ArrayList<String> macList = new ArrayList<>();
			macList.add(macAddress);
			// The local cache is queried for this single MAC; a null result fails with 1006.
			HashMap<String, LocationEntry> locations = LocalCache.getLocations(context, macList);
			if (locations == null) {
				notifier.notifyServiceStartFailed(1006);
				return;
			}
			Set<Map.Entry<String, LocationEntry>> entrySet = locations.entrySet();
			for (Map.Entry<String, LocationEntry> data : entrySet) {
				LocationEntry location = data.getValue();
				// Only entries whose bssid equals the input exactly are used; a match with null
				// tags fails with 1006, while no match at all returns with no callback.
				if (location != null && location.bssid.equals(macAddress)) {
					if (location.tags == null) {
						notifier.notifyServiceStartFailed(1006);
						return;
					}
					registerWifiTags(context, location.tags);
				}
			}
			return;
		}
		notifier.notifyServiceStartFailed(1005);
	}

	private void registerWifiTags(Context context, List<StringRecord> stringRecords) {
		for (StringRecord stringRecord : stringRecords) {
			if (stringRecord != null) {
				// Null records are skipped, and Wi-Fi tags are sent with isDeferred true, unlike
				// registerTag, which passes false.
				startTagService(context, new PPWifiTag(stringRecord.value, stringRecord.type), true);
			}
		}
	}

	private void startTagService(Context context, PPTagInf tag, boolean isDeferred) {
		try {
			new jp.evvetro.android.tasks.NotificationDispatcher().sendNotifications(context, tag, isDeferred);
		} catch (UnsupportedOperationException e) {
			notifyError(1002);
			ErrorReporter.reportException(context, ExceptionConverter.wrap(e));
		} catch (IllegalArgumentException | IndexOutOfBoundsException e) {
			notifyError(1004);
			ErrorReporter.reportException(context, ExceptionConverter.wrap(e));
		} catch (Exception e) {
			ErrorReporter.reportException(context, ExceptionConverter.wrap(e));
		}
	}

	public static void dispatchNotifications(List<NotificationPayload> notifications) {
		if (dispatcher != null) {
			dispatcher.notifyExtraDataNotifications(notifications);
		}
	}

	public final void registerReceivers(Context context, HashMap<String, Class<? extends BroadcastReceiver>> incomingReceivers) {
		HashMap<String, Class<? extends BroadcastReceiver>> receiverMap = ReceiverRegistry.loadReceiverMap(context);
		if (receiverMap != null) {
			// An incoming class replaces the stored one for the same sender key; keys not in the
			// incoming map are kept.
			for (Map.Entry<String, Class<? extends BroadcastReceiver>> entry : incomingReceivers.entrySet()) {
				Class<? extends BroadcastReceiver> existing = receiverMap.get(entry.getKey());
				if (existing == null || !existing.equals(entry.getValue())) {
					receiverMap.put(entry.getKey(), entry.getValue());
				}
			}
		} else {
			// With no stored map, the incoming entries become the whole map.
			receiverMap = new HashMap<>();
			receiverMap.putAll(incomingReceivers);
		}
		ReceiverRegistry.saveReceiverMap(context, receiverMap);
		// An empty result is still saved but skips registering senders again.
		if (!receiverMap.isEmpty()) {
			reregisterSenders(context, receiverMap.keySet());
		}
	}

	public final void unregisterReceivers(Context context, List<String> keysToRemove) {
		HashMap<String, Class<? extends BroadcastReceiver>> receiverMap = ReceiverRegistry.loadReceiverMap(context);
		if (receiverMap != null) {
			// The registration id is cleared before removal, even if none of the keys are present.
			CommonDataStore.saveGcmRegistrationId(context, null);
			Iterator<String> keyIterator = keysToRemove.iterator();
			while (keyIterator.hasNext()) {
				receiverMap.remove(keyIterator.next());
			}
			// Senders are registered again even when no keys remain, and an emptied map is then
			// saved as null.
			reregisterSenders(context, receiverMap.keySet());
			if (0 == receiverMap.size()) {
				receiverMap = null;
			}
			ReceiverRegistry.saveReceiverMap(context, receiverMap);
		}
	}

	private static void reregisterSenders(Context context, Set<String> senderIds) {
		if (senderIds != null) {
			// A null set does nothing; otherwise the stored id is cleared before
			// GcmRegistrationHelper is called, even for an empty set.
			CommonDataStore.saveGcmRegistrationId(context, null);
			GcmRegistrationHelper.registerGcmSenders(context, senderIds);
		}
	}
}
