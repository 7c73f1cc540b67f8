/* Part of the platform stand-in (see PlatformServer): the methods of the More screen's items. */
package server;

class MoreMethods {
	static void register(PlatformServer server) {
	}
}
