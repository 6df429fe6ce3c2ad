// Stand-in for the Cocos engine's host activity; not the real SDK.
package com.cocos.game;

import android.app.Activity;

/**
 * The game's activity the bridge tools are built with.
 */
public class AppActivity extends Activity {
}
