/*
 * Plain stand-in for Google's ad SDK: the result of MobileAds.initialize.
 */
package com.google.android.gms.ads.initialization;

import java.util.Map;

public interface InitializationStatus {
    Map<String, AdapterStatus> getAdapterStatusMap();
}
