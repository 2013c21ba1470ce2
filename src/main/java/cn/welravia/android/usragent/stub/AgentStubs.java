/*
 * Empty init and release hooks; calling them does nothing.
 */
package cn.welravia.android.usragent.stub;

public final class AgentStubs {

	public static void init() {	
	}
		
	public static void release() {		
	}
}
