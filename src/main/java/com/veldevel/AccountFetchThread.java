/*
 * Runs the anonymous account login off the calling thread. It builds the URL from AccountHelper's
 * shared server URL and password, fetches it with one retry, and reports the result through
 * AccountHelper's permission-guarded broadcast.
 */
package com.veldevel;

import android.content.Context;

class AccountFetchThread extends Thread {
    private final Context context;

    AccountFetchThread(Context context) {
        this.context = context;
    }

    @Override
    public void run() {
        try {
            ApiResult ret = AccountHelper.fetchWithRetry(AccountHelper.buildLoginUrl(context));
            if (ret.code == 0) {
                String remark = "";
                // The password from the response wins. If it is empty, the one given to
                // setServerUrlAndPassword is used, joined to the account with "##".
                if (ret.password != null && !"".equals(ret.password)) {
                    remark = ret.account + "##" + ret.password;
                } else {
                    remark = ret.account + "##" + AccountHelper.password;
                }
                // Both values are cleared only on success, so later fetches use the default URL
                // and the text "null" unless they are set again.
                AccountHelper.serverUrl = null;
                AccountHelper.password = null;
                AccountHelper.sendResultBroadcast(this.context, ret.code, remark);
            }else {
                AccountHelper.sendResultBroadcast(this.context, ret.code, ret.message);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            AccountHelper.sendResultBroadcast(this.context, -1, "获取游戏账号失败");
        }
    }
}
