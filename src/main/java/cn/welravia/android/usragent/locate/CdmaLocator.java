/*
 * Finds the region from the serving CDMA base station: reads the cell location, converts its
 * coordinates to degrees, asks Geocoder for one address and wraps its country, admin area and
 * locality as AddressInfo. Each failure path returns null, which LocateTask turns into onFail.
 */
package cn.welravia.android.usragent.locate;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.telephony.CellLocation;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;

import cn.welravia.android.usragent.util.LogUtil;

import java.util.List;

/**
 * 基站定位：CDMA基站的经纬度经Geocoder转为地址
 */
final class CdmaLocator extends LocateTask {

	CdmaLocator(Context context) {
		super(context);
	}

	@Override
	protected AddressInfo doInBackground(String... params) {
		try {
			TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			CellLocation cell = tm.getCellLocation();
			// Also covers a null location, since instanceof is false for null.
			if (!(cell instanceof CdmaCellLocation)) {
				return null;
			}
			CdmaCellLocation cdma = (CdmaCellLocation) cell;
			// 基站位置未知时为Integer.MAX_VALUE；已知时以0.25秒为单位
			if (cdma.getBaseStationLatitude() == Integer.MAX_VALUE
				|| cdma.getBaseStationLongitude() == Integer.MAX_VALUE) {
				return null;
			}
			// One degree is 3600 seconds, or 14400 quarter seconds, so a latitude of 574560
			// becomes 39.9 degrees.
			List<Address> addresses = new Geocoder(context).getFromLocation(
				cdma.getBaseStationLatitude() / 14400.0, cdma.getBaseStationLongitude() / 14400.0, 1);
			if (addresses == null || addresses.isEmpty()) {
				return null;
			}
			Address address = addresses.get(0);
			return new AddressInfo(address.getCountryName(), address.getAdminArea(), address.getLocality());
		} catch (Exception e) {
			LogUtil.error("CdmaLocator", e.toString());
		}
		return null;
	}
}
