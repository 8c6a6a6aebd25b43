/*
 * Plain stand-in for Google's ad SDK: status of one ad adapter.
 */
package com.google.android.gms.ads.initialization;

public interface AdapterStatus {
}
