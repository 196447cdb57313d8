// Stand-in for the maker's chayns SDK (not available): what the app implements to answer the page's BLE device calls (locks, bikes, heaters); the router calls it.
package com.Renrivo.android.chayns.calls.factories;

import com.Renrivo.android.chayns.calls.action.general.AssembleViansLockCall;
import com.Renrivo.android.chayns.calls.action.general.BikeControlCall;
import com.Renrivo.android.chayns.calls.action.general.BleLockActionCall;
import com.Renrivo.android.chayns.calls.action.general.HeaterControlCall;
import com.Renrivo.android.chayns.calls.data.Callback;

/** Runs the page's actions on BLE devices; each progress report (or the error) is an answer. */
public interface BleDevicesFactory {
    void bleLockAction(BleLockActionCall call, Callback<BleLockActionCall.BleLockActionResult> callback);

    void assembleViansLock(AssembleViansLockCall call, Callback<AssembleViansLockCall.AssembleViansLockResult> callback);

    void bikeControl(BikeControlCall call, Callback<BikeControlCall.BikeControlCallResult> callback);

    void heaterControl(HeaterControlCall call, Callback<HeaterControlCall.HeaterControlResult> callback);
}
