/*
 * Receives the IP lookup outcome for a LocationHelper and writes it into UsrAgentInfo, reading the
 * helper's context and handler on each call. A usable AddressInfo overwrites country, province and
 * city, resets region to 未知 and posts 0. A null or all-unknown result, or a failure, resets all
 * four fields to 未知 only if one of the first three differs, then posts 1.
 */
package cn.welravia.android.usragent.locate;

import android.content.Context;
import android.os.Handler;

import cn.welravia.android.usragent.UsrAgentInfo;
import cn.welravia.android.usragent.util.LogUtil;

final class IpLocateCallback implements LocateCallback {
	/**
	 * Read for context and handler at callback time, not copied in the constructor.
	 */
	private LocationHelper owner;
		
	IpLocateCallback(LocationHelper locationHelper) {
		this.owner = locationHelper;
	}
	
	@Override
	public final void onResult(Object result) {
		// A null result passes the cast and takes the unknown branch.
		AddressInfo address = (AddressInfo) result;
		Context context = owner.context;
		Handler handler = owner.handler;
		if (address == null|| address.isAllUnknown()) {
			// Region is not compared, so a stale region alone triggers no rewrite.
			if (!"未知".equals(UsrAgentInfo
					.getCountry(context))
					|| !"未知".equals(UsrAgentInfo
							.getProvince(context))
					|| !"未知".equals(UsrAgentInfo
							.getCity(context))) {
				// 地址为空
				UsrAgentInfo.setCountry(context,
						"未知");
				UsrAgentInfo.setProvince(
						context, "未知");
				UsrAgentInfo.setCity(context,
						"未知");
				UsrAgentInfo.setRegion(context,
						"未知");
			}
			if (handler != null) {
				// 1：地址未知
				handler.sendEmptyMessage(1);
			}
		} else {
			UsrAgentInfo.setCountry(context,
					address.getCountry());
			UsrAgentInfo.setProvince(context,
					address.getProvince());
			UsrAgentInfo.setCity(context, address.getCity());
			UsrAgentInfo.setRegion(context, "未知");
			if (handler != null) {
				// 0：地址已更新
				handler.sendEmptyMessage(0);
			}
		}
		// Concatenation prints null for a null address, so logging cannot throw.
		LogUtil.log("locate", "定位结果： ip : " + address);
	}

	@Override
	public final void onFail() {
		Context context = owner.context;
		Handler handler = owner.handler;
		// Same reset as the unknown branch of onResult, so a failed lookup clears a stored
		// address.
		if (!"未知".equals(UsrAgentInfo
				.getCountry(context))
				|| !"未知".equals(UsrAgentInfo
						.getProvince(context))
				|| !"未知".equals(UsrAgentInfo
						.getCity(context))) {
			// 地址为空
			UsrAgentInfo.setCountry(context,
					"未知");
			UsrAgentInfo.setProvince(
					context, "未知");
			UsrAgentInfo.setCity(context,
					"未知");
			UsrAgentInfo.setRegion(context,
					"未知");
		}
		if (handler != null) {
			// 1：地址未知
			handler.sendEmptyMessage(1);
		}
		LogUtil.log("locate", "定位结果： 失败 。 ");
	}
}
