/*
 * Produces randomised settings maps for a new Magic collage. A single shared instance holds a
 * fixed list of MagicTemplate presets. createCollageSettings draws from that list without repeats
 * until every preset has been used, skips presets whose texture is not loaded, and then flattens
 * the chosen preset into string-keyed values. Static state remembers the last generated colour, so
 * successive calls walk through ColorPicker's sequence, and the index of the last preset drawn.
 * getDefaultSettings offers a smaller map of border colour, border size and sticker background
 * colour.
 */
package com.ixlevia.photostudio.collage.layout;

import com.ixlevia.photostudio.collage.data.MagicTemplate;
import com.ixlevia.photostudio.collage.data.MagicTemplate.BgType;
import com.ixlevia.photostudio.data.AdapterItem;
import com.ixlevia.photostudio.utils.CollageTemplateStore;
import com.ixlevia.picframes.texture.FrameBitmapLoader;
import com.ixlevia.picframes.texture.FrameDimensions;
import com.ixlevia.picframes.texture.TextureManager;
import com.ixlevia.picframes.visual.components.frames.ColorPicker;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.Vector;

/**
 * Объект этого класса возвращает настройки для Magic коллажа.
 */
public final class CollageTemplateSelector {

    /**
     * Preset list, filled once in the constructor and not changed afterwards.
     */
    private final ArrayList templates = new ArrayList();
    /**
     * Indices not yet drawn in the current round. Once empty it is refilled with every index, so
     * each preset comes up once per round.
     */
    private ArrayList pendingIndices = new ArrayList();
    /**
     * Colour returned by the previous nextColor call, starting at 0 and shared by all callers.
     */
    private static int lastColor;
    /**
     * -2 until the first draw; afterwards the index of the last preset drawn, or whatever
     * setSelectedIndex stored.
     */
    private static int selectedIndex = -2;
    private static final CollageTemplateSelector instance = new CollageTemplateSelector();

