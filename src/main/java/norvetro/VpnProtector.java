/*
 * Callback given to Norvetro's native methods: takes a descriptor number, returns boolean.
 */
package norvetro;

@SuppressWarnings("all")
public interface VpnProtector {
	boolean protectFd(long fd);
}
