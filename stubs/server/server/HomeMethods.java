/* Part of the platform stand-in (see PlatformServer): the methods of the Home screen and the Alert service. */
package server;

class HomeMethods {
	static void register(PlatformServer server) {
	}
}
