/*
 * Builds the app's settings screen as a tree of custom checkbox rows grouped into categories:
 * general, devices, IP radio, advanced and about. The screen is rebuilt on every resume, so
 * permission, sensor and service state are read again each time. Most rows either write flags
 * through Preferences and start or stop managers, sensors and services, or open other activities,
 * fragments or a web dialog. The QR-code login lifetime is stored on a remote user-settings
 * endpoint: getQRCodeOption copies it into a local slot at create, and a choice made in the dialog
 * is posted back by updateQROption and kept locally only after the server accepts it. Tapping the
 * build version three times in quick succession shows a diagnostics block and copies it to the
 * clipboard.
 */
package com.Renrivo.android.slitte.fragments.preference;

import android.Manifest;
import android.app.Activity;
import android.app.Fragment;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.provider.Settings;
import android.text.TextUtils;
import android.text.format.Time;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.Renrivo.android.DeviceIdentifierLibrary.DeviceIdentifier;
import com.Renrivo.android.chayns.api.models.Imprint;
import com.Renrivo.android.chayns.calls.data.Callback;
import com.Renrivo.android.colors.ColorManager;
import com.Renrivo.android.database.manager.DBBeaconManager;
import com.Renrivo.android.helpers.DeviceSetupUtil;
import com.Renrivo.android.helpers.SensorUtilsKt;
import com.Renrivo.android.helpers.StaticMethods;
import com.Renrivo.android.slitte.Globals;
import com.Renrivo.android.slitte.NewPushPreferenceActivity;
import com.Renrivo.android.slitte.OpenSourceInfoActivity;
import com.Renrivo.android.slitte.R;
import com.Renrivo.android.slitte.SlitteActivity;
import com.Renrivo.android.slitte.SlitteApp;
import com.Renrivo.android.slitte.SlittePreferenceActivity;
import com.Renrivo.android.slitte.WebActivity;
import com.Renrivo.android.slitte.data.model.Tab;
import com.Renrivo.android.slitte.events.OnBluetoothEnabledCallback;
import com.Renrivo.android.slitte.manager.AirdentifyManager;
import com.Renrivo.android.slitte.manager.Beacon.BeaconLocationManager;
import com.Renrivo.android.slitte.manager.BeaconHandler;
import com.Renrivo.android.slitte.manager.BlePersonFinderManager;
import com.Renrivo.android.slitte.manager.BluetoothManager;
import com.Renrivo.android.slitte.manager.DialogManager;
import com.Renrivo.android.slitte.manager.LoginManager;
import com.Renrivo.android.slitte.manager.PermissionManager;
import com.Renrivo.android.slitte.manager.SettingsManager;
import com.Renrivo.android.slitte.manager.TabManager;
import com.Renrivo.android.slitte.service.ChaynsFirebaseMessagingService;
import com.Renrivo.android.slitte.utils.Preferences;
import com.Renrivo.android.slitte.utils.events.EventBus;
import com.Renrivo.android.slitte.web.WebDialog;
import com.facebook.CallbackManager;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.squareup.otto.Subscribe;
import com.renrivo.utilities.logger.Log;
import com.renrivo.utilities.logger.LogData;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Registers itself on both event buses only between onResume and onPause. The preference tree it
 * shows is thrown away and rebuilt in createPreferenceHierarchy on each resume.
 */
public class SlittePreferenceFragment extends PreferenceFragment
{
    private final static String TAG = SlittePreferenceFragment.class.getName();

    /**
     * Counts taps on the build-version row. It goes back to 0 once the diagnostics dialog is
     * shown, or when a ResetClickCount runs 3 seconds after the latest tap.
     */
    private int m_iBuildVersionClickCount = 0;
    /**
     * Holds the reset timer that is pending on m_handler. Each tap cancels the previous timer
     * before posting a new one, so only the timer from the most recent tap can fire.
     */
    private ResetClickCount m_resetTask = null;
    /**
     * Bound to the activity's main looper in onCreate. It is used only to schedule
     * ResetClickCount, so the counter is changed on the same thread as the click handler.
     */
    private Handler m_handler = null;
    /**
     * Created in onCreate and handed every result that reaches onActivityResult. It is null until
     * onCreate has run.
     */
    private CallbackManager m_callbackManager = null;
    /**
     * Cached in onCreateView before the screen is built, because createPreferenceHierarchy uses it
     * for the camera permission check. It stays null until then, and openDeviceSettings checks for
     * that.
     */
    private Activity m_activity = null;

    /**
     * The single endpoint for reading (getQRCodeOption) and writing (updateQROption) the remote
     * login lifetime. Both requests send the current login web token as a bearer Authorization
     * header.
     */
    private String m_userSettingUrl = "https://auth.service.example/v2/usersettings";

    /**
     * Local key for the QR-code option, an int from 1 to 4. Every read here defaults to 4 when the
     * key is unset. Options map to lifetimes as 1 → "01:00:00", 2 → "03:00:00", 3 → "00:00:00" and
     * 4 → JSON null.
     */
    String PREFERENCES_QR_CODE_SETTING = "PREFERENCES_QR_CODE_SETTING";
    /**
     * Created only when isChaynsApp() is true, and replaced with a new row on every rebuild.
     * updateQRCodeText reads this field at run time, so the newest row receives the text.
     */
    CustomCheckBoxPreference prefQRCode = null;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // The Handler below calls getActivity() here, so the fragment must already be attached
        // when onCreate runs.
        super.onCreate(savedInstanceState);

        m_callbackManager = CallbackManager.Factory.create();
        m_handler = new Handler(getActivity().getMainLooper());

