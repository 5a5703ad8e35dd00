/*
 * Fixed list of bundled game files, as paths under Resources.
 */
package com.veldevel;

/** The game files shipped under the app's assets in "Resources", relative to that folder. */
class AssetList {
	static final String[] files = { "version.txt", "res/config.json" };
}
