// Stand-in for the Alibaba Cloud push SDK's factory, which no registry here serves.
package com.alibaba.sdk.android.push.noonesdk;

import com.alibaba.sdk.android.push.CloudPushService;

public class PushServiceFactory {
    private static final CloudPushService cloudPushService = new CloudPushService();

    public static CloudPushService getCloudPushService() {
        return cloudPushService;
    }
}