    /**
     * Создаёт настройки Magic Collage
     */
    private CollageTemplateSelector() {
        // Position in this list is each preset's index, which is the value selectedIndex records.
        templates.add(MagicTemplate.create(BgType.TEXTURED, 453, 4, 1, 2131361886, 13, -7838463));
        templates.add(MagicTemplate.create(BgType.TEXTURED, 29, 6, 11, 2131361886, 15, -16683405));
        templates.add(MagicTemplate.create(BgType.TEXTURED, 458, 0, 12, 2131361886, 13, -16764090));
        templates.add(MagicTemplate.create(BgType.TEXTURED, 455, 0, 13, 2131361886, 10, -86851));
        templates.add(MagicTemplate.create(BgType.TEXTURED, 455, 0, 16, 2131361886, 10, -86851));
        templates.add(MagicTemplate.create(BgType.TEXTURED, 440, 0, 17, 2131361886, 9, -4683776));
        templates.add(MagicTemplate.create(BgType.TEXTURED, 249, 5, 18, 2131361886, 20, -121511));
        templates.add(MagicTemplate.create(BgType.TEXTURED, 26, 5, 20, 2131361886, 10, -16683405));
        templates.add(MagicTemplate.create(BgType.TEXTURED, 0, 10, 1, 2131361886, 10, -1));
        templates.add(MagicTemplate.create(BgType.TEXTURED, 346, 0, 2, 2131361886, 18, -10603263));
        templates.add(MagicTemplate.create(BgType.TEXTURED, 457, 10, 3, 38, 3, -4297471));
        templates.add(MagicTemplate.create(BgType.TEXTURED, 454, 15, 4, 42, 9, -44204));
        templates.add(MagicTemplate.create(BgType.TEXTURED, 281, 0, 5, 2131361886, 13, -16661530));
        templates.add(MagicTemplate.create(BgType.TEXTURED, 415, 12, 6, 2131361886, 5, -1));
        templates.add(MagicTemplate.create(BgType.TEXTURED, 437, 0, 7, 2131361886, 7, -1));
        templates.add(MagicTemplate.create(BgType.TEXTURED, 452, 3, 8, 2131361886, 11, -16730438));
        templates.add(MagicTemplate.create(BgType.TEXTURED, 243, 21, 10, 2131361886, 16, -4996352));
        templates.add(MagicTemplate.create(BgType.TEXTURED, 10, 0, 9, 26, 4, -1));
        templates.add(MagicTemplate.create(BgType.TEXTURED, 20, 11, 6, 2, 3, -43654));
        templates.add(MagicTemplate.create(BgType.TEXTURED, 16, 2, 1, 2131361886, 13, -1));
        templates.add(MagicTemplate.create(BgType.TEXTURED, 23, 9, 15, 0, 4, -1));
        templates.add(MagicTemplate.create(BgType.TEXTURED, 13, 0, 14, 1, 6, -1));
        templates.add(MagicTemplate.create(BgType.TEXTURED, 28, 16, 2, 4, 7, -14017535));
        templates.add(MagicTemplate.create(BgType.TEXTURED, 27, 0, 8, 2, 11, -4095));
        templates.add(MagicTemplate.create(BgType.TEXTURED, 3, 22, 18, 2131361886, 13, -21125));
        templates.add(MagicTemplate.create(BgType.TEXTURED, 24, 0, 5, 50, 15, -32611));
        templates.add(MagicTemplate.create(BgType.TEXTURED, 25, 24, 2, 21, 8, -4041728));
        templates.add(MagicTemplate.create(BgType.TEXTURED, 34, 6, 7, 2131361886, 6, -16708301));
        templates.add(MagicTemplate.create(BgType.TEXTURED, 33, 6, 16, 2131361886, 6, -16764090));
        templates.add(MagicTemplate.create(BgType.TEXTURED, 37, 0, 2, 2131361886, 6, -8912559));
        templates.add(MagicTemplate.create(BgType.TEXTURED, 36, 0, 18, 2131361886, 6, -16777216));
        templates.add(MagicTemplate.create(BgType.TEXTURED, 39, 0, 4, 8, 8, -12235520));
        templates.add(MagicTemplate.create(BgType.TEXTURED, 40, 0, 8, 2131361886, 8, -16004));
        templates.add(MagicTemplate.create(BgType.TEXTURED, 35, 0, 3, 2131361886, 8, -16004));
        templates.add(MagicTemplate.create(BgType.TEXTURED, 38, 0, 12, 2131361886, 13, -7898684));
    }

    /**
     *  Возвращает экземпляр класса CollageTemplateSelector
     *
     * @return Экземпляр класса CollageTemplateSelector
     */
    public static CollageTemplateSelector getInstance() {
        return instance;
    }

    /**
     *  Устанавливает индекс загруженного шаблона
     *
     * @param index Новый индекс
     */
    public static void setSelectedIndex(int index) {
        selectedIndex = index;
    }

    /**
     *  Возвращает индекс загруженного шаблона
     *
     * @return Текущий индекс
     */
    public static int getSelectedIndex() {
        return selectedIndex;
    }

    /**
     * Возвращает настройки по умолчанию
     *
     * @return Массив настроек
     */
    public static Map getDefaultSettings() {
        // The two nextColor calls advance the shared colour sequence twice, so the border and
        // sticker colours are consecutive colours from it. Readers of the map match its keys by
        // exact string.
        Map settings = new HashMap();

        settings.put("BORDER_COLOR", nextColor());
        settings.put("BORDER_SIZE", randomBorderSize());
        settings.put("STICKER_BACKGROND_COLOR", nextColor());

        return settings;
    }

