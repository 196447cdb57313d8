/*
 * Keeps the app's location, device and push settings in memory and mirrors them as JSON in shared
 * preferences, so they survive restarts. A single lazily created instance loads each settings
 * block from preferences in its constructor. If no location settings are stored yet, it falls back
 * to a bundled raw resource. Save methods replace the in-memory value and rewrite the matching
 * preference key. Most getters read the cached location settings and return a fixed default when
 * it, or a nested design or position object, is null. Push settings are a list keyed by push type
 * id, and sendPushSettings hands them to the data service by starting it.
 */
package com.Renrivo.android.slitte.manager;

import android.content.Intent;

import com.Renrivo.android.chayns.api.models.DeviceSettings;
import com.Renrivo.android.chayns.api.models.Imprint;
import com.Renrivo.android.chayns.api.models.LocationSettings;
import com.Renrivo.android.chayns.api.models.Logging;
import com.Renrivo.android.chayns.api.models.PushCategory;
import com.Renrivo.android.chayns.api.models.PushCategoryButton;
import com.Renrivo.android.chayns.api.models.PushSetting;
import com.Renrivo.android.chayns.api.models.PushType;
import com.Renrivo.android.chayns.api.models.VersionInfo;
import com.Renrivo.android.chayns.api.models.response.DeviceSettingsResponse;
import com.Renrivo.android.chayns.api.models.response.LocationSettingsResponse;
import com.Renrivo.android.chayns.calls.data.push.JsonPushCategory;
import com.Renrivo.android.chayns.calls.data.push.JsonPushCategoryButton;
import com.Renrivo.android.chayns.calls.data.push.JsonPushCategoryIcon;
import com.Renrivo.android.colors.ColorManager;
import com.Renrivo.android.slitte.R;
import com.Renrivo.android.slitte.SlitteApp;
import com.Renrivo.android.slitte.service.SlitteDataService;
import com.Renrivo.android.slitte.utils.Preferences;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class SettingsManager {

    private final static String TAG = SettingsManager.class.getSimpleName();

    /**
     * Created on the first call to getINSTANCE and reused for every later call.
     */
    private static SettingsManager INSTANCE;

    private LocationSettings locationSettings;
    private DeviceSettings deviceSettings;
    /**
     * Holds one entry per push type id. saveUserPushSettings replaces it wholesale and
     * savePushSetting edits it in place, and both rewrite PREF_SETTINGS_PUSH.
     */
    private List<PushSetting> pushSettings;
    private boolean chaynsIDVisible;
    private Gson gson = new Gson();
    /**
     * Mirrors PREF_SETTINGS_PUSH_SAVED. sendPushSettings sets it to false, and only setPushSaved
     * changes it otherwise.
     */
    private boolean pushSaved;




    private SettingsManager(){
        String localSettings = Preferences.getPreference(SlitteApp.Companion.getAppContext(),"PREF_SETTINGS_LOCATION", null);

        // When nothing is stored, the bundled defaults are routed through
        // saveLocationSettingsResponse, which sets the field and persists them, so later starts
        // take this branch. If the resource cannot be parsed, nothing is stored and the next start
        // tries again.
        if(localSettings != null){
            LocationSettingsResponse response = gson.fromJson(localSettings, LocationSettingsResponse.class);

            // A stored response that is not successful leaves locationSettings null, so every
            // location getter returns its default.
            if(response != null && response.isSuccess()){
                this.locationSettings = response.getData();
            }
        } else {
            //Neuinstallation --> es wurden noch keine LocationSettings abgespeichert
            //--> Default Einstellungen
            saveLocationSettingsResponse(getLocalSettings());
        }

        String devSettings = Preferences.getPreference(SlitteApp.Companion.getAppContext(),"PREF_SETTINGS_DEVICE", null);

        if (devSettings != null){
            DeviceSettingsResponse response = gson.fromJson(devSettings, DeviceSettingsResponse.class);

            if(response != null && response.isSuccess()){
                this.deviceSettings = response.getData();
            }
        }
        Preferences.getPreference(SlitteApp.Companion.getAppContext(),"PREF_SETTINGS_MYCHAYNS_PUSH", null);

        String settingsPush = Preferences.getPreference(SlitteApp.Companion.getAppContext(),"PREF_SETTINGS_PUSH", null);

        if(settingsPush != null){
            // The TypeToken keeps the element type PushSetting, which erased generics would
            // otherwise lose during Gson parsing.
            pushSettings = gson.fromJson(settingsPush,new TypeToken<ArrayList<PushSetting>>(){}.getType());
        }
        else {
            // An empty list lets getPushSetting and savePushSetting iterate without null checks.
            pushSettings = new ArrayList<PushSetting>();
        }

        // Defaults to false when the key has never been written.
        this.pushSaved = Preferences.getPreference(SlitteApp.Companion.getAppContext(), "PREF_SETTINGS_PUSH_SAVED", false);
    }

    /**
     * Reads the raw resource into a buffer sized by available() and decodes it with the platform
     * default charset before parsing. Any exception is printed and null is returned, which the
     * save method then ignores.
     */
    private LocationSettingsResponse getLocalSettings() {
        LocationSettingsResponse settingsResponse = null;
        try {
            InputStream is = SlitteApp.Companion.getAppContext().getResources().openRawResource(R.raw.locationsettings);
            byte[] buffer = new byte[is.available()];
            is.read(buffer);
            String definition = new String(buffer);
            Gson gson = new Gson();
            settingsResponse = gson.fromJson(definition, LocationSettingsResponse.class);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return settingsResponse;
    }

    public static SettingsManager getINSTANCE(){
        if(INSTANCE == null){
            INSTANCE = new SettingsManager();
        }

        return INSTANCE;
    }

    public LocationSettings getLocationSettings(){
        return this.locationSettings;
    }

    /**
     * Only a non-null, successful response is applied. Otherwise the previous settings stay in
     * memory and in preferences. The whole response is stored, not just its data, because the
     * constructor checks isSuccess again when it reloads.
     */
    public void saveLocationSettingsResponse(LocationSettingsResponse response){
        if(response != null && response.isSuccess()){
            this.locationSettings = response.getData();

            Preferences.setPreference(SlitteApp.Companion.getAppContext(), "PREF_SETTINGS_LOCATION", gson.toJson(response));
        }
    }

    /**
     * Same rule as for location settings: failed or null responses leave the previous device
     * settings untouched.
     */
    public void saveDeviceSettingsResponse(DeviceSettingsResponse response){
        if(response != null && response.isSuccess()){
            this.deviceSettings = response.getData();

            Preferences.setPreference(SlitteApp.Companion.getAppContext(), "PREF_SETTINGS_DEVICE", gson.toJson(response));
        }
    }

    /**
     * Keeps the given list reference, so later savePushSetting calls modify the caller's list. The
     * list is persisted as it stands, with no null check.
     */
    public void saveUserPushSettings(List<PushSetting> settings){
        pushSettings = settings;
        Preferences.setPreference(SlitteApp.Companion.getAppContext(),"PREF_SETTINGS_PUSH", gson.toJson(pushSettings));
    }

    /**
     * Encodes the flag as an int: 1 when location settings exist and enable it, 0 otherwise.
     */
    public int getFacebookConnect(){
       return (this.locationSettings != null && this.locationSettings.isFacebookConnect()) ? 1 : 0;
    }

    public String getStreamURL(){
       return (this.locationSettings != null) ? this.locationSettings.getRadioStream() : null;
    }

    public String getLocationPersonID(){
       return (this.locationSettings != null) ? this.locationSettings.getLocationPersonId() : null;
    }

    public String getLocationName(){
       return (this.locationSettings != null) ? this.locationSettings.getLocationName() : null;
    }

    public boolean showLoginButton(){
       return (this.locationSettings != null && this.locationSettings.isShowLoginButton());
    }

    public String getCheckInNotice(){
       return (this.locationSettings != null) ? this.locationSettings.getCheckInNotice() : null;
    }

    public String getFacebookID(){
        return (this.locationSettings != null) ? this.locationSettings.getFacebookId() : null;
    }


    /**
     * Returns -1 when no location settings are loaded.
     */
    public int getMaxCheckInDistance(){
        return (this.locationSettings != null) ? this.locationSettings.getMaxCheckInDistance() : -1;
    }

    /**
     * Falls back to 0 when settings or position are missing, which is the same value as a real
     * coordinate of 0.
     */
    public double getLatitude(){
        return (this.locationSettings != null && this.locationSettings.getPosition() != null) ? this.locationSettings.getPosition().getLatitude() : 0;
    }

    public double getLongitude(){
        return (this.locationSettings!= null && this.locationSettings.getPosition() != null) ? this.locationSettings.getPosition().getLongitude() : 0;
    }

    public boolean isChaynsProLicence(){
        return (this.locationSettings != null) && this.locationSettings.isChaynsProLicence();
    }

    public boolean isAllowGoogleAnalytics(){
        return (this.locationSettings != null) && this.locationSettings.isAllowGoogleAnalytics();
    }

    public int getLayoutMode(){
        return (this.locationSettings != null && this.locationSettings.getDesign() != null) ? this.locationSettings.getDesign().getLayoutMode() : 0;
    }

    /**
     * Unlike the other flags, this defaults to true when no location settings are loaded.
     */
    public boolean isResourceCaching(){
        return (this.locationSettings == null || this.locationSettings.isResourceCaching());
    }

    public VersionInfo getVersionInfo(){
        return (this.locationSettings != null) ? this.locationSettings.getVersionInfo() : null;
    }

    public String getDomain(){
        return (this.locationSettings != null) ? this.locationSettings.getDomain() : null;
    }

    /**
     * Prefixes the stored value with '#', so a stored "FF0000" becomes "#FF0000". The header bar
     * getters below return their stored values unchanged.
     */
    public String getThemeColor(){
        return (this.locationSettings != null && this.locationSettings.getDesign() != null && this.locationSettings.getDesign().getColor() != null) ? "#" + this.locationSettings.getDesign().getColor() : null;
    }

    public String getActionBarColor() {
        return (this.locationSettings != null && this.locationSettings.getDesign() != null && this.locationSettings.getDesign().getHeaderBarColor() != null) ? this.locationSettings.getDesign().getHeaderBarColor(): null;
    }
    public String getHeaderBarFrontColor(){
        return (this.locationSettings != null && this.locationSettings.getDesign() != null && this.locationSettings.getDesign().getHeaderBarFrontColor() != null) ? this.locationSettings.getDesign().getHeaderBarFrontColor() : null;
    }
    /**
     * Design colorMode 0 maps to LIGHT, 1 to DARK and 2 to PURE. Any other value, or missing
     * design data, keeps LIGHT.
     */
    public ColorManager.MODE getThemeMode(){
        ColorManager.MODE mode = ColorManager.MODE.LIGHT;

        if(this.locationSettings != null && this.locationSettings.getDesign() != null){
            switch (this.locationSettings.getDesign().getColorMode()){
                case 0: mode = ColorManager.MODE.LIGHT;
                    break;
                case 1: mode = ColorManager.MODE.DARK;
                    break;
                case 2: mode = ColorManager.MODE.PURE;
                    break;
            }
        }

        // Inside the chayns app the mode is forced to DARK, whatever the location design says.
        if(SlitteApp.Companion.isChaynsApp()){
            mode = ColorManager.MODE.DARK;
        }

        return mode;
    }

    public Imprint getImprint(){
        return (this.locationSettings != null && this.locationSettings.getImprint() != null) ? this.locationSettings.getImprint() : null;
    }

    public Logging getLogging(){
        // Returns a new Logging instead of null, so callers can use the result directly.
        return (this.deviceSettings != null && this.deviceSettings.getLogging() != null) ? this.deviceSettings.getLogging() : new Logging();
    }

    /**
     * If the list is empty and push types are known, it fills the cached list with one default
     * PushSetting per type id. For example, types with ids 3 and 7 yield two settings with ids 3
     * and 7. This filling is not written to preferences.
     */
    public List<PushSetting> getPushSettings(){
        if( (this.pushSettings == null || this.pushSettings.size() == 0) && getPushTypes() != null){
            if(this.pushSettings == null){
                this.pushSettings = new ArrayList<PushSetting>();
            }
            for(int i = 0; i < getPushTypes().size(); i++){
                PushSetting pushSetting = new PushSetting();
                pushSetting.setId(getPushTypes().get(i).getId());
                this.pushSettings.add(pushSetting);
            }
        }
        return pushSettings;
    }

    /**
     * Searches by id in list order. If nothing matches, it returns a new setting with that id that
     * is not added to the list; the caller must pass it to savePushSetting to keep it.
     */
    public PushSetting getPushSetting(int pushTypeID){
        for (int i = 0; i < pushSettings.size(); i++){
            if(pushTypeID == pushSettings.get(i).getId()){
                 return pushSettings.get(i);
            }
        }

        PushSetting pushSetting = new PushSetting();
        pushSetting.setId(pushTypeID);

        return pushSetting;
    }

    /**
     * Clears and persists the saved flag before starting the service, so the flag reads false
     * until setPushSaved is called.
     */
    public void sendPushSettings(){
        this.pushSaved = false;
        Preferences.setPreference(SlitteApp.Companion.getAppContext(),
                "PREF_SETTINGS_PUSH_SAVED", this.pushSaved);
        Intent dataServiceIntent = new Intent(SlitteApp.Companion.getAppContext(),SlitteDataService.class);
        dataServiceIntent.putExtra("SLITTE_SETTING",
                1);
        // startService can throw, for example when a background start is not allowed. The
        // exception is only printed, and the saved flag stays false.
        try {
            SlitteApp.Companion.getAppContext().startService(dataServiceIntent);
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Replaces the first entry with the same id, or appends the setting if none matches, then
     * persists the whole list. A null argument changes nothing.
     */
    public void savePushSetting(PushSetting pushSetting){
        if(pushSetting != null){
            boolean found = false;
            for (int i = 0; i < pushSettings.size(); i++){
                if(pushSetting.getId() == pushSettings.get(i).getId()){
                    found = true;
                    pushSettings.set(i, pushSetting);
                    break;
                }
            }

            if(!found){
                pushSettings.add(pushSetting);
            }

            Preferences.setPreference(SlitteApp.Companion.getAppContext(),"PREF_SETTINGS_PUSH", gson.toJson(pushSettings));
        }
    }

    /**
     * Persists the flag so the constructor restores it on the next start.
     */
    public void setPushSaved(boolean pushSaved) {
        this.pushSaved = pushSaved;

        Preferences.setPreference(SlitteApp.Companion.getAppContext(), "PREF_SETTINGS_PUSH_SAVED", this.pushSaved);
    }

    public boolean isPushSaved() {
        return pushSaved;
    }

    public List<PushType> getPushTypes(){
        return (locationSettings != null) ? locationSettings.getPushTypes() : null;
    }

    public List<PushCategory> getPushCategories(){
        return (locationSettings != null) ? locationSettings.getPushCategories() : null;
    }

    /**
     * Compares keys case-insensitively and returns the first match. Returns null when there are no
     * categories or no key matches.
     */
    public PushCategory getPushCategory(String categoryKey){

        if(getPushCategories() != null){
            for (PushCategory pushCategory : getPushCategories()) {
                if(pushCategory.getKey().equalsIgnoreCase(categoryKey)){
                    return pushCategory;
                }
            }
        }

        return null;
    }

    /**
     * Finds the category with the same case-insensitive lookup as getPushCategory, then copies it
     * into the Json model types used for push data.
     */
    public JsonPushCategory getJsonPushCategory(String categoryKey){
        PushCategory pushCategory = null;
        if(getPushCategories() != null){
            for (PushCategory tempCategory : getPushCategories()) {
                if(tempCategory.getKey().equalsIgnoreCase(categoryKey)){
                    pushCategory = tempCategory;
                    break;
                }
            }
        }
        if(pushCategory != null){
            List<JsonPushCategoryButton> jsonPushCategoryButtons = new ArrayList<>();
            for (PushCategoryButton pushCategoryButton : pushCategory.getButtons()) {
                JsonPushCategoryIcon icon = null;
                // A button without an icon gets a null icon rather than an empty one.
                if(pushCategoryButton.getIcon() != null) {
                    icon = new JsonPushCategoryIcon(pushCategoryButton.getIcon().getValue(), pushCategoryButton.getIcon().getColor());
                }
                JsonPushCategoryButton button = new JsonPushCategoryButton(pushCategoryButton.getId(), pushCategoryButton.getTitle(), pushCategoryButton.isActiveMode(), icon);
                jsonPushCategoryButtons.add(button);
            }
            return new JsonPushCategory(pushCategory.getKey(), pushCategory.getTextInput(), jsonPushCategoryButtons);
        }
        else{
            return null;
        }
    }

    public long getBeaconTimestamp() {
        return locationSettings != null? locationSettings.getBeaconTimestamp() : 0;
    }

    public String getLoginDialogUrl() {
        return locationSettings != null? locationSettings.getLoginDialogUrl() : null;
    }

    public List<String> getGaIds(){
        return locationSettings != null? locationSettings.getGaIds() : null;
    }

    /**
     *
     * returns whether or not ads are enabled.
     * Rules:
     *      returns true if enabled in location settings
     *      returns false if not.
     */
    public boolean isEnabledAds(){
        if(locationSettings != null) {
            return locationSettings.isEnableAds();
        }else{
            return false;
        }
    }

    /**
     * A locally stored font selection takes precedence over the location design font. When neither
     * is set, it returns 1.
     */
    public int getFont(){
        if(Preferences.exists(SlitteApp.Companion.getAppContext(), "PREF_INTERNAL_FONT_SELECTION")){
            return Preferences.getPreference(SlitteApp.Companion.getAppContext(), "PREF_INTERNAL_FONT_SELECTION",1);
        } else if(locationSettings != null && locationSettings.getDesign() != null && locationSettings.getDesign().getFont() != null){
            return locationSettings.getDesign().getFont().getId();
        } else {
            return 1;
        }
    }

    public String getLocationLanguage(){
        return (locationSettings != null) ? locationSettings.getLanguage():null;
    }

    public boolean isForceLogin(){
        return locationSettings != null && locationSettings.isForceLogin();
    }

    /**
     * Always returns false, whatever the loaded settings say.
     */
    public boolean isChaynsIDEnabled(){
        return false;
    }
}
