package com.ixlevia.photostudio.data;

/**
 * An entry of the blend screen's lists: a blend mode (MaskManager), a mask (BlendMaskManager) or a
 * tile of the texture list (gallery, download).
 */
public class BlendMask implements AdapterItem {
    private final int id;
    private final int packId;

    public BlendMask(int id, int packId) {
        this.id = id;
        this.packId = packId;
    }

    @Override
    public int getId() {
        return id;
    }

    @Override
    public int getPackId() {
        return packId;
    }
}
