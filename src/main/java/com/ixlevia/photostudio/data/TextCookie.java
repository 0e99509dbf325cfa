/*
 * Records one styled text item (its text, font, colours, border, texture, shadow, glow, background
 * shape and on-canvas geometry) and moves it between three forms. save turns it into a JSON object
 * and drops one stored entry with the same text and style through findSameCookieArray. It then
 * appends the new entry with a fresh lastUsed time, writes the array through TextCookieStore and
 * puts a copy rebuilt by readFromJson into that store. writeToParcel and the Parcel constructor
 * pass it between components in a fixed field order. The Typeface is never serialized; both
 * readers resolve it from fontTypefaceId through FontManager.
 */
package com.ixlevia.photostudio.data;

import android.graphics.Typeface;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.Layout;
import android.text.Layout.Alignment;

import com.ixlevia.photostudio.core.PSApplication;
import com.ixlevia.photostudio.utils.DrawFigureBgHelper;
import com.ixlevia.photostudio.utils.DrawFigureBgHelper.DrawType;
import com.ixlevia.photostudio.utils.DrawFigureBgHelper.ShapeType;
import com.ixlevia.photostudio.utils.FontManager;
import com.ixlevia.photostudio.utils.TextCookieStore;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TextCookie implements Parcelable {
    private float fontSize = 0;
    private float rotateAngle = 0;
    private float width = 0;
    private float height = 0;
    private float centerX = 0;
    private float centerY = 0;
    private String text;
    private int linesCount = 0;
    private Typeface typeface;
    private int color = 0;
    private int borderColor = 0;
    private float borderSize = 0;
    private Layout.Alignment alignment;
    private int textureId;
    private int textureAlpha;
    private int colorAlpha;
    private float shadowXRatio = 0;
    private float shadowYRatio = 0;
    private float shadowSize = 0;
    /**
     * These four extra values travel only through the Parcel; the JSON form neither writes nor
     * reads them.
     */
    private int extraIntA;
    private int extraIntB;
    private String extraStringA;
    private String extraStringB;
    private ShapeType shapeType;
    private DrawType drawType;
    private int backgroundTextureId;
    private int backgroundBlurRadius;
    private int backgroundColor;
    private int backgroundOpacity;
    private float backgroundPadding = 0;
    private float textLeft;
    private float textTop;
    private float lampX;
    private float lampY;
    private int borderColorAlpha;
    /**
     * Milliseconds since the epoch, set by save and updateLastUsed.
     */
    private long lastUsed;
    /**
     * Key that findSameCookieArray passes to removeCookie when an older matching entry is dropped.
     */
    private long id;
    /**
     * Position in FontManager's font list; the typeface field is derived from it when a cookie is
     * read back.
     */
    private int fontTypefaceId;
    private float glowSize;
    private int glowAlpha;

    /**
     * Background defaults that a later readFromJson keeps for any key it never reaches.
     */
    public TextCookie() {
        shapeType = ShapeType.RECTANGLE;
        drawType = DrawType.COLOR;
        backgroundTextureId = -1;
        backgroundBlurRadius = 1;
        backgroundColor = 0;
        backgroundOpacity = 255;
    }


    /**
     * Save text  params
     */
    private TextCookie(float fontSize, float cenxtX, float centY, float angle, String text, float width,
                       float height, int linesCount, Typeface typeface, int color, Layout.Alignment alignment, float borderSize, int borderColor,
                       int textureId, int textureAlpha, float shadowXRatio, float shadowYRatio, float shadowSize, float glowSize,
                       int glowAlpha) {
        // shapeType, drawType and the background fields are not touched here, so they stay null or
        // zero; the public constructor below fills them after delegating.
        this.fontSize = fontSize;
        this.rotateAngle = angle;
        this.width = width;
        this.height = height;
        this.centerX = cenxtX;
        this.centerY = centY;

        this.text = text;
        this.linesCount = linesCount;

        this.typeface = typeface;
        this.color = color;
        this.alignment = alignment;
        this.borderSize = borderSize;
        this.borderColor = borderColor;
        this.textureId = textureId;
        this.textureAlpha = textureAlpha;

        this.shadowXRatio = shadowXRatio;
        this.shadowYRatio = shadowYRatio;
        this.shadowSize = shadowSize;
        this.glowSize = glowSize;
        this.glowAlpha = glowAlpha;
    }

    public TextCookie(float fontSize, float cenxtX, float centY, float angle, String text, float width,
                      float height, int linesCount, Typeface typeface, int color, Layout.Alignment alignment, float borderSize, int borderColor,
                      int textureId, int textureAlpha, float shadowXRatio, float shadowYRatio, float shadowSize,
                      ShapeType shapeType, DrawType drawType, int backgroundTextureId, int backgroundBlurRadius, int backgroundColor,
                      int backgroundOpacity, float backgroundPadding, float textLeft, float textTop, float lampX, float lampY,
                      int colorAlpha, int borderColorAlpha, float glowSize, int glowAlpha) {
        this(fontSize, cenxtX, centY, angle, text, width, height, linesCount, typeface, color, alignment, borderSize,
                borderColor, textureId, textureAlpha, shadowXRatio, shadowYRatio, shadowSize, glowSize, glowAlpha);
        // id, fontTypefaceId and lastUsed stay zero after this constructor; setId and
        // setFontTypefaceId supply the first two, and save stamps lastUsed.
        this.shapeType = shapeType;
        this.drawType = drawType;
        this.backgroundTextureId = backgroundTextureId;
        this.backgroundBlurRadius = backgroundBlurRadius;
        this.backgroundColor = backgroundColor;
        this.backgroundOpacity = backgroundOpacity;
        this.backgroundPadding = backgroundPadding;
        this.textLeft = textLeft;
        this.textTop = textTop;
        this.lampX = lampX;
        this.lampY = lampY;
        this.colorAlpha = colorAlpha;
        this.borderColorAlpha = borderColorAlpha;
    }

    // Removes a stored cookie that looks the same as json and returns the reloaded array
    private static JSONArray findSameCookieArray(JSONArray jArray, JSONObject json) {
        try {
            // Only the sign of the shadow size is compared: 2.5 and 4.0 both give 1 and count as
            // the same, while 0 gives 0.
            int shadowSize = Double.compare(json.getDouble("mShadowSize"), 0);
            for (int i = 0; i < jArray.length(); i++) {
                JSONObject jObject = jArray.getJSONObject(i);
                // Border sizes are scaled by 10000 and truncated before comparing, so 1.23456 and
                // 1.234561 both become 12345 and match.
                boolean isSimilarSize = (int) (jObject.getDouble("borderSize") * 10000) == (int) (json.getDouble("borderSize") * 10000);
                // A stored entry counts as the same when its text and these style values agree;
                // position, size, rotation, font size, colour alpha and glow are not compared.
                // Padding is read with getInt, which truncates the stored double, so 4.2 and 4.9
                // are taken as equal.
                if (jObject.getString("text").equals(json.getString("text"))
                        && jObject.getInt("mBackgroundTextureId") == json.getInt("mBackgroundTextureId")
                        && jObject.getInt("mBackgroundBlurRadius") == json.getInt("mBackgroundBlurRadius")
                        && jObject.getInt("mBackgroundColor") == json.getInt("mBackgroundColor")
                        && jObject.getInt("mBackgroundPadding") == json.getInt("mBackgroundPadding")
                        && jObject.getInt("fontTypefaceId") == json.getInt("fontTypefaceId")
                        && jObject.getInt("mShapeType") == json.getInt("mShapeType")
                        && jObject.getInt("mDrawType") == json.getInt("mDrawType")
                        && jObject.getInt("color") == json.getInt("color")
                        && jObject.getInt("fontAlign") == json.getInt("fontAlign") && isSimilarSize
                        && jObject.getInt("borderColor") == json.getInt("borderColor")
                        && jObject.getInt("textureId") == json.getInt("textureId")
                        && jObject.getInt("textureAlpha") == json.getInt("textureAlpha")
                        && Double.compare(jObject.getDouble("mShadowSize"), 0) == shadowSize
                        && jObject.getInt("mBackgroundOpacity") == json.getInt("mBackgroundOpacity")) {
                    // Only the first match is removed; the array is then parsed again from the
                    // store's file rather than edited in place.
                    TextCookieStore.getInstance().removeCookie(jObject.getLong("id"));
                    String jsonString = TextCookieStore.getInstance().readJsonFromFile();
                    jArray = new JSONArray(jsonString);
                    return jArray;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jArray;
    }

    /**
     * Stores the alignment as its position in Alignment.values(), and readFromJson indexes the
     * same array to reverse it; a null alignment finds no match and is written as 0.
     */
    private void putFontAlign(JSONObject object) {
        try {
            for (int i = 0; i < Alignment.values().length; i++) {
                if (Alignment.values()[i].equals(this.alignment)) {
                    object.put("fontAlign", i);
                    return;
                }
            }
            object.put("fontAlign", 0);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public final long getId() {
        return id;
    }

    public final int getFontTypefaceId() {
        return fontTypefaceId;
    }

    public final float getTextLeft() {
        return textLeft;
    }

    public final float getTextTop() {
        return textTop;
    }

    public final float getLampX() {
        return lampX;
    }

    public final float getLampY() {
        return lampY;
    }

    public final int getColorAlpha() {
        return colorAlpha;
    }

    public final int getBorderColorAlpha() {
        return borderColorAlpha;
    }

    public final float getGlowSize() {
        return glowSize;
    }

    public final int getGlowAlpha() {
        return glowAlpha;
    }

    // Stores this cookie in the cookie store, replacing an equal-looking one
    public final boolean save() {
        String jsonString = TextCookieStore.getInstance().readJsonFromFile();
        boolean saved;
        try {
            // A store that returns null starts from an empty array.
            JSONArray jArray = jsonString != null ? new JSONArray(jsonString) : new JSONArray();
            JSONObject json = new JSONObject();
            json.put("text", text);
            // A JSONException here only leaves this key out and is logged; the later getInt in
            // findSameCookieArray then throws on the missing key, so no older entry is removed.
            try {
                json.put("mDrawType", DrawFigureBgHelper.getDrawTypeIndex(drawType));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                json.put("mShapeType", DrawFigureBgHelper.getShapeTypeIndex(shapeType));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            json.put("mBackgroundTextureId", backgroundTextureId);
            json.put("mBackgroundBlurRadius", backgroundBlurRadius);
            json.put("mBackgroundColor", backgroundColor);
            json.put("mBackgroundOpacity", backgroundOpacity);
            json.put("mBackgroundPadding", backgroundPadding);
            json.put("fontTypefaceId", fontTypefaceId);
            json.put("fontSize", fontSize);
            json.put("linesCount", linesCount);
            json.put("rotateAngle", rotateAngle);
            json.put("width", width);
            json.put("height", height);
            json.put("cx", centerX);
            json.put("cy", centerY);
            json.put("color", color);
            putFontAlign(json);
            json.put("borderSize", borderSize);
            json.put("borderColor", borderColor);
            json.put("textureId", textureId);
            json.put("textureAlpha", textureAlpha);
            json.put("colorAlpha", colorAlpha);
            json.put("borderColorAlpha", borderColorAlpha);
            json.put("mShadowXRatio", shadowXRatio);
            json.put("mShadowYRatio", shadowYRatio);
            json.put("mShadowSize", shadowSize);
            json.put("textLeft", textLeft);
            json.put("textTop", textTop);
            json.put("lampX", lampX);
            json.put("lampY", lampY);
            // id is whatever setId or readFromJson last set; lastUsed is written here with its old
            // value and replaced below.
            json.put("id", id);
            json.put("lastUsed", lastUsed);
            json.put("glowSize", glowSize);
            json.put("glowAlpha", glowAlpha);
            // Deduplication runs before the new entry is appended, so the scan never compares the
            // new object with itself.
            JSONArray filteredArray = findSameCookieArray(jArray, json);
            // The timestamp is taken after the match, so the stored entry carries the time of this
            // save.
            this.lastUsed = System.currentTimeMillis();
            json.put("lastUsed", lastUsed);
            filteredArray.put(json);
            // The whole array is written back, not just the new entry.
            TextCookieStore.getInstance().writeJsonToFile(filteredArray);
            // The in-memory store gets a fresh cookie rebuilt from the saved JSON. That copy
            // carries this cookie's font id and a typeface resolved from FontManager.
            TextCookie cookie = new TextCookie();
            cookie.readFromJson(json);
            TextCookieStore.getInstance().putCookie(cookie);
            // true only when no JSONException was raised; the copy put into the store carries the
            // new lastUsed.
            saved = true;
        } catch (JSONException e) {
            e.printStackTrace();
            saved = false;
        }
        return saved;
    }

    public final float getBorderSize() {
        return borderSize;
    }

    public final void setFontTypefaceId(int fontTypefaceId) {
        this.fontTypefaceId = fontTypefaceId;
    }

    public final void setId(long id) {
        this.id = id;
    }

    /**
     * Fills fields in the order below; the first required key that is missing or of the wrong type
     * stops the method with a logged exception, leaving that field and all later ones as they
     * were. Shape type, draw type and alignment have their own guards, so a missing one skips only
     * itself.
     */
    public final void readFromJson(JSONObject o) {
        try {
            this.text = o.getString("text");

            try {
                int index = o.getInt("mShapeType");
                // The stored integer is an index into the enum's values(); an index out of range
                // raises ArrayIndexOutOfBoundsException, which no catch here handles.
                this.shapeType = ShapeType.values()[index];
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                int index = o.getInt("mDrawType");
                this.drawType = DrawType.values()[index];
            } catch (JSONException e) {
                e.printStackTrace();
            }
            this.backgroundTextureId = o.getInt("mBackgroundTextureId");
            this.backgroundBlurRadius = o.getInt("mBackgroundBlurRadius");
            this.backgroundColor = o.getInt("mBackgroundColor");
            this.backgroundOpacity = o.getInt("mBackgroundOpacity");
            this.backgroundPadding = (float) o.getDouble("mBackgroundPadding");
            this.fontTypefaceId = o.getInt("fontTypefaceId");
            // A font index not below the current font count is replaced by the TEXT_EDITOR_FONT
            // setting; with 20 fonts a stored 25 falls back, while 19 is kept.
            if (fontTypefaceId >= FontManager.getInstance().getFontCount()) {
                this.fontTypefaceId = PSApplication.getInstance().getSettings().getInt("TEXT_EDITOR_FONT");
            }
            // The typeface is looked up from the index and never read from JSON.
            this.typeface = FontManager.getInstance().getFonts().elementAt(fontTypefaceId).getTypeface();
            this.fontSize = (float) o.getDouble("fontSize");

            this.linesCount = o.getInt("linesCount");

            this.rotateAngle = (float) o.getDouble("rotateAngle");
            this.width = (float) o.getDouble("width");
            this.height = (float) o.getDouble("height");
            this.centerX = (float) o.getDouble("cx");
            this.centerY = (float) o.getDouble("cy");
            this.color = o.getInt("color");

            try {
                int index = o.getInt("fontAlign");
                this.alignment = Alignment.values()[index];
            } catch (JSONException e) {
                e.printStackTrace();
            }
            this.borderSize = (float) o.getDouble("borderSize");
            this.borderColor = o.getInt("borderColor");
            this.textureId = o.getInt("textureId");
            this.textureAlpha = o.getInt("textureAlpha");
            this.colorAlpha = o.getInt("colorAlpha");
            this.borderColorAlpha = o.getInt("borderColorAlpha");

            this.shadowXRatio = (float) o.getDouble("mShadowXRatio");
            this.shadowYRatio = (float) o.getDouble("mShadowYRatio");
            this.shadowSize = (float) o.getDouble("mShadowSize");
            this.textLeft = (float) o.getDouble("textLeft");
            this.textTop = (float) o.getDouble("textTop");
            this.lampX = (float) o.getDouble("lampX");
            this.lampY = (float) o.getDouble("lampY");
            this.id = o.getLong("id");
            this.lastUsed = o.getLong("lastUsed");
            this.glowSize = (float) o.getDouble("glowSize");
            this.glowAlpha = o.getInt("glowAlpha");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public final int getBorderColor() {
        return borderColor;
    }

    public final float getFontSize() {
        return fontSize;
    }

    public final float getRotateAngle() {
        return rotateAngle;
    }

    public int describeContents() {
        return 0;
    }

    public final float getWidth() {
        return width;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null) {
            return false;
        }
        if (getClass() != o.getClass()) {
            return false;
        }
        TextCookie other = (TextCookie) o;
        if (borderColor != other.borderColor) {
            return false;
        }
        // Same scaled and truncated border size as the stored-entry match: 1.23456 and 1.234561
        // are equal here.
        if ((int) (borderSize * 10000) != (int) (other.borderSize * 10000)) {
            return false;
        }
        if (color != other.color) {
            return false;
        }
        if (alignment != other.alignment) {
            return false;
        }
        if (backgroundBlurRadius != other.backgroundBlurRadius) {
            return false;
        }
        if (backgroundColor != other.backgroundColor) {
            return false;
        }
        if (backgroundOpacity != other.backgroundOpacity) {
            return false;
        }
        if (textureId != other.textureId) {
            return false;
        }
        if (drawType != other.drawType) {
            return false;
        }
        // Shadow sizes are equal when they have the same sign, so 2.5 equals 4.0 but not 0.
        if (Double.compare(shadowSize, 0) != Double.compare(other.shadowSize, 0)) {
            return false;
        }
        if (textureAlpha != other.textureAlpha) {
            return false;
        }
        if (backgroundTextureId != other.backgroundTextureId) {
            return false;
        }
        if (fontTypefaceId != other.fontTypefaceId) {
            return false;
        }
        // Exact float comparison: 0.0 and -0.0 differ, while NaN equals NaN.
        if (Float.compare(glowSize, other.glowSize) != 0) {
            return false;
        }
        if (glowAlpha != other.glowAlpha) {
            return false;
        }
        return true;
    }

    public final float getCenterX() {
        return centerX;
    }

    public final float getCenterY() {
        return centerY;
    }

    public final String getText() {
        return text;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + borderColor;
        result = prime * result + (int) (borderSize * 10000);
        result = prime * result + color;
        result = prime * result + ((alignment == null) ? 0 : alignment.hashCode());
        result = prime * result + backgroundBlurRadius;
        result = prime * result + backgroundColor;
        result = prime * result + backgroundOpacity;
        result = prime * result + backgroundTextureId;
        result = prime * result + ((drawType == null) ? 0 : drawType.hashCode());
        result = prime * result + Double.compare(shadowSize, 0);
        result = prime * result + textureAlpha;
        result = prime * result + textureId;
        result = prime * result + fontTypefaceId;
        result = prime * result + Float.floatToIntBits(glowSize);
        result = prime * result + glowAlpha;
        return result;
    }

    public final int getLinesCount() {
        return linesCount;
    }

    public final Typeface getTypeface() {
        return typeface;
    }

    public final int getColor() {
        return color;
    }

    public final Alignment getAlignment() {
        return alignment;
    }

    public final int getTextureAlpha() {
        return textureAlpha;
    }

    public final float getShadowXRatio() {
        return shadowXRatio;
    }

    public final float getShadowYRatio() {
        return shadowYRatio;
    }

    public final float getShadowSize() {
        return shadowSize;
    }

    public final int getTextureId() {
        return textureId;
    }

    public final ShapeType getShapeType() {
        return shapeType;
    }

    public final DrawType getDrawType() {
        return drawType;
    }

    public final int getBackgroundTextureId() {
        return backgroundTextureId;
    }

    public String toString() {
        // Colours print as eight hex digits including alpha, so opaque green 0xFF00FF00 appears as
        // #FF00FF00.
        return "Text cookie: " + " fontSize: " + fontSize + " cx: " + centerX + " cy: " + centerY + " rotateAngle: "
                + rotateAngle + " text: " + text + " width: " + width + " height: " + height + " linesCount: "
                + linesCount + " typeFace: " + typeface + " color: " + String.format("#%08X", color) + " border size: "
                + borderSize + " border color: " + String.format("#%08X", borderColor) + " fontAlggn: " + alignment
                + " mShadowXRatio:" + shadowXRatio + " mShadowYRatio:" + shadowYRatio + " mShadowSize: " + shadowSize
                + " textureId:" + textureId + " textureAlpha:" + textureAlpha + " mShapeType:" + shapeType
                + " mDrawType: " + drawType + " mBackgroundTextureId:" + backgroundTextureId + " mBackgroundBlurRadius:"
                + backgroundBlurRadius + " mBackgroundColor:" + String.format("#%08X", backgroundColor)
                + " mBackgroundOpacity:" + backgroundOpacity + " mBackgroundPadding:" + backgroundPadding + " mGlowSize:"
                + glowSize + " mGlowAlpha:" + glowAlpha;
    }

    public final int getBackgroundBlurRadius() {
        return backgroundBlurRadius;
    }

    public final int getBackgroundColor() {
        return backgroundColor;
    }

    public final int getBackgroundOpacity() {
        return backgroundOpacity;
    }

    public final float getBackgroundPadding() {
        return backgroundPadding;
    }

    public final long getLastUsed() {
        return lastUsed;
    }

    /**
     * Changes only this object; save stamps its own time when it writes.
     */
    public final void updateLastUsed() {
        this.lastUsed = System.currentTimeMillis();
    }

    /**
     * Field order must stay identical to the Parcel constructor; the Typeface is not written, and
     * the three enums go through writeValue.
     */
    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(textureId);
        out.writeInt(textureAlpha);
        out.writeInt(colorAlpha);
        out.writeFloat(shadowXRatio);
        out.writeFloat(shadowYRatio);
        out.writeFloat(shadowSize);
        out.writeFloat(fontSize);
        out.writeFloat(rotateAngle);
        out.writeFloat(width);
        out.writeFloat(height);
        out.writeFloat(centerX);
        out.writeFloat(centerY);
        out.writeString(text);
        out.writeInt(linesCount);

        out.writeInt(extraIntA);
        out.writeInt(extraIntB);
        out.writeInt(color);
        out.writeValue(alignment);
        out.writeFloat(borderSize);
        out.writeInt(borderColor);
        out.writeInt(borderColorAlpha);

        out.writeValue(shapeType);
        out.writeValue(drawType);
        out.writeInt(backgroundTextureId);
        out.writeInt(backgroundBlurRadius);
        out.writeInt(backgroundColor);
        out.writeInt(backgroundOpacity);
        out.writeFloat(backgroundPadding);
        out.writeLong(lastUsed);
        out.writeLong(id);
        out.writeString(extraStringA);
        out.writeString(extraStringB);
        out.writeInt(fontTypefaceId);
        out.writeFloat(textLeft);
        out.writeFloat(textTop);
        out.writeFloat(lampX);
        out.writeFloat(lampY);
        out.writeFloat(glowSize);
        out.writeInt(glowAlpha);
    }

    /**
     * Reads fields in exactly the order writeToParcel wrote them. The typeface is looked up from the font id.
     */
    public TextCookie(Parcel in) {
        textureId = in.readInt();
        textureAlpha = in.readInt();
        colorAlpha = in.readInt();
        shadowXRatio = in.readFloat();
        shadowYRatio = in.readFloat();
        shadowSize = in.readFloat();

        fontSize = in.readFloat();
        rotateAngle = in.readFloat();
        width = in.readFloat();
        height = in.readFloat();
        centerX = in.readFloat();
        centerY = in.readFloat();

        text = in.readString();
        linesCount = in.readInt();

        extraIntA = in.readInt();
        extraIntB = in.readInt();

        color = in.readInt();
        // Enums written by writeValue are read back with the application's class loader and cast.
        alignment = (Alignment) in.readValue(PSApplication.getInstance().getClassLoader());
        borderSize = in.readFloat();
        borderColor = in.readInt();
        borderColorAlpha = in.readInt();

        shapeType = (ShapeType) in.readValue(PSApplication.getInstance().getClassLoader());
        drawType = (DrawType) in.readValue(PSApplication.getInstance().getClassLoader());
        backgroundTextureId = in.readInt();
        backgroundBlurRadius = in.readInt();
        backgroundColor = in.readInt();
        backgroundOpacity = in.readInt();
        backgroundPadding = in.readFloat();
        lastUsed = in.readLong();
        id = in.readLong();
        extraStringA = in.readString();
        extraStringB = in.readString();
        fontTypefaceId = in.readInt();
        textLeft = in.readFloat();
        textTop = in.readFloat();
        lampX = in.readFloat();
        lampY = in.readFloat();
        glowSize = in.readFloat();
        glowAlpha = in.readInt();
        // An out-of-range font id leaves typeface null here, whereas readFromJson falls back to
        // the saved setting.
        if (fontTypefaceId < FontManager.getInstance().getFontCount()) {
            typeface = FontManager.getInstance().getFonts().elementAt(fontTypefaceId).getTypeface();
        }
    }

    /**
     * Android looks up this static field to rebuild TextCookie objects and arrays from a Parcel.
     */
    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
        public TextCookie createFromParcel(Parcel in) {
            return new TextCookie(in);
        }

        public TextCookie[] newArray(int size) {
            return new TextCookie[size];
        }
    };

}
