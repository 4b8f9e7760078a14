// Replacement for the ImageFilter library (package net.alhazmy13.imagefilter), which no registry serves: the 19
// filters the editor names, each computed here on the pixels of an android Bitmap. The source bitmap is never
// changed; the result is a new ARGB_8888 bitmap of the same size that keeps the source's alpha channel.
package net.alhazmy13.imagefilter;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.util.Arrays;

public class ImageFilter {

    public enum Filter {
        GRAY, RELIEF, AVERAGE_BLUR, OIL, NEON, PIXELATE, TV, INVERT, BLOCK, OLD, SHARPEN, LIGHT, LOMO, HDR,
        GAUSSIAN_BLUR, SOFT_GLOW, SKETCH, MOTION_BLUR, GOTHAM
    }

    /**
     * Options, in order: AVERAGE_BLUR mask size; OIL radius; NEON red, green, blue; PIXELATE block size; LIGHT
     * centre x, centre y, radius; LOMO radius (double); GAUSSIAN_BLUR and SOFT_GLOW sigma (double); MOTION_BLUR
     * x and y speed.
     */
    public static Bitmap applyFilter(Bitmap src, Filter filter, Object... options) {
        int w = src.getWidth();
        int h = src.getHeight();
        int[] pixels = new int[w * h];
        src.getPixels(pixels, 0, w, 0, 0, w, h);
        int[] out = filter(pixels, w, h, filter, options);
        for (int i = 0; i < out.length; i++) {
            out[i] = (pixels[i] & 0xFF000000) | (out[i] & 0x00FFFFFF);
        }
        Bitmap result = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        result.setPixels(out, 0, w, 0, 0, w, h);
        return result;
    }

