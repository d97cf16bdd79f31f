// Stand-in for the cocos2d-x engine's activity (libcocos2dx Java side): only what Exigua uses.
// No renderer and no native engine; the view that onCreateView() makes becomes the content.
package org.cocos2dx.lib;

import android.app.Activity;
import android.os.Bundle;

public abstract class Cocos2dxActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(onCreateView());
    }

    public abstract Cocos2dxGLSurfaceView onCreateView();
}