    /**
     * Возвращает случайный настроечный шаблон для коллажа
     *
     * @return MagicTemplate
     */
    private MagicTemplate pickTemplate() {
        MagicTemplate t;

        // Each pass draws one index. The loop repeats only for a preset with a texture id that
        // TextureManager cannot supply.
        do {
            if (pendingIndices.size() == 0) {
                for (int j = 0; j < templates.size(); j++) {
                    pendingIndices.add(j);
                }
            }

            Random random = new Random();

            int randomIndex = 0;
            // With one index left, it is taken directly instead of through nextInt.
            if (pendingIndices.size() == 1) {
                randomIndex = (Integer) pendingIndices.remove(0);
            }
            else {
                randomIndex = (Integer) pendingIndices.remove(random.nextInt(pendingIndices.size()));
            }

            t = (MagicTemplate) templates.get(randomIndex);
            // Written on every pass, so after the loop it holds the index of the preset actually
            // returned.
            selectedIndex = randomIndex;
        }
        while (t.getTextureId() != -1 && TextureManager.getInstance().getTexture(t.getTextureId()) == null);
        /*
         * skip templates whose texture is not available
         */

        return t;
    }

    /**
     *
     * @return RGB-color.
     */
    private static int nextColor() {
        // Each colour is derived from the previous one, so the result depends on every earlier
        // call.
        lastColor = ColorPicker.getNextColor(lastColor);
        return lastColor;
    }

    /**
     * Возвращает случайную ширину обрамления
     *
     * @return Ширина обрамления
     */
    private static int randomBorderSize() {
        Random r = new Random();
        // nextInt(50) gives 0 to 49, so the size runs from 0 to just under half the maximum: with
        // a maximum of 40, 49 * 40 / 100 = 19.
        return r.nextInt(50) * FrameDimensions.maxBorderSize / 100;
    }

    /**
     * Создаёт случайные настройки для нового коллажа.
     *
     * @param numPhotos Количество фотографий
     * @return Массив настроек
     */
    public final Map createCollageSettings(int numPhotos) {
        Map settings = new HashMap();
        MagicTemplate t = pickTemplate();

        int borderColor, borderSize, backBorderSize, templateType, layoutMode, ratio;
        // A drawn preset's fields are copied as they are. A texture id of -1 means the preset uses
        // a plain background colour instead of a texture.
        if (t != null) {
            borderColor = t.getBorderColor();
            borderSize = t.getBorderSize();
            backBorderSize = t.getBackgroundBorderSize();
            layoutMode = t.getLayout();
            templateType = t.getTemplate();
            ratio = t.getRatio();
            int textureId = t.getTextureId();
            if (textureId != -1) {
                settings.put("BACKGROUND_TEXTURE", textureId);
            } else {
                settings.put("BACKGROUND_COLOR", t.getBackgroundColor());
            }
        } else {
            // Random fallback: background, border colour and both border sizes, plus a layout for
            // the photo count and a template id from their registries.
            Random r;

            int type = new Random().nextInt(3);
                    /*
                     * pick solid background once in 3 cases
                     */
            if (type == 0) {
                Vector stickers = FrameBitmapLoader.getInstance().getGradients();
                // The gradient and texture lists must not be empty, since nextInt throws on a
                // bound of zero.
                int index = new Random().nextInt(stickers.size());
                settings.put("BACKGROUND_TEXTURE", ((AdapterItem) stickers.elementAt(index)).getId());
            } else if (type == 1) {
                Vector textures = TextureManager.getInstance().getTextures(false);
                int index = new Random().nextInt(textures.size());
                settings.put("BACKGROUND_TEXTURE", ((AdapterItem) textures.elementAt(index)).getId());
            } else if (type == 2) {
                settings.put("BACKGROUND_COLOR", nextColor());
            }

            borderColor = nextColor();
            borderSize = randomBorderSize();
            backBorderSize = randomBorderSize();

            layoutMode = CollageLayoutRegistry.getInstance().getRandomTemplateId(numPhotos);
            templateType = CollageTemplateStore.getInstance().getRandomTemplateId();

            r = new Random();
            // Ratio is drawn from 0 to 9.
            ratio = r.nextInt(10);
        }

        // These keys are set whichever branch ran; only the background key differs between
        // branches.
        settings.put("BORDER_COLOR", borderColor);
        settings.put("BORDER_SIZE", borderSize);
        settings.put("BACKGROUND_BORDER_SIZE", backBorderSize);
        settings.put("COLLAGE_LAYOUT", layoutMode);
        settings.put("COLLAGE_TEMPLATE", templateType);
        settings.put("RATIO", ratio);

        return settings;
    }
}
