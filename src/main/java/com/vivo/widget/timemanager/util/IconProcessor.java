/*
 * Builds an icon bitmap by fitting an app drawable into a shaped mask over a background drawable.
 * The output size comes from the background drawable. processIcon renders the drawable to a
 * bitmap, and detectCornerRadius, with scanEdgePoint, finds its opaque bounds and corner radius;
 * the mask resource and the caller's mask drawable are measured once and cached. When both mask
 * shapes have equal bounds and equal small radii and the drawable's radius is under a quarter of
 * its bounds, the drawable is enlarged so its own corners fall outside the mask; otherwise
 * composeIcon centres it on the mask bounds. Either way the mask bitmap cuts the drawable with
 * DST_IN, and the result is drawn over the mask drawable.
 */
package com.vivo.widget.timemanager.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;

import com.vivo.widget.timemanager.R;

//差异化处理桌面icon展示
public class IconProcessor {

    private static final Bitmap.Config pixelConfig = Bitmap.Config.RGB_565;
    /**
     * Volatile so the double-checked locking in getInstance publishes a fully built instance.
     */
    private static volatile IconProcessor instance;
    /**
     * Corner radius of the mask drawable passed to the first processIcon call, -1 until then;
     * iconBounds receives that drawable's opaque bounds.
     */
    private int iconEdge = -1;
    private Rect iconBounds = new Rect();
    /**
     * Corner radius of the decoded mask resource, with its opaque bounds in maskBounds; both are
     * computed once, together with maskBitmap.
     */
    private int maskEdge = -1;
    /**
     * Output bitmap size in pixels, taken from the background drawable's intrinsic size in the
     * constructor.
     */
    private int width = 0;
    private int height = 0;
    private int offsetX = 0;
    private int offsetY = 0;
    private Bitmap maskBitmap = null;
    private Rect maskBounds = new Rect();
    /**
     * One canvas reused across calls and re-targeted with setBitmap, which is one reason
     * processIcon is synchronized.
     */
    private Canvas mTemp = new Canvas();
    /**
     * Scratch rect used to put a drawable's bounds back after it has been drawn at a temporary
     * position.
     */
    private Rect saveBounds = new Rect();

