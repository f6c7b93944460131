/*
 * Requests a tag notification for Wi-Fi tag w1 and collects the listener's answers in a
 * CopyOnWriteArrayList, so callbacks from any thread can add to it. The example waits for an
 * answer and at least two posted notifications, then prints their titles and texts. It fires the
 * impression log send until three new lines reach the server. Next it builds and opens a
 * conversion URL with a callback, with the server address and content masked. Finally it sets one
 * user-data key and reads the JSON the push host received.
 */
package jp.evvetro.android.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Intent;

import org.json.JSONObject;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import jp.evvetro.android.PPNotification;
import jp.evvetro.android.PPNotificationListener;
import jp.evvetro.android.PPSDKManager;
import jp.evvetro.android.PPSettingsManager;
import jp.evvetro.android.PPWifiTag;
import jp.evvetro.android.stubs.server.VendorServer;
import jp.evvetro.android.tasks.PPScheduleReceiver;

/**
 * A tag notification for the Wi-Fi tag w1 of stubs/data (two bar notices and one app-data notice),
 * its impression logs, a conversion URL and a user-data setting sent to the push host.
 */
final class ExampleNotification {

    static void run(Application app, VendorServer server) throws Exception {
        List<String> answers = new CopyOnWriteArrayList<>();
        PPSDKManager.sendTagNotification(app, new PPWifiTag("w1", "Lobby"), new PPNotificationListener() {
            @Override
            public void onFailureNotice(int failureErrorID) {
                HostListeners.print("onFailureNotice " + failureErrorID);
                // Either callback adds one entry. The wait below needs at least one entry, so a
                // failure also satisfies that half.
                answers.add("failure");
            }

            @Override
            public void didReceiveExtraDataNotifications(List<PPNotification> notifications) {
                for (PPNotification n : notifications) {
                    HostListeners.print("didReceiveExtraDataNotifications " + n.getNoticeId() + " " + n.getExtraData()
                            + " (" + n.getStartDate() + " - " + n.getEndDate() + ")");
                }
                answers.add("data");
            }
        });
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        // Needs two posted notifications as well as an answer. waitFor gives up silently after its
        // tries, so the printout below may then be short.
        ExampleHostApp.waitFor(() -> !answers.isEmpty() && shadowOf(manager).size() >= 2);
        // Sorted, so the printed order doesn't depend on posting order.
        shadowOf(manager).getAllNotifications().stream()
                .map(n -> "notification posted: " + shadowOf(n).getContentTitle() + " / " + shadowOf(n).getContentText())
                .sorted().forEach(HostListeners::print);

        // The impression logs go out when their send alarm fires; the device fires it now.
        int sent = server.getLogLines().size();
        // At most three broadcasts, each followed by a wait. The loop stops as soon as three new
        // lines have arrived. The extra names the IMP log type for the send.
        for (int i = 0; i < 3 && server.getLogLines().size() < sent + 3; i++) {
            app.sendBroadcast(new Intent(app, PPScheduleReceiver.class).setAction("send_log_alarm")
                    .putExtra("intent_key_send_log_type", "IMP"));
            ExampleHostApp.waitFor(() -> server.getLogLines().size() >= sent + 3);
        }
        // Keeps the cp_act/cp_nid pair and the cp_push_type pair, joined by a space; e.g.
        // "x&cp_act=a&cp_nid=7&y&cp_push_type=b&z" becomes "cp_act=a&cp_nid=7 cp_push_type=b". A
        // line without cp_nid right after cp_act is printed unchanged.
        server.getLogLines().subList(sent, server.getLogLines().size()).stream()
                .map(l -> l.replaceAll(".*(cp_act=[^&]*&cp_nid=[^&]*).*(cp_push_type=[^&]*).*", "$1 $2")).sorted()
                .forEach(l -> HostListeners.print("log " + l));

        String url = PPSDKManager.getConversionUrlWithCallbackUrl(app, "example://conversion");
        // The server URL and the content parameter are replaced with placeholders, so the printed
        // line doesn't change from run to run.
        HostListeners.print("getConversionUrlWithCallbackUrl -> " + url.replace(server.getUrl(), "<server>")
                .replaceAll("content=[^&]*", "content=<encrypted>"));
        boolean opened = PPSDKManager.openConversionUrlOnceWithCallbackUrl(app, "example://conversion");
        // Robolectric records the started intent instead of launching a browser; its action and
        // the data's path are printed.
        Intent browser = shadowOf(app).getNextStartedActivity();
        HostListeners.print("openConversionUrlOnceWithCallbackUrl -> " + opened + ", started " + browser.getAction() + " "
                + browser.getData().getPath());

        // The count is taken before the call, so the wait ends on the first new input, and the
        // last entry is the one this call caused.
        int inputs = server.getUserInputs().size();
        PPSettingsManager.setUserDataWithKey(app, "age", "30");
        ExampleHostApp.waitFor(() -> server.getUserInputs().size() > inputs);
        // Parses the newest input as JSON and prints its Preset field; get throws if that key is
        // absent.
        JSONObject input = new JSONObject(server.getUserInputs().get(server.getUserInputs().size() - 1));
        HostListeners.print("setUserDataWithKey(age, 30) -> push host got Preset " + input.get("Preset"));
    }
}
