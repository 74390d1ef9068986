/*
 * Builds the app's flat, rounded button backgrounds and draws its line icons. mix blends two
 * colors, shape adds an optional outline to a rounded fill from the activity, and surface wraps
 * that shape in a press ripple tinted by the ink color. button applies a surface to an existing
 * Button, and tool makes an icon-only button whose background layers a rounded tile under a Glyph.
 * Glyph draws a named icon on a 24-by-24 grid scaled to its bounds, reusing one Paint across
 * draws.
 */
package kr.garlarix.browser;

import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.RippleDrawable;
import android.view.Gravity;
import android.widget.Button;

final class BrowserStyle {
    /**
     * Interpolates each RGB channel linearly, so amount 0 gives from and 1 gives to; the result is
     * always opaque because Color.rgb drops alpha. Example: mix(black, white, 0.5f) gives 255 ×
     * 0.5 = 127.5, which rounds to 128 per channel, so 0xFF808080.
     */
    static int mix(int from, int to, float amount) {
        return Color.rgb(
            Math.round(Color.red(from) * (1f - amount) + Color.red(to) * amount),
            Math.round(Color.green(from) * (1f - amount) + Color.green(to) * amount),
            Math.round(Color.blue(from) * (1f - amount) + Color.blue(to) * amount));
    }

    static GradientDrawable shape(MainActivity a, int color, int radius, int border) {
        GradientDrawable shape = a.rounded(color, radius);
        // Passing Color.TRANSPARENT means no outline, so the fill is left without a stroke; any
        // other color gets a stroke whose width comes from a.dp(1).
        if (border != Color.TRANSPARENT) shape.setStroke(a.dp(1), border);
        return shape;
    }

    static RippleDrawable surface(MainActivity a, int color, int radius, int border, int ink) {
        // The ripple keeps the ink's RGB but forces alpha 0x22 (34 of 255), so ink 0xFF1A73E8
        // ripples as 0x221A73E8. The third argument is the ripple mask, which keeps the ripple
        // inside the same rounded outline as the content.
        return new RippleDrawable(ColorStateList.valueOf(0x22000000 | (ink & 0xffffff)),
            shape(a, color, radius, border), a.rounded(Color.WHITE, radius));
    }

    static void button(MainActivity a, Button b, int color, int ink, int radius) {
        // The tint list is cleared so the button's default tint is not applied over the custom
        // background, and the state animator and elevation are cleared so no raised shadow appears
        // on press.
        b.setBackgroundTintList(null);
        b.setStateListAnimator(null);
        b.setElevation(0);
        b.setTextColor(ink);
        b.setBackground(surface(a, color, radius, Color.TRANSPARENT, ink));
    }

    static Button tool(MainActivity a, String name, String description, int color, int ink, Runnable action) {
        // The button gets empty text and a description, so the icon layered below is its only
        // visible content.
        Button b = a.button("", description, action);
        LayerDrawable icon = new LayerDrawable(new Drawable[]{shape(a, color, 14, Color.TRANSPARENT), new Glyph(name, ink)});
        // Layer 1 (the glyph) is fixed at a 22-by-22 size from a.dp and centered, while layer 0
        // (the tile) fills the whole button.
        icon.setLayerSize(1, a.dp(22), a.dp(22));
        icon.setLayerGravity(1, Gravity.CENTER);
        b.setBackground(new RippleDrawable(ColorStateList.valueOf(0x22000000 | (ink & 0xffffff)), icon, a.rounded(Color.WHITE, 14)));
        return b;
    }

    static final class Glyph extends Drawable {
        final String name;
        final int color;
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        /**
         * Alpha set by the framework through setAlpha; draw multiplies it with the color's own
         * alpha instead of replacing it.
         */
        int alpha = 255;

        Glyph(String name, int color) {
            this.name = name;
            this.color = color;
        }

        /**
         * Takes x,y pairs and joins them as an open polyline; it needs at least one pair and an
         * even count. Closed outlines such as star and folder repeat the first point at the end.
         */
        void line(Canvas canvas, float... points) {
            Path path = new Path();
            path.moveTo(points[0], points[1]);
            for (int i = 2; i < points.length; i += 2) path.lineTo(points[i], points[i + 1]);
            canvas.drawPath(path, paint);
        }

        void box(Canvas canvas, float left, float top, float right, float bottom, float radius) {
            canvas.drawRoundRect(left, top, right, bottom, radius, radius, paint);
        }

