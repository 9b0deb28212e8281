/*
 * Draws a meter-scaled grid as a custom Android View: square grid lines, dashed axes meeting at
 * the middle of the bottom grid line, a scale bar, dots for added points with a distance readout
 * when there are two, named signal icons, and the current position with its coordinates. Callers
 * pass values in meters through setPositions, setTranslate and setCoordinate. These are scaled to
 * pixels by avgNumber/interval and placed relative to that origin by tTansWJ, which flips y so it
 * grows upward. onSizeChanged stores the view size, and onDraw derives the cell size, grid bounds
 * and line counts from it; every drawing and conversion method reads these shared fields.
 */
package welnetra.demo.share.EditView;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;

import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Objects;

import welnetra.demo.share.R;

/**
 * One cell stands for interval meters, which is scalaSize cm; the shorter side holds
 * cardinalNumber cells and the longer side holds as many whole cells as fit.
 */
public class GridView extends View {
    //画笔
    private Paint mPaint;
    //控件大小
    private int width;
    /**
     * width and height hold the size last passed to onSizeChanged and stay 0 until then.
     */
    private int height;
    //网格边数
    private int cardinalNumber = 12;
    //网格边距
    private int padding = 90;
    //网格平均尺寸
    private float avgNumber;
    //网格布局的最小边长
    private int minSize;
    //网格边界
    private int start_x, end_x, start_y, end_y;
    //手指坐标
    private float[] coordinate = {-100, -100};
    //网格坐标
    private float[] xyz = new float[3];

    /**
     * Text size in sp, converted to pixels for every label through the display metrics.
     */
    private int spSize = 12;
    //尺寸标尺
    private int scalaSize = 50;
    //网格线
    private int line_x, line_y;
    //每格对应的实际长度(米)
    private float interval = 0.5f;
    private int interval_coordinate = 10;

    //手指位置数组
    private ArrayList<float[]> positions = new ArrayList<>();
    /*标签名称对应的屏幕坐标*/
    private HashMap<String, float[]> translate = new HashMap<>();
    private static final String TAG = "EditView.GridView";
    // 调整x,y中心点
    private float offsetX = 0;
    /**
     * Center offset in meters, subtracted from inputs in setPositions and setTranslate but not in
     * setCoordinate; values already stored are not shifted when it changes.
     */
    private float offsetY = 0;

    public GridView(Context context) {
        super(context);
    }

