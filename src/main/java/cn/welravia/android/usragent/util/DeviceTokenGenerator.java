/*
 * Builds a device token as the uppercase hex MD5 of two things joined together: the MD5 hex of
 * IMEI plus IMSI, and the app key with its hyphens removed. It returns null when a specific
 * registration class cannot be loaded or when the SD card is not mounted.
 */
package cn.welravia.android.usragent.util;

import android.content.Context;

import cn.welravia.android.usragent.UsrAgentInfo;

import java.security.MessageDigest;

public class DeviceTokenGenerator {
	
	public static String generateDeviceToken(Context context){
		try {
			ClassLoader cl = DeviceTokenGenerator.class.getClassLoader();
			cl.loadClass("com.ffcs.android.mc.MCRegistration");
		} catch (Exception e) {
			//如果没有导入MC，直接返回空
			return null;
		}
		if (UsrAgentInfo.isSdCardMounted()) {
			String appKey = UsrAgentInfo.getAppKey(context);
			appKey = appKey.replaceAll("-", "");
			String imei = UsrAgentInfo.getImei(context);
			String imsi = UsrAgentInfo.getImsi(context);
			// A null, empty or "0" IMSI (after trimming) is replaced by "-1", so the hash input is
			// never missing that part.
			if (imsi == null || imsi.equals("") || imsi.trim().equals("0")) {
				imsi = "-1";
			} 
			String imei_imsi = imei + imsi;
			imei_imsi = md5Hex(imei_imsi);
			String regcode = imei_imsi + appKey;
			regcode = md5Hex(regcode);
			LogUtil.debug("devicetoken = "+ regcode);
			return regcode;
		}
		return null;
	}
	
	/**
	 * Returns an empty string if hashing or UTF-8 encoding throws.
	 */
	private static String md5Hex (String message) {
		try {
			MessageDigest md = 
				MessageDigest.getInstance("MD5");
			md.reset();
			md.update(message.getBytes("UTF-8"));
			byte[] bytes = md.digest();
		    // Capacity is twice the digest length, so a 16-byte MD5 gives 32 characters.
		    StringBuilder sb = new StringBuilder(bytes.length << 1);
		    for (int i = 0; i < bytes.length; i++) {
		      // The high nibble comes first, then the low one, so byte 0x3C appends '3' then 'C'.
		      // Masking keeps negative bytes from sign-extending, so each index stays within 0 to
		      // 15.
		      sb.append(HEX_DIGITS[(bytes[i] & 0xf0) >>> 4]);
		      sb.append(HEX_DIGITS[bytes[i] & 0xf]);
		    }
		    return sb.toString();
		} catch (Exception e) {
			e.printStackTrace();
		} 
		return "";
	}
	
	  /** Used to build output as Hex */
	  private static final char[] HEX_DIGITS = {
	    '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 
		'A', 'B', 'C', 'D', 'E', 'F'
	  }; 
}