        // The remote fetch runs asynchronously. If its value arrives after
        // createPreferenceHierarchy has read the stored option, the QR row keeps showing the older
        // option until the next rebuild in onResume.
        getQRCodeOption();
    }

    /**
     * Returns the manager created in onCreate, or null if called before onCreate.
     */
    public CallbackManager getCallbackManager()
    {
        return m_callbackManager;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             final Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.activity_preference_pg, container, false);

        ProgressBar pbSlitteActivity = view.findViewById(R.id.pbSlitteActivity);
        // Tints the indeterminate spinner with the wait-cursor colour from ColorManager. SRC_ATOP
        // keeps the drawable's shape and replaces only its colour.
        pbSlitteActivity.getIndeterminateDrawable().setColorFilter(ColorManager.getINSTANCE().getWaitcursor(), PorterDuff.Mode.SRC_ATOP);

        // This assignment must come before createPreferenceHierarchy, because that method passes
        // m_activity to ContextCompat.checkSelfPermission.
        m_activity = getActivity();

        // The first showing builds the tree twice: once here and once in onResume.
        setPreferenceScreen(createPreferenceHierarchy());

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        View view = getView();

        // Returns without changes if no view exists. Otherwise it removes the dividers from the
        // list the layout provides under android.R.id.list.
        if (view == null)
        {
            return;
        }

        final ListView listView = view.findViewById(android.R.id.list);
        listView.setDivider(null);
    }

    @Override
    public void onPause()
    {
        Log.v(TAG, "onPause");
        super.onPause();

        // Any exception thrown while unregistering from either bus is caught and printed, so
        // onPause always finishes.
        try
        {
            EventBus.getInstance().unregister(this);

            EventBus.getNotificationInstance().unregister(this);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    @Override
    public void onResume()
    {
        Log.v(TAG, "onResume");
        super.onResume();

        // Matches the two unregister calls in onPause, so the fragment only receives bus events
        // while resumed.
        EventBus.getInstance().register(this);

        EventBus.getNotificationInstance().register(this);

        // The tree is rebuilt here so that summaries, enabled states and check marks pick up
        // changes made outside the app, such as permissions granted in system settings. The beacon
        // listener also calls onResume directly to force this rebuild.
        setPreferenceScreen(createPreferenceHierarchy());
    }

    @Override
    public void onStart()
    {
        Log.v(TAG, "onStart");
        super.onStart();
    }

    @Override
    public void onDestroy()
    {
        Log.v(TAG, "onDestroy");

        // Closes any open dialog from the WebDialog singleton, such as the QR option picker, so it
        // does not outlive the fragment.
        if (WebDialog.getInstance().getWebViewDialog() != null)
        {
            WebDialog.getInstance().dismissWebViewDialog(null, false);
        }

        super.onDestroy();
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode,
                                 final Intent data)
    {
        Log.v(TAG, "onActivityResult", new LogData().add("requestCode", requestCode).add("resultCode", resultCode));
        // Every result is forwarded to the callback manager. super.onActivityResult is not called.
        m_callbackManager.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onSaveInstanceState(final Bundle outState)
    {
        Log.v(TAG, "onSaveInstanceState");
        super.onSaveInstanceState(outState);
    }

    /**
     * Creates the application preferences screen, Settings screen.
     */
    private PreferenceScreen createPreferenceHierarchy()
    {
        // Each category and row appears in the order its addPreference call runs. Some rows, such
        // as auto scan, bubble scan and beacon location, are built early and added further down,
        // and that later position is where they show.
        Log.v(TAG, "createPreferenceHierarchy");
        // Root
        PreferenceScreen root = getPreferenceManager().createPreferenceScreen(getActivity());
        // Strings, resources and Preferences reads use the application context, while preference
        // views are constructed with the activity.
        Context appContext = SlitteApp.Companion.getAppContext();
        LoginManager loginManager = LoginManager.Companion.getInstance();
        SettingsManager settingsManager = SettingsManager.getINSTANCE();
        final Resources resources = appContext.getResources();
        //region General
        CustomPreferenceCategory customPreferenceCategory;

        boolean isChaynsApp = SlitteApp.Companion.isChaynsApp();
        // The general category gets a different constructor flag set depending on isChaynsApp().
        // The later categories use their own flag sets.
        if (isChaynsApp)
        {
            customPreferenceCategory = new CustomPreferenceCategory(getActivity(), true, false, true);
        }
        else
        {
            customPreferenceCategory = new CustomPreferenceCategory(getActivity(),  true, true, false);
        }

        customPreferenceCategory.setTitle(getString(R.string.STR_SETTINGS_GENERAL_CAT));
        root.addPreference(customPreferenceCategory);

        CustomCheckBoxPreference prefNotification = new CustomCheckBoxPreference(getActivity(), true);
        prefNotification.setTitle(R.string.STR_SETTINGS_notification);
        prefNotification.setSummary(R.string.STR_SETTINGS_notification_summary);

        // Tapping opens the push-notification settings activity and returns true, which marks the
        // click as handled.
        prefNotification.setOnPreferenceClickListener(preference ->
        {
            Intent intent = new Intent(getActivity(), NewPushPreferenceActivity.class);
            startActivity(intent);
            // Called right after startActivity so the slide-in/slide-out animation applies to that
            // transition. The other navigating rows repeat this pattern.
            getActivity().overridePendingTransition(R.anim.slide_in_from_right, R.anim.slide_out_to_left);
            return true;
        });

        customPreferenceCategory.addPreference(prefNotification);

        if (SlitteApp.Companion.isChaynsApp())
        {
            // The stored flag follows the checkbox: "PREF_SAVE_LAST_SITE_POSITION_1" holds true when
            // the last position is saved, as ChaynsLocationWebView reads it.
            boolean defaultValue = Globals.PREF_DEFAULT_SAVE_LAST_SITE_POSITION;

            // Reads the stored flag, falling back to the Globals default when it is unset.
            boolean enabled = Preferences.getPreference(appContext, "PREF_SAVE_LAST_SITE_POSITION_1", defaultValue);


            CustomCheckBoxPreference prefSaveLastPosition = new CustomCheckBoxPreference(getActivity());
            prefSaveLastPosition.setTitle(appContext.getString(R.string.pref_save_last_site_position_title));
            prefSaveLastPosition.setSummary(appContext.getString(R.string.pref_save_last_site_position_summary));
            // The row has no key, so the framework does not persist it. The stored value is passed
            // in as the default to set the first check state, and the listener writes the flag
            // itself.
            prefSaveLastPosition.setDefaultValue(enabled);
            prefSaveLastPosition.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
            {
                @Override
                public boolean onPreferenceChange(Preference prefSaveLastPosition, Object o)
                {
                    // When the new value is not a Boolean, the stored flag is returned as the
                    // accept/reject result. A stored true accepts the change; a stored false
                    // rejects it.
                    if (!(o instanceof Boolean))
                    {
                        return Preferences.getPreference(appContext, "PREF_SAVE_LAST_SITE_POSITION_1", defaultValue);
                    }
                    boolean enabled = (boolean) o;
                    Preferences.setPreference(appContext, "PREF_SAVE_LAST_SITE_POSITION_1", enabled);

                    // Returning true lets the checkbox take the new state itself.
                    return true;
                }
            });

            customPreferenceCategory.addPreference(prefSaveLastPosition);
        }

        // The ticker image animation row appears only when PREF_TICKER_IMAGE_ANIMATION_ENABLED is
        // true; the default is false.
        boolean tickerImageAnimationPrevious = Preferences.getPreference(appContext, "PREF_TICKER_IMAGE_ANIMATION_ENABLED", false);

        if (tickerImageAnimationPrevious)
        {
            // When the row first appears, PREF_TICKER_IMAGE_ANIMATION is seeded with true so the
            // keyed row starts checked. An existing value is never overwritten.
            if (!Preferences.exists(appContext, "PREF_TICKER_IMAGE_ANIMATION"))
            {
                Preferences.setPreference(appContext, "PREF_TICKER_IMAGE_ANIMATION", true);
            }



            CustomCheckBoxPreference preferenceTickerImageAnimation = new CustomCheckBoxPreference(getActivity());
            preferenceTickerImageAnimation.setTitle(appContext.getString(R.string.ticker_image_animation));
            preferenceTickerImageAnimation.setSummary(appContext.getString(R.string.ticker_image_animation_summary));
            // Because the row has a key and no listener, the preference framework saves its check
            // state under that key.
            preferenceTickerImageAnimation.setKey("PREF_TICKER_IMAGE_ANIMATION");

            customPreferenceCategory.addPreference(preferenceTickerImageAnimation);
        }

        // Looks up the raw resource named "appstart" at run time. getIdentifier returns 0 when no
        // such resource exists, so the start-sound row appears only in builds that include that
        // resource.
        int appStart = resources.getIdentifier("appstart", "raw", appContext.getPackageName());

        if (appStart != 0)
        {
            CustomCheckBoxPreference prefAppStartSound = new CustomCheckBoxPreference(getActivity());
            prefAppStartSound.setTitle(appContext.getString(R.string.app_start_audio_enabled));
            prefAppStartSound.setKey("PREF_APP_START_SOUND_ENABLED");
            // The default of true applies only until a value has been saved under
            // PREF_APP_START_SOUND_ENABLED.
            prefAppStartSound.setDefaultValue(true);


            customPreferenceCategory.addPreference(prefAppStartSound);
        }

        final CustomCheckBoxPreference prefSystemTheme = new CustomCheckBoxPreference(getActivity());
        prefSystemTheme.setTitle(getString(R.string.pref_system_theme_title));
        prefSystemTheme.setSummary(getString(R.string.pref_system_theme_summary));
        // The check state comes from PREF_ENABLE_SYSTEMCOLORMODE, which defaults to true.
        prefSystemTheme.setChecked(Preferences.getPreference(SlitteApp.Companion.getAppContext(), "PREF_ENABLE_SYSTEMCOLORMODE", true));
        prefSystemTheme.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
        {
            @Override
            public boolean onPreferenceChange(Preference preference, Object o)
            {
                // Casts the new value directly, so this listener expects a Boolean.
                boolean enabled = (boolean)o;

                Preferences.setPreference(SlitteApp.Companion.getAppContext(), "PREF_ENABLE_SYSTEMCOLORMODE", enabled);

                // Re-colours the main activity's toolbar only if an instance of it exists. Next,
                // it asks the hosting preference activity to reapply the colour mode when that
                // activity is of this type.
                if(SlitteActivity.getInstance() != null)
                {
                    SlitteActivity.getInstance().setToolbarBackgroundColor(false, true, null);
                }

                if (getActivity() instanceof SlittePreferenceActivity)
                {
                    ((SlittePreferenceActivity)getActivity()).updateColorMode();
                }

                // The check state is set here by hand. The listener returns false so the framework
                // neither changes nor persists the row's value itself.
                prefSystemTheme.setChecked(enabled);

                return false;
            }
        });

        // The row is added only in builds where isChaynsApp() is true and on Android 9 (API 28) or
        // newer.
        if (SlitteApp.Companion.isChaynsApp() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
            customPreferenceCategory.addPreference(prefSystemTheme);

        final CustomCheckBoxPreference prefAutoScan = new CustomCheckBoxPreference(getActivity());
        prefAutoScan.setTitle(getString(R.string.pref_auto_scan_title));
        String autoScanSummary = getString(R.string.pref_auto_scan_summary);
        // Camera permission is checked once, while the tree is built. Both scan listeners capture
        // this value, so granting the permission takes effect on the next rebuild, which happens
        // in onResume.
        int permissionCamera = ContextCompat.checkSelfPermission(m_activity,Manifest.permission.CAMERA);
        // Without camera permission, an extra sentence is added to the summary and the checkbox is
        // disabled. The row itself stays clickable so the listener can send the user to settings.
        if (permissionCamera != PackageManager.PERMISSION_GRANTED)
        {
            autoScanSummary += " ";
            autoScanSummary += getString(R.string.pref_auto_scan_summary2);
            prefAutoScan.setCheckBoxEnabled(false);
        }
        prefAutoScan.setSummary(autoScanSummary);
        // The check state comes from PREF_ENABLE_AUTO_SCANN, which defaults to true.
        prefAutoScan.setChecked(Preferences.getPreference(SlitteApp.Companion.getAppContext(),  "PREF_ENABLE_AUTO_SCANN", true));


        prefAutoScan.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
        {

            @Override
            public boolean onPreferenceChange(Preference preference, Object o)
            {
                // If camera permission was missing at build time, the app's system settings page
                // opens instead and the check state stays the same.
                if (permissionCamera != PackageManager.PERMISSION_GRANTED)
                {
                    openDeviceSettings();
                }
                else
                {
                    boolean enabled = (boolean) o;
                    prefAutoScan.setChecked(enabled);
                    Preferences.setPreference(SlitteApp.Companion.getAppContext(),  "PREF_ENABLE_AUTO_SCANN", enabled);
                    // Auto scan and gyro-triggered bubble scan are always written together with
                    // the same value. The gravity sensor on the main activity is then registered
                    // or unregistered to match, if that activity exists.
                    Preferences.setPreference(SlitteApp.Companion.getAppContext(),  "PREF_ENABLE_BUBBLE_GYRO_SCANN", enabled);
                    if(SlitteActivity.getInstance() != null)
                    {
                        if (enabled)
                        {
                            SensorUtilsKt.registerGravitySensor(SlitteActivity.getInstance());
                        }
                        else
                        {
                            SensorUtilsKt.unregisterGravitySensor(SlitteActivity.getInstance());
                        }
                    }
                }

                // Returns false because the check state was already set by hand, or deliberately
                // left unchanged.
                return false;
            }
        });


        final CustomCheckBoxPreference prefQrHead = new CustomCheckBoxPreference(getActivity());
        prefQrHead.setTitle(getString(R.string.pref_bubble_scan_title));
        String bubbleScanSummary = getString(R.string.pref_bubble_scan_summary);
        // The camera check runs first. The overlay check only runs when camera permission is
        // granted, and only on Android 6 (API 23) or newer. Each missing permission adds its own
        // summary sentence and disables the checkbox.
        if (permissionCamera != PackageManager.PERMISSION_GRANTED)
        {
            bubbleScanSummary += " ";
            bubbleScanSummary += getString(R.string.pref_auto_scan_summary2);
            prefQrHead.setCheckBoxEnabled(false);
        }
        else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(getActivity()))
        {
            bubbleScanSummary += " ";
            bubbleScanSummary += getString(R.string.pref_bubble_qr_summary2);
            prefQrHead.setCheckBoxEnabled(false);
        }
        prefQrHead.setSummary(bubbleScanSummary);
        // The check state shows whether the main activity's QR service is currently bound, rather
        // than a stored flag. It is false when no main activity exists.
        prefQrHead.setChecked(SlitteActivity.getInstance() != null ? SlitteActivity.getInstance().ismQrServiceBounded() : false);
        prefQrHead.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
        {
            @Override
            public boolean onPreferenceChange(Preference preference, Object o)
            {
                // Without camera permission, opens the app's system settings page and leaves
                // everything else unchanged.
                if (permissionCamera != PackageManager.PERMISSION_GRANTED)
                {
                    openDeviceSettings();
                    return false;
                }
                boolean enabled = (boolean) o;
                // The check mark follows the new value only when overlays are allowed. The
                // PREF_ENABLE_BUBBLE_SCANN flag below is stored either way.
                if (Settings.canDrawOverlays(getActivity()))
                {
                    prefQrHead.setChecked(enabled);
                }

                Preferences.setPreference(SlitteApp.Companion.getAppContext(),  "PREF_ENABLE_BUBBLE_SCANN", enabled);

                // Turning the option on closes the settings activity when overlays are allowed,
                // then asks the main activity, if it exists, to set up the QR head view.
                if (enabled)
                {
                    if (Settings.canDrawOverlays(getActivity()))
                    {
                        getActivity().finish();
                    }

                    if(SlitteActivity.getInstance() != null)
                    {
                        SlitteActivity.getInstance().initializeQrHeadView();
                    }
                }
                else
                {
                    // Turning the option off stops the QR head service on the main activity
                    // instance.
                    SlitteActivity.getInstance().stopQrHeadService();
                }

                return false;
            }
        });

        CustomCheckBoxPreference f_prefBeaconLocationActions = null;
        if (SlitteApp.Companion.isChaynsApp())
        {
            f_prefBeaconLocationActions = new CustomCheckBoxPreference(getActivity());
            f_prefBeaconLocationActions.setTitle(getString(R.string.pref_beacon_location_actions_title));
            String beaconLocationsActionsSummary = getString(R.string.pref_beacon_location_actions_summary);

            // all permissions granted?
            boolean allPermissionWereGranted = BeaconLocationManager.INSTANCE.hasPermission() && BeaconLocationManager.INSTANCE.isNearbyMessagesPermissionGranted();
            if (!allPermissionWereGranted)
            {
                beaconLocationsActionsSummary += " ";
                beaconLocationsActionsSummary += getString(R.string.pref_beacon_location_actions_summary2);
            }

            // Both the check mark and the checkbox's enabled state follow the stored
            // beacon-location preference.
            boolean preferenceIsSet = BeaconLocationManager.INSTANCE.isPreferenceSet();
            f_prefBeaconLocationActions.setSummary(beaconLocationsActionsSummary);
            f_prefBeaconLocationActions.setCheckBoxEnabled(preferenceIsSet);
            f_prefBeaconLocationActions.setChecked(preferenceIsSet);

            // These final copies let the anonymous listener capture the build-time permission
            // state and the row itself.
            final boolean f_allPermissionWereGranted = allPermissionWereGranted;
            final CustomCheckBoxPreference f_prefBeaconLocationActions2 = f_prefBeaconLocationActions;

            f_prefBeaconLocationActions.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
            {
                @Override
                public boolean onPreferenceChange(Preference preference, Object o)
                {
                    boolean enabled = (boolean) o;

                    // The request path runs when permissions were missing at build time, or when
                    // the user turns the option on. Only turning it off with all permissions
                    // already granted takes the else branch. For example, granted=true and
                    // enabled=false leads to the else branch.
                    if (!f_allPermissionWereGranted || enabled)
                    {
                        // Before the permission request, the row is checked, enabled and saved as
                        // true. The request's callback then replaces these with the actual result.
                        f_prefBeaconLocationActions2.setChecked(true);
                        f_prefBeaconLocationActions2.setCheckBoxEnabled(true);
                        BeaconLocationManager.INSTANCE.setPreference(true);

                        BeaconLocationManager.INSTANCE.requestAllPermissions(m_activity, permissionsGranted ->
                        {
                            try
                            {
                                // After the request, the check mark, enabled state and stored
                                // preference all follow the grant result. The manager is
                                // initialised on a grant and stopped otherwise.
                                f_prefBeaconLocationActions2.setChecked(permissionsGranted);
                                f_prefBeaconLocationActions2.setCheckBoxEnabled(permissionsGranted);
                                BeaconLocationManager.INSTANCE.setPreference(permissionsGranted);

                                if (permissionsGranted)
                                {
                                    BeaconLocationManager.INSTANCE.init();
                                }
                                else
                                {
                                    BeaconLocationManager.INSTANCE.stop();
                                }

                                // When the grant result differs from the build-time state, the
                                // screen is rebuilt through onResume so the summary sentence
                                // matches again.
                                if (permissionsGranted != f_allPermissionWereGranted)
                                {
                                    // reload preference screen
                                    SlittePreferenceFragment.this.onResume();
                                }
                            }
                            catch (Exception e)
                            {
                                // Any exception inside the callback is only logged, which can
                                // leave the row, the preference and the manager out of step.
                                Log.w(TAG, e, "failed to set preference");
                            }
                        });
                    }
                    else
                    {
                        // Turning the option off clears the check and enabled states, saves false
                        // and stops the manager, all without asking for permissions.
                        f_prefBeaconLocationActions2.setChecked(false);
                        f_prefBeaconLocationActions2.setCheckBoxEnabled(false);
                        BeaconLocationManager.INSTANCE.setPreference(false);
                        BeaconLocationManager.INSTANCE.stop();
                    }
                    // Returns false because every branch sets the check state by hand.
                    return false;
                }
            });
        }


        if(SlitteApp.Companion.isChaynsApp())
        {
            // With no gravity sensor on the device, the whole auto scan row is disabled, not just
            // its checkbox.
            if (SensorUtilsKt.getGravitySensor() == null)
            {
                prefAutoScan.setEnabled(false);
            }

            customPreferenceCategory.addPreference(prefAutoScan);

            // The bubble scan row is added only on Android 6 (API 23) or newer, which is also
            // where the Settings.canDrawOverlays calls are made.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            {
                // Keeps PREF_ENABLE_BUBBLE_GYRO_SCANN in step on each build: false when bubble
                // scan is unchecked, otherwise equal to the auto scan check state.
                if (!prefQrHead.isChecked())
                {
                    Preferences.setPreference(SlitteApp.Companion.getAppContext(),  "PREF_ENABLE_BUBBLE_GYRO_SCANN", false);
                }
                else
                {
                    Preferences.setPreference(SlitteApp.Companion.getAppContext(),  "PREF_ENABLE_BUBBLE_GYRO_SCANN", prefAutoScan.isChecked());
                }
                customPreferenceCategory.addPreference(prefQrHead);
            }
        }

        if(SlitteApp.Companion.isChaynsApp())
        {
            // The row's value text is taken from the stored option, defaulting to 4. For example,
            // a stored 2 shows the option-2 string.
            prefQRCode = new CustomCheckBoxPreference(true, getActivity(), getQRCodeText(Preferences.getPreference(SlitteApp.Companion.getAppContext(),  PREFERENCES_QR_CODE_SETTING,4)));
            prefQRCode.setTitle(getString(R.string.pref_qr_code_title));
            prefQRCode.setSummary(getString(R.string.pref_qr_code_summary));
            prefQRCode.setEnabled(true);
            prefQRCode.setLastItem(true);

            // Tapping opens a single-select list in a web dialog. The user's choice arrives in the
            // callback below.
            prefQRCode.setOnPreferenceClickListener(preference ->
            {
                // The dialog sends back a JsonObject. It is ignored when it is null, has no
                // buttonType, or when the user cancelled.
                Callback callback = (Callback<JsonObject>) data ->
                {
                    if(data == null)
                    {
                        return;
                    }

                    if(!data.has("buttonType"))
                    {
                        return;
                    }

                    int buttonClicked = data.get("buttonType").getAsInt();
                    if (buttonClicked == -1)
                    {
                        // user clicked cancel
                        return;
                    }

                    if(data.has("selection"))
                    {
                        // Only the value of the first entry in the selection array is used,
                        // because the list is single-select. An empty array changes nothing.
                        com.google.gson.JsonArray jsonArray = data.getAsJsonArray("selection");

                        if(jsonArray.size() > 0)
                        {
                            com.google.gson.JsonObject jsonObject = jsonArray.get(0).getAsJsonObject();

                            if(jsonObject.has("value"))
                            {
                                final int pos = jsonObject.get("value").getAsInt();

                                // Runs on an OkHttp worker thread with the server's result. The
                                // option is stored and the row text updated only on success, so a
                                // failed request leaves both unchanged.
                                Callback<Boolean> responseCallback = new Callback<Boolean>()
                                {
                                    @Override
                                    public void callback(Boolean success)
                                    {
                                        if(success)
                                        {
                                            Preferences.setPreference(SlitteApp.Companion.getAppContext(), PREFERENCES_QR_CODE_SETTING, pos );
                                            updateQRCodeText(pos);
                                        }
                                    }
                                };

                                // Maps the chosen option to the lifetime that is sent. For
                                // example, choosing 2 posts "03:00:00", and on success the option
                                // 2 is stored. Values outside 1 to 4 send nothing.
                                switch (pos)
                                {
                                    case 1:
                                        updateQROption("01:00:00", responseCallback);
                                        break;
                                    case 2:
                                        updateQROption("03:00:00", responseCallback);
                                        break;
                                    case 3:
                                        updateQROption("00:00:00", responseCallback);
                                        break;
                                    case 4:
                                        updateQROption(null, responseCallback);
                                        break;
                                }
                            }
                        }
                    }
                };

                // The option currently stored determines which list entry is preselected below.
                int currentOption = Preferences.getPreference(SlitteApp.Companion.getAppContext(),  PREFERENCES_QR_CODE_SETTING, 4);

                // The dialog configuration is built as a JSON string. isSelected is true only for
                // the entry that matches currentOption, and the names come from getQRCodeText.
                String options = "{" +
                        "\"callType\":174.0," +
                        "\"title\":\"\"," +
                        "\"message\":\"" + getString(R.string.pref_qr_code_message) + "\",\"buttons\":[]," +
                        "\"multiselect\":false,\"quickfind\":false,\"preventCloseOnClick\":false," +
                        "\"list\":[" +
                        "{\"name\":\" " + getQRCodeText(1) + " \",\"value\":1.0,\"isSelected\":" + (currentOption == 1) + "}," +
                        "{\"name\":\"" + getQRCodeText(2) + "\",\"value\":2.0,\"isSelected\":" + (currentOption == 2) + "}," +
                        "{\"name\":\"" + getQRCodeText(3) + "\",\"value\":3.0,\"isSelected\":" + (currentOption == 3) + "}," +
                        "{\"name\":\"" + getQRCodeText(4) + "\",\"value\":4.0,\"isSelected\":" + (currentOption == 4) + "}]}";

                Gson json = new Gson();
                // Parsing into Object gives Gson's generic map/list tree, which createWebDialog
                // receives as its configuration.
                Object jsonObject = json.fromJson(options, Object.class);

                final WebDialog webDialog = WebDialog.getInstance();
                webDialog.createWebDialog(getActivity(), callback, false, false, false, null, jsonObject, null);

                // Returns false; the row has no check state to change.
                return false;
            });

            customPreferenceCategory.addPreference(prefQRCode);
        }

        // The beacon-location row is added after the QR row, which puts it last in the general
        // category.
        if(SlitteApp.Companion.isChaynsApp() && f_prefBeaconLocationActions != null)
        {
            customPreferenceCategory.addPreference(f_prefBeaconLocationActions);
        }

        //endregion

        //region Devices
        if(SlitteApp.Companion.isChaynsApp())
        {
            // The devices category is built only when isChaynsApp() is true.
            customPreferenceCategory = new CustomPreferenceCategory(getActivity(), false, true);
            customPreferenceCategory.setTitle(getString(R.string.STR_SETTINGS_devices_cat));
            root.addPreference(customPreferenceCategory);

            CustomCheckBoxPreference prefSetupNewDevice = new CustomCheckBoxPreference(getActivity(), true);
            prefSetupNewDevice.setTitle(appContext.getString(R.string.STR_SETTINGS_setupnewdevice));
            prefSetupNewDevice.setSummary(appContext.getString(R.string.STR_SETTINGS_setupnewdevice_summary));

            prefSetupNewDevice.setOnPreferenceClickListener(preference ->
            {
                // Hands control to DeviceSetupUtil with the hosting activity, then marks the click
                // as handled.
                DeviceSetupUtil.Companion.executeSwitchToSetupNewDevicePage((Activity) getActivity(), null);

                return true;
            });

            customPreferenceCategory.addPreference(prefSetupNewDevice);

            final CustomCheckBoxPreference prefBeacon = new CustomCheckBoxPreference(getActivity(), true);
            prefBeacon.setLastItem(true);
            prefBeacon.setTitle(appContext.getString(R.string.STR_SETTINGS_beacons_add));
            prefBeacon.setSummary(appContext.getString(R.string.STR_SETTINGS_beacons_add_summary));

            prefBeacon.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
            {
                @Override
                public boolean onPreferenceClick(Preference preference)
                {
                    DeviceSetupUtil.Companion.executeSwitchToBeaconSetup((Activity) getActivity());

                    return true;
                }
            });

            customPreferenceCategory.addPreference(prefBeacon);


            final CustomCheckBoxPreference prefChaynsButton2 = new CustomCheckBoxPreference(getActivity(), true);
            prefChaynsButton2.setLastItem(true);
            prefChaynsButton2.setTitle(appContext.getString(R.string.STR_SETTINGS_button_add));
            prefChaynsButton2.setSummary(appContext.getString(R.string.STR_SETTINGS_button_add_summary));

            prefChaynsButton2.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
            {
                @Override
                public boolean onPreferenceClick(Preference preference)
                {
                    // When Bluetooth is off, the tap only asks to enable it; the user has to tap
                    // again afterwards. When Bluetooth is on, the location permission is checked
                    // first.
                    if (!BluetoothManager.getInstance().isBluetoothEnabled())
                    {
                        BluetoothManager.getInstance().enableBluetooth(getActivity());
                    }
                    else
                    {
                        PermissionManager.checkPermission(getActivity(), PermissionManager.PERMISSIONS.LOCATION, new PermissionManager.PermissionCallback()
                        {
                            @Override
                            public void callback(final boolean granted)
                            {
                                if (!granted)
                                {
                                    return;
                                }
                                // Nothing happens when the permission is denied or TabManager has
                                // no tab with this id.
                                Tab tab = TabManager.getINSTANCE().getTapp(-500);
                                if (tab == null)
                                {
                                    return;
                                }

                                String url = null;

                                // Stops the BLE person finder before the page opens, but only when
                                // PREF_ENABLE_BLUETOOTH is true (default true).
                                if(SlitteApp.Companion.isChaynsApp() && Preferences.getPreference(appContext, "PREF_ENABLE_BLUETOOTH", true))
                                {
                                    BlePersonFinderManager.get(getActivity()).stopBle();
                                }

                                url = tab.getUrl();

                                // The tab's URL opens in WebActivity with an empty title.
                                Intent webIntent = new Intent(getActivity(), WebActivity.class);
                                webIntent.putExtra("INTENT_EXTRA_URL_EXTERN", url);
                                webIntent.putExtra("INTENT_EXTRA_TITLE", "");
                                getActivity().startActivity(webIntent);

                                getActivity().overridePendingTransition(R.anim.slide_in_from_right, R.anim.slide_out_to_left);
                            }
                        });
                    }

                    return true;
                }
            });

            final CustomCheckBoxPreference prefChaynsButton = new CustomCheckBoxPreference(getActivity(), true, false);
            prefChaynsButton.setTitle(appContext.getString(R.string.STR_SETTINGS_chaynsButton));
            prefChaynsButton.setSummary(appContext.getString(R.string.STR_SETTINGS_chaynsButton_summary));

            prefChaynsButton.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
            {
                @Override
                public boolean onPreferenceClick(Preference preference)
                {
                    if (!BluetoothManager.getInstance().isBluetoothEnabled())
                    {
                        BluetoothManager.getInstance().enableBluetooth(getActivity());
                    }
                    else
                    {
                        PermissionManager.checkPermission(getActivity(), PermissionManager.PERMISSIONS.LOCATION, new PermissionManager.PermissionCallback()
                        {
                            @Override
                            public void callback(final boolean granted)
                            {
                                if (!granted)
                                {
                                    return;
                                }

                                Tab tab = TabManager.getINSTANCE().getTapp(422793);
                                if (tab == null)
                                {
                                    return;
                                }

                                String url = tab.getUrl();

                                Intent webIntent = new Intent(getActivity(), WebActivity.class);
                                webIntent.putExtra("INTENT_EXTRA_URL_EXTERN", url);
                                webIntent.putExtra("INTENT_EXTRA_TITLE", "");
                                getActivity().startActivity(webIntent);
                            }
                        });
                    }

                    return true;
                }
            });

            final CustomCheckBoxPreference prefBeaconList = new CustomCheckBoxPreference(getActivity(), true, false);
            prefBeaconList.setTitle(appContext.getString(R.string.STR_SETTINGS_beacons));
            prefBeaconList.setSummary(appContext.getString(R.string.STR_SETTINGS_beacons_summary));

            prefBeaconList.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
            {
                @Override
                public boolean onPreferenceClick(Preference preference)
                {
                    if (!BluetoothManager.getInstance().isBluetoothEnabled())
                    {
                        BluetoothManager.getInstance().enableBluetooth(getActivity());
                    }
                    else
                    {
                        PermissionManager.checkPermission(getActivity(), PermissionManager.PERMISSIONS.LOCATION, new PermissionManager.PermissionCallback()
                        {
                            @Override
                            public void callback(final boolean granted)
                            {
                                if (!granted)
                                {
                                    return;
                                }

                                Tab tab = TabManager.getINSTANCE().getTapp(422793);
                                if (tab == null)
                                {
                                    return;
                                }

                                String url = tab.getUrl();

                                Intent webIntent = new Intent(getActivity(), WebActivity.class);
                                webIntent.putExtra("INTENT_EXTRA_URL_EXTERN", url);
                                webIntent.putExtra("INTENT_EXTRA_TITLE", "");
                                getActivity().startActivity(webIntent);
                            }
                        });
                    }

                    return true;
                }
            });
        }
        //endregion

        //region IPRadio
        String streamUrl = settingsManager.getStreamURL();
        // The IP radio category appears only when SettingsManager provides a non-empty stream URL.
        if (!TextUtils.isEmpty(streamUrl))
        {
            customPreferenceCategory = new CustomPreferenceCategory(getActivity());
            customPreferenceCategory.setTitle(appContext.getString(R.string.title_ipradio));
            root.addPreference(customPreferenceCategory);

            CustomCheckBoxPreference prefStartOnStart = new CustomCheckBoxPreference(getActivity());
            prefStartOnStart.setTitle(appContext.getString(R.string.title_autostart));
            prefStartOnStart.setSummary(appContext.getString(R.string.play_on_start));
            // The three radio rows are keyed with no listeners, so the preference framework
            // persists their check states under these keys.
            prefStartOnStart.setKey("PREF_AUDIO_PLAY_ON_START");
            customPreferenceCategory.addPreference(prefStartOnStart);

            CustomCheckBoxPreference prefBackground = new CustomCheckBoxPreference(getActivity());
            prefBackground.setTitle(appContext.getString(R.string.title_play_on_background));
            prefBackground.setSummary(appContext.getString(R.string.play_on_background));
            prefBackground.setKey("PREF_AUDIO_PLAY_IN_BACKGROUND");
            customPreferenceCategory.addPreference(prefBackground);

            CustomCheckBoxPreference prefStartOnlyOnWifi = new CustomCheckBoxPreference(getActivity());
            prefStartOnlyOnWifi.setTitle(appContext.getString(R.string.title_only_on_wifi));
            prefStartOnlyOnWifi.setSummary(appContext.getString(R.string.radiostream_only_on_wifi));
            prefStartOnlyOnWifi.setKey("PREF_AUDIO_ONLY_ON_WIFI");
            customPreferenceCategory.addPreference(prefStartOnlyOnWifi);
        }
        //endregion

        //region Advanced
        customPreferenceCategory = new CustomPreferenceCategory(getActivity(), false, true);
        customPreferenceCategory.setTitle(getString(R.string.STR_SETTINGS_advanced_cat));
        root.addPreference(customPreferenceCategory);

        final CustomCheckBoxPreference prefBluetoothCheckBox = new CustomCheckBoxPreference(getActivity());
        final CustomCheckBoxPreference prefAirdentify = new CustomCheckBoxPreference(getActivity());


        prefBluetoothCheckBox.setTitle(appContext.getString(R.string.STR_SETTINGS_indoor));
        prefBluetoothCheckBox.setSummary(appContext.getString(R.string.STR_SETTINGS_indoor_summary));
        // Keyed with a default of true, so the framework persists this row under
        // PREF_ENABLE_BLUETOOTH.
        prefBluetoothCheckBox.setKey("PREF_ENABLE_BLUETOOTH");
        prefBluetoothCheckBox.setDefaultValue(true);
        prefBluetoothCheckBox.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
        {
            @Override
            public boolean onPreferenceClick(Preference preference)
            {
                // The airdentify row is enabled only while this row is checked.
                prefAirdentify.setEnabled(prefBluetoothCheckBox.isChecked());

                // Whether the beacon handler runs depends only on whether the beacon database has
                // entries, not on this checkbox.
                if (DBBeaconManager.getInstance().hasBeacons())
                {
                    BeaconHandler.getInstance().start(getActivity());
                }
                else
                {
                    BeaconHandler.getInstance().stop();
                }

                // The BLE person finder runs only when isChaynsApp() is true and the stored
                // Bluetooth flag is true; otherwise it is stopped.
                if ((SlitteApp.Companion.isChaynsApp()) && Preferences.getPreference(appContext, "PREF_ENABLE_BLUETOOTH", true))
                {
                    BlePersonFinderManager.get(getActivity()).startBle();
                }
                else
                {
                    BlePersonFinderManager.get(getActivity()).stopBle();
                }

                // Returns false from the click listener, so the framework's own click handling is
                // not skipped.
                return false;
            }
        });
        // The row is marked last when isChaynsApp() is false, because the airdentify and launcher
        // rows follow it only when isChaynsApp() is true.
        prefBluetoothCheckBox.setLastItem(!SlitteApp.Companion.isChaynsApp());
        customPreferenceCategory.addPreference(prefBluetoothCheckBox);

        if(SlitteApp.Companion.isChaynsApp())
        {
            // The stored range defaults to -1, and the row is checked only for values above 0.
            final int airdentifyRange = Preferences.getPreference(appContext, "PREF_ENABLE_AIRDENTIFY", -1);

            prefAirdentify.setEnabled(prefBluetoothCheckBox.isChecked());
            prefAirdentify.setChecked(airdentifyRange > 0);
            prefAirdentify.setTitle(appContext.getString(R.string.STR_SETTINGS_airdentify));
            prefAirdentify.setSummary(appContext.getString(R.string.STR_SETTINGS_airdentify_summary));

            prefAirdentify.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
            {
                @Override
                public boolean onPreferenceClick(Preference preference)
                {
                    // Sends a range of 100 when the row is checked and 0 otherwise. For example,
                    // checking it sends 100, and on success 100 is stored, so the next build shows
                    // the row checked.
                    final int range = (prefAirdentify.isChecked()) ? 100 : 0;

                    AirdentifyManager.INSTANCE.setAirdentifyRange(range, new Callback<Boolean>()
                    {
                        @Override public void callback(Boolean success)
                        {
                            // On failure the check mark is flipped back and both the old and new
                            // ranges are logged. The stored range changes only on success.
                            if(!success)
                            {
                                prefAirdentify.setChecked(!prefAirdentify.isChecked());
                                Log.v(TAG, "setAirdentify failed", new LogData().add("airdentifyRange", airdentifyRange).add("range", range));
                            }
                            else
                            {
                                Preferences.setPreference(appContext, "PREF_ENABLE_AIRDENTIFY", range);
                            }
                        }
                    });

                    return false;
                }
            });
            customPreferenceCategory.addPreference(prefAirdentify);


            final CustomCheckBoxPreference prefUseAsAppLauncher = new CustomCheckBoxPreference(getActivity());
            prefUseAsAppLauncher.setTitle(appContext.getString(R.string.STR_SETTINGS_launcher));
            prefUseAsAppLauncher.setSummary(appContext.getString(R.string.STR_SETTINGS_launcher_summary));
            prefUseAsAppLauncher.setKey("PREF_USE_AS_APP_LAUNCHER");
            prefUseAsAppLauncher.setDefaultValue(false);

            prefUseAsAppLauncher.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
            {
                @Override
                public boolean onPreferenceChange(Preference preference, Object o)
                {
                    boolean enable = (boolean) o;

                    PackageManager pm = getActivity().getPackageManager();

                    // Enables or disables the launcher alias activity component to match the new
                    // value. DONT_KILL_APP keeps the app process running through the change.
                    pm.setComponentEnabledSetting(new ComponentName(getActivity().getPackageName(), "com.Renrivo.android.slitte.AppLauncherSlitteSplashScreenActivityAlias"), enable ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED : PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);

                    // After enabling, opens the system home-app settings so the user can choose a
                    // launcher, and tells the main activity to finish its next duplicate instance.
                    if (enable)
                    {
                        Intent intent = new Intent(android.provider.Settings.ACTION_HOME_SETTINGS);
                        startActivity(intent);

                        SlitteActivity.Companion.finishOnNextDuplicateCreate();
                    }

                    // Returns true so the framework saves the new value under
                    // PREF_USE_AS_APP_LAUNCHER.
                    return true;
                }
            });

            prefUseAsAppLauncher.setLastItem(true);

            customPreferenceCategory.addPreference(prefUseAsAppLauncher);
        }
        //endregion

        //region About
        customPreferenceCategory = new CustomPreferenceCategory(getActivity(), false, true);
        customPreferenceCategory.setTitle(getResources().getString(R.string.settings_about) + " " + getResources().getString(R.string.location_name));
        root.addPreference(customPreferenceCategory);

        CustomCheckBoxPreference prefCopyright = new CustomCheckBoxPreference(getActivity(), true, false, false);
        prefCopyright.setTitle("Copyright");
        Time now = new Time();
        now.setToNow();
        now.normalize(true);
        prefCopyright.setSummary(appContext.getString(R.string.STR_PREF_COPYRIGHT_SUMMARY_SHORT, now.year));

        customPreferenceCategory.addPreference(prefCopyright);

        final CustomCheckBoxPreference prefVersionPreference = new CustomCheckBoxPreference(getActivity(), true, false);
        prefVersionPreference.setTitle(appContext.getString(R.string.title_build_version));
        // Fills the version string resource with the app's version name.
        prefVersionPreference.setSummary(String.format(appContext.getString(R.string.version), StaticMethods.getVersionName(getActivity())));
        prefVersionPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
        {
            @Override
            public boolean onPreferenceClick(Preference preference)
            {
                m_iBuildVersionClickCount++;
                // The third tap shows the dialog. Each tap restarts a 3-second reset, so taps must
                // come less than 3 s apart. For example, taps at 0, 2 and 4 s reach 3, while taps
                // at 0 and 3.5 s reach only 1, because the count was reset at 3 s.
                if (m_iBuildVersionClickCount >= 3)
                {
                    String message = "Android ID: " + DeviceIdentifier.getDeviceIdentifier(appContext);
                    String pushId = ChaynsFirebaseMessagingService.getTokenString(appContext);
                    if (pushId != null)
                    {
                        // The lines are joined with <br>. The push token is included only when it
                        // is not null.
                        message += "<br>Push Registration ID: " + pushId;
                    }
                    String databaseVersion = "DB Version: " + 52;
                    message += "<br>" + databaseVersion;
                    message += "<br>SiteID: " + SlitteApp.Companion.getSiteID();
                    message += "<br>TobitUserID: " + loginManager.getTobitUserID();
                    // The person id is shown as empty when none is stored.
                    String privatePersonId = Preferences.getPreference(appContext, "PREF_ACCOUNT_PRIVATE_PERSONID", "");
                    message += "<br>PersonID: " + privatePersonId;
                    message += "<br>Systemversion: " + Build.VERSION.RELEASE;
                    int buildVersion = StaticMethods.getVersionCode(appContext);
                    message += "<br>Build Version: " + String.valueOf(buildVersion);

                    // Asks the system which package installed this app. A null result, or an
                    // exception from the lookup, produces the fixed fallback text below.
                    String installerPackageName = null;
                    try
                    {
                        final PackageManager packageManager = getActivity().getPackageManager();
                        installerPackageName = packageManager.getInstallerPackageName(appContext.getPackageName());
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }

                    message += "<br>Installer Source: " + (installerPackageName == null ? "nicht gesetzt" : installerPackageName);

                    // The same <br>-joined text is shown in the dialog and copied to the clipboard
                    // as plain text, then the counter starts again from 0.
                    DialogManager.showOkDialog(getActivity(), message, null, true);
                    ClipboardManager clipboardManager = (ClipboardManager)m_activity.getSystemService(Context.CLIPBOARD_SERVICE);
                    ClipData clip = ClipData.newPlainText(null, message);
                    clipboardManager.setPrimaryClip(clip);
                    m_iBuildVersionClickCount = 0;
                }
                // Cancels the previous reset before posting a new one, so only the newest tap's
                // 3-second timer can clear the count.
                if (m_resetTask != null)
                {
                    m_handler.removeCallbacks(m_resetTask);
                    m_resetTask = null;
                }
                m_resetTask = new ResetClickCount();
                m_handler.postDelayed(m_resetTask, 3000L);
                return true;
            }
        });
        customPreferenceCategory.addPreference(prefVersionPreference);


        final CustomCheckBoxPreference prefOpenSourceLicence = new CustomCheckBoxPreference(getActivity(), true, false);
        prefOpenSourceLicence.setTitle(appContext.getString(R.string.title_opensourcelicence));
        prefOpenSourceLicence.setSummary(appContext.getString(R.string.details_to_opensource_projects));
        prefOpenSourceLicence.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
        {
            @Override
            public boolean onPreferenceClick(Preference preference)
            {
                // Opens the open-source licence activity.
                Intent intent = new Intent(getActivity(), OpenSourceInfoActivity.class);
                startActivity(intent);
                return true;
            }
        });
        customPreferenceCategory.addPreference(prefOpenSourceLicence);

        final Imprint imprint = settingsManager.getImprint();

        // The imprint row appears only when an imprint exists and it has a positive tapp id.
        if (imprint != null && imprint.getImprintTappId() > 0)
        {
            CustomCheckBoxPreference prefImprint = new CustomCheckBoxPreference(getActivity(), true);
            prefImprint.setTitle(appContext.getString(R.string.STR_FOOTER_IMPRINT));
            prefImprint.setSummary("");

            prefImprint.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
            {
                @Override
                public boolean onPreferenceClick(Preference preference)
                {
                    // When TabManager has no tab with this id, the tap is handled and nothing
                    // opens.
                    Tab tab = TabManager.getINSTANCE().getTapp(imprint.getImprintTappId());

                    if(tab == null)
                    {
                        return true;
                    }

                    String url = tab.getUrl();
                    String tappParams = imprint.getImprintParam();
                    // Removes at most one leading "?" and then one leading "&" from the
                    // parameters. They are appended with "&" when the URL already contains "?",
                    // and with "?" otherwise. For example, "/page?x=1" with "?a=2" becomes
                    // "/page?x=1&a=2".
                    if (!TextUtils.isEmpty(tappParams))
                    {
                        if (tappParams.startsWith("?"))
                        {
                            tappParams = tappParams.substring(1);
                        }
                        if (tappParams.startsWith("&"))
                        {
                            tappParams = tappParams.substring(1);
                        }
                        if (url.contains("?"))
                        {
                            url += "&" + tappParams;
                        }
                        else
                        {
                            url += "?" + tappParams;
                        }
                    }
                    // When isChaynsApp() is true, the full URL opens in WebActivity and settings
                    // closes. Otherwise settings closes and the main activity selects the tapp,
                    // passing only the trimmed parameters.
                    if(SlitteApp.Companion.isChaynsApp())
                    {
                        Intent webIntent = new Intent(getActivity(), WebActivity.class);
                        webIntent.putExtra("INTENT_EXTRA_URL_EXTERN", url);
                        webIntent.putExtra("INTENT_EXTRA_TITLE", "");
                        getActivity().startActivity(webIntent);
                        getActivity().overridePendingTransition(R.anim.slide_in_from_right, R.anim.slide_out_to_left);
                        getActivity().finish();
                    }
                    else if(SlitteActivity.getInstance() != null)
                    {
                        getActivity().finish();
                        SlitteActivity.getInstance().selectTappJavascript(imprint.getImprintTappId(), tappParams);
                    }

                    return true;
                }
            });

            customPreferenceCategory.addPreference(prefImprint);
        }

        // The privacy row uses the same condition and the same URL building as the imprint row,
        // applied to the privacy tapp id and parameters.
        if (imprint != null && imprint.getPrivacyTappId() > 0)
        {
            CustomCheckBoxPreference prefPrivacy = new CustomCheckBoxPreference(getActivity(), true);
            prefPrivacy.setTitle(appContext.getString(R.string.STR_FOOTER_PRIVACY));

            prefPrivacy.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
            {
                @Override
                public boolean onPreferenceClick(Preference preference)
                {
                    Tab tab = TabManager.getINSTANCE().getTapp(imprint.getPrivacyTappId());

                    if(tab == null)
                    {
                        return true;
                    }

                    String url = tab.getUrl();
                    String tappParams = imprint.getPrivacyParam();
                    if (!TextUtils.isEmpty(tappParams))
                    {
                        if (tappParams.startsWith("?"))
                        {
                            tappParams = tappParams.substring(1);
                        }
                        if (tappParams.startsWith("&"))
                        {
                            tappParams = tappParams.substring(1);
                        }
                        if (url.contains("?"))
                        {
                            url += "&" + tappParams;
                        }
                        else
                        {
                            url += "?" + tappParams;
                        }
                    }

                    if(SlitteApp.Companion.isChaynsApp())
                    {
                        Intent webIntent = new Intent(getActivity(), WebActivity.class);
                        webIntent.putExtra("INTENT_EXTRA_URL_EXTERN", url);
                        webIntent.putExtra("INTENT_EXTRA_TITLE", "");
                        getActivity().startActivity(webIntent);
                        getActivity().overridePendingTransition(R.anim.slide_in_from_right, R.anim.slide_out_to_left);
                        getActivity().finish();
                    }
                    else if(SlitteActivity.getInstance() != null)
                    {
                        // When isChaynsApp() is false, the trimmed parameters are first registered
                        // for the tab's tapp id, then the main activity selects it, and only after
                        // that does settings close.
                        SlitteApp.Companion.addTappURLParam(tab.getTappID(), tappParams);
                        SlitteActivity.getInstance().selectTappJavascript(imprint.getPrivacyTappId(), tappParams);
                        getActivity().finish();
                    }

                    return true;
                }
            });

            customPreferenceCategory.addPreference(prefPrivacy);
        }

        final CustomCheckBoxPreference prefDeveloperOptions = new CustomCheckBoxPreference(getActivity(), true, true);
        prefDeveloperOptions.setTitle(R.string.STR_SETTINGS_DEVLOPER_OPTIONS);

        prefDeveloperOptions.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
        {
            @Override
            public boolean onPreferenceClick(Preference preference)
            {
                // Replaces the activity's content with the advanced preferences fragment. Because
                // the transaction is added to the back stack, Back returns to this screen.
                Fragment fragment = new SlitteAdvancedPreferenceFragment();
                getActivity().getFragmentManager().beginTransaction().replace(android.R.id.content, fragment, "findThisFragment").addToBackStack(null).commit();
                getActivity().overridePendingTransition(R.anim.slide_in_from_right, R.anim.slide_out_to_left);

                return true;
            }
        });

        customPreferenceCategory.addPreference(prefDeveloperOptions);
        //endregion

        return root;
    }

    /**
     * Copies the remote login lifetime into the local option slot without touching the row's
     * displayed text. That text updates on the next rebuild.
     */
    private void getQRCodeOption()
    {
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                OkHttpClient client = new OkHttpClient();

                // The request sends the current web token as a bearer Authorization header.
                final Request request = new Request.Builder()
                        .header("Authorization", "Bearer " + LoginManager.Companion.getInstance().getWebToken())
                        .url(m_userSettingUrl)
                        .head()
                        .get()
                        .build();

                client.newCall(request).enqueue(new okhttp3.Callback()
                {
                    // A network failure is ignored, and the stored option stays as it was.
                    @Override
                    public void onFailure(Call call, IOException e)
                    {

                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException
                    {
                        try
                        {
                            // Only a 200 response with a body is processed.
                            if (response.code() != 200|| response.body()==null)
                            {
                                return;
                            }

                            String responseString = response.body().string();
                            Gson json = new Gson();
                            // For an empty body Gson returns null, and the call on data below then
                            // throws inside the try, where it is caught.
                            JsonObject data  = json.fromJson(responseString, JsonObject.class);

                            // A JSON null lifetime becomes option 4, and the three known strings
                            // become 1 to 3. For example, "03:00:00" stores 2. Any other string,
                            // or a missing key, leaves the stored option unchanged.
                            if(data.has("remoteLoginLifetime"))
                            {
                                if(data.get("remoteLoginLifetime") == null || data.get("remoteLoginLifetime").isJsonNull())
                                {
                                    Preferences.setPreference(SlitteApp.Companion.getAppContext(), PREFERENCES_QR_CODE_SETTING, 4);
                                }
                                else
                                {
                                    if (data.get("remoteLoginLifetime").getAsString().equals("01:00:00"))
                                    {
                                        Preferences.setPreference(SlitteApp.Companion.getAppContext(), PREFERENCES_QR_CODE_SETTING, 1);
                                    }
                                    else if (data.get("remoteLoginLifetime").getAsString().equals("03:00:00"))
                                    {
                                        Preferences.setPreference(SlitteApp.Companion.getAppContext(), PREFERENCES_QR_CODE_SETTING, 2);
                                    }
                                    else if (data.get("remoteLoginLifetime").getAsString().equals("00:00:00"))
                                    {
                                        Preferences.setPreference(SlitteApp.Companion.getAppContext(), PREFERENCES_QR_CODE_SETTING, 3);
                                    }
                                }
                            }
                        }
                        catch (Exception e)
                        {
                            e.printStackTrace();
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * Posts the chosen lifetime and reports success or failure through the callback on an OkHttp
     * worker thread. Callers that change the UI must switch to the main thread themselves.
     */
    private void updateQROption(final String option, final Callback<Boolean> callback)
    {
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                OkHttpClient client = new OkHttpClient();

                String postBody = "{\"remoteLoginLifetime\":\"" + option + "\"}";

                // A null option is sent as an unquoted JSON null, giving
                // {"remoteLoginLifetime":null}. Any other option is sent as a quoted string.
                if(option == null)
                {
                    postBody = "{\"remoteLoginLifetime\":" + option + "}";
                }

                final RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), postBody);

                final Request request = new Request.Builder()
                        .header("Authorization", "Bearer " + LoginManager.Companion.getInstance().getWebToken())
                        .url(m_userSettingUrl)
                        .head()
                        .post(body)
                        .build();

                client.newCall(request).enqueue(new okhttp3.Callback()
                {
                    @Override
                    public void onFailure(Call call, IOException e)
                    {
                        // This runs on an OkHttp worker thread, so the toast is posted to the UI
                        // thread through the main looper, which works even after the fragment is
                        // detached.
                        new Handler(Looper.getMainLooper()).post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                Toast.makeText(SlitteApp.Companion.getAppContext(), SlitteApp.Companion.getAppContext().getString(R.string.pref_qr_code_error), Toast.LENGTH_SHORT).show();
                            }
                        });

                        // The callback runs right after the toast is queued, on the OkHttp thread
                        // rather than the main thread.
                        callback.callback(false);
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException
                    {
                        // Any status of 300 or higher, or a missing body, counts as failure. It
                        // shows the same error toast as a network failure and reports false.
                        if (response.code() >= 300|| response.body()==null)
                        {
                            new Handler(Looper.getMainLooper()).post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    Toast.makeText(SlitteApp.Companion.getAppContext(), SlitteApp.Companion.getAppContext().getString(R.string.pref_qr_code_error), Toast.LENGTH_SHORT).show();
                                }
                            });
                            callback.callback(false);
                        }
                        else
                        {
                            // A response below 300 with a body counts as success, and the new
                            // option is stored and shown only then.
                            callback.callback(true);
                        }
                    }
                });
            }
        }).start();
    }

    final void updateQRCodeText(final int option)
    {
        // Posts the update to the main looper, because callers reach this from OkHttp worker
        // threads. prefQRCode is read when the runnable runs, so a row created in between by a
        // rebuild receives the text.
        new Handler(Looper.getMainLooper()).post(() -> {
            if (prefQRCode != null)
            {
                String qrCodeText = getQRCodeText(option);
                prefQRCode.setText(qrCodeText);
            }
        });
    }

    private String getQRCodeText(int option)
    {
        // Turns options 1 to 4 into their string resources. Any other value gives an empty string.
        switch (option)
        {
            case 1:
                return getString(R.string.pref_qr_code_option1);
            case 2:
                return getString(R.string.pref_qr_code_option2);
            case 3:
                return getString(R.string.pref_qr_code_option3);
            case 4:
                return getString(R.string.pref_qr_code_option4);
            default:
                return "";
        }
    }


    /**
     * Opens this app's details page in system settings, where permissions can be granted. It does
     * nothing before onCreateView has set m_activity.
     */
    private void openDeviceSettings()
    {
        if (m_activity == null)
        {
            return;
        }

        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.setData(Uri.fromParts("package", m_activity.getPackageName(), null));
        m_activity.startActivity(intent);
    }

    /**
     * Posted on m_handler after each tap on the build-version row and removed again by the next
     * tap. When it runs, the tap count returns to 0.
     */
    private class ResetClickCount implements Runnable
    {
        @Override
        public void run()
        {
            Log.v(TAG, "ResetClickCount");
            m_iBuildVersionClickCount = 0;
        }
    }

    @Subscribe
    public void onBluetoothEnabledCallback(OnBluetoothEnabledCallback event)
    {

    }
}
