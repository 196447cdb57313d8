/*
 * Bridges the device-control module and a BLE client: it starts and stops scans from command
 * settings, filters the devices the client reports, and forwards connection updates,
 * characteristic changes and errors to DeviceControlModule through one BleCallback. Reads, writes
 * and notification setup go through the client connection's executeAction, each guarded by a
 * timeout posted to a main-looper Handler. The timeout runnable and the action response race on
 * the shared actionResponseCanceled flag under syncActionCallbackHandler, so whichever comes first
 * handles the action and the other is dropped. Notification setup walks a list one entry at a
 * time, starting each entry only from the previous entry's successful response. A callback passed
 * to disconnect runs on the next ON_DISCONNECTED update and is then replaced by a no-op.
 */
package com.renrivo.labs.deviceControlLibrary;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.le.ScanRecord;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelUuid;
import android.util.Log;

import com.renrivo.labs.deviceControlLibrary.DeviceBle.BleCommunication.BleClient;
import com.renrivo.labs.deviceControlLibrary.DeviceBle.BleCommunication.BleDevice;
import com.renrivo.labs.deviceControlLibrary.DeviceBle.BleCommunication.BleScanFilter;
import com.renrivo.labs.deviceControlLibrary.DeviceBle.BleCommunication.BleScanSettings;
import com.renrivo.labs.deviceControlLibrary.DeviceBle.BleCommunication.enums.BleActionResultType;
import com.renrivo.labs.deviceControlLibrary.DeviceBle.BleCommunication.enums.BleErrorType;
import com.renrivo.labs.deviceControlLibrary.DeviceBle.BleCommunication.enums.BleIntentType;
import com.renrivo.labs.deviceControlLibrary.DeviceBle.BleCommunication.enums.BleMatchMode;
import com.renrivo.labs.deviceControlLibrary.DeviceBle.BleCommunication.enums.BleScanMode;
import com.renrivo.labs.deviceControlLibrary.DeviceBle.BleCommunication.interfaces.BleCallback;
import com.renrivo.labs.deviceControlLibrary.DeviceBle.BleCommunication.interfaces.CharacteristicActionCallback;
import com.renrivo.labs.deviceControlLibrary.DeviceBle.BleCommunication.interfaces.SetNotificationsCallback;
import com.renrivo.labs.deviceControlLibrary.DeviceBle.DisconnectCallback;
import com.renrivo.labs.deviceControlLibrary.DeviceCmd.DeviceCommandSettings;
import com.renrivo.labs.deviceControlLibrary.DeviceCmd.Exception.DeviceException;
import com.renrivo.labs.deviceControlLibrary.DeviceCmd.ProgressErrorType;
import com.renrivo.labs.deviceControlLibrary.DeviceCmd.ProgressType;
import com.renrivo.labs.deviceControlLibrary.DeviceCmd.SetNotificationData;
import com.renrivo.labs.deviceControlLibrary.Util.BaseUtil;
import com.renrivo.labs.deviceControlLibrary.Util.LogUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Holds one BleClient per instance and tracks at most one pending characteristic action at a time,
 * because the cancel flag and the timeout handler are shared by reads, writes and notification
 * steps.
 */
public class BleHandler {

    private static final String TAG = BaseUtil.createTag(BleHandler.class);

    /**
     * Created in the constructor with bleCallback, so every scan, connection and data event from
     * the client comes back through that one callback object.
     */
    private final BleClient bleClient;
    protected final DeviceControlModule deviceControlModule;
    /**
     * Replaced by disconnect() and reset to a no-op after it fires on ON_DISCONNECTED, so each
     * assigned callback runs at most once.
     */
    protected DisconnectCallback disconnectCallback;
    /**
     * Set true by whichever of the action response or the timeout runnable gets there first; the
     * other then sees true and returns. Reset to false when each read, write or notification step
     * starts.
     */
    private boolean actionResponseCanceled;
    /**
     * Lock for the check-and-set of actionResponseCanceled between the response callbacks and the
     * timeout runnable.
     */
    private final Object syncActionCallbackHandler;
    /**
     * Posts action timeouts on the main thread; clearActionCallbackResponseTimeout removes
     * everything queued on it.
     */
    private final Handler actionCallbackHandler;

    /**
     * Filters of the latest startScan; null until a scan is started, and while null
     * isPossibleDevice rejects every device, for found events and data changes alike.
     */
    private List<BleScanFilter> bleServerFilterList = null;
    /**
     * Guards the assignment of disconnectCallback in disconnect().
     */
    private final Object syncDisconnectCallback = new Object();

