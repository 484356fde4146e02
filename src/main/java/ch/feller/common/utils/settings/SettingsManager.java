/*
 * Keeps the app's user settings in the default SharedPreferences through one lazily created
 * instance, whose static prefs handle is shared by instance and static methods. The first
 * getInstance(Context) call builds the instance and runs checkSettings, which rewrites values
 * stored as strings by older app versions as booleans and ints. Typed getters supply a default for
 * each missing key, and the current site is stored as both title and id. Passwords keyed by
 * service and SSID are AES-encrypted and hex-encoded. Symbol definitions from the Symbols asset
 * are loaded once and searched by symbol name.
 */
package ch.feller.common.utils.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import ch.feller.common.ApplicationDataService;
import ch.feller.common.CommonApplication;
import ch.feller.common.data.Site;
import ch.feller.common.utils.data.JsonUtils;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class SettingsManager {
    // SettingKeys
    public static final String SETTINGS_DEMO_SITE_SHOWN                 = "DemoSiteShown";
    public static final String SETTINGS_GESTURE_CONTROL_ACTIVE          = "GestureControlActive";
    public static final String SETTINGS_NUMBER_OF_BUTTONS_FOR_SWITCHABLE_LIGHTS = "NumberOfButtonsForSwitchableLights";
    public static final String SETTINGS_NUMBER_OF_BUTTONS_FOR_DIMMABLE_LIGHTS   = "NumberOfButtonsForForDimmableLights";
    public static final String SETTINGS_NUMBER_OF_BUTTONS_FOR_BLINDS            = "NumberOfButtonsForBlinds";
    public static final String SETTINGS_LARGE_CELL_FOR_BLINDS           = "LargeCellForBlinds";
    public static final String SETTINGS_LAST_VERSION_CODE               = "LastVersionCode";
    public static final String SETTINGS_LICENCE_AGREEMENT               = "licence_agreement";
    public static final String SETTINGS_SHOW_PASSWORDS                  = "showPasswords";

    public static final String CURRENT_SITE_SETTINGS_KEY                = "CurrentSiteSettingsKey";
    public static final String CURRENT_SITE_ID_SETTINGS_KEY             = "CurrentSiteIdSettingsKey";

    public static final String DEVELOPER_MODE                           = "developerMode";
    public static final String FIRMWARE_UPGRADE_FLAG                    = "firmwareUpgradeFlag";
    public static final String SSID_PASSWORD_KEY                        = "SsidPassword";
    public static final String DISCOVERY_DISABLED                       = "DiscoveryDisabled";
    public static final String KNX_DISCOVERY_ADDRESS                    = "KnxDiscoveryAddress";
    public static final String MDNS_ADDRESS                             = "MdnsAddress";
    public static final String CONFIGURATION_PASSWORD                   = "configurationPassword";

    public static final String TEMPORARY_FIRMWARE_MODULES               = "TemporaryFirmwareModules";
    public static final String TEMPORARY_FIRMWARE_VERSION               = "TemporaryFirmwareVersion";
    public static final String TEMPORARY_FIRMWARE_VALIDITY              = "TemporaryFirmwareValidity";

    /**
     * Set only by the first getInstance(Context) call and never cleared, so a context passed to
     * later calls is ignored.
     */
    private static SettingsManager instance;
    private Context context;
    /**
     * Static and assigned only while still null, so every instance and the static password methods
     * share the first store opened; the static methods therefore need a SettingsManager to have
     * been constructed first.
     */
    protected static SharedPreferences prefs;
    /**
     * Filled lazily by getArrayWithAllSymbols and kept for the life of the instance; null means
     * not loaded yet.
     */
    private List<JsonObject> arrayWithAllSymbols = null;

    /**
     * Get the SettingsManager
     *
     * @param context Current context may be null if already inizialized
     * @return the SettingsManager to use for Settings Management
     */
    public static SettingsManager getInstance(Context context) {
        // checkSettings runs after construction because it reads the static prefs that the
        // constructor opens.
        if(instance == null) {
            instance = new SettingsManager(context);
            //do option checks
            instance.checkSettings();
        }
        return instance;
    }

    /**
     * Get the SettingsManager
     *
     * Needs to be used after first initilization with context.
     *
     * @return the SettingsManager to use for Settings Management
     */
    public static SettingsManager getInstance() {
        // Returns null until getInstance(Context) has run.
        return instance;
    }

    private void checkSettings() {
        // getLastVersionCode yields 0 when nothing is stored, so a fresh install also takes the
        // migration branch. checkSettings never updates the stored code, so the branch runs again
        // at each process start until setLastVersionCode stores a higher value.
        int version = getLastVersionCode();
        // For example, a Zeptrion build with stored code 119 migrates and one at 120 does not,
        // while other builds migrate up to 123.
        if((CommonApplication.isZeptrion() && version <= 119) || (!CommonApplication.isZeptrion() && version <= 123)) {
            //convert boolean string values to boolean
            String[] keys = {
                    SETTINGS_GESTURE_CONTROL_ACTIVE,
                    SETTINGS_LARGE_CELL_FOR_BLINDS,
                    SETTINGS_SHOW_PASSWORDS,
                    SETTINGS_DEMO_SITE_SHOWN,
                    DISCOVERY_DISABLED
            };
            for (String key: keys) {
                if(prefs.contains(key)) {
                    //boolean values have been saved as String in older values of the App
                    try {
                        // getString throws ClassCastException when the value is already a boolean,
                        // which is how converted keys are skipped; strings other than "true" or
                        // "false" stay as they are.
                        if (prefs.getString(key, "").equals("false")) {
                            // The string entry is removed before the boolean is written under the
                            // same key, so the key never holds both types.
                            prefs.edit().remove(key).apply();
                            prefs.edit().putBoolean(key, false).apply();
                        } else if (prefs.getString(key, "").equals("true")) {
                            prefs.edit().remove(key).apply();
                            prefs.edit().putBoolean(key, true).apply();
                        }
                    } catch (ClassCastException e) {
                        //entry wasn't a string ignore
                    }
                }
            }
            //convert keyOperationValues
            String[] numberKeys = {
                    SETTINGS_NUMBER_OF_BUTTONS_FOR_SWITCHABLE_LIGHTS,
                    SETTINGS_NUMBER_OF_BUTTONS_FOR_DIMMABLE_LIGHTS,
                    SETTINGS_NUMBER_OF_BUTTONS_FOR_BLINDS
            };
            for (String key: numberKeys) {
                if(prefs.contains(key)) {
                    //number values have been saved as String in older values of the App
                    try {
                        // A stored "4" becomes the int 4; an entry already stored as an int makes
                        // getString throw ClassCastException and is kept unchanged.
                        int def = Integer.valueOf(prefs.getString(key, "0"));
                        prefs.edit().remove(key).apply();
                        prefs.edit().putInt(key,def).apply();
                    } catch (ClassCastException e) {
                        //entry wasn't a string ignore
                    }
                }
            }
        }
    }

    protected SettingsManager(Context context) {
        this.context = context;
        // Only the first construction opens the store; any later instance reuses it.
        if(prefs == null) {
            prefs = PreferenceManager.getDefaultSharedPreferences(context);
        }
    }

    public void setLastVersionCode(int version) {
        SettingsManager.prefs.edit().putInt(SETTINGS_LAST_VERSION_CODE, version).apply();
    }

    public int getLastVersionCode() {
        return SettingsManager.prefs.getInt(SETTINGS_LAST_VERSION_CODE, 0);
    }

    /**
     * Missing keys default to true here, as they do for gesture control and disabled discovery.
     */
    public boolean isDemoSiteShown() {
        return SettingsManager.prefs.getBoolean(SETTINGS_DEMO_SITE_SHOWN, true);
    }

    public void setDeveloperMode(boolean devMode) {
        SettingsManager.prefs.edit().putBoolean(SettingsManager.DEVELOPER_MODE, devMode).apply();
    }

    public void acceptLicenceAgreement() {
        SettingsManager.prefs.edit().putBoolean(SETTINGS_LICENCE_AGREEMENT,true).apply();
    }

    public boolean isLicenceAgreementAccepted() {
        return SettingsManager.prefs.getBoolean(SETTINGS_LICENCE_AGREEMENT,false);
    }

    public boolean getGestureControlUsed() {
        return SettingsManager.prefs.getBoolean(SETTINGS_GESTURE_CONTROL_ACTIVE, true);
    }

    /**
     * Consulted only by getKeyOperationMode, for module types 5 and 6 in non-Zeptrion builds.
     */
    private boolean getFourKeyOperationUsed() {
        return SettingsManager.prefs.getBoolean(SETTINGS_LARGE_CELL_FOR_BLINDS, false);
    }

    public boolean getShowPasswords() {
        return SettingsManager.prefs.getBoolean(SETTINGS_SHOW_PASSWORDS,false);
    }

    public boolean isDiscoveryDisabled() {
        return SettingsManager.prefs.getBoolean(DISCOVERY_DISABLED, true);
    }

    public String getKnxDiscoveryAddress() {
        // The address the KNX search request goes to: the KNXnet/IP multicast group unless set.
        return SettingsManager.prefs.getString(KNX_DISCOVERY_ADDRESS, "224.0.23.12");
    }

    public String getMdnsAddress() {
        // The own IPv4 address mDNS binds to; empty means the first network interface's address.
        return SettingsManager.prefs.getString(MDNS_ADDRESS, "");
    }

    public int getFirmwareUpgradeFlag() {
        return SettingsManager.prefs.getInt(FIRMWARE_UPGRADE_FLAG, 0);
    }

    /**
     * Null when nothing is stored; this value is read as stored, without the decryption used for
     * service passwords.
     */
    public String getConfigurationPassword() {
        return SettingsManager.prefs.getString(CONFIGURATION_PASSWORD, null);
    }

    // moduleType is the numeric module type code of the device
    public int getKeyOperationMode(int moduleType) {
        // Zeptrion builds read per-type button counts from settings with a default of 2, while
        // other builds derive them; unlisted types get 1. For example, outside Zeptrion, type 5
        // with the large-cell setting on returns 4 and with it off returns 2, and type 10 returns
        // 2.
        if (CommonApplication.isZeptrion()) {
            switch (moduleType) {
                case 1:
                    return SettingsManager.prefs.getInt(SETTINGS_NUMBER_OF_BUTTONS_FOR_SWITCHABLE_LIGHTS, 2);
                case 3:
                    return SettingsManager.prefs.getInt(SETTINGS_NUMBER_OF_BUTTONS_FOR_DIMMABLE_LIGHTS, 2);
                case 5:
                case 6:
                    return SettingsManager.prefs.getInt(SETTINGS_NUMBER_OF_BUTTONS_FOR_BLINDS, 2);
                default:
                    return 1;
            }
        } else {
            switch (moduleType) {
                case 5:
                case 6:
                    return getFourKeyOperationUsed()?4:2;
                case 10:
                    return 2;
                default:
                    return 1;
            }
        }
    }

    /**
     * Title and id are written as two separate edits. A null site removes both, after which
     * getCurrentSite returns null.
     */
    public void setCurrentSite(Site site, Context context) {
        if (site != null) {
            PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext()).edit().putString(CURRENT_SITE_SETTINGS_KEY, site.getTitle()).apply();
            PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext()).edit().putLong(CURRENT_SITE_ID_SETTINGS_KEY, site.getId()).apply();
        } else {
            PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext()).edit().remove(CURRENT_SITE_SETTINGS_KEY).apply();
            PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext()).edit().remove(CURRENT_SITE_ID_SETTINGS_KEY).apply();
        }
    }

    public Site getCurrentSite(Context context) {
        // An id of 0 means none is stored, which makes the lookup below fall back to the title.
        long id = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext()).getLong(CURRENT_SITE_ID_SETTINGS_KEY, 0);
        String title = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext()).getString(CURRENT_SITE_SETTINGS_KEY, null);
        Site site = null;
        if (id > 0) {
            site = ApplicationDataService.getInstance().getSiteById(id);
        }
        // This fallback runs when the id is missing or no longer resolves, and the first site with
        // an equal title wins. For example, with no id and title "Home", the first site titled
        // "Home" in getAllSites order is returned; with no match the result is null.
        if (site == null && title != null) {
            //search by name
            for (Site temp: ApplicationDataService.getInstance().getAllSites()) {
                if (temp.getTitle().equals(title)) {
                    site = temp;
                    break;
                }
            }
        }
        return site;
    }

    /**
     * These key-based helpers use the application context kept at construction and the default
     * preferences, the same store prefs holds. A missing key gives null from getStringForKey and 0
     * from getLongForKey.
     */
    public String getStringForKey(String key) {
        return PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext()).getString(key, null);
    }
    
    public void setStringForKey(String value, String key) {
        PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext()).edit().putString(key,value).apply();
    }

    public long getLongForKey(String key) {
        return PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext()).getLong(key, 0);
    }

    public void setLongForKey(long value, String key) {
        PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext()).edit().putLong(key,value).apply();
    }

    public void removeForKey(String key) {
        PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext()).edit().remove(key).apply();
    }

    /**
     * Removes every key, each with its own edit, including stored passwords, the licence flag and
     * the last version code. Because the version code is gone, getLastVersionCode then returns 0.
     */
    public void resetSettings() {
        Set<String> keys = prefs.getAll().keySet();
        for (String key: keys) {
            prefs.edit().remove(key).apply();
        }
    }

    /**
     * Returns null when either argument is null, when nothing is stored under the tag, or when
     * decryption fails; a failure also deletes the stored entry.
     */
    public static String getPasswordForService(String service, String ssid) {
        if (service == null || ssid == null) {
            return null;
        }
        String password = null;
        // For example, service "wlan" and ssid "Home" give the tag "wlan:::Home"; setPassword
        // builds the same tag, so the two must stay in step.
        String tag = service + ":::" + ssid;
        String encryptedPassword = prefs.getString(tag, null);
        if (encryptedPassword != null) {
            try {
                password = decrypt(encryptedPassword);
            } catch (Exception e) {
                Log.e(CommonApplication.LOG_TAG, "Exception while decrypting a stored password: " + e.toString());
                prefs.edit().remove(tag).apply();
            }
        }
        return password;
    }

    /**
     * A null password deletes the entry. Encryption errors are only logged, leaving any previous
     * value in place.
     */
    public static void setPassword(String password, String service, String ssid) {
        if (service == null || ssid == null) {
            return;
        }
        String tag = service + ":::" + ssid;
        try {
            if (password == null) {
                prefs.edit().remove(tag).apply();
            } else {
                password = encrypt(password);
                prefs.edit().putString(tag,password).apply();
            }
        } catch (Exception e) {
            Log.e(CommonApplication.LOG_TAG, "Exception while encrypting a password for storage: " + e.toString());
        }
    }

    /***********************************************************************************************
     * Encryption of passwords
     ***********************************************************************************************/
    // placeholder: the real 16-byte AES key goes here
    static final byte [] rawKey = new byte [] {0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,
            0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00};

    /**
     * Encodes the text with the platform default charset, encrypts it with rawKey and returns
     * uppercase hex, the form decrypt accepts back.
     */
    public static String encrypt(String plain) throws Exception {
        byte[] key = rawKey;
        byte[] encrypted = encrypt(key, plain.getBytes());
        return toHex(encrypted);
    }

    /**
     * Reverses encrypt: hex to bytes, AES decryption with rawKey, then decoding with the default
     * charset. Malformed hex or ciphertext throws, which getPasswordForService handles by dropping
     * the entry.
     */
    public static String decrypt(String encrypted) throws Exception {
        byte[] enc = toByte(encrypted);
        byte[] result = decrypt(rawKey, enc);
        return new String(result);
    }

    private static byte[] encrypt(byte[] raw, byte[] clear) throws Exception {
        SecretKeySpec skeySpec = new SecretKeySpec(raw, "AES");
        // Plain "AES" lets the provider pick the mode and padding, so the decrypt side must
        // request the same transformation for both to match.
        Cipher cipher = Cipher.getInstance("AES");
        cipher.init(Cipher.ENCRYPT_MODE, skeySpec);
        byte[] encrypted = cipher.doFinal(clear);
        return encrypted;
    }

    private static byte[] decrypt(byte[] raw, byte[] encrypted) throws Exception {
        SecretKeySpec skeySpec = new SecretKeySpec(raw, "AES");
        Cipher cipher = Cipher.getInstance("AES");
        cipher.init(Cipher.DECRYPT_MODE, skeySpec);
        byte[] decrypted = cipher.doFinal(encrypted);
        return decrypted;
    }

    public static byte[] toByte(String hexString) {
        // An odd length drops the last character. For example, "0AFF" gives {0x0A, (byte)0xFF},
        // because Integer.valueOf("FF", 16) is 255 and byteValue wraps it to -1.
        int len = hexString.length()/2;
        byte[] result = new byte[len];
        for (int i = 0; i < len; i++)
            result[i] = Integer.valueOf(hexString.substring(2*i, 2*i+2), 16).byteValue();
        return result;
    }

    public static String toHex(byte[] buf) {
        // A null buffer yields an empty string rather than an exception.
        if (buf == null)
            return "";
        StringBuffer result = new StringBuffer(2*buf.length);
        for (int i = 0; i < buf.length; i++) {
            appendHex(result, buf[i]);
        }
        return result.toString();
    }

    private final static String HEX = "0123456789ABCDEF";
    private static void appendHex(StringBuffer sb, byte b) {
        // The 0x0f masks are needed because b>>4 sign-extends negative bytes. For b = -1 (0xFF)
        // the shift gives -1, which masks to 15, so both digits are 'F'.
        sb.append(HEX.charAt((b>>4)&0x0f)).append(HEX.charAt(b&0x0f));
    }

    /**
     * Get an Array with all available Symbols of Assets
     *
     * @return list of all symbol objects from the "items" of every symbol group
     */
    public List<JsonObject> getArrayWithAllSymbols() {
        // Flattens the Symbols asset, a JSON array of groups that each hold an "items" array, into
        // one list in file order. The result is cached, so later calls skip loading the asset.
        if(arrayWithAllSymbols == null) {
            arrayWithAllSymbols = new ArrayList<JsonObject>();
            JsonArray symbolsArray = (JsonArray) JsonUtils.loadJsonFromAssets("Symbols");
            for (JsonElement group: symbolsArray) {
                JsonArray groupArray = group.getAsJsonObject().getAsJsonArray("items");
                for (JsonElement item: groupArray) {
                    JsonObject symbol = item.getAsJsonObject();
                    arrayWithAllSymbols.add(symbol);
                }
            }
        }
        return arrayWithAllSymbols;
    }

    /**
     * Linear search in asset order: the first object whose "symbol" string equals the argument
     * supplies its "title", and with no match the result is null.
     */
    public String titleForSymbol(String symbolToSearch) {
        String title = null;
        for (JsonObject symbol: getArrayWithAllSymbols()) {
            if(symbol.get("symbol").getAsString().equals(symbolToSearch)) {
                title = symbol.get("title").getAsString();
                break;
            }
        }
        return title;
    }
}
