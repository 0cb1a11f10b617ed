/*
 * Wraps a native library as static methods; loading the class touches Seq and then runs _init
 * once. Java code hands a VpnProtector to the native side through registerProtector or setDNS,
 * while proxyVpnProtector stands for a native-side protector by reference number and forwards
 * protectFd to it.
 */
package norvetro;

import go.Seq;

@SuppressWarnings("all")
public abstract class Norvetro {

	private Norvetro() {}

	static {

		// Seq's own static setup runs first, before the native _init call.
		Seq.touch();
		_init();
	}

	public static void touch() {}

	private static native void _init();

	public static native void registerProtector(VpnProtector protector);

	public static native void setMemoryLimit(long limit);

	public static native String setDNS(VpnProtector protector, String dns);

	public static native void resetDNS();

	public static native String start(String config, long fd);

	public static native String stop();

	public static native String state();

	public static native String version();

	public static native String invoke(String action);

	private static final class proxyVpnProtector implements Seq.Proxy, VpnProtector {
		private final int refnum;

		@Override public final int incRefnum() {
            Seq.incGoRef(refnum, this);
            return refnum;
        }

		/**
		 * Tracking starts at construction; incRefnum later adds references under the same number.
		 */
		proxyVpnProtector(int refnum) { this.refnum = refnum; Seq.trackGoRef(refnum, this); }

		@Override public native boolean protectFd(long fd);
	}

}
