/*
 * Checks how the game starts and how it reacts to the display. launch() opens Exigua from the
 * manifest's launcher intent, and ShadowExigua records orientation reports instead of calling
 * native code. The tests cover the content view's GL configuration, orientation requests on normal
 * and large screens, rotation handling and opening a web page.
 */
package com.dramevel.exigua;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowExigua.class)
public class ExiguaTest {
    /**
     * Resource qualifier for an 800 by 1280 dp screen, used where Exigua is expected to request
     * portrait and report no rotations.
     */
    static final String LARGE = "w800dp-h1280dp";

    // Starts the game as Android does: the manifest's launcher intent.
    static ActivityController<Exigua> launch() {
        Context app = RuntimeEnvironment.getApplication();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // Fails early if the manifest's launcher points at another activity.
        assertEquals(Exigua.class.getName(), intent.getComponent().getClassName());
        // setup() takes the activity through create, start and resume, so the content view is in
        // place on return.
        return Robolectric.buildActivity(Exigua.class, intent).setup();
    }

    @Before
    public void clearNativeCalls() {
        ShadowExigua.clear();
    }

    @Test
    public void startsTheGame() {
        Exigua game = launch().get();
        View content = ((ViewGroup) game.findViewById(android.R.id.content)).getChildAt(0);
        // Diagnostic output only; the asserts below decide the result.
        System.out.println("Exigua shows " + content.getClass().getName()
                + ", requested orientation " + game.getRequestedOrientation());
        assertTrue(content instanceof Cocos2dxGLSurfaceView);
        // Reads the view's config chooser by reflection. The test expects depth 16 and stencil 8
        // from the game's setup.
        Object chooser = ReflectionHelpers.getField(content, "mEGLConfigChooser");
        assertEquals(16, (int) ReflectionHelpers.getField(chooser, "mDepthSize"));
        assertEquals(8, (int) ReflectionHelpers.getField(chooser, "mStencilSize"));
        assertSame(game, Exigua.mContext);
        assertTrue((game.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED) != 0);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, game.getRequestedOrientation());
    }

    @Test
    @Config(qualifiers = LARGE)
    public void largeDisplayAsksForPortrait() {
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, launch().get().getRequestedOrientation());
    }

    static void rotate(ActivityController<Exigua> controller) {
        // Turns the display to 90 degrees and adds the landscape qualifier before the change, so
        // Exigua sees both.
        shadowOf(controller.get().getWindowManager().getDefaultDisplay()).setRotation(Surface.ROTATION_90);
        RuntimeEnvironment.setQualifiers("+land");
        controller.configurationChange();
    }

    @Test
    public void rotatingSmallDisplayTellsTheGame() {
        ActivityController<Exigua> controller = launch();
        Exigua game = controller.get();
        rotate(controller);
        // The same instance means the configuration change reached the activity without recreating
        // it.
        assertSame(game, controller.get());
        // Exactly one report, carrying the new rotation.
        assertEquals(List.of(Surface.ROTATION_90), ShadowExigua.orientations);
    }

    @Test
    @Config(qualifiers = LARGE)
    public void rotatingLargeDisplayTellsNothing() {
        rotate(launch());
        // On a large display the rotation is not reported at all.
        assertEquals(List.of(), ShadowExigua.orientations);
    }

    @Test
    public void opensWebPage() {
        Exigua game = launch().get();
        Exigua.onClickOpenUrlWebPage("https://example.com/exigua");
        Intent started = shadowOf(game).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals(Uri.parse("https://example.com/exigua"), started.getData());
    }
}
