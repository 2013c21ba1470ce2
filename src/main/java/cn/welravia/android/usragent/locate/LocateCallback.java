package cn.welravia.android.usragent.locate;

/**
 * 定位回调
 */
public interface LocateCallback {
	
	/**
	 * 定位成功，返回对应的结果
	 */
	public abstract void onResult(Object result);
	
	/**
	 * 定位失败
	 */
	public abstract void onFail();
}
