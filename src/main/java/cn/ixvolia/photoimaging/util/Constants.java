/*
 * Holds the shared keys and codes the screens use: request codes, intent extra names, preference
 * keys, Bluetooth UUIDs, a message code and default patient values. All are static final, so every
 * class reads the same values, and the UUIDs are parsed once when the class is first initialised.
 */
package cn.ixvolia.photoimaging.util;

import java.util.UUID;

public class Constants {
  public final static int REQUEST_PERMISSION_COARSE_LOCATION = 201;
  public static final String DEVICE_PRESS = "1F";
  public static final String DEVICE_UP = "3F";

  /**
   * The four request codes are distinct from each other and from 201, so a returned request code
   * identifies one request.
   */
  public static final int REQUEST_PATIENT = 101;
  public static final int REQUEST_BLUETOOTH = 102;
  public static final int REQUEST_SEARCH = 103;
  public static final int REQUEST_SETUP = 104;
  /**
   * extra
   */
  public static final String EXTRA_PATIENT = "EXTRA_PATIENT";
  public static final String EXTRA_HAS_RECORD = "EXTRA_HAS_RECORD";
  public static final String EXTRA_ID = "EXTRA_ID";
  /**
   * The list and search screens both pass one RemoteFolder to RemoteGalleryActivity under this
   * key.
   */
  public static final String EXTRA_IMAGE = "EXTRA_IMAGE";
  public static final String EXTRA_IMAGE_PATH = "EXTRA_IMAGE_PATH";
  /**
   * Carries the whole RemoteFolder list from RemoteListActivity to RemoteSearchActivity as a
   * parcelable ArrayList.
   */
  public static final String EXTRA_PATIENT_LIST = "EXTRA_PATIENT_LIST";

  public static final String PREF_PATIENT_ID = "PREF_PATIENT_ID";
  public static final String PREF_PATIENT_FNAME = "PREF_PATIENT_FNAME";
  public static final String PREF_PATIENT_LNAME = "PREF_PATIENT_LNAME";
  public static final String PREF_PATIENT_LOCAL_ID = "PREF_PATIENT_LOCAL_ID";

  public static final String PREF_BLE_DEVICE_NAME = "PREF_BLE_DEVICE_NAME";
  /**
   * RemoteListActivity reads these three keys with an empty default and makes no request unless
   * all three hold text. The PREF_URL value, with "/user" removed, is used as the bucket name.
   */
  public static final String PREF_SECRET_KEY = "PREF_SECRET_KEY";
  public static final String PREF_ACCESS_KEY_ID = "PREF_ACCESS_KEY_ID";
  public static final String PREF_URL = "PREF_URL";
  public static final String PREF_OS_OR_OD = "PREF_OS_OR_OD";
  public static final String PREF_FORMAT = "PREF_FORMAT";

  public static final String PREF_CAMERA_FOCUS_X = "PREF_CAMERA_FOCUS_X";
  public static final String PREF_CAMERA_FOCUS_Y = "PREF_CAMERA_FOCUS_Y";

  public static final String PREF_EXTRA_SETTING = "PREF_EXTRA_SETTING";
  public static final String PREF_FOCUS_EX = "PREF_FOCUS_EX";
  public static final String PREF_ZOOM_EX = "PREF_ZOOM_EX";
  public static final String PREF_BRT_EX = "PREF_BRT_EX";
  public static final String PREF_AWB_EX = "PREF_AWB_EX";

  public static final String PREF_AIMING_MODE = "PREF_AIMING_MODE";
  public static final String PREF_FLIP_SHOW = "PREF_FLIP_SHOW";
  public static final String PREF_EXPORT_SETTING = "PREF_EXPORT_SETTING";


  /**
   * UUID.fromString runs when Constants is first initialised, and each result is an immutable UUID
   * shared by all callers.
   */
  public final static UUID UUID_S_EXTRA = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb");
  public final static UUID UUID_S_EXTRA_CHARACTERISTIC = UUID.fromString("0000fff3-0000-1000-8000-00805f9b34fb");
  public final static UUID Battery_Service_UUID = UUID.fromString("0000180F-0000-1000-8000-00805f9b34fb");
  public final static UUID Battery_Level_UUID = UUID.fromString("00002a19-0000-1000-8000-00805f9b34fb");

  public static final int MSG_HARDWARE_LEVEL = 233;

  public static final String DEFAULT_PATIENT = "MRN_ImagingSystem";
  public static final String DEFAULT_PATIENT_FNAME = "fImagingSystem";
  public static final String DEFAULT_PATIENT_LNAME = "lImagingSystem";
}
