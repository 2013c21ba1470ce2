package cn.welravia.android.usragent.locate;

import android.content.Context;
import android.os.AsyncTask;

/**
 * Looks an address up in the background and hands it to the callback on the main thread; a null
 * address gives onFail.
 */
abstract class LocateTask extends AsyncTask<String, Void, AddressInfo> {
	Context context;
	private LocateCallback callback;

	LocateTask(Context context) {
		this.context = context;
	}

	final void setCallback(LocateCallback callback) {
		this.callback = callback;
	}

	/**
	 * Calls the callback without a null check, so setCallback must be called before the task is
	 * executed.
	 */
	@Override
	protected final void onPostExecute(AddressInfo address) {
		if (address == null) {
			callback.onFail();
		} else {
			callback.onResult(address);
		}
	}
}
