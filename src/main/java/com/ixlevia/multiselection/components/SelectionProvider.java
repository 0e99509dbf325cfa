package com.ixlevia.multiselection.components;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

import java.util.LinkedHashMap;

/**
 * Интерфейс для обработки событий нажатия на элементах GridView для Activity с возможностью
 * выбора изображений.
 */
public interface SelectionProvider {
    /**
     * Возвращает список пар папка - изображения.
     *
     * @return LinkedHashMap
     */
    LinkedHashMap getImageMap();

    /**
     * Возвращает объект ImageLoader.
     *
     * @return ImageLoader
     */
    ImageLoader getImageLoader();

    /**
     * Возвращает класс с настройками для ImageLoader.
     *
     * @return класс с настройками для ImageLoader
     */
    DisplayImageOptions getImageLoaderConfig();

    /**
     * Событие открытия папки.
     *
     * @param path путь к открываемой папке
     */
    public void openFolder(String path);

    /**
     * Событие выбора изображения.
     *
     * @param path путь к изображению
     */
    public void selectImage(String path);

    /**
     * Событие отмены выбора изображения.
     *
     * @param path путь к изображению
     */
    public void deselectImage(String path);
}
