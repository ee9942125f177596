/*
 * Application subclass holding shared process state: API client, catalog, selection, flag.
 */
package su.privevex.goodvpn;

import android.app.Application;

public final class GoodVpnApp extends Application {

    volatile MasterApi api;
    volatile MasterApi.Catalog catalog;
    String selected;
    boolean openedMain;
}
