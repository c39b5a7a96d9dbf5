/*
 * Builds a view from an XML layout and a CSS stylesheet in assets, and shows it in one dialog that
 * every scene shares. show() parses the CSS into selector rules and turns the XML into a vertical
 * LinearLayout of labels and buttons. It wires each button action to a tap listener added
 * beforehand, then either opens the dialog or swaps its content. The window and shown-scene fields
 * are static, so only the scene shown last can close the window. complete() closes the window
 * first and then notifies the complete listener.
 */
package co.midalor.bigfishscenepack.ui.scene;

import android.app.Activity;
import android.app.Dialog;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.util.TypedValue;
import android.util.Xml;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telvator.bfglib.bfgutils.bfgLog;

import org.xmlpull.v1.XmlPullParser;

import java.io.InputStream;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Scanner;

/**
 * A scene shown in the one modal window over the activity; showing a scene replaces the one that
 * the window holds. The scene's view is built from its XML file in assets: a root element whose
 * children are {@code <label>} and {@code <button action="...">} elements, each with its text, and
 * styled by its CSS file, whose rules name elements or {@code .class}es and set color,
 * background-color, font-size and padding.
 */
public abstract class ModalWindowScene {
    /**
     * Told when a scene finishes through complete(), after its window has been closed.
     */
    public interface SceneCompleteListener {
        void onSceneComplete();
    }

    private static final String TAG = ModalWindowScene.class.getSimpleName();

    /**
     * The one dialog shared by every scene; it is set back to null when the shown scene closes.
     */
    private static Dialog sWindow;
    /**
     * The scene whose view the window holds; back presses go to it, and only it may close the
     * window.
     */
    private static ModalWindowScene sShownScene;

    private final Activity mActivity;
    /**
     * Maps action names to listeners and is read while the view is built, so listeners must be
     * added before show().
     */
    private final HashMap<String, View.OnClickListener> mTapListeners = new HashMap<>();
    private SceneCompleteListener mSceneCompleteListener;

    public ModalWindowScene(Activity activity) {
        mActivity = activity;
    }

    protected abstract String getXmlResourceFileName();

    protected abstract String getCSSResourceFileName();

    public abstract void onSceneViewCreated(ViewGroup sceneRootView);

    public Activity getActivity() {
        return mActivity;
    }

    /**
     * The listener is called when a control of the scene that names this action is tapped.
     */
    public void addOnTapListener(String action, View.OnClickListener listener) {
        // A second listener for the same action replaces the first.
        mTapListeners.put(action, listener);
    }

    public void setSceneCompleteListener(SceneCompleteListener listener) {
        mSceneCompleteListener = listener;
    }

    public SceneCompleteListener getDefaultSceneCompleteListener() {
        return mSceneCompleteListener;
    }

    public void show() {
        ViewGroup sceneView;
        // Any failure here ends show() with a log, and a window that is already open keeps its
        // current scene. Such failures include reading or parsing the assets, or applying a style.
        try {
            sceneView = buildSceneView();
        } catch (Exception ex) {
            bfgLog.e(TAG, "Unable to build the scene " + getXmlResourceFileName(), ex);
            return;
        }
        // The subclass hook sees the finished view before it is put in the window.
        onSceneViewCreated(sceneView);

        // A new dialog is made when none exists or the last one is no longer showing. Otherwise
        // the open window only swaps its content, so scenes replace each other without the dialog
        // closing.
        if (sWindow == null || !sWindow.isShowing()) {
            sWindow = new Dialog(mActivity, android.R.style.Theme_DeviceDefault_Light_Dialog_NoActionBar) {
                @Override
                public void onBackPressed() {
                    // Back goes to whichever scene is shown at that moment, not to the scene that
                    // created the dialog.
                    sShownScene.onBackPressed();
                }
            };
            // Taps outside the window do not dismiss it, so a scene ends only through its own
            // controls or the back key.
            sWindow.setCanceledOnTouchOutside(false);
            sWindow.setContentView(sceneView);
            sWindow.show();
        } else {
            sWindow.setContentView(sceneView);
        }
        // Set last, so a scene whose view failed to build never becomes the shown one.
        sShownScene = this;
    }

    /**
     * Back closes the window.
     */
    public void onBackPressed() {
        close();
    }

    /**
     * Closes the window and tells the complete listener that the scene has ended.
     */
    protected void complete() {
        close();
        if (mSceneCompleteListener != null) {
            mSceneCompleteListener.onSceneComplete();
        }
    }

    private void close() {
        // A scene that another scene has replaced is no longer the shown one, so it leaves the
        // window open for the newer scene.
        if (sShownScene == this) {
            sWindow.dismiss();
            sWindow = null;
            sShownScene = null;
        }
    }

