/*
 * Runs a two-stage lookup, first a CdmaLocator and then an IpLocationTask, with both reporting
 * through LocateCallback into UsrAgentInfo. A null, incomplete or failed CDMA result goes straight
 * to the IP lookup. A complete one is stored and signalled first, and the IP lookup still runs
 * afterwards, so IpLocateCallback writes the fields again. The context and handler fields are
 * package-visible so that IpLocateCallback can read them.
 */
package cn.welravia.android.usragent.locate;

import android.content.Context;
import android.os.Handler;

import cn.welravia.android.usragent.UsrAgentInfo;
import cn.welravia.android.usragent.util.LogUtil;

/**
 * 定位助手
 */

public final class LocationHelper {
	
	/**
	 * May be null; every send checks it first, so a null handler only drops status messages.
	 */
	Handler handler;
	Context context;
	
	public LocationHelper(Context context, Handler handler) {
		this.context = context;
		this.handler = handler;
	}
	
	/**
	 * Each call builds new locators and callbacks, so repeated calls start independent lookups.
	 */
	public final void start() {
		CdmaLocator locator = new CdmaLocator(context);
		locator.setCallback(new LocateCallback() {
			@Override
			public void onResult(Object result) {
				AddressInfo address = (AddressInfo) result;
				// A null or incomplete result falls back to the IP lookup.
				if (address == null || address.isIncomplete()) {
					// 不完整，尝试IP定位
					IpLocationTask locator = new IpLocationTask(context);
					locator.setCallback(new IpLocateCallback(LocationHelper.this));
					locator.execute("");
					LogUtil.log("locate", "mCdmaLocation noresult");
				} else {
					// Address is non-null here, so only an all-unknown address takes this branch.
					if (address == null|| address.isAllUnknown()) {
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
						// Region is set to 未知 rather than taken from the CDMA address.
						UsrAgentInfo.setRegion(context, "未知");
						if (handler != null) {
							// 0：地址已更新
							handler.sendEmptyMessage(0);
						}
					}
					LogUtil.log("locate", "定位结果： cdma : " + address.toString());
					
					// ip定位
					IpLocationTask ipLocator = new IpLocationTask(context);
					ipLocator.setCallback(new IpLocateCallback(LocationHelper.this));
					ipLocator.execute("");
				}
			}

			@Override
			public void onFail() {
				// IP定位
				IpLocationTask ipLocator = new IpLocationTask(context);
				ipLocator.setCallback(new IpLocateCallback(LocationHelper.this));
				ipLocator.execute("");
				
				LogUtil.log("locate", "mCdmaLocation fail");
			}
		});
		// The callback is attached before execute, so the lookup has somewhere to report.
		locator.execute("");
	}
}
