/* Part of the platform stand-in (see PlatformServer): the methods of the recharge. */
package server;

class PayMethods {
	static void register(PlatformServer server) {
	}
}