    // 133 is the generic GATT error, which is treated as success as well
    public static boolean isSuccessStatus(int status) {
        return status == BluetoothGatt.GATT_SUCCESS || status == 133;
    }

    /**
     * The bleCallback field initializer runs before this body, so the client receives a non-null
     * callback even though the field is declared further down.
     */
    BleHandler(final DeviceControlModule deviceControlModule) {

        this.deviceControlModule = deviceControlModule;
        resetDisconnectCallback();

        bleClient = new BleClient(deviceControlModule.getContext(), bleCallback);

        actionResponseCanceled = false;
        syncActionCallbackHandler = new Object();
        // Bound to the main looper, so timeout runnables run on the main thread whatever thread
        // started the action.
        actionCallbackHandler = new Handler(Looper.getMainLooper());
    }

    /**
     * Returns a fresh no-op callback, so disconnectCallback is never null when onUpdate invokes
     * it.
     */
    private DisconnectCallback defaultDisconnectCallback() {
        return new DisconnectCallback() {
            @Override
            public void onDisconnected() {
                // do nothing
            }
        };
    }

    public void resetDisconnectCallback() {
        disconnectCallback = defaultDisconnectCallback();
    }


    /**
     * Returns whether the given BleDevice will be accepted for further connection
     */
    private boolean isPossibleDevice(final BleDevice bleDevice) {
        if (bleServerFilterList == null) {
            return false;
        }
        // A device passes if any filter accepts it. A filter accepts when it has no service UUID,
        // when the device exposes that UUID, or when its isServiceUuidInAdvertisementIncluded flag
        // is false. Example: startScan with a null serviceUuid stores one filter whose UUID is
        // null, so every non-null device passes.
        for (final BleScanFilter bleScanFilter : bleServerFilterList) {
            ParcelUuid bleServiceUuid = bleScanFilter.getServiceUuid();
            if (bleDevice != null && bleServerFilterList != null &&
                    (bleServiceUuid == null ||
                            bleDevice.hasServiceUuid(bleServiceUuid) ||
                            !bleScanFilter.isServiceUuidInAdvertisementIncluded())) {
                return true;
            }
        }
        return false;
    }


    /**
     * Single sink for BleClient events; each method routes the event into deviceControlModule or
     * reports it as an error.
     */
    private final BleCallback bleCallback = new BleCallback() {
        @Override
        public boolean onVerifyScanRecord(BluetoothDevice bluetoothDevice, ScanRecord scanRecord, byte[] warningData) {
            // Scan-record verification is left entirely to the module; its boolean goes straight
            // back to the client.
            return deviceControlModule.verifyScanRecord(bluetoothDevice, scanRecord, warningData);
        }

        @Override
        public void onUpdate(final BleDevice bleDevice, BleIntentType intentType) {
            try {
                // Intent types with no ProgressType mapping are dropped here and never reach the
                // module.
                final ProgressType progressType = ProgressType.parse(intentType);
                if (progressType == null) {
                    return;
                }

                // Found devices pass three checks in order: the scan filters, the module's
                // verifyDeviceFound, then whether it is the searched device or the command
                // collects several devices.
                if (intentType == BleIntentType.ON_DEVICE_FOUND) {
                    // here we only deal with not-ignored devices
                    if (!isPossibleDevice(bleDevice)) {
                        return;
                    }
                    if (!deviceControlModule.verifyDeviceFound(bleDevice)) {
                        return;
                    }

                    // A match for the searched device ends the scan at once; the found event is
                    // still forwarded to the module below.
                    if (deviceControlModule.isSearchedDevice(bleDevice)) {
                        // Device found -> stop scanning
                        stopScan();
                        LogUtil.d(TAG, "device found -> scan stopped", bleDevice.toLogData());
                    } else if (deviceControlModule.getCurrentCmdBundle().getCommand().isMultipleDeviceSearch()) {
                        LogUtil.d(TAG, "new device found -> add to scan result", bleDevice.toLogData());
                    } else {
                        // ignore all other devices
                        return;
                    }
                }

                deviceControlModule.onBleConnectionUpdate(progressType, bleDevice);

                // The disconnect callback fires only after the module has handled ON_DISCONNECTED,
                // then is swapped for a no-op so it does not run again on a later disconnect.
                if (progressType == ProgressType.ON_DISCONNECTED) {
                    disconnectCallback.onDisconnected();
                    disconnectCallback = defaultDisconnectCallback();
                }
            } catch (final Exception ex) {
                // Any exception while handling an update ends the current command's progress with
                // UNHANDLED_EXCEPTION instead of propagating back into the client.
                deviceControlModule.getCurrentCmdBundle().finishProgress(
                        new DeviceException(ProgressErrorType.UNHANDLED_EXCEPTION, "unhandled exception in bleCallback.onUpdate()", ex));
            }
        }

        @Override
        public void onDataChanged(final BleDevice bleDevice, BluetoothGattCharacteristic characteristic, byte[] data) {
            // Characteristic changes from devices the current filters would reject are dropped.
            if (isPossibleDevice(bleDevice)) {
                deviceControlModule.onCharacteristicChanged(bleDevice, characteristic, data);
            }
        }

        @Override
        public void onBleError(BleErrorType bleErrorType, String errorMsg, final Exception ex) {
            // A scan timeout in multiple-device search with at least one result counts as normal
            // completion and finishes progress with what was found; a timeout with zero results,
            // or any other error, goes to onError with the mapped error type.
            if (bleErrorType == BleErrorType.BLE_SCAN_TIMEOUT && deviceControlModule.getCurrentCmdBundle().getCommand().isMultipleDeviceSearch() && deviceControlModule.getCurrentCmdBundle().getCurrentScanResult().size() > 0) {
                deviceControlModule.getCurrentCmdBundle().finishProgress();
            } else {
                deviceControlModule.onError(new DeviceException(ProgressErrorType.parse(bleErrorType), errorMsg, ex));
            }
        }
    };


