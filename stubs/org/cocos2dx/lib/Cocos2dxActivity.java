// Stand-in for the Cocos2d-x engine's activity: the engine and its renderer are not
// rebuilt here; this plain Activity only lets dragon run.
package org.cocos2dx.lib;

import android.app.Activity;

public class Cocos2dxActivity extends Activity {
}
