// Stand-in for the Alibaba Cloud push SDK's push service, which no registry here serves.
// A plain in-memory push client: it keeps what it is told and answers each call through the
// callback from what it now holds. It reaches no push server.
package com.alibaba.sdk.android.push;

import android.graphics.Bitmap;

import java.util.Arrays;
import java.util.TreeSet;

/**
 * Each callback here runs at once on the calling thread, before the method returns, whereas the
 * SDK's push service answers asynchronously once its server has replied.
 */
public class CloudPushService {
    public String account;
    public final TreeSet<String> tags = new TreeSet<>();
    public final TreeSet<String> aliases = new TreeSet<>();
    public String phoneNumber;
    public boolean pushChannelOn = true;
    public int[] doNotDisturb;
    public String notificationSoundFilePath;
    public Bitmap notificationLargeIcon;
    public int notificationSmallIcon;

    public void turnOnPushChannel(CommonCallback callback) {
        pushChannelOn = true;
        checkPushChannelStatus(callback);
    }

    public void turnOffPushChannel(CommonCallback callback) {
        pushChannelOn = false;
        checkPushChannelStatus(callback);
    }

    public void checkPushChannelStatus(CommonCallback callback) {
        callback.onSuccess(pushChannelOn ? "on" : "off");
    }

    public void bindAccount(String account, CommonCallback callback) {
        if (account == null || account.isEmpty()) {
            callback.onFailed("ACCOUNT_EMPTY", "account is empty");
            return;
        }
        this.account = account;
        callback.onSuccess(account);
    }

    public void unbindAccount(CommonCallback callback) {
        if (account == null) {
            callback.onFailed("NO_ACCOUNT", "no account is bound");
            return;
        }
        String old = account;
        account = null;
        callback.onSuccess(old);
    }

    /**
     * target and alias are ignored here and every tag goes into one shared set, whereas the SDK
     * binds the tags to the device, account or alias that target picks.
     */
    public void bindTag(int target, String[] tags, String alias, CommonCallback callback) {
        if (tags.length == 0) {
            callback.onFailed("TAGS_EMPTY", "no tag is given");
            return;
        }
        this.tags.addAll(Arrays.asList(tags));
        callback.onSuccess(String.join(",", this.tags));
    }

    public void unbindTag(int target, String[] tags, String alias, CommonCallback callback) {
        this.tags.removeAll(Arrays.asList(tags));
        callback.onSuccess(String.join(",", this.tags));
    }

    public void addAlias(String alias, CommonCallback callback) {
        if (alias == null || alias.isEmpty()) {
            callback.onFailed("ALIAS_EMPTY", "alias is empty");
            return;
        }
        aliases.add(alias);
        callback.onSuccess(String.join(",", aliases));
    }

    public void removeAlias(String alias, CommonCallback callback) {
        if (!aliases.remove(alias)) {
            callback.onFailed("NO_ALIAS", "alias " + alias + " is not bound");
            return;
        }
        callback.onSuccess(String.join(",", aliases));
    }

    public void setNotificationSoundFilePath(String path) {
        notificationSoundFilePath = path;
    }

    public void setNotificationLargeIcon(Bitmap icon) {
        notificationLargeIcon = icon;
    }

    public void setNotificationSmallIcon(int resId) {
        notificationSmallIcon = resId;
    }

    public void setDoNotDisturb(int startHour, int startMinute, int endHour, int endMinute, CommonCallback callback) {
        if (startHour < 0 || startHour > 23 || endHour < 0 || endHour > 23
                || startMinute < 0 || startMinute > 59 || endMinute < 0 || endMinute > 59) {
            callback.onFailed("TIME_INVALID", "do-not-disturb time is out of range");
            return;
        }
        doNotDisturb = new int[]{startHour, startMinute, endHour, endMinute};
        callback.onSuccess(String.format("%02d:%02d-%02d:%02d", startHour, startMinute, endHour, endMinute));
    }

    public void closeDoNotDisturbMode() {
        doNotDisturb = null;
    }

    public void bindPhoneNumber(String phoneNumber, CommonCallback callback) {
        this.phoneNumber = phoneNumber;
        callback.onSuccess(phoneNumber);
    }

    public void unbindPhoneNumber(CommonCallback callback) {
        if (phoneNumber == null) {
            callback.onFailed("NO_PHONE", "no phone number is bound");
            return;
        }
        String old = phoneNumber;
        phoneNumber = null;
        callback.onSuccess(old);
    }
}