        void circle(Canvas canvas, float x, float y, float radius) {
            canvas.drawCircle(x, y, radius, paint);
        }

        @Override
        public void draw(Canvas canvas) {
            Rect b = getBounds();
            int save = canvas.save();
            canvas.translate(b.left, b.top);
            // Maps the 24-unit icon grid onto the bounds, so stroke width and all coordinates
            // below scale too; for 66-by-66 px bounds the factor is 2.75, making the 1.7 stroke
            // about 4.7 px.
            canvas.scale(b.width() / 24f, b.height() / 24f);
            // Style is reset on every draw because "more" switches the shared paint to FILL, which
            // would otherwise carry over to the next draw.
            // setColor also resets the paint's alpha, so the drawable's own alpha is applied again.
            paint.setColor(color);
            // Example: color alpha 128 with drawable alpha 128 gives 128 × 128 / 255 = 64 in
            // integer division; with drawable alpha 255 it stays 128.
            paint.setAlpha(Color.alpha(color) * alpha / 255);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(1.7f);
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setStrokeJoin(Paint.Join.ROUND);
            // Each case draws in grid units with the stroke set above; names with no case fall to
            // the default, a circle with a horizontal bar.
            switch (name) {
                case "back":
                    line(canvas, 14.5f, 5f, 7.5f, 12f, 14.5f, 19f);
                    break;
                case "forward":
                    line(canvas, 9.5f, 5f, 16.5f, 12f, 9.5f, 19f);
                    break;
                case "search":
                    circle(canvas, 10.5f, 10.5f, 6.3f);
                    line(canvas, 15f, 15f, 20.5f, 20.5f);
                    break;
                case "arrow":
                    line(canvas, 4f, 12f, 20f, 12f, 14f, 6f);
                    line(canvas, 20f, 12f, 14f, 18f);
                    break;
                case "external":
                    line(canvas, 7f, 17f, 18f, 6f);
                    line(canvas, 8f, 6f, 18f, 6f, 18f, 16f);
                    break;
                case "menu":
                    line(canvas, 4f, 6f, 20f, 6f);
                    line(canvas, 4f, 12f, 16f, 12f);
                    line(canvas, 4f, 18f, 20f, 18f);
                    break;
                case "more":
                    paint.setStyle(Paint.Style.FILL);
                    circle(canvas, 12f, 5f, 1.5f);
                    circle(canvas, 12f, 12f, 1.5f);
                    circle(canvas, 12f, 19f, 1.5f);
                    break;
                case "plus":
                    line(canvas, 5f, 12f, 19f, 12f);
                    line(canvas, 12f, 5f, 12f, 19f);
                    break;
                case "share":
                    circle(canvas, 5f, 12f, 2.7f);
                    circle(canvas, 18f, 5f, 2.7f);
                    circle(canvas, 18f, 19f, 2.7f);
                    line(canvas, 7.5f, 10.6f, 15.5f, 6.4f);
                    line(canvas, 7.5f, 13.4f, 15.5f, 17.6f);
                    break;
                case "home":
                    line(canvas, 3f, 11f, 12f, 3f, 21f, 11f);
                    line(canvas, 6f, 10f, 6f, 21f, 18f, 21f, 18f, 10f);
                    line(canvas, 10f, 21f, 10f, 15f, 14f, 15f, 14f, 21f);
                    break;
                case "bag":
                    box(canvas, 4f, 7f, 20f, 21f, 2f);
                    // drawArc angles run clockwise from the 3 o'clock direction, so start 180 with
                    // sweep 180 draws the top half of the oval as an open handle.
                    canvas.drawArc(8f, 2f, 16f, 12f, 180f, 180f, false, paint);
                    break;
                case "briefcase":
                    box(canvas, 3f, 7f, 21f, 21f, 2f);
                    box(canvas, 8f, 3f, 16f, 7f, 1f);
                    line(canvas, 3f, 12f, 21f, 12f);
                    line(canvas, 10f, 12f, 10f, 15f, 14f, 15f, 14f, 12f);
                    break;
                case "people":
                    circle(canvas, 9f, 7f, 3f);
                    canvas.drawArc(2f, 12f, 16f, 25f, 180f, 180f, false, paint);
                    // An arc from -90 sweeping 180 draws the right half of a small oval, the
                    // partial head of a second figure behind the first.
                    canvas.drawArc(13f, 4f, 19f, 10f, -90f, 180f, false, paint);
                    canvas.drawArc(12f, 12f, 22f, 24f, -90f, 90f, false, paint);
                    break;
                case "live":
                    line(canvas, 10f, 8f, 16f, 12f, 10f, 16f, 10f, 8f);
                    // Clockwise from 3 o'clock, 45 to 135 is the lower arc and 225 to 315 the
                    // upper arc, bracketing the triangle on both sides.
                    canvas.drawArc(3f, 3f, 21f, 21f, 45f, 90f, false, paint);
                    canvas.drawArc(3f, 3f, 21f, 21f, 225f, 90f, false, paint);
                    break;
                case "chat":
                    box(canvas, 3f, 4f, 21f, 17f, 4f);
                    line(canvas, 7f, 17f, 7f, 21f, 12f, 17f);
                    line(canvas, 7f, 10f, 17f, 10f);
                    break;
                case "chart":
                    line(canvas, 4f, 4f, 4f, 20f, 21f, 20f);
                    line(canvas, 8f, 15f, 12f, 10f, 15f, 12f, 21f, 5f);
                    line(canvas, 16f, 5f, 21f, 5f, 21f, 10f);
                    break;
                case "star":
                    line(canvas, 12f, 3f, 14.8f, 8.7f, 21f, 9.6f, 16.5f, 14f, 17.6f, 20.2f, 12f, 17.3f, 6.4f, 20.2f, 7.5f, 14f, 3f, 9.6f, 9.2f, 8.7f, 12f, 3f);
                    break;
                case "grid":
                    box(canvas, 3f, 3f, 10f, 10f, 1.6f);
                    box(canvas, 14f, 3f, 21f, 10f, 1.6f);
                    box(canvas, 3f, 14f, 10f, 21f, 1.6f);
                    box(canvas, 14f, 14f, 21f, 21f, 1.6f);
                    break;
                case "download":
                    line(canvas, 12f, 3f, 12f, 15f, 7f, 10f);
                    line(canvas, 12f, 15f, 17f, 10f);
                    line(canvas, 4f, 16f, 4f, 21f, 20f, 21f, 20f, 16f);
                    break;
                case "meet":
                    box(canvas, 3f, 6f, 15.5f, 18f, 3f);
                    line(canvas, 15.5f, 10f, 21f, 7f, 21f, 17f, 15.5f, 14f);
                    break;
                case "globe":
                    circle(canvas, 12f, 12f, 9f);
                    canvas.drawOval(8f, 3f, 16f, 21f, paint);
                    line(canvas, 3f, 12f, 21f, 12f);
                    break;
                case "note":
                    box(canvas, 5f, 3f, 19f, 21f, 2f);
                    line(canvas, 9f, 8f, 15f, 8f);
                    line(canvas, 9f, 12f, 15f, 12f);
                    line(canvas, 9f, 16f, 12f, 16f);
                    break;
                case "folder":
                    line(canvas, 3f, 8f, 3f, 5f, 9f, 5f, 12f, 8f, 21f, 8f, 21f, 20f, 3f, 20f, 3f, 8f);
                    break;
                case "chain":
                    box(canvas, 3f, 9f, 14f, 16f, 3.5f);
                    box(canvas, 10f, 4f, 21f, 11f, 3.5f);
                    line(canvas, 9f, 13f, 15f, 7f);
                    break;
                default:
                    circle(canvas, 12f, 12f, 8f);
                    line(canvas, 8f, 12f, 16f, 12f);
                    break;
            }
            // Restores the canvas to the state saved before translate and scale, so the caller's
            // later drawing is not shifted or scaled.
            canvas.restoreToCount(save);
        }

        @Override
        public void setAlpha(int alpha) {
            // Only stored here; it takes effect at the next draw, which invalidateSelf requests.
            this.alpha = alpha;
            invalidateSelf();
        }

        @Override
        public void setColorFilter(ColorFilter filter) {
            // Set straight on the shared paint, so the filter stays in effect for every later draw
            // until replaced.
            paint.setColorFilter(filter);
            invalidateSelf();
        }

        @Override
        public int getOpacity() {
            // Reported as translucent because the strokes leave most of the bounds transparent and
            // the alpha can be below 255.
            return PixelFormat.TRANSLUCENT;
        }
    }
}
