/* Part of the platform stand-in (see PlatformServer): the methods of the map screens. */
package server;

class MapMethods {
	static void register(PlatformServer server) {
	}
}
