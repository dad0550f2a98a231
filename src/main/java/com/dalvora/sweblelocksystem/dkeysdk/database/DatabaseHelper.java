/*
 * Stores BLE lock detectors, their friendly names and houses in a local SQLite database at schema
 * version 16, and maps SweDevice objects to rows and back. A fresh install gets the full schema
 * from onCreate. An existing database runs every numbered onUpgrade step above its old version.
 * getAllDetectors reads detector columns by position, so the column order from
 * createDetectorTables must match the order the upgrade steps produce. Secret keys and gateway
 * codes are encrypted through CipherManager under keyAlias on API 23 and up, with each IV stored
 * beside its ciphertext; whether that IV is present decides whether a read decrypts. keyGuiOrder
 * holds each detector's list position, is shifted by insertDetector, deleteDetector and
 * moveDetector, and travels on SweDevice through its rssi accessors.
 */
package com.dalvora.sweblelocksystem.dkeysdk.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Build;

import com.dalvora.sweblelocksystem.dkeysdk.model.ActivationFlags;
import com.dalvora.sweblelocksystem.dkeysdk.model.SweDevice;
import com.dalvora.sweblelocksystem.dkeysdk.model.DetectorSide;
import com.dalvora.sweblelocksystem.dkeysdk.model.Direction;
import com.dalvora.sweblelocksystem.dkeysdk.model.DoorType;
import com.dalvora.sweblelocksystem.dkeysdk.model.HouseInfo;
import com.dalvora.sweblelocksystem.dkeysdk.model.DoorKey;
import com.dalvora.sweblelocksystem.dkeysdk.model.KeyFeatures;
import com.dalvora.sweblelocksystem.dkeysdk.model.LockKey;
import com.dalvora.sweblelocksystem.dkeysdk.event.GenericEvent;

import java.util.ArrayList;
import java.util.List;

/**
 * The file name and version number passed to the SQLiteOpenHelper constructor decide whether the
 * framework calls onCreate or onUpgrade when a database handle is first requested.
 */
public class DatabaseHelper extends SQLiteOpenHelper {

  private static final String LOG_TAG = "DatabaseHelper";
  /**
   * Set by each constructor call, so it refers to the most recently built helper; getInstance
   * returns null until one has been constructed.
   */
  private static DatabaseHelper instance;

  /**
   * Passed to CipherManager.getInstance on every encrypt and decrypt call, so rows encrypted under
   * one alias can only be decrypted by a helper built with the same alias.
   */
  private String keyAlias;

  public DatabaseHelper(Context context, String keyAlias) {
    // Version 16 is the newVersion that onUpgrade receives; raising it needs a matching case in
    // the upgrade switch and a matching column in createDetectorTables.
    super(context, "bleLockSystemDataBasev2", null, 16);
    instance = this;
    this.keyAlias = keyAlias;
  }

  /**
   * Called both from fresh creation and from upgrade step 11, so both paths end with the same
   * house table. AUTOINCREMENT ids start at 1, which is why a houseId of -1 can mean "no house".
   */
  private void createHouseTable(SQLiteDatabase sqLiteDatabase) {
    Logger2.logDebug(LOG_TAG, "Creating HOUSE TABLE");
    sqLiteDatabase.execSQL(
        "CREATE TABLE tableHouse(houseId INTEGER PRIMARY KEY AUTOINCREMENT, houseName TEXT)");
  }

  private void createDetectorTables(SQLiteDatabase db) {
    // Columns must stay in this exact order: getAllDetectors reads them by index 0 to 43, and an
    // upgraded database reaches the same order by appending columns in steps 6 to 16 onto the v5
    // table. New columns belong at the end here and in a new upgrade step.
    db.execSQL("CREATE TABLE tableDetectors("
        + "deviceId INTEGER PRIMARY KEY,"
        + "localDeviceId INTEGER,"
        + "secretKey TEXT,"
        + "bleAddress TEXT,"
        + "deviceName TEXT,"
        + "inOutSettings INTEGER,"
        + "inOutStatus INTEGER,"
        + "keyRssiReferenceMode TEXT,"
        + "keyMinDrssi INTEGER,"
        + "keyMinRssi INTEGER,"
        + "keyMedDrssi INTEGER,"
        + "keyMedRssi INTEGER,"
        + "keyIsCalibrated INTEGER,"
        + "keyDetectorSide INTEGER,"
        + "enableBackgroundMode INTEGER,"
        + "numAdminKeysNotSynced INTEGER,"
        + "numMobKeysNotSynced INTEGER,"
        + "keyDoorType INTEGER,"
        + "localName TEXT,"
        + "battInfo TEXT,"
        + "autoLockAfterUnlock INTEGER,"
        + "protocolVersion INTEGER,"
        + "unlockTimeout INTEGER, "
        + "isBasicMode INTEGER,"
        + "isHandsfree INTEGER,"
        + "isDisabled INTEGER,"
        + "isCodeRequired INTEGER,"
        + "isOneTime INTEGER,"
        + "isLockHashReq INTEGER,"
        + "isDxScheduled INTEGER,"
        + "isAutoLock INTEGER,"
        + "isAwayModeAllowed INTEGER,"
        + "keyFeatureByte INTEGER, "
        + "keyStatus INTEGER, "
        + "houseId INTEGER DEFAULT -1, "
        + "keySecretKeyIv TEXT DEFAULT NULL,"
        + "keyDoorLatitude DOUBLE DEFAULT -1, "
        + "keyDoorLongitude DOUBLE DEFAULT -1, "
        + "keyGeofencingEnabled INTEGER, "
        + "keyGuiOrder INTEGER DEFAULT NULL,"
        + "keyGeofencingEnteredNotificationEnabled INTEGER, "
        + "keyGeofencingExiteddNotificationEnabled INTEGER, "
        + "keyAdminKeyGatewayCode INTEGER, "
        + "keyAdminKeyGatewayCodeIv INTEGER"
        + ")");

    // Create house table
    createHouseTable(db);

    // Column positions are 0 incrKeyId, 1 deviceId, 2 detectorId and 3 friendlyName, and
    // setFriendlyName and deleteFriendlyNames read them by index.
    db.execSQL("CREATE TABLE tableFriendlyName(incrKeyId INTEGER PRIMARY KEY AUTOINCREMENT,"
        + "deviceId INTEGER,detectorId INTEGER,friendlyName VARCHAR(45) NOT NULL);");
  }

