/*
 * Holds a pack's stickers in one mutable list; PLACEHOLDER is a shared empty pack.
 */
package com.fenmeto.photo;

import java.util.ArrayList;
import java.util.List;

public class StickerPack
{
    ArrayList<Sticker> mStickers = new ArrayList<>();

    StickerPack(){}
    List<Sticker> getStickers(){return mStickers;}

    final static StickerPack PLACEHOLDER = new StickerPack();
}
