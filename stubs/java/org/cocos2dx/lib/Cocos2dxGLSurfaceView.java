// Stand-in for the Cocos2d-x engine's GL surface (org.cocos2dx.lib): a plain view, nothing is rendered.
package org.cocos2dx.lib;

import android.content.Context;
import android.view.View;

public class Cocos2dxGLSurfaceView extends View {
    public Cocos2dxGLSurfaceView(Context context) {
        super(context);
    }
}
