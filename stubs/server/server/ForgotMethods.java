/* Part of the platform stand-in (see PlatformServer): the methods of the forgotten password. */
package server;

class ForgotMethods {
	static void register(PlatformServer server) {
	}
}