    /**
     * Returns the new colours; their alpha byte is ignored.
     */
    private static int[] filter(int[] p, int w, int h, Filter filter, Object[] options) {
        int[] out = new int[p.length];
        switch (filter) {
            case AVERAGE_BLUR:
                return blur(p, w, h, boxKernel(intOption(options, 0) / 2));
            case OIL:
                return oil(p, w, h, intOption(options, 0));
            case PIXELATE:
                return pixelate(p, w, h, intOption(options, 0));
            case SHARPEN:
                return sharpen(p, w, h);
            case GAUSSIAN_BLUR:
                return blur(p, w, h, gaussianKernel(doubleOption(options, 0)));
            case MOTION_BLUR:
                return motionBlur(p, w, h, intOption(options, 0), intOption(options, 1));
            case NEON:
                return neon(p, w, h, intOption(options, 0), intOption(options, 1), intOption(options, 2));
            case HDR: {
                // Local contrast: each pixel is pushed away from the average of its neighbourhood.
                int[] blurred = blur(p, w, h, boxKernel(4));
                for (int i = 0; i < p.length; i++) {
                    out[i] = rgb(2 * Color.red(p[i]) - Color.red(blurred[i]), 2 * Color.green(p[i]) - Color.green(blurred[i]),
                            2 * Color.blue(p[i]) - Color.blue(blurred[i]));
                }
                return out;
            }
            case SOFT_GLOW: {
                // Screen blend of the image with a blurred copy: brighter, with soft halos.
                int[] blurred = blur(p, w, h, gaussianKernel(doubleOption(options, 0)));
                for (int i = 0; i < p.length; i++) {
                    out[i] = rgb(screen(Color.red(p[i]), Color.red(blurred[i])), screen(Color.green(p[i]), Color.green(blurred[i])),
                            screen(Color.blue(p[i]), Color.blue(blurred[i])));
                }
                return out;
            }
            case SKETCH: {
                // Grey, inverted and blurred, then colour-dodged over the grey: flat areas turn white, edges stay dark.
                int[] inverted = new int[p.length];
                for (int i = 0; i < p.length; i++) {
                    int grey = 255 - gray(p[i]);
                    inverted[i] = rgb(grey, grey, grey);
                }
                int[] blurred = blur(inverted, w, h, gaussianKernel(2));
                for (int i = 0; i < p.length; i++) {
                    int b = Color.red(blurred[i]);
                    int grey = b == 255 ? 255 : gray(p[i]) * 255 / (255 - b);
                    out[i] = rgb(grey, grey, grey);
                }
                return out;
            }
            default:
                break;
        }
        // LIGHT's circle comes from its options; LOMO's is centred on the image.
        boolean light = filter == Filter.LIGHT;
        int cx = light ? intOption(options, 0) : w / 2;
        int cy = light ? intOption(options, 1) : h / 2;
        double radius = light ? intOption(options, 2) : filter == Filter.LOMO ? doubleOption(options, 0) : 0;
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int i = y * w + x;
                int r = Color.red(p[i]);
                int g = Color.green(p[i]);
                int b = Color.blue(p[i]);
                int grey = gray(p[i]);
                switch (filter) {
                    case GRAY:
                        out[i] = rgb(grey, grey, grey);
                        break;
                    case RELIEF: {
                        // Emboss: the difference to the upper-left neighbour around mid grey.
                        int q = p[Math.max(y - 1, 0) * w + Math.max(x - 1, 0)];
                        out[i] = rgb(r - Color.red(q) + 128, g - Color.green(q) + 128, b - Color.blue(q) + 128);
                        break;
                    }
                    case TV:
                        // Old-TV scan lines: every other row is dimmed.
                        out[i] = y % 2 == 0 ? p[i] : rgb(r / 2, g / 2, b / 2);
                        break;
                    case INVERT:
                        out[i] = rgb(255 - r, 255 - g, 255 - b);
                        break;
                    case BLOCK:
                        out[i] = grey >= 128 ? Color.WHITE : Color.BLACK;
                        break;
                    case OLD:
                        // Sepia.
                        out[i] = rgb((int) (0.393 * r + 0.769 * g + 0.189 * b), (int) (0.349 * r + 0.686 * g + 0.168 * b),
                                (int) (0.272 * r + 0.534 * g + 0.131 * b));
                        break;
                    case LIGHT: {
                        // Brightens towards the centre of the circle; outside it the pixel stays.
                        double d = Math.hypot(x - cx, y - cy);
                        int add = d < radius ? (int) (150 * (1 - d / radius)) : 0;
                        out[i] = rgb(r + add, g + add, b + add);
                        break;
                    }
                    case LOMO: {
                        // More contrast, and darker the further a pixel lies outside the circle round the centre.
                        double d = Math.hypot(x - cx, y - cy);
                        double keep = d <= radius ? 1 : Math.max(0, 1 - (d - radius) / Math.max(radius, 1));
                        out[i] = rgb((int) (contrast(r, 1.3) * keep), (int) (contrast(g, 1.3) * keep), (int) (contrast(b, 1.3) * keep));
                        break;
                    }
                    default:
                        // GOTHAM: half the saturation, more contrast, a cool cast.
                        out[i] = rgb(contrast((r + grey) / 2, 1.3) - 10, contrast((g + grey) / 2, 1.3), contrast((b + grey) / 2, 1.3) + 20);
                        break;
                }
            }
        }
        return out;
    }

    private static int[] boxKernel(int radius) {
        int[] kernel = new int[2 * radius + 1];
        Arrays.fill(kernel, 1);
        return kernel;
    }

    private static int[] gaussianKernel(double sigma) {
        int radius = (int) Math.ceil(3 * sigma);
        int[] kernel = new int[2 * radius + 1];
        for (int j = -radius; j <= radius; j++) {
            kernel[j + radius] = (int) Math.round(1000 * Math.exp(-j * j / (2 * sigma * sigma)));
        }
        return kernel;
    }

    /**
     * A separable blur with integer weights: rows, then columns; edges repeat the border pixel.
     */
    private static int[] blur(int[] p, int w, int h, int[] kernel) {
        int[] rows = new int[p.length];
        int[] out = new int[p.length];
        blurPass(p, rows, w, h, kernel, 1, 0);
        blurPass(rows, out, w, h, kernel, 0, 1);
        return out;
    }

    private static void blurPass(int[] src, int[] dst, int w, int h, int[] kernel, int dx, int dy) {
        int radius = kernel.length / 2;
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                long r = 0, g = 0, b = 0, sum = 0;
                for (int j = -radius; j <= radius; j++) {
                    int c = src[clamp(y + j * dy, h - 1) * w + clamp(x + j * dx, w - 1)];
                    int k = kernel[j + radius];
                    r += k * Color.red(c);
                    g += k * Color.green(c);
                    b += k * Color.blue(c);
                    sum += k;
                }
                dst[y * w + x] = rgb((int) ((r + sum / 2) / sum), (int) ((g + sum / 2) / sum), (int) ((b + sum / 2) / sum));
            }
        }
    }

    /**
     * Average along the motion vector from each pixel.
     */
    private static int[] motionBlur(int[] p, int w, int h, int xSpeed, int ySpeed) {
        int steps = Math.max(1, Math.max(Math.abs(xSpeed), Math.abs(ySpeed)));
        int[] out = new int[p.length];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int r = 0, g = 0, b = 0;
                for (int s = 0; s <= steps; s++) {
                    int c = p[clamp(y + Math.round((float) ySpeed * s / steps), h - 1) * w + clamp(x + Math.round((float) xSpeed * s / steps), w - 1)];
                    r += Color.red(c);
                    g += Color.green(c);
                    b += Color.blue(c);
                }
                out[y * w + x] = rgb(r / (steps + 1), g / (steps + 1), b / (steps + 1));
            }
        }
        return out;
    }

    /**
     * Each block of size × size pixels takes its average colour.
     */
    private static int[] pixelate(int[] p, int w, int h, int size) {
        int[] out = new int[p.length];
        for (int top = 0; top < h; top += size) {
            for (int left = 0; left < w; left += size) {
                int bottom = Math.min(top + size, h), right = Math.min(left + size, w);
                int r = 0, g = 0, b = 0, n = (bottom - top) * (right - left);
                for (int y = top; y < bottom; y++) {
                    for (int x = left; x < right; x++) {
                        r += Color.red(p[y * w + x]);
                        g += Color.green(p[y * w + x]);
                        b += Color.blue(p[y * w + x]);
                    }
                }
                for (int y = top; y < bottom; y++) {
                    Arrays.fill(out, y * w + left, y * w + right, rgb(r / n, g / n, b / n));
                }
            }
        }
        return out;
    }

    /**
     * Oil paint: each pixel takes the average colour of the most common brightness level within the radius.
     */
    private static int[] oil(int[] p, int w, int h, int radius) {
        int levels = 20;
        int[] out = new int[p.length];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int[] count = new int[levels];
                int[] r = new int[levels], g = new int[levels], b = new int[levels];
                int best = 0;
                for (int yy = Math.max(0, y - radius); yy <= Math.min(h - 1, y + radius); yy++) {
                    for (int xx = Math.max(0, x - radius); xx <= Math.min(w - 1, x + radius); xx++) {
                        int c = p[yy * w + xx];
                        int level = gray(c) * (levels - 1) / 255;
                        count[level]++;
                        r[level] += Color.red(c);
                        g[level] += Color.green(c);
                        b[level] += Color.blue(c);
                        if (count[level] > count[best]) {
                            best = level;
                        }
                    }
                }
                out[y * w + x] = rgb(r[best] / count[best], g[best] / count[best], b[best] / count[best]);
            }
        }
        return out;
    }

    /**
     * 3×3 Laplacian sharpen: nine times the pixel less its eight neighbours.
     */
    private static int[] sharpen(int[] p, int w, int h) {
        int[] out = new int[p.length];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int r = 0, g = 0, b = 0;
                for (int dy = -1; dy <= 1; dy++) {
                    for (int dx = -1; dx <= 1; dx++) {
                        int c = p[clamp(y + dy, h - 1) * w + clamp(x + dx, w - 1)];
                        int k = dx == 0 && dy == 0 ? 9 : -1;
                        r += k * Color.red(c);
                        g += k * Color.green(c);
                        b += k * Color.blue(c);
                    }
                }
                out[y * w + x] = rgb(r, g, b);
            }
        }
        return out;
    }

    /**
     * Edges (Sobel gradient of the grey) glow in the given colour on black.
     */
    private static int[] neon(int[] p, int w, int h, int red, int green, int blue) {
        int[] out = new int[p.length];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int gx = 0, gy = 0;
                for (int dy = -1; dy <= 1; dy++) {
                    for (int dx = -1; dx <= 1; dx++) {
                        int grey = gray(p[clamp(y + dy, h - 1) * w + clamp(x + dx, w - 1)]);
                        gx += dx * (dy == 0 ? 2 : 1) * grey;
                        gy += dy * (dx == 0 ? 2 : 1) * grey;
                    }
                }
                double edge = Math.min(1, Math.hypot(gx, gy) / 255);
                out[y * w + x] = rgb((int) (red * edge), (int) (green * edge), (int) (blue * edge));
            }
        }
        return out;
    }

    private static int gray(int c) {
        return (299 * Color.red(c) + 587 * Color.green(c) + 114 * Color.blue(c)) / 1000;
    }

    private static int contrast(int c, double factor) {
        return (int) ((c - 128) * factor + 128);
    }

    private static int screen(int a, int b) {
        return 255 - (255 - a) * (255 - b) / 255;
    }

    private static int clamp(int v, int max) {
        return Math.max(0, Math.min(max, v));
    }

    private static int rgb(int r, int g, int b) {
        return Color.rgb(clamp(r, 255), clamp(g, 255), clamp(b, 255));
    }

    private static int intOption(Object[] options, int index) {
        return ((Number) options[index]).intValue();
    }

    private static double doubleOption(Object[] options, int index) {
        return ((Number) options[index]).doubleValue();
    }
}
