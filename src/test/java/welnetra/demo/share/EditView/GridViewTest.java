/*
 * Draws a GridView onto a 1000x800 bitmap canvas under Robolectric and inspects what ShadowCanvas
 * recorded. A first draw runs before any data is set. Then two tags, two positions and a pointer
 * coordinate are set, and a second, fresh canvas is drawn. Its line, path, circle, text and bitmap
 * histories are counted and checked.
 */
package welnetra.demo.share.EditView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCanvas;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GridViewTest {
    /**
     * A new canvas per call keeps each shadow's history to one draw.
     */
    private static Canvas draw(GridView grid) {
        Canvas canvas = new Canvas(Bitmap.createBitmap(1000, 800, Bitmap.Config.ARGB_8888));
        grid.draw(canvas);
        return canvas;
    }

    @Test
    public void drawsGridAxesRulerTagsAndPointer() {
        GridView grid = new GridView(RuntimeEnvironment.getApplication());
        // Gives the view its 1000x800 size before drawing, since an unlaid view has no size to
        // draw with.
        grid.layout(0, 0, 1000, 800);
        draw(grid);
        grid.setTranslate("R1", new float[]{0, 0, 0});
        grid.setTranslate("R2", new float[]{4, 0, 0});
        grid.setPositions(new float[]{0, 1});
        grid.setPositions(new float[]{1, 1});
        grid.setCoordinate(new float[]{1.5f, 2f});

        ShadowCanvas canvas = shadowOf(draw(grid));
        // 800 px high: 12 cells of 51 px across the height, 17 columns across the width
        int lines = canvas.getLinePaintHistoryCount();
        // 13 lines bound the 12 rows, 17 more are columns, and 2 are the axes. The axes are drawn
        // last, so they sit at the end of the history.
        assertEquals(13 + 17 + 2, lines);
        // the dashed axes: up the middle column and along the bottom line
        assertTrue(canvas.getDrawnLine(lines - 1).paint.getPathEffect() instanceof DashPathEffect);
        // The vertical axis sits at x = 90 + 51 × 8 = 498 and the horizontal axis at y = 90 + 51 ×
        // 12 = 702.
        assertEquals(90 + 51 * 8, canvas.getDrawnLine(lines - 2).startX, 0);
        assertEquals(90 + 51 * 8, canvas.getDrawnLine(lines - 2).stopX, 0);
        assertEquals(90 + 51 * 12, canvas.getDrawnLine(lines - 1).startY, 0);
        assertEquals(90 + 51 * 12, canvas.getDrawnLine(lines - 1).stopY, 0);
        // top ruler and the two-point ruler with its arrow heads
        assertEquals(4, canvas.getPathPaintHistoryCount());
        // two positions and the pointer
        assertEquals(3, canvas.getCirclePaintHistoryCount());
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < canvas.getTextHistoryCount(); i++) {
            texts.add(canvas.getDrawnTextEvent(i).text);
        }
        assertTrue(texts.toString(), texts.contains("100cm"));
        assertTrue(texts.contains("50cm"));
        assertTrue(texts.contains("R1") && texts.contains("R2"));
        // The pointer label prints two decimals: 1.5f and 2f become "(1.50, 2.00)".
        assertTrue(texts.contains("(1.50, 2.00)"));
        // Splitting on the resource name gives one more piece than there are matches, so this
        // asserts the signal drawable appears exactly twice.
        assertEquals(2, canvas.getDescription().split("drawable/signal").length - 1);
    }
}