  /**
   * Used only by upgrade step 5. It rebuilds the 23-column detector table (indexes 0 to 22) that
   * the later ALTER steps extend. It does not create the house table; step 11 does that.
   */
  private void createSchemaV5(SQLiteDatabase db) {

    db.execSQL("CREATE TABLE tableDetectors("
        + "deviceId INTEGER PRIMARY KEY,"
        + "localDeviceId INTEGER,"
        + "secretKey TEXT,"
        + "bleAddress TEXT,"
        + "deviceName TEXT,"
        + "inOutSettings INTEGER,"
        + "inOutStatus INTEGER,"
        + "keyRssiReferenceMode TEXT,"
        + "keyMinDrssi INTEGER,"
        + "keyMinRssi INTEGER,"
        + "keyMedDrssi INTEGER,"
        + "keyMedRssi INTEGER,"
        + "keyIsCalibrated INTEGER,"
        + "keyDetectorSide INTEGER,"
        + "enableBackgroundMode INTEGER,"
        + "numAdminKeysNotSynced INTEGER,"
        + "numMobKeysNotSynced INTEGER,"
        + "keyDoorType INTEGER,"
        + "localName TEXT,"
        + "battInfo TEXT,"
        + "autoLockAfterUnlock INTEGER,"
        + "protocolVersion INTEGER,"
        + "unlockTimeout INTEGER"
        + ")");

    // Friendly names
    db.execSQL("CREATE TABLE tableFriendlyName(incrKeyId INTEGER PRIMARY KEY AUTOINCREMENT,"
        + "deviceId INTEGER,detectorId INTEGER,friendlyName VARCHAR(45) NOT NULL);");
  }

  public static DatabaseHelper getInstance() {
    return instance;
  }

  /**
   * Writes the detector's rssi field into keyGuiOrder, the same field getAllDetectors fills from
   * that column. Returns the number of rows matched by deviceId, so 0 means no stored row has that
   * id.
   */
  public int updateGuiOrder(SweDevice detector) {
    SQLiteDatabase db = this.getWritableDatabase();

    ContentValues values = new ContentValues();
    values.put("keyGuiOrder", detector.getRssi());

    // updating row
    int rowsAffected = db.update("tableDetectors", values,
        "deviceId = ?",
        new String[]{String.valueOf(detector.getDeviceId())});

    db.close();
    return rowsAffected;
  }

  @Override
  public void onCreate(SQLiteDatabase db) {
    // A new install gets the final version-16 schema directly, and no upgrade step runs.
    createDetectorTables(db);
  }

