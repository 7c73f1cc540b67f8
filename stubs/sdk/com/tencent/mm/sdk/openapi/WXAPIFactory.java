/*
 * Stand-in for the WeChat SDK (billing): the IWXAPI it makes reports WeChat installed and always
 * answers a pay request UNPAID (errCode ERR_COMM), so no money moves.
 *
 * sendReq(PayReq) starts the activity context.getPackageName() + ".wxapi.WXPayEntryActivity"
 * (FLAG_ACTIVITY_NEW_TASK when the context is not an Activity) with these extras:
 *   "_wxapi_command_type"      int    ConstantsAPI.COMMAND_PAY_BY_WX (5)
 *   "_wxapi_baseresp_errcode"  int    BaseResp.ErrCode.ERR_COMM (-1)
 *   "_wxapi_baseresp_errstr"   String why it was not paid
 *   "_wxapi_payresp_prepayid"  String the request's prepayId
 * handleIntent(intent, handler) returns false when the intent has no "_wxapi_command_type" extra
 * (or another type); otherwise it builds a PayResp from these extras, passes it to
 * handler.onResp and returns true.
 */
package com.tencent.mm.sdk.openapi;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.tencent.mm.sdk.constants.ConstantsAPI;
import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.modelpay.PayResp;

public final class WXAPIFactory {
    private static final String EXTRA_COMMAND_TYPE = "_wxapi_command_type";
    private static final String EXTRA_ERRCODE = "_wxapi_baseresp_errcode";
    private static final String EXTRA_ERRSTR = "_wxapi_baseresp_errstr";
    private static final String EXTRA_PREPAYID = "_wxapi_payresp_prepayid";

    private WXAPIFactory() {
    }

    public static IWXAPI createWXAPI(Context context, String appId) {
        return new UnpaidWXAPI(context);
    }

    private static final class UnpaidWXAPI implements IWXAPI {
        private final Context context;

        UnpaidWXAPI(Context context) {
            this.context = context;
        }

        @Override
        public boolean isWXAppInstalled() {
            return true;
        }

        @Override
        public boolean registerApp(String appId) {
            return true;
        }

        @Override
        public boolean sendReq(BaseReq req) {
            if (!(req instanceof PayReq)) {
                return false;
            }
            Intent intent = new Intent();
            intent.setClassName(context, context.getPackageName() + ".wxapi.WXPayEntryActivity");
            if (!(context instanceof Activity)) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            intent.putExtra(EXTRA_COMMAND_TYPE, ConstantsAPI.COMMAND_PAY_BY_WX);
            intent.putExtra(EXTRA_ERRCODE, BaseResp.ErrCode.ERR_COMM);
            intent.putExtra(EXTRA_ERRSTR, "stand-in: no payment made");
            intent.putExtra(EXTRA_PREPAYID, ((PayReq) req).prepayId);
            context.startActivity(intent);
            return true;
        }

        @Override
        public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
            if (intent == null || !intent.hasExtra(EXTRA_COMMAND_TYPE)
                    || intent.getIntExtra(EXTRA_COMMAND_TYPE, 0) != ConstantsAPI.COMMAND_PAY_BY_WX) {
                return false;
            }
            PayResp resp = new PayResp();
            resp.errCode = intent.getIntExtra(EXTRA_ERRCODE, BaseResp.ErrCode.ERR_COMM);
            resp.errStr = intent.getStringExtra(EXTRA_ERRSTR);
            resp.prepayId = intent.getStringExtra(EXTRA_PREPAYID);
            handler.onResp(resp);
            return true;
        }
    }
}
