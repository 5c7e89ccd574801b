/*
 * Tests WebPageAnimationComponents, which pages drive through the WebPageAnimation bridge service
 * with style strings for out and in animations. The out animation plays on the container's cover
 * layer and the in animation on the core when a local page finishes after a navigation; each style
 * array holds a forward and a back entry. A flipPage style replaces the animation sets with a
 * PageWidget that turns over a snapshot of the page being left. The last tests pin down the style
 * grammar, default durations, number parsing and the skew matrix.
 */
package com.alrivan.mmp.core.webcore.animation;

import static com.alrivan.mmp.core.webcore.BrowserCoreTest.container;
import static com.alrivan.mmp.core.webcore.BrowserCoreTest.prompt;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.RotateAnimation;
import android.view.animation.ScaleAnimation;
import android.view.animation.Transformation;
import android.view.animation.TranslateAnimation;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.alrivan.activity.HomeActivity;
import com.alrivan.mmp.core.webcore.BrowserContainer;
import com.alrivan.mmp.core.webcore.BrowserCore;

import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class WebPageAnimationComponentsTest {

    /**
     * Returns the class of the first animation in a set, which identifies which style the set was
     * built from.
     */
    private static Class<?> first(Animation set) {
        return ((AnimationSet) set).getAnimations().get(0).getClass();
    }

    @Test
    public void stylesRunBetweenLocalPagesAndFlipPage() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        BrowserContainer container = container(home);
        BrowserCore core = container.getBrowserCore();
        // The container's second child is the cover layer on which out animations play over the
        // core.
        FrameLayout cover = (FrameLayout) container.getChildAt(1);
        shadowOf(Looper.getMainLooper()).idle();
        WebViewClient client = shadowOf(core).getWebViewClient();
        String a = "file:///android_asset/a.html", b = "file:///android_asset/b.html";
        // Each set call takes two styles: the first for forward navigation, the second for going
        // back.
        prompt(core, "WebPageAnimation", "setOutAnimationStyle", "[\"animation-type:alpha\",\"animation-type:translate\"]");
        prompt(core, "WebPageAnimation", "setInAnimationStyle", "[\"animation-type:scale\",\"animation-type:rotate\"]");
        client.onPageFinished(core, a);
        // The first page has nothing to animate away from, so no animation starts.
        assertNull(cover.getAnimation());
        // shouldOverrideUrlLoading records a forward navigation to b, so b's finish uses the
        // first, forward styles.
        client.shouldOverrideUrlLoading(core, b);
        client.onPageFinished(core, b);
        assertEquals(AlphaAnimation.class, first(cover.getAnimation()));
        assertEquals(ScaleAnimation.class, first(core.getAnimation()));
        // With no override before it, finishing a picks the second entries: translate out and
        // rotate in.
        client.onPageFinished(core, a); // back along the same track: the styles for back
        assertEquals(TranslateAnimation.class, first(cover.getAnimation()));
        assertEquals(RotateAnimation.class, first(core.getAnimation()));
        // After a second of looper time the cover's animation has ended and the cover is hidden.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertNull(cover.getAnimation());
        assertEquals(View.GONE, cover.getVisibility());

        // clearAllAnimation drops both style sets, so later finishes start no animation on either
        // view.
        prompt(core, "WebPageAnimation", "clearAllAnimation", "[]");
        client.onPageFinished(core, b);
        assertNull(cover.getAnimation());
        assertNull(core.getAnimation());

        // A flip of 600 ms from left to right as the forward style, with an empty back style.
        prompt(core, "WebPageAnimation", "setOutAnimationStyle", "[\"animation-type:flipPage;"
                + "animation-flipPage-duration:600;animation-flipPage-direction:leftToRight\",\"\"]");
        core.setRight(container.getWidth()); // WebView's frame is set by its engine, which is not here
        core.setBottom(container.getHeight());
        client.shouldOverrideUrlLoading(core, a);
        client.onPageFinished(core, a);
        assertEquals(View.VISIBLE, cover.getVisibility());
        assertTrue(cover.getChildAt(0) instanceof PageWidget);
        // After 400 ms of looper time the cover is hidden and its PageWidget removed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertEquals(View.GONE, cover.getVisibility());
        assertEquals(0, cover.getChildCount());
        client.onPageFinished(core, a); // a reload: no snapshot, so no flip
        assertEquals(View.GONE, cover.getVisibility());
    }

    @Test
    public void backKeyAfterFlipRunsOnSnapshotOfPageLeft() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        BrowserContainer container = container(home);
        BrowserCore core = container.getBrowserCore();
        FrameLayout cover = (FrameLayout) container.getChildAt(1);
        WebViewClient client = shadowOf(core).getWebViewClient();
        String a = "file:///android_asset/a.html", b = "file:///android_asset/b.html";
        // Only the duration is given, so the flip runs in the default direction.
        prompt(core, "WebPageAnimation", "setOutAnimationStyle", "[\"animation-type:flipPage;animation-flipPage-duration:600\",\"\"]");
        core.setRight(container.getWidth());
        core.setBottom(container.getHeight());
        client.onPageFinished(core, a);
        client.shouldOverrideUrlLoading(core, b);
        client.onPageStarted(core, b, null);
        client.onPageFinished(core, b); // the first flip
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        shadowOf(core).pushEntryToHistory(a);
        shadowOf(core).pushEntryToHistory(b);
        // Back after a flip snapshots the page being left and sets that snapshot as the cover's
        // background before going back in history.
        assertTrue(core.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        Bitmap left = ((BitmapDrawable) cover.getBackground()).getBitmap();
        // assertSame shows the background bitmap is the core's drawing cache object itself.
        assertSame(core.getDrawingCache(), left); // b, as it was when back was pressed
        client.onPageFinished(core, a);
        // mCurPage is the PageWidget's current page bitmap, read by reflection; its pixels must
        // match the snapshot taken on back.
        Bitmap flipped = ReflectionHelpers.getField(cover.getChildAt(0), "mCurPage");
        assertTrue(left.sameAs(flipped));
    }

    @Test
    public void styleSheetAndAnimationRules() {
        WebPageAnimationComponents anim = new WebPageAnimationComponents();
        // Types are joined by a bar and keys are matched without regard to case; an entry with an
        // extra colon part or with no colon is skipped, so scale keeps the 500 ms default like
        // translate.
        anim.setCommonOutAnimation("animation-type:rotate|scale|translate|alpha;ANIMATION-ALPHA-DURATION:300;"
                + "animation-scale-duration:700:1;junk;animation-rotate-duration:800", null);
        List<Animation> parts = anim.commonOutAnimations[0].getAnimations();
        assertEquals(4, parts.size()); // in a fixed order, whatever the order in the type
        assertTrue(parts.get(0) instanceof AlphaAnimation);
        assertTrue(parts.get(1) instanceof TranslateAnimation);
        assertTrue(parts.get(2) instanceof ScaleAnimation);
        assertTrue(parts.get(3) instanceof RotateAnimation);
        assertEquals(300, parts.get(0).getDuration());
        assertEquals(500, parts.get(1).getDuration());
        assertEquals(500, parts.get(2).getDuration());
        assertEquals(800, parts.get(3).getDuration());
        // A null second style leaves the back slot empty.
        assertNull(anim.commonOutAnimations[1]);
        // A leading space before animation-type gives the first style no set, and a second style
        // holding only a duration gives none either.
        anim.setCommonInAnimation(" animation-type:alpha", "animation-alpha-duration:300");
        assertNull(anim.commonInAnimations[0]);
        assertNull(anim.commonInAnimations[1]);
        // flipPage discards the set and records duration and direction
        anim.setCommonOutAnimation("animation-type:alpha flipPage;animation-flipPage-duration:900;"
                + "animation-flipPage-direction:leftToRight", "");
        // flipPage anywhere in the type overrides alpha, so no animation set is stored.
        assertNull(anim.commonOutAnimations[0]);
        assertEquals(900, anim.flipPageDuration);
        assertFalse(anim.flipPageDirection);
        anim.setCommonInAnimation("animation-type:flipPage;animation-flipPage-direction:RIGHTTOLEFT", null);
        // With no duration key the flip falls back to 2000 ms; the direction word is matched
        // case-insensitively, rightToLeft giving true and leftToRight false.
        assertEquals(2000, anim.flipPageDuration);
        assertTrue(anim.flipPageDirection);
        // Clearing the in style keeps the flip duration, while clearing the out style resets it to
        // -1.
        anim.clearInAnimation();
        assertEquals(2000, anim.flipPageDuration);
        anim.clearOutAnimation();
        assertEquals(-1, anim.flipPageDuration);
        // bad numbers
        for (String style : new String[] {"animation-type:alpha;animation-alpha-duration:0.5",
                "animation-type:scale;animation-scale-x-to:half", "animation-type:flipPage;animation-flipPage-duration:3e3"}) {
            try {
                anim.setCommonOutAnimation(style, null);
                fail(style);
            } catch (NumberFormatException expected) {
            }
        }
        // exec reports a one-element array as a JSON error and a number that fails to parse as a
        // generic Error, both with an empty message.
        assertEquals("{code:\"JSON error\",message:\"\"}", anim.exec("setInAnimationStyle", "[\"animation-type:alpha\"]").getJSONString());
        assertEquals("{code:\"Error\",message:\"\"}", anim.exec("setOutAnimationStyle",
                "[\"animation-type:alpha;animation-alpha-duration:0.5\",\"\"]").getJSONString());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void skewAnimationSkewsOnceAboutItsCentre() {
        Transformation t = new Transformation();
        // At half time the expected x skew is 0.2, half of 0.4, and the x offset is -0.2 × 50 =
        // -10, which is the skew matrix conjugated by a shift to the point (100, 50).
        new WebPageAnimationComponents().new SkewAnimation(0f, 0.4f, 0f, 0f, 100f, 50f, 0f, false)
                .applyTransformation(0.5f, t);
        float[] values = new float[9];
        t.getMatrix().getValues(values);
        assertArrayEquals(new float[] {1, 0.2f, -10, 0, 1, 0, 0, 0, 1}, values, 1e-4f);
    }
}