    /**
     * Only the resources of the first context are used, and the context itself is not stored.
     */
    private IconProcessor(Context context) {
        if (background == null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                background = context.getResources().getDrawable(R.drawable.common_icon_bg_for_rom4_0);
            } else {
                background = context.getResources().getDrawable(R.drawable.common_icon_bg);
            }

        }
        // Every bitmap this class builds is width x height, so the background drawable sets the
        // icon size even though it is never drawn here.
        this.width = background.getIntrinsicWidth();
        this.height = background.getIntrinsicHeight();
    }

    /**
     * Returns a single corner radius for the opaque shape in the bitmap, or -1 when the four
     * corners disagree too much, and writes the shape's opaque extent into bounds as a side
     * effect.
     */
    private static int detectCornerRadius(Bitmap bitmap, Rect bounds) {
        int radius = -1;
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        // One int per pixel, so a 500x500 bitmap needs 250,000 entries.
        int[] pixelsBit = new int[width * height];

        bitmap.getPixels(pixelsBit, 0, width, 0, 0, width, height);

        // The body runs once, for j = 0 only, so the break below just ends that single pass.
        for (int j = 0; j <= 0; j++) {
            IconEdges iconEdges = new IconEdges();
            // The calls with false scan row by row and give the first opaque pixel of the top or
            // bottom row; the calls with true scan column by column and give the first opaque
            // pixel of the left or right column.
            iconEdges.topEdgeLeft = scanEdgePoint(0, 0, IconEdges.EDGE_LEFT, IconEdges.EDGE_TOP,
                    false, pixelsBit, width, height);
            iconEdges.topEdgeRight = scanEdgePoint(width - 1, 0, IconEdges.EDGE_RIGHT,
                    IconEdges.EDGE_TOP, false, pixelsBit, width, height);
            iconEdges.leftEdgeTop = scanEdgePoint(0, 0, IconEdges.EDGE_LEFT, IconEdges.EDGE_TOP,
                    true, pixelsBit, width, height);
            iconEdges.leftEdgeBottom = scanEdgePoint(0, height - 1, IconEdges.EDGE_LEFT,
                    IconEdges.EDGE_BOTTOM, true, pixelsBit, width, height);
            iconEdges.rightEdgeTop = scanEdgePoint(width - 1, 0, IconEdges.EDGE_RIGHT,
                    IconEdges.EDGE_TOP, true, pixelsBit, width, height);
            iconEdges.rightEdgeBottom = scanEdgePoint(width - 1, height - 1, IconEdges.EDGE_RIGHT,
                    IconEdges.EDGE_BOTTOM, true, pixelsBit, width, height);
            iconEdges.bottomEdgeLeft = scanEdgePoint(0, height - 1, IconEdges.EDGE_LEFT,
                    IconEdges.EDGE_BOTTOM, false, pixelsBit, width, height);
            iconEdges.bottomEdgeRight = scanEdgePoint(width - 1, height - 1, IconEdges.EDGE_RIGHT,
                    IconEdges.EDGE_BOTTOM, false, pixelsBit, width, height);

            // Right and bottom are the last opaque column and row themselves, so bounds.width() is
            // one less than the opaque span: a shape covering x 0..99 gives width 99.
            bounds.left = Math.min(iconEdges.leftEdgeTop[0], iconEdges.leftEdgeBottom[0]);
            bounds.top = Math.min(iconEdges.topEdgeLeft[1], iconEdges.topEdgeRight[1]);
            bounds.right = Math.max(iconEdges.rightEdgeTop[0], iconEdges.rightEdgeBottom[0]);
            bounds.bottom = Math.max(iconEdges.bottomEdgeLeft[1], iconEdges.bottomEdgeRight[1]);

            iconEdges.bounds = new Rect(bounds);

            // The corner fields now alias the edge arrays rather than copying them, so both names
            // refer to the same points.
            iconEdges.topLeftCorner = iconEdges.topEdgeLeft;
            iconEdges.topRightCorner = iconEdges.topEdgeRight;
            iconEdges.leftTopCorner = iconEdges.leftEdgeTop;
            iconEdges.leftBottomCorner = iconEdges.leftEdgeBottom;
            iconEdges.rightTopCorner = iconEdges.rightEdgeTop;
            iconEdges.rightBottomCorner = iconEdges.rightEdgeBottom;
            iconEdges.bottomLeftCorner = iconEdges.bottomEdgeLeft;
            iconEdges.bottomRightCorner = iconEdges.bottomEdgeRight;

            // For a rounded square covering 0..99 with radius 20, the top row starts at (20,0) and
            // the left column at (0,20), which gives h = 20 and v = 20. A gap of up to 6 between h
            // and v is accepted, and the larger value is kept.
            int radius_top_left_h = Math.abs(iconEdges.topLeftCorner[0] - iconEdges.leftTopCorner[0]);
            int radius_top_left_v = Math.abs(iconEdges.leftTopCorner[1] - iconEdges.topLeftCorner[1]);
            int radius_top_left = Math.abs(radius_top_left_h
                    - radius_top_left_v) <= 6 ? Math.max(radius_top_left_h, radius_top_left_v) : -1;

            int radius_top_right_h = Math.abs(iconEdges.rightTopCorner[0] - iconEdges.topRightCorner[0]);
            int radius_top_right_v = Math.abs(iconEdges.rightTopCorner[1] - iconEdges.topRightCorner[1]);
            int radius_top_right = Math.abs(radius_top_right_h
                    - radius_top_right_v) <= 6 ? Math.max(radius_top_right_h, radius_top_right_v) : -1;

            int radius_bottom_left_h = Math.abs(iconEdges.bottomLeftCorner[1] - iconEdges.leftBottomCorner[1]);
            int radius_bottom_left_v = Math.abs(iconEdges.bottomLeftCorner[0] - iconEdges.leftBottomCorner[0]);
            // The bottom corners accept the same 6-pixel tolerance but take the average of h and v
            // instead of the larger one.
            int radius_bottom_left = Math.abs(radius_bottom_left_h
                    - radius_bottom_left_v) <= 6 ? (radius_bottom_left_h + radius_bottom_left_v) / 2 : -1;

            int radius_bottom_right_h = Math.abs(iconEdges.bottomRightCorner[0] - iconEdges.rightBottomCorner[0]);
            int radius_bottom_right_v = Math.abs(iconEdges.rightBottomCorner[1] - iconEdges.bottomRightCorner[1]);
            int radius_bottom_right = Math.abs(radius_bottom_right_h
                    - radius_bottom_right_v) <= 6 ? (radius_bottom_right_h + radius_bottom_right_v) / 2 : -1;

            if (radius_top_left >= 0 && radius_bottom_left >= 0
                    && radius_bottom_right >= 0 && radius_top_right >= 0) {

                // When all six pairs of corners are within 2 pixels of each other, the largest
                // radius wins. For example, 20, 21, 19 and 20 give 21.
                if (Math.abs(radius_top_left
                        - radius_bottom_left) <= 2 && Math.abs(radius_bottom_left
                        - radius_bottom_right) <= 2 && Math.abs(radius_bottom_right
                        - radius_top_right) <= 2 && Math.abs(radius_top_left
                        - radius_bottom_right) <= 2 && Math.abs(radius_bottom_left
                        - radius_top_right) <= 2 && Math.abs(radius_top_left - radius_top_right) <= 2) {

                    radius = Math.max(
                            Math.max(Math.max(radius_top_left, radius_bottom_left)
                                            , radius_bottom_right)
                            , radius_top_right);
                } else if (radius_top_left < iconEdges.bounds.height() * 0.3
                        && radius_bottom_left < iconEdges.bounds.height() * 0.3f
                        && radius_top_right < iconEdges.bounds.width() * 0.3f
                        && radius_bottom_right < iconEdges.bounds.width() * 0.3f) {
                    radius = (radius_top_left + radius_bottom_left + radius_bottom_right
                            + radius_top_right) / 4;
                }
            }

            if (radius >= 0) {
                break;
            }

        }

        // A fully transparent bitmap leaves every scan at (0,0), so it yields radius 0 with empty
        // bounds.
        return radius;
    }

    /**
     * Finds the first pixel whose alpha is at least 128 while walking from (x, y) in the
     * directions given by vx and vy. The point stays at (0,0) if no pixel qualifies.
     */
    private static int[] scanEdgePoint(int x, int y, int vx, int vy, boolean stepStrategy,
                                       int[] pixels, int width, int height) {
        boolean skipX = false;
        boolean skipY = false;
        int stopX = 0;
        int stopY = 0;

        // EDGE_LEFT makes x increase to width-1 and EDGE_RIGHT makes it fall to 0; EDGE_TOP makes
        // y increase to height-1 and EDGE_BOTTOM makes it fall to 0.
        if (vx == IconEdges.EDGE_LEFT && vy == IconEdges.EDGE_TOP) {
            skipX = true;
            skipY = true;
            stopX = width;
            stopY = height;
        } else if (vx == IconEdges.EDGE_LEFT && vy == IconEdges.EDGE_BOTTOM) {
            skipX = true;
            skipY = false;
            stopX = width;
            stopY = 0;
        } else if (vx == IconEdges.EDGE_RIGHT && vy == IconEdges.EDGE_TOP) {
            skipX = false;
            skipY = true;
            stopX = 0;
            stopY = height;
        } else if (vx == IconEdges.EDGE_RIGHT && vy == IconEdges.EDGE_BOTTOM) {
            skipX = false;
            skipY = false;
            stopX = 0;
            stopY = 0;
        }

        int[] point = new int[2];
        boolean flag = false;
        // With stepStrategy, the outer loop runs over columns, so the hit lies in the nearest
        // column that has any opaque pixel; without it, the outer loop runs over rows.
        if (stepStrategy) {
            if (skipX) {
                for (int i = x; i < stopX; i++) {
                    if (skipY) {
                        for (int j = y; j < stopY; j++) {
                            // An ARGB int is negative exactly when its alpha byte is 128 or more.
                            // In an RGB_565 bitmap every pixel reads as fully opaque, so the scans
                            // stop at the image edges.
                            if (pixels[i + j * width] < 0) {
                                point[0] = i;
                                point[1] = j;
                                flag = true;
                                break;
                            }
                        }
                    } else {
                        for (int j = y; j >= stopY; j--) {
                            if (pixels[i + j * width] < 0) {
                                point[0] = i;
                                point[1] = j;
                                flag = true;
                                break;
                            }
                        }
                    }
                    if (flag) {
                        break;
                    }
                }
            } else {
                for (int i = x; i >= stopX; i--) {
                    if (skipY) {
                        for (int j = y; j < stopY; j++) {
                            if (pixels[i + j * width] < 0) {
                                point[0] = i;
                                point[1] = j;
                                flag = true;
                                break;
                            }
                        }
                    } else {
                        for (int j = y; j >= stopY; j--) {
                            if (pixels[i + j * width] < 0) {
                                point[0] = i;
                                point[1] = j;
                                flag = true;
                                break;
                            }
                        }
                    }
                    if (flag) {
                        break;
                    }
                }
            }
        } else {
            if (skipY) {
                for (int j = y; j < stopY; j++) {
                    if (skipX) {
                        for (int i = x; i < stopX; i++) {
                            if (pixels[i + j * width] < 0) {
                                point[0] = i;
                                point[1] = j;
                                flag = true;
                                break;
                            }
                        }
                    } else {
                        for (int i = x; i >= stopX; i--) {
                            if (pixels[i + j * width] < 0) {
                                point[0] = i;
                                point[1] = j;
                                flag = true;
                                break;
                            }
                        }
                    }

                    if (flag) {
                        break;
                    }
                }
            } else {
                for (int j = y; j >= stopY; j--) {
                    if (skipX) {
                        for (int i = x; i < stopX; i++) {
                            if (pixels[i + j * width] < 0) {
                                point[0] = i;
                                point[1] = j;
                                flag = true;
                                break;
                            }
                        }
                    } else {
                        for (int i = x; i >= stopX; i--) {
                            if (pixels[i + j * width] < 0) {
                                point[0] = i;
                                point[1] = j;
                                flag = true;
                                break;
                            }
                        }
                    }
                    if (flag) {
                        break;
                    }
                }
            }
        }
        return point;
    }

    /**
     * Renders the drawable at its intrinsic size into a new bitmap. A size of zero or less, as a
     * drawable without intrinsic size reports, becomes 500.
     */
    private static Bitmap drawableToBitmap(Drawable drawable) {
        int w = drawable.getIntrinsicWidth();
        int h = drawable.getIntrinsicHeight();
        if (w <= 0) {
            w = 500;
        }
        if (h <= 0) {
            h = 500;
        }
        // Non-opaque drawables get an alpha channel, which the edge scans need; an opaque one gets
        // RGB_565 and is measured as its full rectangle.
        Bitmap.Config config = drawable.getOpacity() != PixelFormat.OPAQUE ? Bitmap.Config.ARGB_8888
                : Bitmap.Config.RGB_565;
        Bitmap bitmap = Bitmap.createBitmap(w, h, config);

        Canvas canvas = new Canvas(bitmap);

        drawable.setBounds(0, 0, w, h);
        drawable.draw(canvas);
        return bitmap;

    }

    // Canvas.setNightMode(int) exists only in the vivo ROM's framework
    private static void setNightMode(Canvas canvas, int mode) {
        try {
            // The method is looked up on every call. When it is absent, the failure is only logged
            // and drawing goes on with the canvas unchanged.
            Canvas.class.getMethod("setNightMode", int.class).invoke(canvas, mode);
        } catch (ReflectiveOperationException e) {
            TimeManagerLog.info("IconProcessor", "no Canvas.setNightMode: " + e);
        }
    }

    /**
     * The context of the first call builds the instance, and contexts passed later are ignored.
     */
    public static IconProcessor getInstance(Context context) {
        if (instance == null) {
            synchronized (IconProcessor.class) {
                if (instance == null) {
                    instance = new IconProcessor(context);
                }
            }
        }
        return instance;
    }

    /**
     * iconBounds here is the drawable's measured opaque rect, and it shadows the field of the same
     * name. The drawable's shape is centred and scaled onto maskBounds, clipped by the mask
     * bitmap, and drawn over the centred mask drawable.
     */
    private Bitmap composeIcon(Context context, Drawable drawable, Bitmap bitmapDrawable, Rect iconBounds,
                               Bitmap maskBitmap, Drawable mask) {
        final Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = mTemp;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            setNightMode(canvas, 0);
        }
        canvas.setBitmap(bitmap);

        float scale = 1.f;

        // The smaller of the two ratios is used, so the opaque shape fits inside maskBounds on
        // both axes.
        float scaleX = 1.0f * maskBounds.height() / iconBounds.height();
        float scaleY = 1.0f * maskBounds.width() / iconBounds.width();
        scale = Math.min(scaleX, scaleY);

        DisplayUtils.dp2px(context, 1.0F);

        // Maps the centre of the opaque rect onto the centre of maskBounds. For example,
        // maskBounds (10,10,90,90) and an opaque rect (0,0,40,40) at scale 2 give dx = 40 + 10 -
        // 20*2 = 10. The halvings are integer divisions.
        float dx = maskBounds.width() / 2 + maskBounds.left - (iconBounds.width() / 2
                + iconBounds.left) * scale;
        float dy = maskBounds.height() / 2 + maskBounds.top - (iconBounds.height() / 2
                + iconBounds.top) * scale;

        float dr = dx + bitmapDrawable.getWidth() * scale;
        float db = dy + bitmapDrawable.getHeight() * scale;

        // The caller's bounds are saved and restored, so the drawable is left as it was found.
        saveBounds.set(drawable.getBounds());
        drawable.setBounds((int) dx, (int) dy, (int) dr, (int) db);
        drawable.draw(canvas);
        drawable.setBounds(saveBounds);

        Matrix maskMatrix = new Matrix();

        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        // DST_IN keeps the drawn icon only where the mask bitmap is opaque, scaling its alpha by
        // the mask's alpha.
        p.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));

        // An identity matrix puts the mask bitmap at the origin at its own pixel size, which
        // matches the coordinates used for maskBounds.
        canvas.drawBitmap(maskBitmap, maskMatrix, p);

        Bitmap bitmapFinal = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

        Canvas canvasFinal = new Canvas();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            setNightMode(canvasFinal, 0);
        }
        canvasFinal.setBitmap(bitmapFinal);

        // Centres the mask drawable in the output; the clipped icon is drawn at the same offset,
        // so the two line up. A 192-wide output and a 180-wide mask give offset 6.
        int offsetX = (width - mask.getIntrinsicWidth()) / 2;
        int offsetY = (height - mask.getIntrinsicHeight()) / 2;
        saveBounds.set(mask.getBounds());
        mask.setBounds(offsetX, offsetY, offsetX + mask.getIntrinsicWidth(), offsetY + mask.getIntrinsicHeight());
        mask.draw(canvasFinal);
        mask.setBounds(saveBounds);

        canvasFinal.drawBitmap(bitmap, offsetX, offsetY, null);

        // The intermediate bitmap has been copied into bitmapFinal and is freed here.
        bitmap.recycle();

        canvasFinal.setBitmap(null);

        return bitmapFinal;
    }

    /**
     * Stretches origin to exactly newWidth x newHeight, with separate scales for each axis and
     * filtering on. For example, 100x50 to 200x200 scales by 2 and 4.
     */
    public static Bitmap scaleBitmap(Bitmap origin, int newWidth, int newHeight) {
        int height = origin.getHeight();
        int width = origin.getWidth();
        float scaleWidth = ((float) newWidth) / width;
        float scaleHeight = ((float) newHeight) / height;
        Matrix		matrix			= new Matrix();
        matrix.postScale(scaleWidth, scaleHeight);// 使用后乘
        return Bitmap.createBitmap(origin, 0, 0, width, height, matrix, true);
    }

    Drawable background;

    /**
     * Synchronized because mTemp, saveBounds, maskBitmap and the cached bounds are instance state
     * shared by every caller.
     */
    final synchronized Bitmap processIcon(Drawable drawable, Drawable mask, Context context) {
        Rect maskRect = new Rect();
        // The first call measures both shapes, so the mask drawable of that call fixes iconEdge
        // and iconBounds for all later calls.
        if (maskBitmap == null) {
            maskBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.common_icon_mask);
            maskEdge = detectCornerRadius(maskBitmap, maskBounds);
            Bitmap backgroundBitmap = drawableToBitmap(mask);
            iconEdge = detectCornerRadius(backgroundBitmap, iconBounds);
        }

        Bitmap bitmapDrawable = drawableToBitmap(drawable);
        int drawableW = drawable.getIntrinsicWidth();
        int drawableH = drawable.getIntrinsicHeight();
        // Caps the long side at 500. A 1000x600 drawable gets scale 0.5 and becomes 500x300, while
        // the intrinsic size still drives the crop rect.
        if (drawableW > 500 || drawableH > 500) {
            float longSide;
            if (drawableW > drawableH) {
                longSide = drawableW;
            } else {
                longSide = drawableH;
            }
            float scale = 500 / longSide;
            Matrix matrix = new Matrix();
            matrix.postScale(scale, scale);
            bitmapDrawable = Bitmap.createBitmap(bitmapDrawable, 0, 0, drawableW, drawableH, matrix, true);
        }

        // The enlarging path needs the mask resource and the mask drawable to have valid, equal
        // radii under a third of their sides, and equal bounds.
        if (maskBitmap != null && maskEdge >= 0 && maskEdge < maskBounds.height()
                / 3 && maskEdge < maskBounds.width() / 3 && iconEdge >= 0
                && iconEdge < iconBounds.width() / 3 && iconEdge < iconBounds.height() / 3
                && maskEdge == iconEdge && maskBounds.height() == iconBounds.height()
                && maskBounds.width() == iconBounds.width()) {
            // Measures the drawable itself; this also fills maskRect, which every later step
            // reads.
            int radius = detectCornerRadius(bitmapDrawable, maskRect);
            if (radius >= 0 && radius < maskRect.height() * 0.3f && radius < maskRect.width() * 0.3f) {
                final Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    setNightMode(mTemp, 0);
                }
                Canvas canvas = mTemp;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    setNightMode(canvas, 0);
                }
                canvas.setBitmap(bitmap);

                // Radii of a quarter of the side or more are treated like larger shapes and go
                // through composeIcon.
                if (radius >= maskRect.height() / 4 || radius >= maskRect.width() / 4) {

                    return composeIcon(context, drawable, bitmapDrawable, maskRect, maskBitmap, mask);
                }
                float scaleX;
                float scaleY;

                // Converts the drawable's measurements to the mask drawable's scale. Take
                // iconBounds 160x160 with iconEdge 30, and maskRect 80x80 with radius 18:
                // scaleRatio is 2, maskRadius is 36 and maskW is 160.
                float scaleRatio = Math.max(1.0f * iconBounds.height() / maskRect.height(), 1.0f * iconBounds.width() / maskRect.width());
                float maskRadius = radius * scaleRatio;
                float maskW = maskRect.width() * scaleRatio;
                float maskH = maskRect.height() * scaleRatio;
                float scale;
                // A larger icon radius grows the icon by twice the radius gap. In the example,
                // diff is 12, so scale is 172/160 = 1.075, and 2.15 after scaleRatio. Otherwise
                // the icon is enlarged by 10%.
                if (maskRadius > iconEdge) {
                    float diff = (maskRadius - iconEdge) * 2;
                    scale = Math.max((iconBounds.width() + diff) * 1.0f / maskW, (iconBounds.height() + diff) * 1.0f / maskH);
                } else {
                    scale = Math.max(iconBounds.height() * 1.10f / maskH, iconBounds.width() * 1.10f / maskW);
                }
                scale *= scaleRatio;

                float dw = bitmapDrawable.getWidth() * scale;
                float dh = bitmapDrawable.getHeight() * scale;
                // Shifts the icon by half the difference between its two margins, scaled. In a
                // 100-wide bitmap with left 10 and right 89, this gives (100-89-10)*scale/2 =
                // scale/2. The vertical test adds 1 to top before comparing.
                float offsetX = maskRect.left == bitmapDrawable.getWidth() - maskRect.right ? 0 : (bitmapDrawable
                        .getWidth() - maskRect.right - maskRect.left) * scale / 2;
                float offsetY = maskRect.top + 1 == bitmapDrawable.getHeight() - maskRect.bottom ? 0 : (bitmapDrawable
                        .getHeight() - maskRect.bottom - maskRect.top) * scale / 2;

                float dx = (width - dw) / 2 + offsetX;
                float dy = (height - dh) / 2 + offsetY;

                // The mask bitmap is scaled by iconBounds over maskBounds, which is 1 here because
                // the condition above required equal sizes, and is then centred in the output.
                scaleX = iconBounds.width() * 1.0f / (maskBounds.width());
                scaleY = iconBounds.height() * 1.0f / (maskBounds.height());
                float maskDx = (width - maskBitmap.getWidth() * scaleX) / 2;
                float maskDy = (height - maskBitmap.getHeight() * scaleY) / 2;

                saveBounds.set(drawable.getBounds());
                drawable.setBounds((int) dx, (int) dy, (int) (dx + dw), (int) (dy + dh));
                drawable.draw(canvas);
                drawable.setBounds(saveBounds);

                Matrix maskMatrix = new Matrix();
                Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
                maskMatrix.postScale(scaleX, scaleY);
                maskMatrix.postTranslate(maskDx, maskDy);
                p.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));

                canvas.drawBitmap(maskBitmap, maskMatrix, p);

                Bitmap bitmapFinal = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

                Canvas canvasFinal = new Canvas();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    setNightMode(canvasFinal, 0);
                }
                canvasFinal.setBitmap(bitmapFinal);

                saveBounds.set(mask.getBounds());
                // Unlike composeIcon, the mask drawable is stretched to fill the whole output, and
                // the clipped icon is drawn at the origin.
                mask.setBounds(0, 0, width, height);
                mask.draw(canvasFinal);
                mask.setBounds(saveBounds);

                canvasFinal.drawBitmap(bitmap, 0, 0, null);

                // Detaches the shared canvas so it no longer points at the intermediate bitmap.
                canvas.setBitmap(null);
                bitmapDrawable.recycle();

                return bitmapFinal;
            } else {
                return composeIcon(context, drawable, bitmapDrawable, maskRect, maskBitmap, mask);
            }
        }
        // The radius is ignored, but the call fills maskRect; without it, composeIcon would divide
        // by the zero-sized rect.
        detectCornerRadius(bitmapDrawable, maskRect);
        return composeIcon(context, drawable, bitmapDrawable, maskRect, maskBitmap, mask);
    }

    /**
     * Holds the scan points for one detectCornerRadius pass, each as an {x, y} pair.
     */
    static final class IconEdges {
        /**
         * Direction tags that scanEdgePoint compares against; only their differences matter.
         */
        static final int EDGE_LEFT = 1001;
        static final int EDGE_RIGHT = 1002;
        static final int EDGE_TOP = 1003;
        static final int EDGE_BOTTOM = 1004;
        int topLeftCorner[];
        int topRightCorner[];
        int leftTopCorner[];
        int leftBottomCorner[];
        int bottomLeftCorner[];
        int bottomRightCorner[];
        int rightTopCorner[];
        int rightBottomCorner[];
        int topEdgeLeft[];
        int topEdgeRight[];
        int leftEdgeTop[];
        int leftEdgeBottom[];
        int bottomEdgeLeft[];
        int bottomEdgeRight[];
        int rightEdgeTop[];
        int rightEdgeBottom[];
        int radius = -1;
        Rect bounds = new Rect(-1, -1, -1, -1);

        public IconEdges() {
            topLeftCorner = new int[2];
            topRightCorner = new int[2];
            leftTopCorner = new int[2];
            leftBottomCorner = new int[2];
            bottomLeftCorner = new int[2];
            bottomRightCorner = new int[2];
            rightTopCorner = new int[2];
            rightBottomCorner = new int[2];
            topEdgeLeft = new int[2];
            topEdgeRight = new int[2];
            leftEdgeTop = new int[2];
            leftEdgeBottom = new int[2];
            bottomEdgeLeft = new int[2];
            bottomEdgeRight = new int[2];
            rightEdgeTop = new int[2];
            rightEdgeBottom = new int[2];

            // Every point starts at (-1,-1), but detectCornerRadius replaces these arrays with the
            // scan results.
            topLeftCorner[0] = topLeftCorner[1] = -1;
            topRightCorner[0] = topRightCorner[1] = -1;
            leftTopCorner[0] = leftTopCorner[1] = -1;
            leftBottomCorner[0] = leftBottomCorner[1] = -1;
            bottomLeftCorner[0] = bottomLeftCorner[1] = -1;
            bottomRightCorner[0] = bottomRightCorner[1] = -1;
            rightTopCorner[0] = rightTopCorner[1] = -1;
            rightBottomCorner[0] = rightBottomCorner[1] = -1;
            topEdgeLeft[0] = topEdgeLeft[1] = -1;
            topEdgeRight[0] = topEdgeRight[1] = -1;
            leftEdgeTop[0] = leftEdgeTop[1] = -1;
            leftEdgeBottom[0] = leftEdgeBottom[1] = -1;
            bottomEdgeLeft[0] = bottomEdgeLeft[1] = -1;
            bottomEdgeRight[0] = bottomEdgeRight[1] = -1;
            rightEdgeTop[0] = rightEdgeTop[1] = -1;
            rightEdgeBottom[0] = rightEdgeBottom[1] = -1;
        }

        @Override
        public final String toString() {
            // Prints only the eight corner points, as x,y pairs.
            return "topLRector = [" + topLeftCorner[0] + "," + topLeftCorner[1] + "] ,\n topRRector = ["
                    + topRightCorner[0] + "," + topRightCorner[1] + "] ,\n leftTRector = ["
                    + leftTopCorner[0] + "," + leftTopCorner[1] + "] ,\n leftBRector = [" + leftBottomCorner[0]
                    + "," + leftBottomCorner[1] + "] ,\n bottomLRector = [" + bottomLeftCorner[0] + ","
                    + bottomLeftCorner[1] + "] ,\n bottomRRector = [" + bottomRightCorner[0] + ","
                    + bottomRightCorner[1] + "] ,\n rightTRector = [" + rightTopCorner[0] + "," + rightTopCorner[1]
                    + "] ,\n rightBRector = [" + rightBottomCorner[0] + "," + rightBottomCorner[1] + "].";
        }
    }
}