    /**
     * Start ble scanning
     *
     * @param deviceCommandSettings
     * @param serviceUuid           limits ble scanning to devices with given serviceUuid in advertisment, or to devices containing this service UUID after connection if scanResponseServiceUuidIncluded
     */
    public void startScan(final DeviceCommandSettings deviceCommandSettings, ParcelUuid serviceUuid, boolean scanResponseServiceUuidIncluded, List<ParcelUuid> enableNotifyCharacteristicUuidList) {
        // Delegates with requestMtuSize 0.
        startScan(deviceCommandSettings, serviceUuid, scanResponseServiceUuidIncluded, enableNotifyCharacteristicUuidList, 0);
    }

    /**
     * Start ble scanning
     *
     * @param deviceCommandSettings
     * @param serviceUuid           limits ble scanning to devices with given serviceUuid in advertisment, or to devices containing this service UUID after connection  if scanResponseServiceUuidIncluded
     * @param requestMtuSize        optional
     */
    public void startScan(final DeviceCommandSettings deviceCommandSettings, ParcelUuid serviceUuid, boolean scanResponseServiceUuidIncluded, List<ParcelUuid> enableNotifyCharacteristicUuidList, int requestMtuSize) {
        // Below API 18 (Jelly Bean MR2) the scan is reported as BLE_NOT_SUPPORTED through the
        // regular error path and nothing else happens.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            bleCallback.onBleError(BleErrorType.BLE_NOT_SUPPORTED, "", null);
            return;
        }
        final List<BleScanFilter> bleServerFilterList = new ArrayList<>();
        boolean filtersIncluded = false;

        // If serviceUuid is set...
        final BleScanFilter.Builder bleScanFilterBuilder = new BleScanFilter.Builder();
        if (serviceUuid != null) {
            // ...1. set UUID filter for bleScanFilter
            bleScanFilterBuilder.setServiceUuid(serviceUuid);
            // The boolean parameter is stored as the filter's isServiceUuidInAdvertisementIncluded
            // flag; when it is false, isPossibleDevice accepts devices whatever UUIDs they expose.
            bleScanFilterBuilder.setServiceUuidInAdvertisementIncluded(scanResponseServiceUuidIncluded);
            filtersIncluded = true;
        }
        // A non-empty list of characteristic UUIDs is attached to the filter so notifications for
        // them can be enabled after connecting.
        if (enableNotifyCharacteristicUuidList != null && enableNotifyCharacteristicUuidList.size() > 0) {
            // ...2. enable notifications after connection
            bleScanFilterBuilder.setEnableNotifyCharacteristicUuidList(enableNotifyCharacteristicUuidList);
            filtersIncluded = true;
        }
        final BleScanFilter bleScanFilter = bleScanFilterBuilder.build();
        // The field gets an immutable one-element list holding the same filter as the local list
        // below, so isPossibleDevice checks exactly this filter.
        this.bleServerFilterList = Collections.singletonList(bleScanFilter);