    private ViewGroup buildSceneView() throws Exception {
        // The CSS is parsed fully before the XML, so every style rule is known when the first
        // element is read.
        Map<String, Map<String, String>> styles = readStyles(readAsset(getCSSResourceFileName()));
        XmlPullParser parser = Xml.newPullParser();
        try (InputStream in = mActivity.getAssets().open(getXmlResourceFileName())) {
            parser.setInput(in, "UTF-8");
            LinearLayout root = null;
            TextView control = null;
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG) {
                    View view;
                    // The first start tag, whatever its name, becomes the vertical root. Every
                    // later start tag becomes a direct child of the root, so nesting in the XML is
                    // flattened.
                    if (root == null) {
                        root = new LinearLayout(mActivity);
                        root.setOrientation(LinearLayout.VERTICAL);
                        view = root;
                    } else {
                        // Only elements named button become Buttons; any other name, label
                        // included, becomes a TextView.
                        control = "button".equals(parser.getName()) ? new Button(mActivity) : new TextView(mActivity);
                        String action = parser.getAttributeValue(null, "action");
                        if (action != null) {
                            control.setTag(action);
                            // An action with no listener added gets a null click listener, so
                            // tapping that control does nothing.
                            control.setOnClickListener(mTapListeners.get(action));
                        }
                        root.addView(control);
                        view = control;
                    }
                    // The element rule is applied before the class rule, so where both set a
                    // property the class value wins.
                    applyStyle(view, styles.get(parser.getName()));
                    applyStyle(view, styles.get("." + parser.getAttributeValue(null, "class")));
                } else if (event == XmlPullParser.TEXT && control != null) {
                    // Text fills only the control being read, so the root gets none. Whitespace
                    // around each text is trimmed.
                    control.setText(parser.getText().trim());
                } else if (event == XmlPullParser.END_TAG) {
                    // Cleared at each end tag, so whitespace text between elements is not written
                    // into the previous control.
                    control = null;
                }
            }
            return root;
        }
    }

    private String readAsset(String fileName) throws Exception {
        try (Scanner scanner = new Scanner(mActivity.getAssets().open(fileName), "UTF-8")) {
            // The \A delimiter matches only at the start of input, so the next token is the whole
            // file. An empty file gives an empty string.
            return scanner.useDelimiter("\\A").hasNext() ? scanner.next() : "";
        }
    }

    private static Map<String, Map<String, String>> readStyles(String css) {
        Map<String, Map<String, String>> styles = new HashMap<>();
        // Comments are removed first, then each piece up to a closing brace is one rule. A piece
        // with no opening brace, such as whitespace after the last rule, is skipped.
        for (String rule : css.replaceAll("(?s)/\\*.*?\\*/", "").split("\\}")) {
            int brace = rule.indexOf('{');
            if (brace < 0) {
                continue;
            }
            Map<String, String> properties = new LinkedHashMap<>();
            for (String declaration : rule.substring(brace + 1).split(";")) {
                int colon = declaration.indexOf(':');
                // Requiring colon > 0 drops pieces with no name or no colon, such as the empty
                // piece after a final semicolon.
                if (colon > 0) {
                    properties.put(declaration.substring(0, colon).trim(), declaration.substring(colon + 1).trim());
                }
            }
            // Each comma-separated selector shares one property map. For example, label, .title {
            // color: #333; font-size: 18px } maps both label and .title to {color=#333,
            // font-size=18px}. A later rule for the same selector replaces the earlier map rather
            // than merging with it.
            for (String selector : rule.substring(0, brace).split(",")) {
                styles.put(selector.trim(), properties);
            }
        }
        return styles;
    }

    /**
     * Applies the properties in their CSS order. Color and font-size cast the view to TextView, so
     * they belong in rules for labels or buttons, not for the root element.
     */
    private void applyStyle(View view, Map<String, String> properties) {
        if (properties == null) {
            return;
        }
        for (Map.Entry<String, String> property : properties.entrySet()) {
            String value = property.getValue();
            switch (property.getKey()) {
                // Color.parseColor takes #RRGGBB, #AARRGGBB or a color name; any other value
                // throws, and show() logs it and gives up.
                case "color":
                    ((TextView) view).setTextColor(Color.parseColor(value));
                    break;
                case "background-color":
                    // A button is tinted, so that its pressed state still shows.
                    if (view instanceof Button) {
                        view.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor(value)));
                    } else {
                        view.setBackgroundColor(Color.parseColor(value));
                    }
                    break;
                // The px suffix is stripped and the number is used as scaled pixels, so 18px
                // becomes 18sp.
                case "font-size":
                    ((TextView) view).setTextSize(TypedValue.COMPLEX_UNIT_SP, Float.parseFloat(value.replace("px", "")));
                    break;
                case "padding":
                    // The number is taken as density-independent pixels and set on all four sides.
                    // For example, 8px on a screen of density 2.0 gives 16 pixels.
                    int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, Float.parseFloat(value.replace("px", "")), mActivity.getResources().getDisplayMetrics());
                    view.setPadding(padding, padding, padding, padding);
                    break;
                default:
                    // Unknown properties are logged and skipped rather than failing the build.
                    bfgLog.debug(TAG, "Unknown style property " + property.getKey());
            }
        }
    }
}
