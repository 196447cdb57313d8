// Stand-in for the maker's chayns SDK (not available): the calls router; dispatches a page's call by action to the factories the app registered and sends the answer back to the page.
package com.Renrivo.android.chayns.calls;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.webkit.WebView;

import com.Renrivo.android.chayns.calls.action.general.AssembleViansLockCall;
import com.Renrivo.android.chayns.calls.action.general.AuthProvidersLoginCall;
import com.Renrivo.android.chayns.calls.action.general.BikeControlCall;
import com.Renrivo.android.chayns.calls.action.general.BleLockActionCall;
import com.Renrivo.android.chayns.calls.action.general.DetectBeaconsCall;
import com.Renrivo.android.chayns.calls.action.general.HeaterControlCall;
import com.Renrivo.android.chayns.calls.action.general.QRScanCall;
import com.Renrivo.android.chayns.calls.action.general.SetBottomTappsCall;
import com.Renrivo.android.chayns.calls.action.general.SlidingQRScanCall;
import com.Renrivo.android.chayns.calls.data.All;
import com.Renrivo.android.chayns.calls.data.Callback;
import com.Renrivo.android.chayns.calls.data.ICallsWebview;
import com.Renrivo.android.chayns.calls.factories.ARFactory;
import com.Renrivo.android.chayns.calls.factories.AudioFactory;
import com.Renrivo.android.chayns.calls.factories.BluetoothFactory;
import com.Renrivo.android.chayns.calls.factories.DataFactory;
import com.Renrivo.android.chayns.calls.factories.DeviceFactory;
import com.Renrivo.android.chayns.calls.factories.DialogFactory;
import com.Renrivo.android.chayns.calls.factories.FTLFactory;
import com.Renrivo.android.chayns.calls.factories.GeoLocationFactory;
import com.Renrivo.android.chayns.calls.factories.NFCFactory;
import com.Renrivo.android.chayns.calls.factories.NetworkFactory;
import com.Renrivo.android.chayns.calls.factories.PaymentFactory;
import com.Renrivo.android.chayns.calls.factories.SumupPaymentFactory;
import com.Renrivo.android.chayns.calls.factories.TappFactory;
import com.Renrivo.android.chayns.calls.factories.UIActionFactory;
import com.Renrivo.android.chayns.calls.factories.UIFactory;
import com.Renrivo.android.chayns.calls.factories.BeaconFactory;
import com.Renrivo.android.chayns.calls.factories.BleDevicesFactory;
import com.Renrivo.android.chayns.calls.factories.CompassFactory;
import com.Renrivo.android.chayns.calls.factories.LoginFactory;
import com.Renrivo.android.chayns.calls.factories.QRCodeFactory;
import com.google.gson.Gson;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.BiFunction;
import java.util.regex.Pattern;

/**
 * The calls router. A page's call is a JSON object:
 * <pre>{"action": 272 | "showARModel", "value": {...}, "callback": "fn", "errorCallback": "fn"}</pre>
 * The action is the factory method's name, or the call's number where one is known (272 =
 * showARModel). The call is handed, on the main thread, to the first registered factory that
 * implements the action's factory interface; each answer goes to the page as {@code fn(json)}.
 */
public class ChaynsCalls implements All {
    private static final String TAG = "ChaynsCalls";

    /** Call numbers known for actions. */
    private static final Map<Integer, String> ACTION_NUMBERS = new HashMap<>();

    static {
        ACTION_NUMBERS.put(272, "showARModel");
    }

    /** A JavaScript function name, optionally dotted (window.x.y); anything else is not called. */
    private static final Pattern FUNCTION_NAME = Pattern.compile("[A-Za-z_$][\\w$]*(\\.[A-Za-z_$][\\w$]*)*");

    private final Map<String, Action> actions = new HashMap<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Gson gson = new Gson();

    /** A handler of one action. */
    private interface Action {
        void run(Call call);
    }