        // build filter list
        bleServerFilterList.add(bleScanFilter);

        final BleScanSettings.Builder bleScanSettingsBuilder = new BleScanSettings.Builder();
        // Filters go to the scan settings only if a UUID or notify list was given; otherwise the
        // scan is unfiltered, while the stored filter has a null UUID and so accepts every device.
        if (filtersIncluded) {
            bleScanSettingsBuilder.setScanFilterList(bleServerFilterList);
        }

        bleScanSettingsBuilder
                .setTotalScanDurationMs(deviceCommandSettings.getScanTimeoutMs())
                .setConnectingTimeoutMs(deviceCommandSettings.getConnectTimeoutMs())
                .setScanMode(BleScanMode.getAndroidScanMode(deviceCommandSettings.getScanMode()))
                .setMatchMode(BleMatchMode.getAndroidMatchMode(deviceCommandSettings.getMatchMode()))
                .setRequestMtuSize(requestMtuSize);

        // A negative recreate delay or count, such as -1, leaves the builder's own value in place.
        if (deviceCommandSettings.getRecreateConnectionDelay() >= 0) {
            bleScanSettingsBuilder.setRecreateConnectionDelay(deviceCommandSettings.getRecreateConnectionDelay());
        }
        if (deviceCommandSettings.getRecreateConnectionCount() >= 0) {
            bleScanSettingsBuilder.setRecreateConnectionCount(deviceCommandSettings.getRecreateConnectionCount());
        }
        bleScanSettingsBuilder.setForceRecreateConnection(deviceCommandSettings.isForceRecreateConnection());

        bleScanSettingsBuilder.setRefreshFoundDevices(deviceCommandSettings.isRefreshFoundDevices());

        final BleScanSettings bleScanSettings = bleScanSettingsBuilder.build();