    public GridView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs, 0);
    }

    public GridView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    private void initPaint() {
        // One Paint is reused and reset before each layer so settings such as the dash effect from
        // drawLine do not carry into later drawing.
        if (mPaint == null) {
            mPaint = new Paint();
        } else {
            mPaint.reset();
        }
    }

    /**
     * 绘制网格线和虚线坐标轴
     */
    private void drawLine(Canvas canvas) {
        // Needs avgNumber and the bounds set by onDraw, and writes line_x and line_y, which
        // tTansWJ and drawPointer read. Example, landscape 1000x500 with padding 90 and 12 cells:
        // avgNumber 26, line_y 13, line_x (int)(820/26+1) = 32, so lines end at x 90+26*31 = 896
        // and y 90+26*12 = 402.
        Log.d(TAG, "drawLine:重新绘制");
        initPaint();
        mPaint.setStrokeWidth(3);
        mPaint.setColor(getResources().getColor(R.color.grid_color));

        // 设置网格线布局
        if (width <= height) {
            line_x = cardinalNumber + 1;
            line_y = (int) (((end_y - start_y) / avgNumber) + 1);
        } else {
            line_y = cardinalNumber + 1;
            line_x = (int) (((end_x - start_x) / avgNumber) + 1);
        }
        for (int i = 0; i < line_x; i++) {
            // Line ends use padding where start_x and start_y might be expected; they agree
            // because onDraw sets both starts to padding.
            canvas.drawLine(start_x + i * avgNumber, start_y,
                    start_x + i * avgNumber, padding + avgNumber * (line_y - 1), mPaint);
        }
        for (int i = 0; i < line_y; i++) {
            canvas.drawLine(start_x, start_y + i * avgNumber,
                    padding + avgNumber * (line_x - 1), start_y + i * avgNumber, mPaint);
        }

        // 设置虚线坐标轴
        mPaint.setStrokeWidth(5);
        mPaint.setColor(getResources().getColor(R.color.imaginary_line));
        mPaint.setPathEffect(new DashPathEffect(new float[]{10, 5, 10, 5}, 0));
        canvas.drawLine(start_x + avgNumber * (line_x - 1) / 2, start_y, start_x + avgNumber * (line_x - 1) / 2, start_y + avgNumber * (line_y - 1), mPaint);
        canvas.drawLine(start_x, start_y + avgNumber * (line_y - 1), start_x + (line_x - 1) * avgNumber, start_y + (line_y - 1) * avgNumber, mPaint);
    }

    /**
     * 在坐标点(x, y)处写入字符
     */
    private void drawScalaText(Canvas canvas, String Text, float x, float y, int color) {
        //Text Style
        initPaint();
        // With CENTER alignment, x is the horizontal middle of the text and y its baseline; color
        // is a resource id resolved here.
        float newSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, spSize, getResources().getDisplayMetrics());
        mPaint.setTextSize(newSize);
        mPaint.setTextAlign(Paint.Align.CENTER);
        mPaint.setColor(getResources().getColor(color));//设置颜色：RGB
        canvas.drawText(Text, x, y, mPaint);
    }

    /**
     * 在右上角绘制尺寸标尺
     */
    private void drawScala(Canvas canvas) {
        //Scala Line Style
        initPaint();
        // Draws a bar one cell long above the top grid line over the cell at index
        // cardinalNumber-1, shifted 5 px left; onDraw centers the scalaSize label over it.
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(6);
        mPaint.setColor(getResources().getColor(R.color.scala_color));
        mPaint.setAntiAlias(true);
        Path path = new Path();
        path.moveTo(start_x + (cardinalNumber - 1) * avgNumber - 5, start_y - avgNumber / 3 + 5);
        path.lineTo(start_x + cardinalNumber * avgNumber - 5, start_y - avgNumber / 3 + 5);
        canvas.drawPath(path, mPaint);
    }

    /**
     * 在网格上绘制指针
     */
    private void drawPointer(Canvas canvas) {

        // Stored positions are pixel offsets from the origin, so each is mapped with tTansWJ on
        // every draw and follows a moved origin, while its scale stays the one used when it was
        // added.
        int pointSize = 15;
        // 更新手指位置
        initPaint();
        //画笔
        mPaint.setStrokeWidth(pointSize * 2 / 3f);
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setColor(getResources().getColor(R.color.circle_color));
        for (float[] points : positions) {
            Log.d(TAG, "points:" + points[0] + "," + points[1]);
            // Reassigning the loop variable changes only the local reference; the offsets stored
            // in positions are left as they were.
            points = tTansWJ(points);
            Log.d(TAG, "tTansWJ:" + points[0] + "," + points[1]);
            canvas.drawCircle(points[0], points[1], pointSize, mPaint);
        }
        // 更新标尺
        initPaint();
        // Only with exactly two points: a double-headed arrow 1.4 cells wide is drawn half a cell
        // below the bottom line at the center, with the distance text under it.
        if (positions.size() == 2) {
            //Scala Line Style
            mPaint.setStyle(Paint.Style.STROKE);
            mPaint.setStrokeWidth(6);
            mPaint.setColor(getResources().getColor(R.color.scala_color));
            mPaint.setAntiAlias(true);
            Path path = new Path();
            path.moveTo(start_x + avgNumber * (line_x - 1) / 2 - 0.7f * avgNumber, start_y + avgNumber * (line_y - 0.5f));
            path.lineTo(start_x + avgNumber * (line_x - 1) / 2 + 0.7f * avgNumber, start_y + avgNumber * (line_y - 0.5f));
            canvas.drawPath(path, mPaint);
            path = new Path();
            path.moveTo(start_x + avgNumber * (line_x - 1) / 2 - 0.4f * avgNumber, start_y + avgNumber * (line_y - 0.3f));
            path.lineTo(start_x + avgNumber * (line_x - 1) / 2 - 0.7f * avgNumber, start_y + avgNumber * (line_y - 0.5f));
            path.lineTo(start_x + avgNumber * (line_x - 1) / 2 - 0.4f * avgNumber, start_y + avgNumber * (line_y - 0.7f));
            canvas.drawPath(path, mPaint);
            path = new Path();
            path.moveTo(start_x + avgNumber * (line_x - 1) / 2 + 0.4f * avgNumber, start_y + avgNumber * (line_y - 0.3f));
            path.lineTo(start_x + avgNumber * (line_x - 1) / 2 + 0.7f * avgNumber, start_y + avgNumber * (line_y - 0.5f));
            path.lineTo(start_x + avgNumber * (line_x - 1) / 2 + 0.4f * avgNumber, start_y + avgNumber * (line_y - 0.7f));
            canvas.drawPath(path, mPaint);
            //Scala Length
            initPaint();
            float newSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, spSize, getResources().getDisplayMetrics());
            mPaint.setTextSize(newSize);
            mPaint.setTextAlign(Paint.Align.CENTER);
            mPaint.setColor(getResources().getColor(R.color.scala_color));//设置颜色：RGB
            Log.d(TAG, "drawPointer:" + positions.get(0)[0] + "," + positions.get(1)[0]);
            // Stored x values are divided by the current avgNumber/interval to get meters, then
            // the gap times 100 is truncated to whole cm; only x counts. Example: interval 0.5,
            // avgNumber 26, x 52 and 0 give |1-0|*100 = 100cm.
            canvas.drawText((int) (100 * Math.abs(positions.get(0)[0] * interval / avgNumber - positions.get(1)[0] * interval / avgNumber)) + "cm",
                    start_x + avgNumber * (line_x - 1) / 2, start_y + avgNumber * (line_y + 0.3f), mPaint);
        }
    }

    /**
     * Draws the dot at the screen point from setCoordinate and the meter values with two decimals,
     * 100 px right and 50 px up. Before setCoordinate, coordinate is {-100,-100} and xyz holds
     * zeros, so the dot and the "(0.00, 0.00)" text lie outside the view.
     */
    @SuppressLint("DefaultLocale")
    private void drawPointerPosition(Canvas canvas) {

        initPaint();
        //画笔
        int pointSize = 15;
        mPaint.setStrokeWidth(pointSize * 2 / 3f);
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setColor(getResources().getColor(R.color.position_color));
        Log.d(TAG, "drawPointerPosition " + coordinate[0] + "," + coordinate[1] + "," + avgNumber);
        canvas.drawCircle(coordinate[0], coordinate[1], pointSize, mPaint);

        //设置文字大小：SP
        float newSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, spSize, getResources().getDisplayMetrics());
        mPaint.setTextSize(newSize);
        mPaint.setTextAlign(Paint.Align.CENTER);
        mPaint.setColor(getResources().getColor(R.color.black));
        canvas.drawText("(" + String.format("%.2f", xyz[0]) + ", " + String.format("%.2f", xyz[1]) + ")", coordinate[0] + 100, coordinate[1] - 50, mPaint);

    }

    /**
     * 在各个标签位置绘制信号图标和名称
     */
    private void drawPicture(Canvas canvas) {
        //画笔
        initPaint();
        // The icon is decoded on every draw. Scaling by 0.1 about pivot p puts the bitmap's
        // top-left at 0.9*p: for a label at (493, 402) with avgNumber 26, the pivot is (529.3,
        // 454) and the corner is about (476, 409), with the name centered at y 448.8. HashMap
        // order leaves the drawing order among labels unspecified.
        Bitmap mBitmap = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.signal);
        for (String Name : translate.keySet()) {
            Matrix mMatrix = new Matrix();
            Log.d(TAG, "drawPicture " + Objects.requireNonNull(translate.get(Name))[0] + "," + Objects.requireNonNull(translate.get(Name))[1] + "," + avgNumber);
            mMatrix.setScale(0.1f, 0.1f, Objects.requireNonNull(translate.get(Name))[0] * 11f / 10 - avgNumber / 2, Objects.requireNonNull(translate.get(Name))[1] + avgNumber * 2);
            canvas.drawBitmap(mBitmap, mMatrix, mPaint);
            drawScalaText(canvas, Name, Objects.requireNonNull(translate.get(Name))[0], Objects.requireNonNull(translate.get(Name))[1] + 1.8f * avgNumber, R.color.scala_color);
        }
    }

    /**
     * Recomputes the cell size and grid bounds each frame, then draws grid, points, scale bar,
     * icons, current position and scale label in that order, so later layers cover earlier ones.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        //取宽和高中较小的长度
        minSize = Math.min(width, height);
        //网格基本尺寸
        avgNumber = (minSize - (padding * 2)) / cardinalNumber;
        // The cell size above comes from integer division, so it is a whole pixel count:
        // (500-180)/12 gives 26, not 26.67. A cardinalNumber of 0 throws ArithmeticException.
        start_x = padding;
        end_x = width - padding;
        start_y = padding;
        end_y = height - padding;
        // 绘制界面
        drawLine(canvas);
        drawPointer(canvas);
        drawScala(canvas);
        drawPicture(canvas);
        drawPointerPosition(canvas);
        //网格上部的数字，标尺提示
        drawScalaText(canvas, scalaSize + "cm", start_x + avgNumber / 2 + (cardinalNumber - 1) * avgNumber, start_y - 3 * avgNumber / 5, R.color.scala_color);
    }

    /**
     * Only records the size; the derived geometry waits for onDraw, which postInvalidate
     * schedules.
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldH) {
        super.onSizeChanged(w, h, oldw, oldH);
        width = w;
        height = h;
        Log.d(TAG, "onSizeChanged");
        postInvalidate();
    }

    /**
     * 处理wrap_content
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // An AT_MOST spec, as from wrap_content, is replaced by 1000 px wide or 500 px high; for
        // the other modes the size set by super.onMeasure stays.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        if (widthMode == MeasureSpec.AT_MOST && heightMode == MeasureSpec.AT_MOST) {
            setMeasuredDimension(1000, 500);
        } else if (widthMode == MeasureSpec.AT_MOST) {
            setMeasuredDimension(1000, heightSize);
        } else if (heightMode == MeasureSpec.AT_MOST) {
            setMeasuredDimension(widthSize, 500);
        }
    }

    /**
     * Overloads View's four-argument setPadding and leaves View's own padding untouched; the value
     * is used from the next onDraw, and no invalidate is issued here.
     */
    public void setPadding(int padding) {
        this.padding = padding;
    }

    public int widthGet() {
        return width;
    }

    public int heightGet() {
        return height;
    }

    //-----------------------------------------------------------------------------

    /**
     * 设置文字大小(SP)
     */
    public void setSpSize(int spSize) {
        // Takes effect on the next draw; no invalidate here.
        this.spSize = spSize;
    }

    /**
     * Recomputes avgNumber at once with minSize from the last onDraw, so points added before the
     * next draw use this cell size; 0 throws ArithmeticException.
     */
    public void setCardinalNumber(int cardinalNumber) {
        System.out.println("cardinalNumber:" + cardinalNumber);
        this.cardinalNumber = cardinalNumber;
        avgNumber = (minSize - (padding * 2)) / cardinalNumber;
    }

    /**
     * Maps a pixel offset from the origin to the screen. Go, Gb and Gc give the origin and
     * two-cell steps along +x and upward, each divided by its two-cell length, so the result is
     * (Go.x + x, Go.y - y). Example: line_x 32, line_y 13 and avgNumber 26 give Go (493, 402);
     * input (52, 26) maps to (545, 376).
     */
    private float[] tTansWJ(float[] xyz) {
        //T2W矩阵参数
        //网格长度
        float Lb = avgNumber * 2;
        float Lc = avgNumber * 2;
        // T:平行四边形定点坐标
        float[] Go = {start_x + avgNumber * (line_x - 1) / 2, start_y + avgNumber * (line_y - 1)};
        float[] Gb = {start_x + avgNumber * (line_x - 1) / 2 + 2 * avgNumber, start_y + avgNumber * (line_y - 1)};
        float[] Gc = {start_x + avgNumber * (line_x - 1) / 2, start_y + avgNumber * (line_y - 3)};
        // W:矩形定点坐标
        return new float[]{Go[0] + xyz[0] * (Gb[0] - Go[0]) / Lb + xyz[1] * (Gc[0] - Go[0]) / Lc,
                Go[1] + xyz[0] * (Gb[1] - Go[1]) / Lb + xyz[1] * (Gc[1] - Go[1]) / Lc,
                0.0f};
    }

    /**
     * Converts meters to pixel offsets as (value - offset) * avgNumber / interval. Example: offset
     * 0, interval 0.5 and avgNumber 26 turn (1, 0.5) into (52, 26). avgNumber is 0 before the
     * first onDraw or setCardinalNumber. Duplicates are kept and nothing is invalidated.
     */
    public void setPositions(float[] xy) {
        float[] xyz = {(-offsetX + xy[0]) * avgNumber / interval, (-offsetY + xy[1]) * avgNumber / interval};
        Log.d(TAG, "setPositions:" + offsetX + "," + offsetY + ", " + Arrays.toString(xyz));
        positions.add(xyz);
    }

    /**
     * Uses the same conversion, but the screen point is fixed now through tTansWJ, so later
     * changes to grid size or origin do not move it. A repeated name replaces the earlier point.
     */
    public void setTranslate(String Name, float[] xy) {
        float[] xyz = {(-offsetX + xy[0]) * avgNumber / interval, (-offsetY + xy[1]) * avgNumber / interval};
        translate.put(Name, tTansWJ(xyz));
    }

    public void clearTranlate() {
        translate.clear();
    }

    public void clearPositions() {
        positions.clear();
    }

    /**
     * Raw values go to xyz for the label. The scaled copy reassigns the parameter rather than the
     * field, and then this.coordinate takes the screen point.
     */
    public void setCoordinate(float[] coordinate) {
        Log.d(TAG, "setCoordinate");
        xyz = new float[]{coordinate[0], coordinate[1], 0.0f};
        coordinate = new float[]{coordinate[0] * avgNumber / interval, coordinate[1] * avgNumber / interval, 0.0f};
        this.coordinate = tTansWJ(coordinate);
        postInvalidate();
    }

    /**
     * 设置中心点
     */
    public void setOffset(float[] middle) {
        this.offsetX = middle[0];
        this.offsetY = middle[1];
    }

    /**
     * interval is meters per cell, so 50 cm gives 0.5. Points added earlier keep their pixel
     * offsets, but drawPointer's distance text is recomputed with the new interval.
     */
    public void setScalaSize(int scalaSize) {
        interval = scalaSize / 100f;
        this.scalaSize = scalaSize;
    }

    public int getPadding() {
        return padding;
    }

    public int getScalaSize() {
        return scalaSize;
    }

    public int getCardinalNumber() {
        return cardinalNumber;
    }

    public int getInterval_coordinate() {
        return interval_coordinate;
    }

    public void setInterval_coordinate(int interval_coordinate) {
        this.interval_coordinate = interval_coordinate;
    }
}