    public ChaynsCalls(List<?> factories) {
        ARFactory ar = find(factories, ARFactory.class);
        if (ar != null) {
            addAR(ar);
        }
        CompassFactory compass = find(factories, CompassFactory.class);
        if (compass != null) {
            actions.put("getCompassData", c -> compass.getCompassData(c.bool("onGoing"), c.integer("interval", 0), c.answer()));
        }
        LoginFactory login = find(factories, LoginFactory.class);
        if (login != null) {
            addLogin(login);
        }
        QRCodeFactory qr = find(factories, QRCodeFactory.class);
        if (qr != null) {
            addQRCode(qr);
        }
        BeaconFactory beacon = find(factories, BeaconFactory.class);
        if (beacon != null) {
            actions.put("detectBeacons", c -> beacon.detectBeacons(c.as(DetectBeaconsCall.class), c.answer()));
        }
        BleDevicesFactory bleDevices = find(factories, BleDevicesFactory.class);
        if (bleDevices != null) {
            actions.put("bleLockAction", c -> bleDevices.bleLockAction(c.as(BleLockActionCall.class), c.answer()));
            actions.put("assembleViansLock", c -> bleDevices.assembleViansLock(c.as(AssembleViansLockCall.class), c.answer()));
            actions.put("bikeControl", c -> bleDevices.bikeControl(c.as(BikeControlCall.class), c.answer()));
            actions.put("heaterControl", c -> bleDevices.heaterControl(c.as(HeaterControlCall.class), c.answer()));
        }
        addPageServices(factories);
    }

    private static <T> T find(List<?> factories, Class<T> type) {
        if (factories != null) {
            for (Object factory : factories) {
                if (type.isInstance(factory)) {
                    return type.cast(factory);
                }
            }
        }
        return null;
    }

    private void addAR(ARFactory ar) {
        actions.put("showARModel", c -> ar.showARModel(Uri.parse(c.str("url")), c.errorAnswer(), c.answer()));
    }

    private void addLogin(LoginFactory login) {
        actions.put("renewTobitAccessToken", c -> login.renewTobitAccessToken());
        actions.put("silentFacebookConnect", c -> login.silentFacebookConnect());
        actions.put("isLoggedIn", c -> c.<Boolean>answer().callback(login.isLoggedIn()));
        actions.put("isFBLoggedIn", c -> c.<Boolean>answer().callback(login.isFBLoggedIn()));
        actions.put("requestPermissions", c -> login.requestPermissions(c.str("extraParams"), c.strings("permissions"), c.answer()));
        actions.put("facebookLogin", c -> login.facebookLogin(c.str("extraParams"), c.strings("permissions"), c.answer()));
        actions.put("login", c -> login.login(c.str("extraParams"), c.answer()));
        actions.put("logout", c -> login.logout());
        actions.put("logoutUser", c -> login.logoutUser());
        actions.put("openTobitSession", c -> {
            if (c.has("sessionKey") || c.has("sessionToken")) {
                login.openTobitSession(c.str("sessionId"), c.str("sessionKey"), c.str("sessionToken"));
            } else {
                login.openTobitSession(c.str("sessionId"));
            }
        });
        actions.put("registerAccessTokenChange", c -> login.registerAccessTokenChange(c.answer()));
        actions.put("unregisterAccessTokenChange", c -> login.unregisterAccessTokenChange());
        actions.put("openOPMTapp", c -> login.openOPMTapp(c.strings("values")));
        actions.put("authProviderLogin", c -> {
            AuthProvidersLoginCall.AuthProvider provider = c.enumValue("provider", AuthProvidersLoginCall.AuthProvider.class, null);
            if (provider == null) {
                Log.w(TAG, "authProviderLogin without a known provider: " + c.value);
                return;
            }
            ArrayList<String> extra = c.strings("extraPermissions");
            login.authProviderLogin(provider, c.answer(), extra != null ? extra.toArray(new String[0]) : null, c.bool("silent"));
        });
        actions.put("chaynsLocationBrowserLogin", c -> login.chaynsLocationBrowserLogin());
        actions.put("notifyAutoLoginResult", c -> login.notifyAutoLoginResult(c.bool("isSuccess")));
        actions.put("registerDavidServerChange", c -> login.registerDavidServerChange(c.answer()));
    }

