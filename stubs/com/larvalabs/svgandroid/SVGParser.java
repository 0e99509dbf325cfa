/*
 * Stand-in for svg-android's com.larvalabs.svgandroid.SVGParser (the library is served by no
 * registry). Written from its callers: reads an SVG document from a raw resource or a stream into an
 * SVG whose Picture has the document's width and height. Supports svg (width, height, viewBox), g,
 * path, rect, circle, ellipse, line, polyline and polygon; fill, stroke, stroke-width, opacity and
 * fill-opacity as attributes or in style; transform (matrix, translate, scale, rotate).
 */
package com.larvalabs.svgandroid;

import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SVGParser {

    public static SVG getSVGFromResource(Resources resources, int resId) throws SVGParseException {
        InputStream in = resources.openRawResource(resId);
        try {
            return getSVGFromInputStream(in);
        } finally {
            try {
                in.close();
            } catch (IOException e) {
                // ignore
            }
        }
    }

    public static SVG getSVGFromInputStream(InputStream in) throws SVGParseException {
        try {
            XmlPullParser parser = Xml.newPullParser();
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            parser.setInput(in, null);
            return parse(parser);
        } catch (SVGParseException e) {
            throw e;
        } catch (Exception e) {
            throw new SVGParseException("Can not parse SVG: " + e.getMessage(), e);
        }
    }

    /** Inherited state of an element: fill, stroke and the transform to picture coordinates. */
    private static final class State {
        Integer fill = Color.BLACK;
        Integer stroke;
        float strokeWidth = 1;
        float opacity = 1;
        Matrix matrix = new Matrix();

        State copy() {
            State s = new State();
            s.fill = fill;
            s.stroke = stroke;
            s.strokeWidth = strokeWidth;
            s.opacity = opacity;
            s.matrix = new Matrix(matrix);
            return s;
        }
    }

    private static SVG parse(XmlPullParser parser) throws Exception {
        List<SVG.Shape> shapes = new ArrayList<SVG.Shape>();
        Deque<State> stack = new ArrayDeque<State>();
        int width = 0;
        int height = 0;
        RectF bounds = null;
        boolean root = false;
        for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
            if (event == XmlPullParser.END_TAG) {
                if (!stack.isEmpty()) {
                    stack.pop();
                }
                continue;
            }
            if (event != XmlPullParser.START_TAG) {
                continue;
            }
            String tag = parser.getName();
            Map<String, String> a = attributes(parser);
            State state = stack.isEmpty() ? new State() : stack.peek().copy();
            stack.push(state);
            if ("svg".equals(tag) && !root) {
                root = true;
                RectF viewBox = null;
                if (a.get("viewBox") != null) {
                    float[] v = numbers(a.get("viewBox"));
                    if (v.length == 4) {
                        viewBox = new RectF(v[0], v[1], v[0] + v[2], v[1] + v[3]);
                    }
                }
                width = (int) Math.ceil(length(a.get("width"), viewBox != null ? viewBox.width() : 100));
                height = (int) Math.ceil(length(a.get("height"), viewBox != null ? viewBox.height() : 100));
                if (viewBox != null && viewBox.width() > 0 && viewBox.height() > 0) {
                    state.matrix.setRectToRect(viewBox, new RectF(0, 0, width, height), Matrix.ScaleToFit.FILL);
                }
                continue;
            }
            applyTransform(state, a.get("transform"));
            applyStyle(state, a);
            Path path = null;
            if ("path".equals(tag)) {
                path = PathParser.parse(a.get("d"));
            } else if ("rect".equals(tag)) {
                float x = num(a.get("x")), y = num(a.get("y"));
                float w = num(a.get("width")), h = num(a.get("height"));
                if ("bounds".equals(a.get("id"))) {
                    RectF r = new RectF(x, y, x + w, y + h);
                    state.matrix.mapRect(r);
                    bounds = r;
                    continue;
                }
                path = new Path();
                float rx = num(a.get("rx")), ry = a.get("ry") != null ? num(a.get("ry")) : rx;
                if (rx > 0 || ry > 0) {
                    path.addRoundRect(new RectF(x, y, x + w, y + h), rx, ry, Path.Direction.CW);
                } else {
                    path.addRect(x, y, x + w, y + h, Path.Direction.CW);
                }
            } else if ("circle".equals(tag)) {
                path = new Path();
                path.addCircle(num(a.get("cx")), num(a.get("cy")), num(a.get("r")), Path.Direction.CW);
            } else if ("ellipse".equals(tag)) {
                float cx = num(a.get("cx")), cy = num(a.get("cy")), rx = num(a.get("rx")), ry = num(a.get("ry"));
                path = new Path();
                path.addOval(new RectF(cx - rx, cy - ry, cx + rx, cy + ry), Path.Direction.CW);
            } else if ("line".equals(tag)) {
                path = new Path();
                path.moveTo(num(a.get("x1")), num(a.get("y1")));
                path.lineTo(num(a.get("x2")), num(a.get("y2")));
            } else if ("polygon".equals(tag) || "polyline".equals(tag)) {
                float[] p = numbers(a.get("points"));
                if (p.length >= 2) {
                    path = new Path();
                    path.moveTo(p[0], p[1]);
                    for (int i = 2; i + 1 < p.length; i += 2) {
                        path.lineTo(p[i], p[i + 1]);
                    }
                    if ("polygon".equals(tag)) {
                        path.close();
                    }
                }
            }
            if (path != null) {
                path.transform(state.matrix);
                SVG.Shape shape = new SVG.Shape();
                shape.path = path;
                shape.fill = "line".equals(tag) || "polyline".equals(tag) && a.get("fill") == null ? null : state.fill;
                shape.stroke = state.stroke;
                float[] m = new float[9];
                state.matrix.getValues(m);
                shape.strokeWidth = state.strokeWidth * (float) Math.sqrt(Math.abs(m[0] * m[4] - m[1] * m[3]));
                shape.opacity = state.opacity;
                shapes.add(shape);
            }
        }
        if (!root) {
            throw new SVGParseException("No svg element");
        }
        return new SVG(shapes, Math.max(1, width), Math.max(1, height), bounds);
    }

    private static Map<String, String> attributes(XmlPullParser parser) {
        Map<String, String> map = new HashMap<String, String>();
        for (int i = 0; i < parser.getAttributeCount(); i++) {
            map.put(parser.getAttributeName(i), parser.getAttributeValue(i));
        }
        String style = map.get("style");
        if (style != null) {
            for (String part : style.split(";")) {
                int c = part.indexOf(':');
                if (c > 0) {
                    map.put(part.substring(0, c).trim(), part.substring(c + 1).trim());
                }
            }
        }
        return map;
    }

    private static void applyStyle(State state, Map<String, String> a) {
        if (a.get("fill") != null) {
            state.fill = color(a.get("fill"));
        }
        if (a.get("stroke") != null) {
            state.stroke = color(a.get("stroke"));
        }
        if (a.get("stroke-width") != null) {
            state.strokeWidth = num(a.get("stroke-width"));
        }
        if (a.get("opacity") != null) {
            state.opacity *= num(a.get("opacity"));
        }
        if (a.get("fill-opacity") != null && state.fill != null) {
            int alpha = Math.round(255 * num(a.get("fill-opacity")));
            state.fill = (state.fill & 0x00FFFFFF) | (Math.max(0, Math.min(255, alpha)) << 24);
        }
    }

    private static void applyTransform(State state, String transform) {
        if (transform == null) {
            return;
        }
        int start = 0;
        while (true) {
            int open = transform.indexOf('(', start);
            int close = transform.indexOf(')', open + 1);
            if (open < 0 || close < 0) {
                break;
            }
            String name = transform.substring(start, open).replace(",", " ").trim();
            float[] v = numbers(transform.substring(open + 1, close));
            Matrix m = new Matrix();
            if ("matrix".equals(name) && v.length == 6) {
                m.setValues(new float[]{v[0], v[2], v[4], v[1], v[3], v[5], 0, 0, 1});
            } else if ("translate".equals(name) && v.length >= 1) {
                m.setTranslate(v[0], v.length > 1 ? v[1] : 0);
            } else if ("scale".equals(name) && v.length >= 1) {
                m.setScale(v[0], v.length > 1 ? v[1] : v[0]);
            } else if ("rotate".equals(name) && v.length >= 1) {
                if (v.length >= 3) {
                    m.setRotate(v[0], v[1], v[2]);
                } else {
                    m.setRotate(v[0]);
                }
            }
            state.matrix.preConcat(m);
            start = close + 1;
        }
    }

    static Integer color(String value) {
        value = value.trim();
        if (value.equals("none") || value.equals("transparent")) {
            return null;
        }
        if (value.startsWith("#")) {
            String hex = value.substring(1);
            if (hex.length() == 3) {
                hex = "" + hex.charAt(0) + hex.charAt(0) + hex.charAt(1) + hex.charAt(1) + hex.charAt(2) + hex.charAt(2);
            }
            return 0xFF000000 | Integer.parseInt(hex, 16);
        }
        if (value.startsWith("rgb(")) {
            float[] v = numbers(value.substring(4, value.indexOf(')')));
            return Color.rgb((int) v[0], (int) v[1], (int) v[2]);
        }
        try {
            return Color.parseColor(value);
        } catch (IllegalArgumentException e) {
            // A gradient reference such as fill="url(#g)" is not a colour Color.parseColor
            // accepts, so in this stub it ends up here and the shape is drawn in solid black,
            // whereas svg-android reads the document's linearGradient and radialGradient elements
            // and fills the shape with the gradient.
            return Color.BLACK;
        }
    }

    private static float num(String value) {
        return value == null ? 0 : length(value, 0);
    }

    private static float length(String value, float fallback) {
        if (value == null || value.endsWith("%")) {
            return fallback;
        }
        String v = value.trim().replaceAll("[a-zA-Z]+$", "");
        try {
            return Float.parseFloat(v);
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    static float[] numbers(String value) {
        if (value == null) {
            return new float[0];
        }
        List<Float> list = new ArrayList<Float>();
        java.util.regex.Matcher m = java.util.regex.Pattern
                .compile("[-+]?(?:\\d+\\.?\\d*|\\.\\d+)(?:[eE][-+]?\\d+)?").matcher(value);
        while (m.find()) {
            list.add(Float.parseFloat(m.group()));
        }
        float[] out = new float[list.size()];
        for (int i = 0; i < out.length; i++) {
            out[i] = list.get(i);
        }
        return out;
    }

    /** Path data (the d attribute): M L H V C S Q T A Z, absolute and relative. */
    static final class PathParser {
        static Path parse(String d) {
            Path path = new Path();
            if (d == null) {
                return path;
            }
            java.util.regex.Matcher m = java.util.regex.Pattern
                    .compile("([MmLlHhVvCcSsQqTtAaZz])|([-+]?(?:\\d+\\.?\\d*|\\.\\d+)(?:[eE][-+]?\\d+)?)").matcher(d);
            List<Object> tokens = new ArrayList<Object>();
            while (m.find()) {
                if (m.group(1) != null) {
                    tokens.add(m.group(1).charAt(0));
                } else {
                    tokens.add(Float.parseFloat(m.group(2)));
                }
            }
            float x = 0, y = 0, startX = 0, startY = 0, lastCX = 0, lastCY = 0;
            char cmd = 'M';
            char prev = ' ';
            int i = 0;
            while (i < tokens.size()) {
                if (tokens.get(i) instanceof Character) {
                    cmd = (Character) tokens.get(i++);
                    if (cmd == 'Z' || cmd == 'z') {
                        path.close();
                        x = startX;
                        y = startY;
                        prev = cmd;
                        continue;
                    }
                }
                boolean rel = Character.isLowerCase(cmd);
                float ox = rel ? x : 0, oy = rel ? y : 0;
                switch (Character.toUpperCase(cmd)) {
                    case 'M':
                        x = ox + f(tokens, i++);
                        y = oy + f(tokens, i++);
                        path.moveTo(x, y);
                        startX = x;
                        startY = y;
                        cmd = rel ? 'l' : 'L';
                        break;
                    case 'L':
                        x = ox + f(tokens, i++);
                        y = oy + f(tokens, i++);
                        path.lineTo(x, y);
                        break;
                    case 'H':
                        x = ox + f(tokens, i++);
                        path.lineTo(x, y);
                        break;
                    case 'V':
                        y = oy + f(tokens, i++);
                        path.lineTo(x, y);
                        break;
                    case 'C': {
                        float x1 = ox + f(tokens, i++), y1 = oy + f(tokens, i++);
                        lastCX = ox + f(tokens, i++);
                        lastCY = oy + f(tokens, i++);
                        x = ox + f(tokens, i++);
                        y = oy + f(tokens, i++);
                        path.cubicTo(x1, y1, lastCX, lastCY, x, y);
                        break;
                    }
                    case 'S': {
                        boolean smooth = "CcSs".indexOf(prev) >= 0;
                        float x1 = smooth ? 2 * x - lastCX : x, y1 = smooth ? 2 * y - lastCY : y;
                        lastCX = ox + f(tokens, i++);
                        lastCY = oy + f(tokens, i++);
                        x = ox + f(tokens, i++);
                        y = oy + f(tokens, i++);
                        path.cubicTo(x1, y1, lastCX, lastCY, x, y);
                        break;
                    }
                    case 'Q':
                        lastCX = ox + f(tokens, i++);
                        lastCY = oy + f(tokens, i++);
                        x = ox + f(tokens, i++);
                        y = oy + f(tokens, i++);
                        path.quadTo(lastCX, lastCY, x, y);
                        break;
                    case 'T': {
                        boolean smooth = "QqTt".indexOf(prev) >= 0;
                        lastCX = smooth ? 2 * x - lastCX : x;
                        lastCY = smooth ? 2 * y - lastCY : y;
                        x = ox + f(tokens, i++);
                        y = oy + f(tokens, i++);
                        path.quadTo(lastCX, lastCY, x, y);
                        break;
                    }
                    case 'A':
                        // radii, rotation and flags are read; the arc is drawn as a straight line
                        i += 5;
                        x = ox + f(tokens, i++);
                        y = oy + f(tokens, i++);
                        path.lineTo(x, y);
                        break;
                    default:
                        i++;
                }
                prev = cmd;
            }
            return path;
        }

        private static float f(List<Object> tokens, int i) {
            Object o = i < tokens.size() ? tokens.get(i) : null;
            return o instanceof Float ? (Float) o : 0;
        }
    }
}
