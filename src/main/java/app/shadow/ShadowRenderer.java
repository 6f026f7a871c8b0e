/*
 * Paints pieces of a soft shadow. drawCorner fills a pie slice with a radial gradient, and
 * drawEdge fills a rectangle with a vertical linear gradient; both use three color variants set by
 * setBaseColor. Their color and stop arrays are static and are filled in before each draw. Each
 * draw saves the canvas, applies the caller's matrix and restores, but both change the caller's
 * RectF in place.
 */
package app.shadow;

import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Region;
import android.graphics.Shader;

import app.color.ColorUtil;

public class ShadowRenderer
{
    /**
     * Fixed stops 0, 0.5 and 1, set in the static block.
     */
    private static final float[] linearPositions = new float[3];
    private static final int[] radialColors = new int[4];
    private static final int[] linearColors = new int[3];
    /**
     * Entries 0 and 3 stay at 0 and 1; drawCorner overwrites entries 1 and 2 on each call.
     */
    private static final float[] radialPositions = new float[4];
    private final Path path = new Path();
    private Paint clipPaint = new Paint();
    
    private final Paint solidPaint;
    private final Paint cornerPaint;
    private final Paint edgePaint;
    private int lightColorAlpha0;
    private int lightColorAlpha20;
    private int lightColorAlpha68;
    
    public ShadowRenderer() {
        this.solidPaint = new Paint();
        // solidPaint has to exist before this call, because setBaseColor sets its color.
        this.setBaseColor(-16777216);
        this.clipPaint.setColor(0);
        (this.cornerPaint = new Paint(4)).setStyle(Paint.Style.FILL);
        // Copies the corner paint's flags and fill style; each draw method sets its own shader.
        this.edgePaint = new Paint(this.cornerPaint);
    }
    
    public void drawCorner(final Canvas canvas, final Matrix matrix, final RectF rectF, final int shadowSize, final float startAngle, final float sweepAngle) {
        final boolean negativeSweep = sweepAngle < 0.0f;
        final Path path = this.path;
        // A negative sweep draws the slice as given, with no outset and no clip, and its colors
        // run the other way.
        if (negativeSweep) {
            final int[] radialColors = ShadowRenderer.radialColors;
            radialColors[0] = 0;
            radialColors[1] = this.lightColorAlpha0;
            radialColors[2] = this.lightColorAlpha20;
            radialColors[3] = this.lightColorAlpha68;
        }
        else {
            path.rewind();
            path.moveTo(rectF.centerX(), rectF.centerY());
            path.arcTo(rectF, startAngle, sweepAngle);
            path.close();
            // After the inner pie is saved as the path, the rect grows by shadowSize on every
            // side, so the gradient covers the band outside the corner.
            final float outset = -shadowSize;
            rectF.inset(outset, outset);
            final int[] radialColors2 = ShadowRenderer.radialColors;
            radialColors2[0] = 0;
            radialColors2[1] = this.lightColorAlpha68;
            radialColors2[2] = this.lightColorAlpha20;
            radialColors2[3] = this.lightColorAlpha0;
        }
        final float radius = rectF.width() / 2.0f;
        // A zero or negative width draws nothing, although the rect may already have been outset.
        if (radius <= 0.0f) {
            return;
        }
        // Places the inner stops so the gradient starts at the inner edge. An inner rect 20 wide
        // with shadowSize 10 grows to 40, giving radius 20, innerRatio 0.5 and stops 0, 0.5, 0.75,
        // 1.
        final float innerRatio = 1.0f - shadowSize / radius;
        final float[] radialPositions = ShadowRenderer.radialPositions;
        radialPositions[1] = innerRatio;
        radialPositions[2] = (1.0f - innerRatio) / 2.0f + innerRatio;
        final RadialGradient radialGradient = new RadialGradient(rectF.centerX(), rectF.centerY(), radius, ShadowRenderer.radialColors, radialPositions, Shader.TileMode.CLAMP);
        this.cornerPaint.setShader((Shader)radialGradient);
        canvas.save();
        canvas.concat(matrix);
        // Scales y by height over width, so the circular gradient covers a rect that isn't square.
        canvas.scale(1.0f, rectF.height() / rectF.width());
        if (!negativeSweep) {
            // Clipping out the inner pie keeps the shadow outside the shape it surrounds.
            canvas.clipPath(path, Region.Op.DIFFERENCE);
            canvas.drawPath(path, this.clipPaint);
        }
        canvas.drawArc(rectF, startAngle, sweepAngle, true, this.cornerPaint);
        canvas.restore();
    }
    
    public void drawEdge(final Canvas canvas, final Matrix matrix, final RectF rectF, final int shadowSize) {
        // Moves the top up by shadowSize and leaves the bottom where it was: top 100, bottom 100
        // and shadowSize 8 become top 92, bottom 100.
        rectF.bottom += shadowSize;
        rectF.offset(0.0f, (float)(-shadowSize));
        final int[] linearColors = ShadowRenderer.linearColors;
        linearColors[0] = this.lightColorAlpha0;
        linearColors[1] = this.lightColorAlpha20;
        linearColors[2] = this.lightColorAlpha68;
        // Runs from the 0 variant at the top, through the 20 variant at the middle, to the 68
        // variant at the bottom, in the matrix's local coordinates.
        this.edgePaint.setShader((Shader)new LinearGradient(rectF.left, rectF.top, rectF.left, rectF.bottom, linearColors, ShadowRenderer.linearPositions, Shader.TileMode.CLAMP));
        canvas.save();
        canvas.concat(matrix);
        canvas.drawRect(rectF, this.edgePaint);
        canvas.restore();
    }
    
    public Paint getSolidPaint() {
        return this.solidPaint;
    }
    
    /**
     * Computes three variants with ColorUtil.withAlpha using 68, 20 and 0; the solid paint takes
     * the 68 variant.
     */
    public void setBaseColor(final int baseColor) {
        this.lightColorAlpha68 = ColorUtil.withAlpha(baseColor, 68);
        this.lightColorAlpha20 = ColorUtil.withAlpha(baseColor, 20);
        this.lightColorAlpha0 = ColorUtil.withAlpha(baseColor, 0);
        this.solidPaint.setColor(this.lightColorAlpha68);
    }
    
    static {
        linearPositions[0] = 0.0f;
        linearPositions[1] = 0.5f;
        linearPositions[2] = 1.0f;
        radialPositions[0] = 0.0f;
        radialPositions[1] = 0.0f;
        radialPositions[2] = 0.5f;
        radialPositions[3] = 1.0f;
    }
}
