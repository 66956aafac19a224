package com.github.twocoffeesoneteam.glidetovectoryou;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.Xml;
import android.widget.ImageView;

import androidx.core.graphics.PathParser;

import org.xmlpull.v1.XmlPullParser;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Stand-in for GlideToVectorYou (an SVG image loader that no registry here serves). It has only
 * the members the app calls: init().with(context).load(uri, imageView). It downloads the SVG on a
 * background thread, draws its rect, circle, ellipse, line, polygon, polyline and path elements
 * (fill and stroke colours) into a bitmap scaled from the viewBox, and sets it on the ImageView.
 */
public class GlideToVectorYou {

    private static final String TAG = "GlideToVectorYou";
    private static final int MAX_SIZE = 1024;
    private Context context;

    public static GlideToVectorYou init() {
        return new GlideToVectorYou();
    }

    public GlideToVectorYou with(Context context) {
        this.context = context;
        return this;
    }

    public void load(Uri uri, ImageView imageView) {
        Handler main = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(uri.toString()).openConnection();
                try (InputStream in = connection.getInputStream()) {
                    Bitmap bitmap = render(in);
                    main.post(() -> imageView.setImageBitmap(bitmap));
                } finally {
                    connection.disconnect();
                }
            } catch (Exception e) {
                Log.w(TAG, "could not load " + uri, e);
            }
        }, TAG).start();
    }

    private static Bitmap render(InputStream in) throws Exception {
        XmlPullParser parser = Xml.newPullParser();
        parser.setInput(in, null);
        Bitmap bitmap = null;
        Canvas canvas = null;
        while (parser.next() != XmlPullParser.END_DOCUMENT) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String tag = parser.getName();
            if (canvas == null) {
                if (!"svg".equals(tag)) {
                    throw new IllegalArgumentException("not an SVG document");
                }
                float[] box = {0, 0, number(parser, "width", 100), number(parser, "height", 100)};
                String viewBox = parser.getAttributeValue(null, "viewBox");
                if (viewBox != null) {
                    String[] parts = viewBox.trim().split("[\\s,]+");
                    for (int i = 0; i < 4 && i < parts.length; i++) {
                        box[i] = Float.parseFloat(parts[i]);
                    }
                }
                float scale = Math.min(1f, MAX_SIZE / Math.max(box[2], box[3]));
                bitmap = Bitmap.createBitmap(Math.max(1, Math.round(box[2] * scale)),
                        Math.max(1, Math.round(box[3] * scale)), Bitmap.Config.ARGB_8888);
                canvas = new Canvas(bitmap);
                canvas.scale(scale, scale);
                canvas.translate(-box[0], -box[1]);
                continue;
            }
            Path path = new Path();
            switch (tag) {
                case "rect":
                    path.addRect(new RectF(number(parser, "x", 0), number(parser, "y", 0),
                            number(parser, "x", 0) + number(parser, "width", 0),
                            number(parser, "y", 0) + number(parser, "height", 0)), Path.Direction.CW);
                    break;
                case "circle":
                    path.addCircle(number(parser, "cx", 0), number(parser, "cy", 0), number(parser, "r", 0), Path.Direction.CW);
                    break;
                case "ellipse":
                    path.addOval(new RectF(number(parser, "cx", 0) - number(parser, "rx", 0),
                            number(parser, "cy", 0) - number(parser, "ry", 0),
                            number(parser, "cx", 0) + number(parser, "rx", 0),
                            number(parser, "cy", 0) + number(parser, "ry", 0)), Path.Direction.CW);
                    break;
                case "line":
                    path.moveTo(number(parser, "x1", 0), number(parser, "y1", 0));
                    path.lineTo(number(parser, "x2", 0), number(parser, "y2", 0));
                    break;
                case "polygon":
                case "polyline":
                    String[] points = String.valueOf(parser.getAttributeValue(null, "points")).trim().split("[\\s,]+");
                    for (int i = 0; i + 1 < points.length; i += 2) {
                        float x = Float.parseFloat(points[i]);
                        float y = Float.parseFloat(points[i + 1]);
                        if (i == 0) {
                            path.moveTo(x, y);
                        } else {
                            path.lineTo(x, y);
                        }
                    }
                    if ("polygon".equals(tag)) {
                        path.close();
                    }
                    break;
                case "path":
                    path = PathParser.createPathFromPathData(parser.getAttributeValue(null, "d"));
                    break;
                default:
                    continue;
            }
            draw(canvas, path, parser.getAttributeValue(null, "fill"), Paint.Style.FILL,
                    "line".equals(tag) || "polyline".equals(tag) ? "none" : "#000000", 0);
            draw(canvas, path, parser.getAttributeValue(null, "stroke"), Paint.Style.STROKE, "none",
                    number(parser, "stroke-width", 1));
        }
        return bitmap;
    }

    private static void draw(Canvas canvas, Path path, String colour, Paint.Style style, String fallback, float width) {
        String value = colour != null ? colour : fallback;
        if ("none".equals(value) || "transparent".equals(value)) {
            return;
        }
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(style);
        paint.setStrokeWidth(width);
        try {
            paint.setColor(Color.parseColor(value.length() == 4 && value.startsWith("#")
                    ? "#" + value.charAt(1) + value.charAt(1) + value.charAt(2) + value.charAt(2) + value.charAt(3) + value.charAt(3)
                    : value));
        } catch (IllegalArgumentException e) {
            paint.setColor(Color.BLACK);
        }
        canvas.drawPath(path, paint);
    }

    private static float number(XmlPullParser parser, String name, float fallback) {
        String value = parser.getAttributeValue(null, name);
        if (value == null) {
            return fallback;
        }
        try {
            return Float.parseFloat(value.replaceAll("[a-z%]+$", ""));
        } catch (NumberFormatException e) {
            return fallback;
        }
    }
}
