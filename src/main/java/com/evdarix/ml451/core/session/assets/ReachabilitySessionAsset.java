/*
 * Checks network state once on interact and then every second, writing one of three results to the
 * session under the target key. Wi-Fi and WiMAX give "wifi", and a non-roaming mobile network of
 * an accepted subtype gives "wwan". No network, background data off, or any other case gives
 * BigDecimal.ZERO.
 */
package com.evdarix.ml451.core.session.assets;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import com.evdarix.ml451.core.activity.ML451Activity;
import com.evdarix.ml451.core.session.SessionAsset;
import com.evdarix.ml451.core.session.SessionBridge;
import com.evdarix.ml451.core.widget.base.WidgetView;

import java.math.BigDecimal;
import java.util.Map;
import java.util.TimerTask;

public class ReachabilitySessionAsset extends SessionAsset {

    @Override
    public void interact(SessionBridge bridge, Map<String, Object> params, WidgetView widgetView, String webEventName) {
        super.interact(bridge, params, widgetView, webEventName);
        this.update();
        this.setInterval(new TimerTask() {
            @Override
            public void run() {
                update();
            }
        }, 1000L);
    }

    protected void update() {
        try {
            // Any failure, for example no current activity, is printed and leaves the previous
            // session value as it was.
            ConnectivityManager cm = (ConnectivityManager) ML451Activity.getCurrent().getSystemService(Context.CONNECTIVITY_SERVICE);
            TelephonyManager tm = null;
            try {
                // Guarded separately so that a failed telephony lookup leaves tm null. Mobile
                // networks then report ZERO instead of aborting the update.
                tm = (TelephonyManager) ML451Activity.getCurrent().getSystemService(Context.TELEPHONY_SERVICE);
            } catch (Throwable e) {
                e.printStackTrace();
            }
            NetworkInfo info = cm.getActiveNetworkInfo();

            // no network available or background data setting disabled
            if (info == null || cm.getBackgroundDataSetting() == false) {
                this.getSession().put(this.getTarget(), BigDecimal.ZERO);
                return;
            }

            int netType = info.getType();
            int netSubtype = info.getSubtype();

            if (netType == ConnectivityManager.TYPE_WIFI || netType == ConnectivityManager.TYPE_WIMAX) {
                // A Wi-Fi network that is present but not connected writes nothing, so the
                // previous value stays.
                if (info.isConnected()) {
                    this.getSession().put(this.getTarget(), "wifi");
                }
            } else if (netType == ConnectivityManager.TYPE_MOBILE && isAllowedNetSubType(netSubtype) && tm != null && tm.isNetworkRoaming() == false) {
                // This needs an accepted subtype, a telephony manager and no roaming; a roaming
                // phone falls to the else branch and reports ZERO.
                if (info.isConnected()) {
                    this.getSession().put(this.getTarget(), "wwan");
                }
            } else {
                // Every other network type, and the mobile cases rejected above, are reported as
                // offline.
                this.getSession().put(this.getTarget(), BigDecimal.ZERO);
            }

        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Accepts the listed subtypes, including NETWORK_TYPE_UNKNOWN. Any other subtype makes a
     * mobile connection report ZERO.
     */
    private boolean isAllowedNetSubType(int subType) {
        if (subType == TelephonyManager.NETWORK_TYPE_1xRTT ||
                subType == TelephonyManager.NETWORK_TYPE_CDMA ||
                subType == TelephonyManager.NETWORK_TYPE_EDGE ||
                subType == TelephonyManager.NETWORK_TYPE_EHRPD ||
                subType == TelephonyManager.NETWORK_TYPE_EVDO_0 ||
                subType == TelephonyManager.NETWORK_TYPE_EVDO_A ||
                subType == TelephonyManager.NETWORK_TYPE_EVDO_B ||
                subType == TelephonyManager.NETWORK_TYPE_GPRS ||
                subType == TelephonyManager.NETWORK_TYPE_HSDPA ||
                subType == TelephonyManager.NETWORK_TYPE_HSPA ||
                subType == TelephonyManager.NETWORK_TYPE_HSPAP ||
                subType == TelephonyManager.NETWORK_TYPE_HSUPA ||
                subType == TelephonyManager.NETWORK_TYPE_IDEN ||
                subType == TelephonyManager.NETWORK_TYPE_LTE ||
                subType == TelephonyManager.NETWORK_TYPE_UMTS ||
                subType == TelephonyManager.NETWORK_TYPE_GSM ||
                subType == TelephonyManager.NETWORK_TYPE_TD_SCDMA ||
                subType == TelephonyManager.NETWORK_TYPE_IWLAN ||
                subType == TelephonyManager.NETWORK_TYPE_NR ||
                subType == TelephonyManager.NETWORK_TYPE_UNKNOWN) {
            return true;
        } else {
            return false;
        }
    }

}
