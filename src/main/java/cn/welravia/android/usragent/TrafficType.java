/*
 * Array indexes for TrafficAmount's counters, also passed as the traffic event type.
 */
package cn.welravia.android.usragent;

final class TrafficType {	
	public static int MOBILE_UPLOAD = 2;	
	public static int MOBILE_DOWNLOAD = 3;	
	public static int WIFI_UPLOAD = 4;	
	public static int WIFI_DOWNLOAD = 5;
}
