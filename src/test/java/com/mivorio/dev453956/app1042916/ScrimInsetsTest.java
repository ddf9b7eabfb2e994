/*
 * Checks that each scrim-insets layout paints its insetForeground color over the strips its
 * system-window insets mark, and nowhere else. Each layout is drawn into a bitmap with native
 * graphics. Without the attribute, nothing is painted and the insets are still consumed.
 */
package com.mivorio.dev453956.app1042916;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScrimInsetsTest {
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    /**
     * The foreground is opaque red, the color the pixel checks expect in the inset strips.
     */
    private final AttributeSet attrs = Robolectric.buildAttributeSet()
            .addAttribute(R.attr.insetForeground, "#ffff0000").build();

    /** Lays the view out at 100x200, hands it insets of 10 on top and 20 below, and draws it. */
    private Bitmap drawWithInsets(View view, boolean consumed) throws Exception {
        view.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 100, 200);
        // fitSystemWindows is protected on View, so it is called through reflection. Its boolean
        // result tells whether the view consumed the insets.
        java.lang.reflect.Method fit = View.class.getDeclaredMethod("fitSystemWindows", Rect.class);
        fit.setAccessible(true);
        // Rect(0, 10, 0, 20) means left 0, top 10, right 0 and bottom 20. In a view 200 high, that
        // marks rows 0-9 and rows 180-199.
        assertEquals(consumed, fit.invoke(view, new Rect(0, 10, 0, 20)));
        Bitmap bitmap = Bitmap.createBitmap(100, 200, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    private void assertScrimOverInsets(View view) throws Exception {
        Bitmap bitmap = drawWithInsets(view, true);
        // The pixel at y 5 lies in the top strip (0-9), the one at y 190 in the bottom strip
        // (180-199), and the one at y 100 between them.
        assertEquals(Color.RED, bitmap.getPixel(50, 5));
        assertEquals(Color.RED, bitmap.getPixel(50, 190));
        // A new ARGB_8888 bitmap starts fully transparent, so a transparent middle shows that
        // nothing was drawn there.
        assertEquals(Color.TRANSPARENT, bitmap.getPixel(50, 100));
    }

    @Test
    public void eachLayoutDrawsItsScrimOverTheInsetStrips() throws Exception {
        assertScrimOverInsets(new ScrimInsetsFrameLayout(activity, attrs));
        assertScrimOverInsets(new ScrimInsetsLinearLayout(activity, attrs));
        assertScrimOverInsets(new ScrimInsetsRelativeLayout(activity, attrs));
    }

    @Test
    public void withoutAScrimNothingIsDrawn() throws Exception {
        // With null attributes there is no foreground to draw, yet the insets are still reported
        // as consumed.
        Bitmap bitmap = drawWithInsets(new ScrimInsetsFrameLayout(activity, null), true);
        assertEquals(Color.TRANSPARENT, bitmap.getPixel(50, 5));
    }
}
