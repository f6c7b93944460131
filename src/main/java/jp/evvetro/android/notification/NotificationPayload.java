/*
 * Carries one notification's data between the SDK's components as plain fields with getters and
 * setters, with no checks on set. A new payload starts with type NOTIFICATION_BAR and deferred
 * false, and every other field null. NotificationHelper.showNotification reads title, message and
 * noticeId to decide whether to show anything, and passes url, dates and extra data on in its
 * broadcast.
 */
package jp.evvetro.android.notification;

import java.util.List;

import jp.evvetro.android.obfuscated.condition.ConditionMap;
import jp.evvetro.android.obfuscated.frequency.FrequencyConfig;
import jp.evvetro.android.obfuscated.holder.StringHolder;

public final class NotificationPayload {
    public enum DisplayType {
        NOTIFICATION_BAR,
        APPDATA_ONLY,
    }

    private DisplayType type;
    /**
     * Kept as text; showNotification drops the payload unless it passes NoticeIdValidator and
     * parses as a long, and uses that number for the request code and the notification id.
     */
    private String noticeId;
    private String title;
    private String message;
    /**
     * Becomes the notification_url extra of both the service intent and the broadcast;
     * PPNotificationService opens it in a browser when it is not empty.
     */
    private String url;
    private FrequencyConfig frequencyConfig;
    private List<ConditionMap> actions;
    private StringHolder payload;
    private String memberGroupId;
    private String extraData;
    /**
     * Start and end dates are forwarded as given; the broadcast omits each one that is null.
     */
    private String startDate;
    private String endDate;
    /**
     * In showNotification this only chooses between the receive and deferred reports; display
     * happens the same way either way.
     */
    private boolean deferred;

    public NotificationPayload() {
        this.deferred = false;
        this.type = DisplayType.NOTIFICATION_BAR;
    }

    public final String getNoticeId() {
        return this.noticeId;
    }

    public final void setNoticeId(String noticeId) {
        this.noticeId = noticeId;
    }

    public final String getTitle() {
        return this.title;
    }

    public final void setTitle(String title) {
        this.title = title;
    }

    public final String getMessage() {
        return this.message;
    }

    public final void setMessage(String message) {
        this.message = message;
    }

    public final String getUrl() {
        return this.url;
    }

    public final void setUrl(String url) {
        this.url = url;
    }

    public final FrequencyConfig getFrequencyConfig() {
        return this.frequencyConfig;
    }

    public final void setFrequencyConfig(FrequencyConfig frequencyConfig) {
        this.frequencyConfig = frequencyConfig;
    }

    public final List<ConditionMap> getActions() {
        return this.actions;
    }

    public final void setActions(List<ConditionMap> actions) {
        this.actions = actions;
    }

    public final StringHolder getPayload() {
        return this.payload;
    }

    public final void setPayload(StringHolder payload) {
        this.payload = payload;
    }

    public final String getMemberGroupId() {
        return this.memberGroupId;
    }

    public final void setMemberGroupId(String memberGroupId) {
        this.memberGroupId = memberGroupId;
    }

    public final boolean isDeferred() {
        return this.deferred;
    }

    public final void setDeferred(boolean deferred) {
        this.deferred = deferred;
    }

    public final void setType(DisplayType type) {
        this.type = type;
    }

    public final DisplayType getType() {
        return this.type;
    }

    public final String getExtraData () {
        return this.extraData;
    }

    public final void setExtraData (String extraData) {
        this.extraData = extraData;
    }

    public final String getStartDate () {
        return this.startDate;
    }

    public final void setStartDate (String startDate) {
        this.startDate = startDate;
    }

    public final String getEndDate () {
        return this.endDate;
    }

    public final void setEndDate (String endDate) {
        this.endDate = endDate;
    }
}