  @Override
  public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    Logger2.logDebug(LOG_TAG, "onUpgrade from " + oldVersion + " to " + newVersion);
    // Applies each step above oldVersion in ascending order. For example, oldVersion 12 and
    // newVersion 16 run cases 13, 14, 15 and 16, in that order, against the same database.
    for (int v = oldVersion + 1; v <= newVersion; v++) {
      switch (v) {
        case 2:
          Logger2.logDebug(LOG_TAG, "ALTER TABLE tableDetectors ADD COLUMN battInfo INTEGER");
          db.execSQL("ALTER TABLE tableDetectors ADD COLUMN battInfo INTEGER");
          break;
        case 3:
          Logger2.logDebug(LOG_TAG, "ALTER TABLE tableDetectors ADD COLUMN autoLockAfterUnlock INTEGER");
          Logger2.logDebug(LOG_TAG, "ALTER TABLE tableDetectors ADD COLUMN protocolVersion INTEGER");
          db.execSQL("ALTER TABLE tableDetectors ADD COLUMN autoLockAfterUnlock INTEGER");
          db.execSQL("ALTER TABLE tableDetectors ADD COLUMN protocolVersion INTEGER");
          break;
        case 4:
          Logger2.logDebug(LOG_TAG, "ALTER TABLE tableDetectors ADD COLUMN unlockTimeout INTEGER");
          db.execSQL("ALTER TABLE tableDetectors ADD COLUMN unlockTimeout INTEGER");
          break;
        case 5:
          Logger2.logDebug(LOG_TAG, "DROP TABLE tableDetectors");
          Logger2.logDebug(LOG_TAG, "DROP TABLE tableFriendlyName");
          Logger2.logDebug(LOG_TAG, "createTablesv" + 5);
          // Upgrading from a version below 5 drops both tables, so stored detectors and friendly
          // names are discarded, and the columns added by cases 2 to 4 are replaced by the rebuilt
          // v5 layout.
          db.execSQL("DROP TABLE tableDetectors");
          db.execSQL("DROP TABLE tableFriendlyName");
          createSchemaV5(db);
          break;
        case 6:
          Logger2.logDebug(LOG_TAG, "ALTER TABLE tableDetectors ADD COLUMN isBasicMode INTEGER");
          db.execSQL("ALTER TABLE tableDetectors ADD COLUMN isBasicMode INTEGER");
          break;
        case 7:
          // SQLite adds one column per ALTER TABLE statement
          Logger2.logDebug(LOG_TAG, "ALTER TABLE tableDetectors ADD COLUMN isHandsfree INTEGER");
          Logger2.logDebug(LOG_TAG, "ALTER TABLE tableDetectors ADD COLUMN isDisabled INTEGER");
          Logger2.logDebug(LOG_TAG, "ALTER TABLE tableDetectors ADD COLUMN isCodeRequired INTEGER");
          Logger2.logDebug(LOG_TAG, "ALTER TABLE tableDetectors ADD COLUMN isOneTime INTEGER");
          Logger2.logDebug(LOG_TAG, "ALTER TABLE tableDetectors ADD COLUMN isLockHashReq INTEGER");
          Logger2.logDebug(LOG_TAG, "ALTER TABLE tableDetectors ADD COLUMN isDxScheduled INTEGER");
          Logger2.logDebug(LOG_TAG, "ALTER TABLE tableDetectors ADD COLUMN isAutoLock INTEGER");
          Logger2.logDebug(LOG_TAG, "ALTER TABLE tableDetectors ADD COLUMN isAwayModeAllowed INTEGER");

          db.execSQL("ALTER TABLE tableDetectors ADD COLUMN isHandsfree INTEGER");
          db.execSQL("ALTER TABLE tableDetectors ADD COLUMN isDisabled INTEGER");
          db.execSQL("ALTER TABLE tableDetectors ADD COLUMN isCodeRequired INTEGER");
          db.execSQL("ALTER TABLE tableDetectors ADD COLUMN isOneTime INTEGER");
          db.execSQL("ALTER TABLE tableDetectors ADD COLUMN isLockHashReq INTEGER");
          db.execSQL("ALTER TABLE tableDetectors ADD COLUMN isDxScheduled INTEGER");
          db.execSQL("ALTER TABLE tableDetectors ADD COLUMN isAutoLock INTEGER");
          db.execSQL("ALTER TABLE tableDetectors ADD COLUMN isAwayModeAllowed INTEGER");
          break;
        // Version 8 has no schema change; the empty case lets the loop pass through it.
        case 8:
          break;
        case 9:
          Logger2.logDebug(LOG_TAG,
              "ALTER TABLE tableDetectors ADD COLUMN keyFeatureByte INTEGER");

          db.execSQL("ALTER TABLE tableDetectors ADD COLUMN keyFeatureByte INTEGER");
          break;
        case 10:
          Logger2.logDebug(LOG_TAG,
              "ALTER TABLE tableDetectors ADD COLUMN keyStatus INTEGER");

          db.execSQL("ALTER TABLE tableDetectors ADD COLUMN keyStatus INTEGER DEFAULT 0");
          break;
        case 11:
          // Create house table
          createHouseTable(db);

          Logger2.logDebug(LOG_TAG,
              "ALTER TABLE tableDetectors ADD COLUMN houseId INTEGER DEFAULT -1");

          // Existing detector rows receive -1, which getAllDetectors turns into HouseInfo(-1,
          // null).
          db.execSQL("ALTER TABLE tableDetectors ADD COLUMN houseId INTEGER DEFAULT -1");
          break;
        case 12:
          Logger2.logDebug(LOG_TAG,
              "ALTER TABLE tableDetectors ADD COLUMN keySecretKeyIv TEXT");

          db.execSQL("ALTER TABLE tableDetectors ADD COLUMN keySecretKeyIv TEXT DEFAULT NULL");
          break;
        case 13:
          Logger2.logDebug(LOG_TAG,
              "ALTER TABLE tableDetectors ADD COLUMN keyDoorLatitude DOUBLE DEFAULT -1");

          db.execSQL("ALTER TABLE tableDetectors ADD COLUMN keyDoorLatitude DOUBLE DEFAULT -1");

          Logger2.logDebug(LOG_TAG,
              "ALTER TABLE tableDetectors ADD COLUMN keyDoorLongitude DOUBLE DEFAULT -1");

          db.execSQL("ALTER TABLE tableDetectors ADD COLUMN keyDoorLongitude DOUBLE DEFAULT -1");

          Logger2.logDebug(LOG_TAG,
              "ALTER TABLE tableDetectors ADD COLUMN keyGeofencingEnabled INTEGER");

          db.execSQL("ALTER TABLE tableDetectors ADD COLUMN keyGeofencingEnabled INTEGER");
          break;
        case 14:
          Logger2.logDebug(LOG_TAG,
              "ALTER TABLE tableDetectors ADD COLUMN keyGuiOrder INTEGER DEFAULT NULL");

          db.execSQL("ALTER TABLE tableDetectors ADD COLUMN keyGuiOrder INTEGER DEFAULT NULL");
          break;
        case 15:
          Logger2.logDebug(LOG_TAG,
              "ALTER TABLE tableDetectors ADD COLUMN keyGeofencingEnteredNotificationEnabled"
                  + " INTEGER");

          db.execSQL("ALTER TABLE tableDetectors ADD COLUMN keyGeofencingEnteredNotificationEnabled"
              + " INTEGER");

          Logger2.logDebug(LOG_TAG,
              "ALTER TABLE tableDetectors ADD COLUMN keyGeofencingExiteddNotificationEnabled"
                  + " INTEGER");

          db.execSQL("ALTER TABLE tableDetectors ADD COLUMN keyGeofencingExiteddNotificationEnabled"
              + " INTEGER");
          break;
        case 16:
          Logger2.logDebug(LOG_TAG,
              "ALTER TABLE tableDetectors ADD COLUMN keyAdminKeyGatewayCode"
                  + " INTEGER");

          db.execSQL("ALTER TABLE tableDetectors ADD COLUMN keyAdminKeyGatewayCode"
              + " INTEGER");

          Logger2.logDebug(LOG_TAG,
              "ALTER TABLE tableDetectors ADD COLUMN keyAdminKeyGatewayCodeIv"
                  + " INTEGER");

          db.execSQL("ALTER TABLE tableDetectors ADD COLUMN keyAdminKeyGatewayCodeIv"
              + " INTEGER");
          break;
      }
    }
  }

  public GenericEvent getItem(int index) {
    return null;
  }

  public void addItem(GenericEvent item) {
  }

  public void removeItem(GenericEvent item) {}

  public ArrayList<GenericEvent> getItems() {
    return null;
  }

  public int getCount() {
    return -1;
  }

  public GenericEvent getCurrentItem() {
    return null;
  }

  /**
   * Scans the whole friendly-name table for a row whose deviceId column equals detectorId and
   * whose detectorId column equals lockSystemIndex. If none is found, it inserts a new row.
   * Otherwise it updates the name, but the update filters on deviceId alone, so every row with
   * that deviceId gets the new name. Both ids are cast to int before being stored.
   */
  public void setFriendlyName(long lockSystemIndex, long detectorId, String friendlyname) {
    Logger2.logDebug("DBHelper", "set FN: " + " id: " + detectorId + "   detId: " + lockSystemIndex + "   fN: " + friendlyname);
    ContentValues values = new ContentValues();
    boolean isInserted = false;
    int deviceId = (int) detectorId;
    int detId = (int) lockSystemIndex;
    SQLiteDatabase database = this.getReadableDatabase();
    Cursor cursor = database.query("tableFriendlyName", null, null, null, null, null,
        null);
    if (cursor.moveToFirst()) {
      do {
        int lsi = cursor.getInt(1);
        int detectorIdFromDB = cursor.getInt(2);
        if (deviceId == lsi && lockSystemIndex == detectorIdFromDB) {
          isInserted = true;
          break;
        }
      } while (cursor.moveToNext());
    }
    cursor.close();
    if (!isInserted) {
      values.put("deviceId", deviceId);
      values.put("detectorId", detId);
      values.put("friendlyName", friendlyname);
      // insertOrThrow raises an SQLException on failure; a null friendlyname violates the NOT NULL
      // constraint on that column.
      database.insertOrThrow("tableFriendlyName", null, values);
    } else {
      values.put("friendlyName", friendlyname);
      database.update("tableFriendlyName", values,
          "deviceId = ?",
          new String[] {String.valueOf(deviceId)});
    }
    database.close();
  }

  /**
   * Rewrites every detector column except deviceId, secretKey and keyGuiOrder. Unlike
   * insertDetector, it has no fallback for a null detector side. It takes feature flags only from
   * detector.getKeyFeatures(), and it writes latitude and longitude even when they are -1. Returns
   * the number of rows matched by deviceId.
   */
  public int updateDetector(SweDevice detector) {
    SQLiteDatabase db = this.getWritableDatabase();

    ContentValues values = new ContentValues();
    values.put("localDeviceId", detector.getKey().getKeyHolderId());
    values.put("bleAddress", detector.getBleAddress());
    values.put("deviceName", detector.getDeviceName());
    values.put("inOutSettings",
        detector.getInOutSettings().toByte());
    values.put("inOutStatus",
        detector.getInOutStatus().getCode());
    values.put("keyRssiReferenceMode",
        detector.getRssiReferenceMode().name());
    values.put("keyMinDrssi", detector.getRssiThresholdInMin());
    values.put("keyMinRssi", detector.getRssiThresholdOutMin());
    values.put("keyMedDrssi", detector.getRssiThresholdInMed());
    values.put("keyMedRssi", detector.getRssiThresholdOutMed());
    values.put("keyIsCalibrated",
        detector.isKeyAutoLockEnabled());
    values.put("keyDetectorSide",
        detector.getDetectorSide().getCode());
    values.put("enableBackgroundMode",
        detector.isBackgroundModeEnabled());
    values.put("numAdminKeysNotSynced",
        detector.getNumAdminKeysNotSynced());
    values.put("numMobKeysNotSynced",
        detector.getNumMobKeysNotSynced());
    values.put("keyDoorType", detector.getDoorType().getCode());
    values.put("localName", detector.getLocalName());
    values.put("battInfo", detector.getBattInfo());
    values.put("autoLockAfterUnlock", detector.getLockAfterUnlock());
    values.put("protocolVersion", detector.getProtocolVersion());
    values.put("unlockTimeout", detector.getUnlockTimeout());
    values.put("isBasicMode", detector.isRssiDetectionEnabled());

    values.put("isHandsfree",
        detector.getKeyFeatures().isHandsfree());
    values.put("isDisabled",
        detector.getKeyFeatures().isDisabled());
    values.put("isCodeRequired",
        detector.getKeyFeatures().isCodeRequired());
    values.put("isOneTime",
        detector.getKeyFeatures().isOneTime());
    values.put("isLockHashReq",
        detector.getKeyFeatures().isLockHashRequired());
    values.put("isDxScheduled",
        detector.getKeyFeatures().isShellProtection());
    values.put("isAutoLock",
        detector.getKeyFeatures().isAutoLock());
    values.put("isAwayModeAllowed",
        detector.getKeyFeatures().isAwayMode());
    values.put("keyFeatureByte",
        (int) detector.getKeyFeatures().toByte());
    values.put("keyStatus",
        detector.getAdvertiseState());
    values.put("houseId", detector.getHouse().getIndex());
    // Writes the IV currently held by the key. insertDetector and getAllDetectors both set it, so
    // an update after either keeps the IV paired with the stored ciphertext.
    values.put("keySecretKeyIv", detector.getKey().getKeyIv());

    // Written unconditionally here, whereas insertDetector leaves the -1 column default when
    // either coordinate is -1.
    values.put("keyDoorLatitude", detector.getLatitude());
    values.put("keyDoorLongitude", detector.getLongitude());
    values.put("keyGeofencingEnabled", detector.isGeofencing());

    values.put("keyGeofencingEnteredNotificationEnabled",
        detector.isHandsfreeAllowed());
    values.put("keyGeofencingExiteddNotificationEnabled",
        detector.isEnabled());

    // updating row
    int rowsAffected = db.update("tableDetectors", values,
        "deviceId = ?",
        new String[] {String.valueOf(detector.getDeviceId())});

    db.close();
    return rowsAffected;
  }

  /**
   * Builds one HouseInfo per row from column 0 (houseId) and column 1 (houseName); an empty table
   * yields an empty list.
   */
  public List<HouseInfo> getHouses() {
    List<HouseInfo> houseList = new ArrayList<>();
    // Select All Query
    String selectQuery = "SELECT * FROM tableHouse;";

    SQLiteDatabase db = this.getReadableDatabase();
    Cursor cursor = db.rawQuery(selectQuery, null);

    // looping through all rows and adding to list
    if (cursor.moveToFirst()) {
      do {
        HouseInfo house =
            new HouseInfo(cursor.getInt(0),
                cursor.getString(1));
        // Adding house to list
        houseList.add(house);
      } while (cursor.moveToNext());
    }

    if (cursor != null) {
      cursor.close();
    }

    // return house list
    return houseList;
  }

  /**
   * Removes friendly names first, then closes the gap in list positions, then deletes the row. The
   * detector's rssi field carries its keyGuiOrder as loaded by getAllDetectors; a null value means
   * the position is unknown, so no shifting happens.
   */
  public void deleteDetector(SweDevice detector) {
    deleteFriendlyNames(detector.getDeviceId());
    SQLiteDatabase db = this.getWritableDatabase();
    Integer guiOrder = detector.getRssi();
    if (guiOrder != null) {
      // Example: positions 0, 1, 2 and 3, deleting the detector at 1, turns 2 into 1 and 3 into 2;
      // the row still at 1 is then deleted, leaving 0, 1 and 2.
      db.execSQL("UPDATE tableDetectors set keyGuiOrder = keyGuiOrder - 1 where + keyGuiOrder > "
          + guiOrder);
    }
    db.delete("tableDetectors", "deviceId = ?",
        new String[] {String.valueOf(detector.getDeviceId())});
    db.close();
  }

  /**
   * Casting and reassigning keeps only the int range of the id. When any row's detectorId column
   * matches, every row with that detectorId is deleted at once; later matching rows in the cursor
   * repeat the delete and remove nothing more. The handle is not closed here, and deleteDetector
   * opens its own writable handle afterwards.
   */
  public void deleteFriendlyNames(long detectorId) {
    detectorId = (int) detectorId;
    SQLiteDatabase database = this.getReadableDatabase();
    Cursor c = database.query("tableFriendlyName", null, null, null, null, null,
        null);

    if (c.moveToFirst()) {
      do {
        Logger2.logDebug("DBHelper", "get FN   index: " + c.getInt(0) + "   id: "
            + c.getInt(1)
            + "   detId: " + c.getInt(2)
            + "   fN: " + c.getString(3));
        if (detectorId == c.getInt(2)) {
          database.delete("tableFriendlyName",
              "detectorId = ?",
              new String[] {String.valueOf(detectorId)});
        }
      } while (c.moveToNext());
    }
    c.close();
  }

  /**
   * Inserts a new detector row at list position 0 after shifting all others down by one. The
   * secret key is stored as ciphertext plus IV on API 23 and up, and as plain hex text below that.
   */
  public void insertDetector(SweDevice detector) {

    // Encrypt if OS version is API 23 (Marshmallow) or higher
    String secretKeyStr = detector.getKey().getSecretKey().getHexString();
    String iv = null;
    if (Build.VERSION.SDK_INT  >= Build.VERSION_CODES.M)  {
      Logger2.logDebug(LOG_TAG, "OS version is " + (Build.VERSION.SDK_INT) + ", will encrypt secret key!" );
      // The hex string of the secret key is encrypted, and the returned ciphertext replaces the
      // plain hex in the secretKey column.
      EncryptedValue encryptedSecretKey = CipherManager.getInstance(keyAlias).encrypt(detector.getKey().getSecretKey().getHexString());
      secretKeyStr = encryptedSecretKey.getCiphertext();
      iv = encryptedSecretKey.getIv();
      // Storing the IV on the in-memory key keeps it equal to the stored row, so a later
      // updateDetector writes back the same IV.
      detector.getKey().setKeyIv(iv);
    } else {
      Logger2.logDebug(LOG_TAG, "OS version is " + (Build.VERSION.SDK_INT) + ", too low to encrypt secret key!" );
    }


    SQLiteDatabase db = this.getWritableDatabase();

    // Set detector side to inside door side in case it's null
    DetectorSide detectorSide;
    // A null side is stored as the inside code, so getAllDetectors always has a code to decode.
    if (detector.getDetectorSide() != null) {
      detectorSide = detector.getDetectorSide();
    } else {
      detectorSide = DetectorSide.DETECTOR_INSIDE;
    }

    ContentValues values = new ContentValues();
    values.put("deviceId", detector.getDeviceId());
    values.put("localDeviceId", detector.getKey().getKeyHolderId());
    values.put("secretKey", secretKeyStr);
    values.put("bleAddress", detector.getBleAddress());
    values.put("deviceName", detector.getDeviceName());
    values.put("inOutSettings",
        detector.getInOutSettings().toByte());
    values.put("inOutStatus",
        detector.getInOutStatus().getCode());
    values.put("keyRssiReferenceMode",
        detector.getRssiReferenceMode().name());
    values.put("keyMinDrssi",
        detector.getRssiThresholdInMin());
    values.put("keyMinRssi",
        detector.getRssiThresholdOutMin());
    values.put("keyMedDrssi",
        detector.getRssiThresholdInMed());
    values.put("keyMedRssi",
        detector.getRssiThresholdOutMed());
    values.put("keyIsCalibrated",
        detector.isKeyAutoLockEnabled());
    values.put("keyDetectorSide",
        detectorSide.getCode());
    values.put("enableBackgroundMode",
        detector.isBackgroundModeEnabled());
    values.put("numAdminKeysNotSynced",
        detector.getNumAdminKeysNotSynced());
    values.put("numMobKeysNotSynced",
        detector.getNumMobKeysNotSynced());
    values.put("keyDoorType",
        detector.getDoorType().getCode());
    values.put("localName", detector.getLocalName());
    values.put("battInfo", detector.getBattInfo());
    values.put("autoLockAfterUnlock", detector.getLockAfterUnlock());
    values.put("protocolVersion", detector.getProtocolVersion());
    values.put("unlockTimeout", detector.getUnlockTimeout());
    values.put("isBasicMode", detector.isRssiDetectionEnabled());

    values.put("isHandsfree",
        detector.getKeyFeatures().isHandsfree());
    values.put("isDisabled",
        detector.getKeyFeatures().isDisabled());
    values.put("isCodeRequired",
        detector.getKeyFeatures().isCodeRequired());
    values.put("isOneTime",
        detector.getKeyFeatures().isOneTime());
    values.put("isLockHashReq",
        detector.getKeyFeatures().isLockHashRequired());
    values.put("isDxScheduled",
        detector.getKeyFeatures().isShellProtection());
    values.put("isAutoLock",
        detector.getKeyFeatures().isAutoLock());
    values.put("isAwayModeAllowed",
        detector.getKeyFeatures().isAwayMode());
    values.put("keyFeatureByte",
        (int) detector.getKeyFeatures().toByte());
    values.put("keyStatus",
        detector.getAdvertiseState());
    values.put("houseId",
        detector.getHouse().getIndex());
    // Without an IV the column keeps its NULL default, and getAllDetectors then treats column 2 as
    // a plain hex key and skips decryption.
    if (iv != null) {
      values.put("keySecretKeyIv",
          iv);
    }
    // Combined with the shift below, the new detector becomes first in the list.
    values.put("keyGuiOrder", 0);

    // When the key carries its own features, these puts replace the flag and byte values taken
    // from detector.getKeyFeatures() above, since a later put on the same ContentValues key wins.
    if (detector.getKey().getKeyFeatures() != null) {
      values.put("keyFeatureByte",
          detector.getKey().getKeyFeatures().toByte());
      values.put("isHandsfree",
          detector.getKey().getKeyFeatures().isHandsfree());
      values.put("isDisabled",
          detector.getKey().getKeyFeatures().isDisabled());
      values.put("isCodeRequired",
          detector.getKey().getKeyFeatures().isCodeRequired());
      values.put("isOneTime",
          detector.getKey().getKeyFeatures().isOneTime());
      values.put("isLockHashReq",
          detector.getKey().getKeyFeatures().isLockHashRequired());
      values.put("isDxScheduled",
          detector.getKey().getKeyFeatures().isShellProtection());
      values.put("isAutoLock",
          detector.getKey().getKeyFeatures().isAutoLock());
      values.put("isAwayModeAllowed",
          detector.getKey().getKeyFeatures().isAwayMode());
    }

    // If either coordinate is -1.0, neither is written, and both columns keep their -1 default.
    if (detector.getLatitude() != -1.0 && detector.getLongitude() != -1.0) {
      values.put("keyDoorLatitude", detector.getLatitude());
      values.put("keyDoorLongitude", detector.getLongitude());
    }

    values.put("keyGeofencingEnteredNotificationEnabled", detector.isHandsfreeAllowed());
    values.put("keyGeofencingExiteddNotificationEnabled", detector.isEnabled());

    Logger2.logDebug("DatabaseHelper", "Adding detector, updating gui orders:UPDATE tableDetectors set "
        + "keyGuiOrder = keyGuiOrder + 1");
    // Runs before the insert, so the new row at 0 is not shifted. Example: positions 0, 1 and 2
    // become 1, 2 and 3. Rows whose keyGuiOrder is NULL stay NULL, because NULL + 1 is NULL in
    // SQL.
    db.execSQL("UPDATE tableDetectors set keyGuiOrder = keyGuiOrder + 1");

    // Inserting Row
    db.insertOrThrow("tableDetectors", null, values);
    db.close(); // Closing database connection
  }

  /**
   * The AUTOINCREMENT id is assigned by SQLite and is not returned or copied back onto the
   * HouseInfo. The house name comes from house.getDeviceName().
   */
  public void insertHouse(HouseInfo house) {
    SQLiteDatabase db = this.getReadableDatabase();
    ContentValues values = new ContentValues();
    values.put("houseName", house.getDeviceName());
    db.insertOrThrow("tableHouse", null, values);
  }

  /**
   * Rows come back sorted by keyGuiOrder. Because SELECT * joins the house table after the 44
   * detector columns, index 44 holds the house table's houseId and index 45 its houseName, which
   * is NULL when no house row matches.
   */
  public List<SweDevice> getAllDetectors() {
    Logger2.logDebug(LOG_TAG, "getAllDetectors");
    List<SweDevice> detectorList = new ArrayList<>();
    // Select All Query
    String selectQuery = "SELECT * FROM tableDetectors as detectors"
        + " left join tableHouse as houses on "
        + " detectors.houseId = houses.houseId"
        + " ORDER BY keyGuiOrder ASC;";

    SQLiteDatabase db = this.getReadableDatabase();
    Cursor cursor = db.rawQuery(selectQuery, null);

    // looping through all rows and adding to list
    if (cursor.moveToFirst()) {
      do {
        // Indexes 0 to 23 feed the constructor in column order. Index 1 is the key holder id read
        // as a long, and index 2 is the stored secret key text, which is ciphertext whenever
        // column 35 holds an IV.
        SweDevice detector = new SweDevice(
            cursor.getInt(0),
            new DoorKey(cursor.getLong(1),
                cursor.getString(2)),
            cursor.getString(3),
            cursor.getString(4),
            new ActivationFlags((byte) cursor.getInt(5)),
            Direction.fromCode((byte) cursor.getInt(6)),
            SweDevice.RssiReferenceMode.valueOf(cursor.getString(7)),
            cursor.getInt(8),
            cursor.getInt(9),
            cursor.getInt(10),
            cursor.getInt(11),
            cursor.getInt(12) != 0,
            DetectorSide.fromCode((byte) cursor.getInt(13)),
            cursor.getInt(14) != 0,
            cursor.getInt(15),
            cursor.getInt(16),
            DoorType.fromCode((byte) cursor.getInt(17)),
            cursor.getString(18),
            cursor.getInt(19),
            cursor.getInt(20),
            cursor.getInt(21),
            cursor.getInt(22),
            cursor.getInt(23) != 0);

        KeyFeatures keyFeaturesDB = new KeyFeatures(
            cursor.getInt(24) != 0,
            cursor.getInt(25) != 0,
            cursor.getInt(26) != 0,
            cursor.getInt(27) != 0,
            cursor.getInt(28) != 0,
            cursor.getInt(29) != 0,
            cursor.getInt(30) != 0,
            cursor.getInt(31) != 0);

        // The byte column is decoded only for the log line; the detector's features come from the
        // eight flag columns at 24 to 31.
        KeyFeatures keyFeaturesFromByte = KeyFeatures.fromByte((byte) cursor.getInt(32));
        Logger2.logDebug(LOG_TAG, "keyFeatures " + keyFeaturesDB + " -- keyFeatureFromByte " + keyFeaturesFromByte);
        detector.setKeyFeatures(keyFeaturesDB);
        detector.setAdvertiseState(cursor.getInt(33));

        // Read house index
        int houseIndex = (cursor.getInt(34));

        // Get secret key iv
        String encryptedSecretKeyIv = cursor.getString(35);
        // The IV is kept on the key even when it is null, so updateDetector writes back exactly
        // what was read.
        detector.getKey().setKeyIv(encryptedSecretKeyIv);
        if (encryptedSecretKeyIv != null) {
          // Decrypts the ciphertext from column 2, taken back out of the LockKey as its hex
          // string, using the stored IV.
          Logger2.logDebug(LOG_TAG, "Decrypting with app alias: " + keyAlias);
          String decryptedSecretKeyHexStr =
              CipherManager.getInstance(keyAlias).decrypt(new EncryptedValue(detector.getKey().getSecretKey().getHexString(), encryptedSecretKeyIv));

          // Recreate decrypted secret key
          if (decryptedSecretKeyHexStr != null) {
            detector.getKey().setSecretKey(new LockKey(decryptedSecretKeyHexStr));
          } else {
            // If decryption returns null, background mode is turned off and the secret key is
            // cleared, so the detector is returned without a usable key rather than skipped.
            detector.setBackgroundModeEnabled(false);
            detector.getKey().setSecretKey((LockKey) null);
          }

        } else {
          Logger2.logDebug(LOG_TAG, "Secret key IV was null, will not try to decrypt stored secret key");
        }

        detectorList.add(detector);

        double detectorLatitude = cursor.getDouble(36);
        double detectorLongitude = cursor.getDouble(37);
        detector.setLongitude(detectorLongitude);
        detector.setLatitude(detectorLatitude);

        boolean isDetectorGeofencingActive = cursor.getInt(38) != 0;
        detector.setGeofencing(isDetectorGeofencingActive);

        // A NULL position becomes a null rssi, which deleteDetector treats as having no position
        // to close.
        if (cursor.isNull(39)) {
          detector.setRssi((Integer) null);
        } else {
          detector.setRssi(Integer.valueOf(cursor.getInt(39)));
        }

        boolean handsfreeAllowed = cursor.getInt(40) != 0;
        boolean actionEnabled = cursor.getInt(41) != 0;

        detector.setHandsfreeAllowed(handsfreeAllowed);
        detector.setEnabled(actionEnabled);

        // Get and decrypt gateway key code
        String gwKeyCodeEnc = cursor.getString(42);
        String gwKeyCodeIv = cursor.getString(43);

        // An IV marks the gateway code as encrypted. A null decrypt result leaves the label null,
        // just as it does for the secret key.
        if (gwKeyCodeIv != null) {
          Logger2.logDebug(LOG_TAG, "Decrypting with app alias: " + keyAlias);
          String gwKeyCode =
            CipherManager.getInstance(keyAlias).decrypt(new EncryptedValue(gwKeyCodeEnc, gwKeyCodeIv));

          // Recreate decrypted gateway code
          if (gwKeyCode != null) {
            detector.getKey().setDeviceLabel(gwKeyCode);
          } else {
            detector.getKey().setDeviceLabel((String) null);
          }
        } else {
          Logger2.logDebug(LOG_TAG, "Key admin gw key code IV was null, does not seem to be any "
            + "gw key code in DB or OLD SDK");
          // Without an IV, the column value is used as-is: a plain code stored below API 23, or
          // null when no code was ever saved.
          detector.getKey().setDeviceLabel(gwKeyCodeEnc);
        }

        // Read house
        if (houseIndex > 0) {
          // Any houseIndex of 0 or below, including the default -1, yields HouseInfo(-1, null).
          detector.setHouse(new HouseInfo(houseIndex,
              cursor.getString(45)));
        } else {
          // Column 45 is only read for a positive houseIndex, because the join leaves it NULL
          // otherwise.
          detector.setHouse(new HouseInfo(-1, null));
        }
        Logger2.logDebug(LOG_TAG, "Found DB detetor: " + detector);
      } while (cursor.moveToNext());
    }
    if (cursor != null) {
      cursor.close();
    }
    return detectorList;
  }

  /**
   * Shifts the detectors between the two positions by one toward the vacated slot, then writes the
   * target position onto this detector's row.
   */
  public void moveDetector(SweDevice detector, int from, int to) {
    SQLiteDatabase db = this.getWritableDatabase();
    boolean movedDown = from < to;
    if (movedDown) {
      // Moving from 1 to 3 turns positions 2 and 3 into 1 and 2, and the moved row is then set to
      // 3.
      db.execSQL("UPDATE tableDetectors set keyGuiOrder = keyGuiOrder - 1 WHERE keyGuiOrder > " + from
          + " AND keyGuiOrder <= "
          + to);
    } else {
      // Moving from 3 to 1 turns positions 1 and 2 into 2 and 3, and the moved row is then set to
      // 1. When from equals to, the range is empty, and only the final update runs.
      db.execSQL("UPDATE tableDetectors set keyGuiOrder = keyGuiOrder + 1 WHERE keyGuiOrder >= " + to
          + " AND keyGuiOrder < "
          + from);
    }

    ContentValues values = new ContentValues();
    values.put("keyGuiOrder", to);

    // updating row
    db.update("tableDetectors", values,
        "deviceId = ?",
        new String[] {String.valueOf(detector.getDeviceId())});

    db.close();
  }

  /**
   * Sets the code on the in-memory key, then stores it, encrypted with its IV on API 23 and up or
   * as plain text below that. Returns the number of rows matched by deviceId.
   */
  public int updateDetectorGwCode(SweDevice detector, String gwKeyCode) {
    Logger2.logDebug(LOG_TAG, "updateDetectorGwCode");
    SQLiteDatabase db = this.getWritableDatabase();
    String encryptedGwKeyCode = null;
    String gwKeyCodeIv = null;

    // Set detector instance gw key code
    detector.getKey().setDeviceLabel(gwKeyCode);

    // Encrypt if OS version is API 23 (Marshmallow) or higher
    if (gwKeyCode != null) {
      // A null code skips this branch and leaves both values null, so the update clears both
      // columns, and getAllDetectors later reads a null label.
      if (Build.VERSION.SDK_INT  >= Build.VERSION_CODES.M)  {
        Logger2.logDebug(LOG_TAG, "OS version is " + (Build.VERSION.SDK_INT) + ", will encrypt secret key!" );
        EncryptedValue encryptedGwKeyCodeObject = CipherManager.getInstance(keyAlias).encrypt(gwKeyCode);
        gwKeyCodeIv = encryptedGwKeyCodeObject.getIv();
        encryptedGwKeyCode = encryptedGwKeyCodeObject.getCiphertext();
      } else {
        Logger2.logDebug(LOG_TAG, "OS version is " + (Build.VERSION.SDK_INT)
            + ", too low to encrypt secret key!" );
        // No IV is stored here, so getAllDetectors returns this value unchanged as the label.
        encryptedGwKeyCode = gwKeyCode;
      }
    }

    int rowsAffected;
    // The close inside each branch runs only after its update has succeeded.
    try {
      ContentValues values = new ContentValues();
      values.put("keyAdminKeyGatewayCode",
          encryptedGwKeyCode);
      values.put("keyAdminKeyGatewayCodeIv",
          gwKeyCodeIv);
      // Update row
      rowsAffected = db.update("tableDetectors", values,
          "deviceId = ?",
          new String[]{String.valueOf(detector.getDeviceId())});

      db.close();
    } catch (SQLiteException e) {
      // The retry treats the exception as the two gateway columns being absent: it adds them, then
      // repeats the same update with the same values.
      Logger2.logDebug(LOG_TAG, "Got SQLiteException, adding columns");
      Logger2.logDebug(LOG_TAG,
          "ALTER TABLE tableDetectors ADD COLUMN keyAdminKeyGatewayCode"
              + " INTEGER");

      db.execSQL("ALTER TABLE tableDetectors ADD COLUMN keyAdminKeyGatewayCode"
          + " INTEGER");
      Logger2.logDebug(LOG_TAG,
          "ALTER TABLE tableDetectors ADD COLUMN keyAdminKeyGatewayCodeIv"
              + " INTEGER");

      db.execSQL("ALTER TABLE tableDetectors ADD COLUMN keyAdminKeyGatewayCodeIv"
          + " INTEGER");

      // Try again
      ContentValues values = new ContentValues();
      values.put("keyAdminKeyGatewayCode",
          encryptedGwKeyCode);
      values.put("keyAdminKeyGatewayCodeIv",
          gwKeyCodeIv);

      // updating row
      rowsAffected = db.update("tableDetectors", values,
          "deviceId = ?",
          new String[]{String.valueOf(detector.getDeviceId())});

      db.close();
    }
    return rowsAffected;
  }

}
