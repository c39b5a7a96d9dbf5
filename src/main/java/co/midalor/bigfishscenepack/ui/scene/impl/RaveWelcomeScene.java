/*
 * Shows a welcome scene built from RaveWelcomeScene.xml and RaveWelcomeScene.css. Both its
 * welcomeDone control and the back key end the scene through complete(), which closes the window
 * and tells the complete listener.
 */
package co.midalor.bigfishscenepack.ui.scene.impl;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import co.midalor.bigfishscenepack.ui.scene.ModalWindowScene;

/**
 * Welcomes the user; its one control, or back, ends it and tells the complete listener.
 */
public class RaveWelcomeScene extends ModalWindowScene {

    private static final String CSS_RESOURCE_NAME = "RaveWelcomeScene.css";
    private static final String XML_RESOURCE_NAME = "RaveWelcomeScene.xml";

    private static final String ACTION_WELCOME_DONE = "welcomeDone";

    public RaveWelcomeScene(final Activity activity) {
        super(activity);
        // Registered in the constructor, so the listener is in place before show() builds the
        // view.
        addOnTapListener(ACTION_WELCOME_DONE, new View.OnClickListener() {
            @Override public void onClick(View view) {
                complete();
            }
        });
    }

    @Override
    protected String getXmlResourceFileName() {
        return XML_RESOURCE_NAME;
    }

    @Override
    protected String getCSSResourceFileName() {
        return CSS_RESOURCE_NAME;
    }

    @Override
    public void onSceneViewCreated(final ViewGroup sceneRootView) {
    }

    /**
     * The base class only closes the window on back; here back also notifies the complete
     * listener.
     */
    @Override
    public void onBackPressed() {
        complete();
    }
}
