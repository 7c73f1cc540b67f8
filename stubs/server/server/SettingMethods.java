/* Part of the platform stand-in (see PlatformServer): the methods of the Command tab and the account screens. */
package server;

class SettingMethods {
	static void register(PlatformServer server) {
	}
}