    private void addQRCode(QRCodeFactory qr) {
        actions.put("showQRCode", c -> qr.showQRCode(c.str("qrCode")));
        actions.put("generateQRCode", c -> qr.generateQRCode(c.str("data"), c.answer()));
        actions.put("scanQRCode", c -> qr.scanQRCode(
                c.enumValue("cameraType", QRScanCall.CameraType.class, QRScanCall.CameraType.AUTO),
                c.answer(),
                c.integer("codeCount", 1),
                c.bool("stop"),
                c.bool("disableWeb"),
                c.bool("optionAccessDeniedMessage"),
                c.str("sfx"),
                c.str("customAccessDeniedMessage"),
                c.bool("input"),
                c.bool("id"),
                c.bool("geoLocation"),
                c.str("appID"),
                c.enumValue("codeType", QRScanCall.CodeType.class, QRScanCall.CodeType.QR),
                c.ints("customBarcode")));
        actions.put("showOPMQRCode", c -> qr.showOPMQRCode());
        actions.put("hiddenQRScan", c -> qr.hiddenQRScan(c.bool("stop"),
                c.enumValue("cameraType", QRScanCall.CameraType.class, QRScanCall.CameraType.AUTO), c.answer()));
        actions.put("openSlidingQRScanner", c -> qr.openSlidingQRScanner(c.bool("stop")));
        actions.put("transparencyBarcodeScan", c -> qr.transparencyBarcodeScan(
                c.enumValue("cameraType", QRScanCall.CameraType.class, QRScanCall.CameraType.AUTO),
                c.answer(),
                c.bool("stop"),
                c.bool("disableWeb"),
                c.enumValue("codeType", QRScanCall.CodeType.class, QRScanCall.CodeType.QR),
                c.ints("customBarcode")));
        actions.put("checkConnectedQrCodeScanner", c -> qr.checkConnectedQrCodeScanner(c.answer()));
        actions.put("detectQRCode", c -> qr.detectQRCode(c.answer(), c.str("data")));
        actions.put("slidingScanQRCode", c -> qr.slidingScanQRCode(
                c.enumValue("cameraType", SlidingQRScanCall.CameraType.class, SlidingQRScanCall.CameraType.AUTO),
                c.answer(),
                c.bool("sensorRotation"),
                c.bool("geolocation")));
    }

