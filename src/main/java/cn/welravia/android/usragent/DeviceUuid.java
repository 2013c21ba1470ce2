/*
 * Works out a per-install UUID once per process, keeps it in a static field and saves it in the
 * device_id preferences file. An instance must be built with a Context before getDeviceUuid is
 * called, because the static field is null until then. The sources are tried in order: the stored
 * value, a name-based UUID from the Android ID unless it is missing or equal to one excluded
 * value, then one from the telephony device ID, then a random UUID. Any exception falls back to a
 * random UUID, and each newly made value is written back.
 */
package cn.welravia.android.usragent;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import cn.welravia.android.usragent.util.LogUtil;

import java.util.UUID;

public class DeviceUuid {
    private static UUID deviceUuid = null;
    public DeviceUuid(Context context) {
        final SharedPreferences prefs = context.getSharedPreferences( "device_id.xml", Context.MODE_PRIVATE );
        // The field is static, so later constructions skip this block and reuse the first result
        // even with another Context.
        if( deviceUuid == null ) {
            synchronized( DeviceUuid.class ) {
                  try {
                    final String id = prefs.getString( "device_uuid", null );
                    if( id != null ) {
                      deviceUuid = UUID.fromString(id);
                    } else {
                      String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
                      if (androidId != null && !"9774d56d682e549c".equals(androidId)) {
                          // nameUUIDFromBytes is deterministic, so the same ID always gives the
                          // same UUID, even after the preference file is lost.
                          deviceUuid = UUID.nameUUIDFromBytes(androidId.getBytes("utf8"));
                      } else {
                          TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                          String deviceId = tm.getDeviceId();

                          if (deviceId != null && !deviceId.equals(""))
                              deviceUuid = UUID.nameUUIDFromBytes(deviceId.getBytes("utf8"));
                          else
                              deviceUuid = UUID.randomUUID();
                      }
                      prefs.edit().putString("device_uuid", deviceUuid.toString() ).commit();
                    }
                  } catch (Exception e) {
                      LogUtil.error("UUID Exception:"+e.toString());
                      e.printStackTrace();
                      deviceUuid = UUID.randomUUID();
                      prefs.edit().putString("device_uuid", deviceUuid.toString() ).commit();
                  }
            }
        }
    }
    
    /**
     * Returns the cached value's string form.
     */
    public static String getDeviceUuid()
    {
        return deviceUuid.toString();
    }
}
