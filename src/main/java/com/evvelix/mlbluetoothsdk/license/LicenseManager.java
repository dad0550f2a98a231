package com.evvelix.mlbluetoothsdk.license;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.evvelix.mlbluetoothsdk.MLProduct;
import com.evvelix.mlbluetoothsdk.enums.CommandType;
import com.evvelix.mlbluetoothsdk.enums.MLRegion;
import com.evvelix.mlbluetoothsdk.enums.SettingType;
import com.evvelix.mlbluetoothsdk.errors.MLInvalidLicenseException;
import com.evvelix.mlbluetoothsdk.security.IMLProductDelegate;
import com.evvelix.mlbluetoothsdk.utility.EpochDateDeserializer;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * This class contains information for the commands and settings that are currently available. The
 * app specifies which commands and settings are available to the SDK by passing a lock access
 * certificate, which identifies valid commands and valid settings.
 */
public class LicenseManager {

    /**
     * Created eagerly when the class loads, so getInstance never returns null and needs no
     * locking.
     */
    private static volatile LicenseManager instance = new LicenseManager();
    /**
     * Becomes true only after every token in useLicense has been parsed; nothing in this class
     * sets it back to false.
     */
    public boolean isValid = false;

    private LicenseModel license;
    private ApiAuthModel webApiLicense;
    private Map<MLRegion, ApiAuthModel> apiAuthModels;


    /**
     * The field is still null while the static initializer runs, so only that first construction
     * passes; any later one throws.
     */
    private LicenseManager() {

        if (instance != null) {
            throw new RuntimeException("Use getInstance() method to get the single instance of this class.");
        }
    }

    public static LicenseManager getInstance() {

        return instance;
    }

    /**
     * This method is used to check if the app can retrieve the location of the phone.
     */
    public static boolean canRetrieveLocation() {
        // Location is allowed unless the license lists the DisableGPS command. The license is null
        // until useLicense succeeds, so calling this earlier throws.
        return !getInstance().license.getCommands().contains(CommandType.DisableGPS.getValue());
    }

    public static Map<MLRegion, ApiAuthModel> getApiAuthModels() {
        return getInstance().apiAuthModels;
    }

    public static ApiAuthModel getWebApiLicense() {
        return getInstance().webApiLicense;
    }

    /**
     * This method is used to check if a specific command is valid for the lock access certificate
     * that's currently being used by the SDK.
     */
    public static boolean isCommandAllowed(CommandType command) {
        return getInstance().license.getCommands().contains(command.getValue());
    }


    /**
     * This method is used to verify the expiration of a lock access certificate.
     *
     * @return If lock access certificate is expired.
     */
    public static boolean isLicenseExpired() {
        Date currentDate = new Date();
        // Compared against the device clock at call time, so a license can expire while the app is
        // running.
        return getInstance().license.getExpireDate().before(currentDate);
    }

    /**
     * This method is used to check if the product's region is covered by the license.
     *
     * @param product The product being sought after.
     * @return If you are permitted to use the selected lock.
     */
    public static Boolean isPermittedInSelectedRegion(MLProduct product) {
        // The keys come only from the region tokens (index 2 onward) of the last useLicense call;
        // a region without a token is not permitted.
        return getInstance().apiAuthModels.keySet().contains(product.region);
    }

    /**
     * This method is used to check if a specific changeable setting is valid for the lock access
     * certificate that the SDK is currently using.
     */
    public static boolean isSettingAllowed(SettingType setting) {
        return getInstance().license.getSettings().contains(setting.getValue());
    }


    /**
     * This method sets the license to be used by the SDK.
     */
    public void useLicense(String base64License) throws MLInvalidLicenseException {
        String decodedBase64License;
        String webAuthApiAuthModels;

        try {
            // Tokens are separated by '|': 0 is the license, 1 is the web API auth model, and 2
            // onward hold one API auth model per region. With fewer than two tokens the read of
            // tokens[1] throws and ends up as MLInvalidLicenseException.
            String[] tokens = base64License.split("\\|");

            decodedBase64License = IMLProductDelegate.decode(tokens[0]);
            webAuthApiAuthModels = IMLProductDelegate.decode(tokens[1]);

            GsonBuilder gsonBuilder = new GsonBuilder();
            // Every Date field in the license JSON goes through EpochDateDeserializer.
            gsonBuilder.registerTypeAdapter(Date.class, new EpochDateDeserializer());
            Gson gson = gsonBuilder.create();

            this.license = gson.fromJson(decodedBase64License, LicenseModel.class);

            // A fresh map on each call keeps token order; a later token with the same region
            // replaces the earlier one.
            this.apiAuthModels = new LinkedHashMap<>();

            for (int i = 2; i < tokens.length; i++) {
                var decodedAuthLicense = IMLProductDelegate.decode(tokens[i]);

                var auth = gson.fromJson(decodedAuthLicense, ApiAuthModel.class);

                // A token with no R is treated as North America.
                if (auth.R == null) {
                    auth.R = MLRegion.NorthAmerica.getValue();
                }

                var regionEnum = MLRegion.fromString(auth.R);

                // A single unrecognised region name rejects the whole license.
                if (regionEnum == null) {
                    throw new MLInvalidLicenseException();
                }

                this.apiAuthModels.put(regionEnum, auth);
            }

            this.webApiLicense = gson.fromJson(webAuthApiAuthModels, ApiAuthModel.class);
            isValid = true;
            new StringBuilder("License Valid - Expires ").append(this.license.getExpireDate().toString()).toString();
        } catch (Exception exception) {
            throw new MLInvalidLicenseException();
        }
    }
}