    /** The page services: radio, device, payments, network, UI, tapp, NFC, geolocation and game calls. */
    private void addPageServices(List<?> factories) {
        AudioFactory audio = find(factories, AudioFactory.class);
        if (audio != null) {
            actions.put("getRadioInfo", c -> audio.getRadioInfo(c.answer()));
        }
        DeviceFactory device = find(factories, DeviceFactory.class);
        if (device != null) {
            actions.put("speechToText", c -> device.speechToText(c.answer()));
            actions.put("requestStoragePermission", c -> device.requestStoragePermission(c.answer()));
            actions.put("orientationListener", c -> device.orientationListener(c.integer("interval", 0), c.bool("onGoing"), c.answer()));
            actions.put("pageChangeListener", c -> device.pageChangeListener(c.bool("active"), c.integerList("types"),
                    c.integerList("addTypes"), c.integerList("removeTypes"), c.answer()));
            actions.put("requestScreenRecordingPermissions", c -> device.requestScreenRecordingPermissions(c.bool("useMicrophone"), c.answer()));
            actions.put("startScreenRecording", c -> device.startScreenRecording(c.answer()));
        }
        SumupPaymentFactory sumup = find(factories, SumupPaymentFactory.class);
        if (sumup != null) {
            actions.put("sumupPayment", c -> sumup.sumupPayment(c.value.optDouble("amount", 0), c.str("currency"), c.str("title"), c.answer()));
        }
        PaymentFactory payment = find(factories, PaymentFactory.class);
        if (payment != null) {
            actions.put("googlePayPayment", c -> payment.googlePayPayment(
                    c.value.has("paymentDataRequest") ? c.value.opt("paymentDataRequest").toString() : null, c.answer()));
        }
        NetworkFactory network = find(factories, NetworkFactory.class);
        if (network != null) {
            actions.put("registerNetworkListener", c -> network.registerNetworkListener(c.answer()));
        }
        UIFactory ui = find(factories, UIFactory.class);
        if (ui != null) {
            actions.put("pullToRefresh", c -> ui.pullToRefresh(c.bool("enabled")));
            actions.put("registerDesignSettingsChange", c -> ui.registerDesignSettingsChange(c.answer()));
            actions.put("setBottomTapps", c -> ui.setBottomTapps(c.as(SetBottomTappsCall.class)));
        }
        TappFactory tapp = find(factories, TappFactory.class);
        if (tapp != null) {
            actions.put("setRefreshCallback", c -> tapp.setRefreshCallback(c.answer()));
            actions.put("setBackButtonCallback", c -> tapp.setBackButtonCallback(c.answer()));
            actions.put("setAdminSwitchCallback", c -> tapp.setAdminSwitchCallback(c.answer()));
        }
        UIActionFactory uiAction = find(factories, UIActionFactory.class);
        if (uiAction != null) {
            actions.put("startInternalActivity", c -> uiAction.startInternalActivity(c.integer("activity", -1)));
            actions.put("openAppRating", c -> uiAction.openAppRating(c.answer()));
        }
        NFCFactory nfc = find(factories, NFCFactory.class);
        if (nfc != null) {
            actions.put("getRFID", c -> nfc.getRFID(c.answer()));
            actions.put("getPersonId", c -> nfc.getPersonId(c.answer()));
            actions.put("stopNFC", c -> nfc.stopNFC());
        }
        GeoLocationFactory geo = find(factories, GeoLocationFactory.class);
        if (geo != null) {
            actions.put("requestGeoLocation", c -> geo.requestGeoLocation(c.answer()));
        }
        BluetoothFactory bluetooth = find(factories, BluetoothFactory.class);
        if (bluetooth != null) {
            actions.put("scanBluetoothDevices", c -> bluetooth.scanBluetoothDevices(c.bool("stop"), c.answer()));
            actions.put("enableBluetooth", c -> bluetooth.enableBluetooth(c.answer()));
        }
        DialogFactory dialog = find(factories, DialogFactory.class);
        if (dialog != null) {
            actions.put("confirm", c -> dialog.confirm(c.str("title"), c.str("message"), c.str("okText"), c.str("cancelText"), c.answer()));
        }
        DataFactory data = find(factories, DataFactory.class);
        if (data != null) {
            actions.put("uploadFile", c -> data.uploadFile(c.str("serverUrl"), c.strings("accept"), c.answer()));
        }
        FTLFactory ftl = find(factories, FTLFactory.class);
        if (ftl != null) {
            actions.put("enableFTLGame", c -> ftl.enableFTLGame(c.bool("enabled")));
        }
    }

    @Override
    public boolean handleCall(ICallsWebview webview, String json) {
        JSONObject call;
        try {
            call = new JSONObject(json);
        } catch (JSONException | NullPointerException e) {
            Log.w(TAG, "Unreadable call: " + json);
            return false;
        }

        Object actionValue = call.opt("action");
        String name = null;
        if (actionValue instanceof Number) {
            name = ACTION_NUMBERS.get(((Number) actionValue).intValue());
        } else if (actionValue instanceof String) {
            String text = (String) actionValue;
            name = text.matches("\\d+") ? ACTION_NUMBERS.get(Integer.parseInt(text)) : text;
        }
        Action action = name != null ? actions.get(name) : null;
        if (action == null) {
            Log.w(TAG, "No factory handles action " + actionValue);
            return false;
        }

        JSONObject value = call.optJSONObject("value");
        Call c = new Call(webview, value != null ? value : new JSONObject(),
                text(call, "callback"), text(call, "errorCallback"));
        String actionName = name;
        Runnable run = () -> {
            try {
                action.run(c);
            } catch (RuntimeException e) {
                Log.e(TAG, "Call " + actionName + " failed", e);
            }
        };
        if (Looper.myLooper() == Looper.getMainLooper()) {
            run.run();
        } else {
            mainHandler.post(run);
        }
        return true;
    }

