/*
 * Holds one looked-up region as country, province and city, turning null parts into the unknown
 * marker so callers can tell a full, partial or empty result by counting that marker.
 */
package cn.welravia.android.usragent.locate;

/**
 * 地址信息：国家、省份、城市；"未知" 表示未知，null 也记为 "未知"
 */
final class AddressInfo {
	private static final String UNKNOWN = "未知";

	private String country;
	private String province;
	private String city;

	AddressInfo(String country, String province, String city) {
		this.country = (country == null) ? UNKNOWN : country;
		this.province = (province == null) ? UNKNOWN : province;
		this.city = (city == null) ? UNKNOWN : city;
	}

	String getCountry() {
		return country;
	}

	String getProvince() {
		return province;
	}

	String getCity() {
		return city;
	}

	/** 三项都未知 **/
	boolean isAllUnknown() {
		return unknownCount() == 3;
	}

	/** 部分未知；全部未知不算不完整 **/
	boolean isIncomplete() {
		int count = unknownCount();
		return count > 0 && count < 3;
	}

	/**
	 * Counts parts equal to the marker, so a passed-in "未知" counts the same as null; for example
	 * ("中国", "北京", null) gives 1, which makes isIncomplete true and isAllUnknown false.
	 */
	private int unknownCount() {
		int count = 0;
		for (String part : new String[] { country, province, city }) {
			if (UNKNOWN.equals(part)) {
				count++;
			}
		}
		return count;
	}

	@Override
	public String toString() {
		return country + "," + province + "," + city;
	}
}
