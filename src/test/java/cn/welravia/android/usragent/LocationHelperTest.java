/*
 * Runs LocationHelper with a shadowed Geocoder and a configured CDMA cell, recording each message
 * its handler gets together with the region UsrAgentInfo holds at that moment. A complete cell
 * address is stored first and the server's IP lookup ("中国,广东,广州" for loopback) follows; an
 * incomplete one is skipped, and a failed lookup leaves a stored region as it was.
 */
package cn.welravia.android.usragent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;

import cn.welravia.android.usragent.locate.LocationHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** The CDMA cell's address first, then the server's IP lookup; either one stores the region. */
@Config(shadows = LocationHelperTest.CellGeocoder.class)
public class LocationHelperTest extends HostAppTest {

    /** The device's geocoder: one address for any point, and the last point asked. */
    @Implements(Geocoder.class)
    public static class CellGeocoder {
        /**
         * Static, so setCell can configure it and assertions can read the recorded point.
         */
        static Address address;
        static double[] asked;

        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            asked = new double[] {latitude, longitude};
            List<Address> addresses = new ArrayList<Address>();
            addresses.add(address);
            return addresses;
        }
    }

    private final List<String> messages = new ArrayList<String>();
    /**
     * Runs on the main looper, so messages are handled while await drains; the region is read when
     * the message is handled, not when it is sent.
     */
    private final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            messages.add(msg.what + ":" + UsrAgentInfo.getCountry(activity) + "," + UsrAgentInfo.getProvince(activity)
                + "," + UsrAgentInfo.getCity(activity));
        }
    };

    /**
     * Waits up to 10 seconds for the message count to equal the given number.
     */
    private void locate(int expectedMessages) throws Exception {
        new LocationHelper(activity, handler).start();
        assertTrue(await(() -> messages.size() == expectedMessages));
    }

    private void setCell(Address address) {
        CdmaCellLocation cell = new CdmaCellLocation();
        // 北京：北纬39.9度，东经116.4度，以0.25秒为单位
        cell.setCellLocationData(1, 574560, 1676160, 2, 3);
        TelephonyManager tm = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(tm).setCellLocation(cell);
        CellGeocoder.address = address;
    }

    private static Address address(String country, String province, String city) {
        Address address = new Address(Locale.CHINA);
        address.setCountryName(country);
        address.setAdminArea(province);
        address.setLocality(city);
        return address;
    }

    @Test
    public void cdmaCellAddressIsStoredWhenTheFirstMessageArrives() throws Exception {
        setCell(address("中国", "北京", "北京"));
        locate(2);
        // Confirms the quarter-second to degree conversion reached the geocoder.
        assertEquals(39.9, CellGeocoder.asked[0], 1e-9);
        assertEquals(116.4, CellGeocoder.asked[1], 1e-9);
        assertEquals("0:中国,北京,北京", messages.get(0));
        assertEquals("0:中国,广东,广州", messages.get(1));
    }

    @Test
    public void incompleteCellAddressLeavesItToTheIpLookup() throws Exception {
        // A missing city makes the address incomplete, so only the IP lookup's message arrives.
        setCell(address("中国", "北京", null));
        locate(1);
        assertEquals("0:中国,广东,广州", messages.get(0));
    }

    /** UsrAgentInfo's setters never replace a known region with "未知". */
    @Test
    public void failedLookupReportsUnknownAndKeepsAKnownRegion() throws Exception {
        UsrAgentInfo.setCountry(activity, "中国");
        UsrAgentInfo.setProvince(activity, "广东");
        UsrAgentInfo.setCity(activity, "广州");
        // With the server down the IP lookup fails; the message's what is 1 and the earlier region
        // survives.
        server.stop();
        locate(1);
        assertEquals("1:中国,广东,广州", messages.get(0));
    }
}
