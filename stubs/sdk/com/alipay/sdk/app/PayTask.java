/* Stand-in for the Alipay SDK (billing): pay() makes no payment and answers "cancelled" (resultStatus 6001). */
package com.alipay.sdk.app;

import android.app.Activity;

public class PayTask {
    public PayTask(Activity activity) {
    }

    public String pay(String orderInfo, boolean showLoading) {
        return "resultStatus={6001};memo={stand-in: no payment made};result={}";
    }
}