        bleClient.getBleScanner().startScan(bleScanSettings);
        LogUtil.d(TAG, "start BLE-scan...");
    }

    /**
     * Start ble scanning
     */
    public void startScan(final DeviceCommandSettings deviceCommandSettings, final List<BleScanFilter> bleServerFilterList) {
        // Delegates with MTU 0 and without rejecting notify characteristics after the device is
        // found.
        startScan(deviceCommandSettings, bleServerFilterList, 0, false);
    }

    /**
     * Start ble scanning
     */
    public void startScan(final DeviceCommandSettings deviceCommandSettings, final List<BleScanFilter> bleServerFilterList, int requestMtuSize, boolean rejectNotifyCharacteristicsAfterDeviceFound) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            bleCallback.onBleError(BleErrorType.BLE_NOT_SUPPORTED, "", null);
            return;
        }
        // The caller's list is stored as given; a null list makes isPossibleDevice reject every
        // device.
        this.bleServerFilterList = bleServerFilterList;

        // Unlike the UUID-based overload, this one always passes the filter list to the scanner
        // and sets delayed notification enabling, but leaves the recreate-connection and
        // refresh-found-devices settings at the builder's values.
        final BleScanSettings bleScanSettings = new BleScanSettings.Builder()
                .setScanFilterList(bleServerFilterList)
                .setTotalScanDurationMs(deviceCommandSettings.getScanTimeoutMs())
                .setConnectingTimeoutMs(deviceCommandSettings.getConnectTimeoutMs())
                .setScanMode(BleScanMode.getAndroidScanMode(deviceCommandSettings.getScanMode()))
                .setMatchMode(BleMatchMode.getAndroidMatchMode(deviceCommandSettings.getMatchMode()))
                .setDelayedEnableNotification(deviceCommandSettings.getDelayedEnableNotification())
                .setRejectNotifyCharacteristicsAfterDeviceFound(rejectNotifyCharacteristicsAfterDeviceFound)
                .setRequestMtuSize(requestMtuSize)
                .build();

        bleClient.getBleScanner().startScan(bleScanSettings);
        LogUtil.d(TAG, "start BLE-scan...");
    }

    /**
     * Action calls (action type: 0 = read, 1 = write, 2 = set notification)
     */

    public boolean readAction(final BleDevice bleDevice, final ParcelUuid serviceUuid, final ParcelUuid characteristicUuid, final int actionTimeout, final CharacteristicActionCallback responseCallback) throws DeviceException {
        return executeAction(0, bleDevice, serviceUuid, characteristicUuid, null, actionTimeout, responseCallback);
    }

    public boolean executeAction(final int bleActionType, final BleDevice bleDevice, final ParcelUuid characteristicUuid, final byte[] data, final int actionTimeout, final CharacteristicActionCallback responseCallback) throws DeviceException {
        // Defaults: no service UUID, write with response, notification permission checked.
        return executeAction(bleActionType, bleDevice, null, characteristicUuid, data, actionTimeout, false, true, responseCallback);
    }

    public boolean executeAction(final int bleActionType, final BleDevice bleDevice, final ParcelUuid serviceUuid, final ParcelUuid characteristicUuid, final byte[] data, final int actionTimeout, final CharacteristicActionCallback responseCallback) throws DeviceException {
        // Same defaults as above but with the caller's service UUID.
        return executeAction(bleActionType, bleDevice, serviceUuid, characteristicUuid, data, actionTimeout, false, true, responseCallback);
    }

    public boolean executeAction(final int bleActionType, final BleDevice bleDevice, final ParcelUuid serviceUuid, final ParcelUuid characteristicUuid, final byte[] data, final int actionTimeout, final boolean useNoResponse, final boolean checkNotificationPermission, final CharacteristicActionCallback characteristicActionCallback) throws DeviceException {
        // A null device is reported through onBleError and returns false; every other path returns
        // true, and failures after this point are reported only through onBleError.
        if (bleDevice == null) {
            bleCallback.onBleError(BleErrorType.BLE_ERROR, "no bleDevice", null);
            return false;
        }

        // Only type 1 is labelled write in logs and error messages; types 0 and 2 both use read.
        final String actionName = (bleActionType == 1) ? "write" : "read";

        LogUtil.v(TAG, "\n" +
                "------------------------\n" +
                "serviceUuid: " + ((serviceUuid != null) ? serviceUuid.toString() : "") + "\n" +
                actionName + " characteristic: " + characteristicUuid.toString() + "\n" +
                "(hex): " + BaseUtil.byteArrayToHex(data) + "\n" +
                "(String): " + ((data != null) ? new String(data) : "") + "\n" +
                "------------------------");

        // Clears the flag left by the previous action so that this action's response or timeout
        // can claim it.
        actionResponseCanceled = false;

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            bleCallback.onBleError(BleErrorType.BLE_NOT_SUPPORTED, "", null);
            return true;
        }

        // The timeout is armed before the request is issued, so a response that arrives quickly
        // still finds it posted and removes it.
        activateOnCharacteristicActionTimeout(actionTimeout);
        final BleActionResultType bleActionResultType = bleClient.getBleConnection().executeAction(bleActionType, bleDevice, serviceUuid, characteristicUuid, data, useNoResponse, checkNotificationPermission, new CharacteristicActionCallback() {
            @Override
            public void onCharacteristicAction(int actionType, BluetoothGatt bluetoothGatt, final BluetoothGattCharacteristic characteristic, int status) {
                try {
                    // Responses for a different action type are ignored without touching the flag
                    // or the timeout.
                    if (actionType != bleActionType) {
                        return;
                    }
                    // do no send command twice!
                    synchronized (syncActionCallbackHandler) {
                        if (actionResponseCanceled) {
                            Log.w(TAG, "no onCharacteristicAction() callback received, but responseCallback was already canceled");
                            return;
                        }
                        actionResponseCanceled = true;
                    }
                    // Cancelling the timeout and detaching the callback before reporting keeps a
                    // slow failure from also producing the timeout error.
                    clearActionCallbackResponseTimeout();
                    removeCharacteristicActionCallback();

                    // A failed status is reported by action type, 1 as a send error and anything
                    // else as a read error, and the caller's callback is not invoked.
                    if (!isSuccessStatus(status)) {
                        if (actionType == 1) {
                            bleCallback.onBleError(BleErrorType.BLE_SEND_DATA_ERROR, "onWrite data failed, status: " + status, null);
                        } else {
                            bleCallback.onBleError(BleErrorType.BLE_READ_DATA_ERROR, "onCharacteristicRead failed, status: " + status, null);
                        }

                        return;
                    }

                    characteristicActionCallback.onCharacteristicAction(actionType, bluetoothGatt, characteristic, status);

                } catch (final Exception e) {
                    // Exceptions from the caller's callback are only logged; no error reaches the
                    // module.
                    Log.w(TAG, "error in onCharacteristicAction()", e);
                }
            }
        });

        // When the connection refuses the request at once, the armed timeout and callback are
        // removed before reporting, so only this immediate error reaches the module.
        if (bleActionResultType != BleActionResultType.OK) {
            clearActionCallbackResponseTimeout();
            removeCharacteristicActionCallback();
            switch (bleActionResultType) {
                case BLUETOOTH_IS_OFF:
                    bleCallback.onBleError(BleErrorType.BLUETOOTH_OFF, actionName + " data failed, bt is off", null);
                    break;
                case PERMISSION_NOT_GRANTED:
                    bleCallback.onBleError(BleErrorType.PERMISSION_NOT_GRANTED, actionName + " data failed: " + bleActionResultType.toString(), null);
                    break;
                default:
                    bleCallback.onBleError(BleErrorType.BLE_SEND_DATA_ERROR, actionName + " data failed: " + bleActionResultType.toString(), null);
                    break;
            }
            return true;
        }
        return true;
    }

    public void setNotifications(final BleDevice bleDevice, List<SetNotificationData> setNotificationDataList, int actionTimeout, final SetNotificationsCallback setNotificationsCallback) {
        // A null or empty list completes at once: the callback gets index 0, last set to true,
        // null gatt and characteristic, and status 0.
        if (setNotificationDataList == null || setNotificationDataList.size() <= 0) {
            setNotificationsCallback.onSetNotification(0, true, null, null, 0);
            return;
        }

        if (bleDevice == null) {
            bleCallback.onBleError(BleErrorType.BLE_ERROR, "no bleDevice", null);
            return;
        }

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            LogUtil.w(TAG, "setNotifications not allowed android version is too low: " + Build.VERSION.SDK_INT);
            bleCallback.onBleError(BleErrorType.BLE_ERROR, "no bleDevice", null);
            return;
        }


        // Starts the chain at index 0; each later index is started from the previous step's
        // response callback.
        setNotification(bleDevice, setNotificationDataList, actionTimeout, 0, setNotificationsCallback);
    }


    /**
     * Each step resets the cancel flag and arms its own timeout, so only one notification step is
     * pending at any time.
     */
    private void setNotification(final BleDevice bleDevice, final List<SetNotificationData> setNotificationDataList, final int actionTimeout, final int notificationIndex, final SetNotificationsCallback setNotificationsCallback) {
        if (bleDevice == null) {
            bleCallback.onBleError(BleErrorType.BLE_ERROR, "no bleDevice", null);
            return;
        }

        actionResponseCanceled = false;

        activateOnCharacteristicActionTimeout(actionTimeout);


        // setNotifications starts at 0 and the chain only advances while the index is below the
        // last position, so this get stays within the list.
        SetNotificationData setNotificationData = setNotificationDataList.get(notificationIndex);

        final byte[] dataEnable = setNotificationData.getNotificationEnabledData();

        final ParcelUuid characteristicUuid = setNotificationData.getCharacteristicUuid();
        final ParcelUuid serviceUuid = setNotificationData.getServiceUuid();

        // Action type 2 is the notification action; the list entry supplies the service, the
        // characteristic and the enable data.
        final BleActionResultType bleActionResultType = bleClient.getBleConnection().executeAction(2, bleDevice, serviceUuid, characteristicUuid, dataEnable, false, true, new CharacteristicActionCallback() {
            @Override
            public void onCharacteristicAction(int actionType, BluetoothGatt bluetoothGatt, final BluetoothGattCharacteristic characteristic, int status) {
                // Responses for other action types are ignored before the flag is checked.
                if (2 != actionType) {
                    return;
                }

                try {
                    // do no send command twice!
                    synchronized (syncActionCallbackHandler) {
                        if (actionResponseCanceled) {
                            Log.w(TAG, "setNotification() callback received, but responseCallback was already canceled");
                            return;
                        }
                        actionResponseCanceled = true;
                    }
                    clearActionCallbackResponseTimeout();
                    removeCharacteristicActionCallback();

                    if (!isSuccessStatus(status)) {
                        bleCallback.onBleError(BleErrorType.BLE_SET_NOTIFICATION_ERROR, "onSetNotification failed, status: " + status, null);
                        return;
                    }

                    // Example: with three entries, indices 0 and 1 report last as false and start
                    // the next step, while index 2 gives 2 >= 2 and ends the chain.
                    final boolean lastNotification = (notificationIndex >= setNotificationDataList.size() - 1);

                    // notify listener about this notification, then continue with the next one
                    setNotificationsCallback.onSetNotification(notificationIndex, lastNotification, bluetoothGatt, characteristic, status);

                    // The next step starts from inside this callback, after the listener has seen
                    // the current index.
                    if (!lastNotification) {
                        setNotification(bleDevice, setNotificationDataList, actionTimeout, notificationIndex + 1, setNotificationsCallback);
                    }

                } catch (final Exception e) {
                    Log.w(TAG, "error in onCharacteristicAction()", e);
                    // Unlike executeAction, an exception here is also reported as BLE_ERROR,
                    // including exceptions thrown by the listener or by starting the next step.
                    bleCallback.onBleError(BleErrorType.BLE_ERROR, "set_notification, onCharacteristicAction error", e);
                }
            }
        });


        // A refused request ends the chain here; no later entries are attempted.
        if (bleActionResultType != BleActionResultType.OK) {

            clearActionCallbackResponseTimeout();
            removeCharacteristicActionCallback();

            switch (bleActionResultType) {
                case BLUETOOTH_IS_OFF:
                    bleCallback.onBleError(BleErrorType.BLUETOOTH_OFF, "set_notification failed, bt is off", null);
                    break;
                case PERMISSION_NOT_GRANTED:
                    bleCallback.onBleError(BleErrorType.PERMISSION_NOT_GRANTED, "set_notification data failed: " + bleActionResultType.toString(), null);
                    break;
                default:
                    bleCallback.onBleError(BleErrorType.BLE_SEND_DATA_ERROR, "set_notification data failed: " + bleActionResultType.toString(), null);
                    break;
            }
        }
    }

    /**
     * Posts a one-shot runnable on the main looper; if it runs before a response removes it, it
     * claims the flag and reports an error, after which a late response for this action is
     * ignored.
     */
    public void activateOnCharacteristicActionTimeout(final int timeoutMs) {
        actionCallbackHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    synchronized (syncActionCallbackHandler) {
                        // Sets the flag without checking it, unlike the response callbacks.
                        actionResponseCanceled = true;
                    }
                    final String error = "no onCharacteristicAction() received from after " + timeoutMs + "ms";
                    Log.w(TAG, error);
                    // Reported as BLE_SEND_DATA_ERROR for every action type, reads and
                    // notification steps included.
                    bleCallback.onBleError(BleErrorType.BLE_SEND_DATA_ERROR, error, null);
                } catch (final Exception e) {
                    LogUtil.w(TAG, e, "activateOnCharacteristicActionTimeout() timeout exception");
                }
            }
        }, timeoutMs);
    }

    public void clearActionCallbackResponseTimeout() {
        try {
            // A null token removes every pending runnable and message on this handler, so every
            // armed timeout is cancelled, not only the latest one.
            actionCallbackHandler.removeCallbacksAndMessages(null);
        } catch (final Exception e) {
            LogUtil.e(TAG, e, "clearActionCallbackResponseTimeout() error");
        }
    }

    public void removeCharacteristicActionCallback() {
        // Detaches the callback registered on the connection by the last executeAction call.
        bleClient.getBleConnection().removeCharacteristicActionCallback();
    }


    public void stopScan() {
        // Below API 18 stopping is reported as BLE_NOT_SUPPORTED instead of calling the scanner.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            bleClient.getBleScanner().stopScan();
        } else {
            bleCallback.onBleError(BleErrorType.BLE_NOT_SUPPORTED, "failed to stop scan", null);
        }
    }


    /**
     * A null argument keeps the currently set callback, which is the no-op one unless another was
     * set earlier.
     */
    public void disconnect(final DisconnectCallback disconnectCallback) {
        if (disconnectCallback != null) {
            synchronized (syncDisconnectCallback) {
                this.disconnectCallback = disconnectCallback;
            }
        }

        // The pending action callback is detached from the connection before disconnecting.
        removeCharacteristicActionCallback();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            bleClient.disconnect();
        } else {
            bleCallback.onBleError(BleErrorType.BLE_NOT_SUPPORTED, "failed to disconnect", null);
        }
    }

    public BleClient getBleClient() {
        return bleClient;
    }
}