    private static String text(JSONObject object, String key) {
        return object.has(key) && !object.isNull(key) ? object.optString(key) : null;
    }

    /** Sends an answer to the page: fn(json), evaluated in the web view on the main thread. */
    private void answer(ICallsWebview webview, String function, Object result) {
        if (function == null || !FUNCTION_NAME.matcher(function).matches()) {
            return;
        }
        String script = function + "(" + gson.toJson(result) + ");";
        Runnable run = () -> {
            WebView view = webview.getWebView();
            if (view != null) {
                view.evaluateJavascript(script, null);
            }
        };
        if (Looper.myLooper() == Looper.getMainLooper()) {
            run.run();
        } else {
            mainHandler.post(run);
        }
    }

    /** One call being handled: its parameters and its answer functions. */
    private final class Call {
        final ICallsWebview webview;
        final JSONObject value;
        final String callback;
        final String errorCallback;

        Call(ICallsWebview webview, JSONObject value, String callback, String errorCallback) {
            this.webview = webview;
            this.value = value;
            this.callback = callback;
            this.errorCallback = errorCallback;
        }

        /** The call's parameters read into the call's class. */
        <T> T as(Class<T> type) {
            return gson.fromJson(value.toString(), type);
        }

        boolean has(String key) {
            return value.has(key) && !value.isNull(key);
        }

        String str(String key) {
            return text(value, key);
        }

        boolean bool(String key) {
            return value.optBoolean(key, false);
        }

        int integer(String key, int fallback) {
            return value.optInt(key, fallback);
        }

        ArrayList<String> strings(String key) {
            return list(key, JSONArray::optString);
        }

        int[] ints(String key) {
            JSONArray array = value.optJSONArray(key);
            if (array == null) {
                return null;
            }
            int[] list = new int[array.length()];
            for (int i = 0; i < array.length(); i++) {
                list[i] = array.optInt(i);
            }
            return list;
        }

        ArrayList<Integer> integerList(String key) {
            return list(key, JSONArray::optInt);
        }

        /** The array under the key, each item read by {@code item}; null where there is none. */
        private <T> ArrayList<T> list(String key, BiFunction<JSONArray, Integer, T> item) {
            JSONArray array = value.optJSONArray(key);
            if (array == null) {
                return null;
            }
            ArrayList<T> list = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                list.add(item.apply(array, i));
            }
            return list;
        }

        /** An enum constant given by its ordinal or its name (case ignored). */
        <E extends Enum<E>> E enumValue(String key, Class<E> type, E fallback) {
            if (!has(key)) {
                return fallback;
            }
            Object raw = value.opt(key);
            E[] constants = type.getEnumConstants();
            if (raw instanceof Number) {
                int ordinal = ((Number) raw).intValue();
                return ordinal >= 0 && ordinal < constants.length ? constants[ordinal] : fallback;
            }
            String text = raw.toString().toLowerCase(Locale.ROOT);
            for (E constant : constants) {
                if (constant.name().toLowerCase(Locale.ROOT).equals(text)) {
                    return constant;
                }
            }
            return fallback;
        }

        /** Answers through the call's callback function. */
        <T> Callback<T> answer() {
            return result -> ChaynsCalls.this.answer(webview, callback, result);
        }

        /** Answers through the call's errorCallback function, or its callback when it has none. */
        <T> Callback<T> errorAnswer() {
            return result -> ChaynsCalls.this.answer(webview, errorCallback != null ? errorCallback : callback, result);
        }
    }
}
