/*
 * Keeps an ordered list of effects and turns an effect's index into decoded Bitmaps read from the
 * app's assets. Each effect names back, middle and front layer images inside an asset folder, plus
 * a preview image under "prev/". getInstance hands out one process-wide catalog, and loadDefaults
 * fills that shared catalog with fifteen numbered effects. Lookups return null, or kind 0, instead
 * of throwing when the index is at or past the end. The layer loaders also return null when that
 * layer's file name is empty.
 */
package com.ixvonix.lib;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public class EffectCatalog {

    private ArrayList<EffectItem> items = new ArrayList<>();
    private static EffectCatalog instance;

    /**
     * The null check runs twice, once outside the lock and once inside it. This way only the first
     * caller constructs the catalog even if threads race, and later calls skip the lock.
     */
    public static EffectCatalog getInstance() {
        if (instance == null) {

            synchronized (EffectCatalog.class) {
                if (instance == null) {
                    instance = new EffectCatalog();
                }
            }
        }
        return instance;
    }

    public EffectCatalog() {

    }

    public void addItem(String back, String mid, String front, String title, int kind, String folder, String prevfile) {
        items.add(new EffectItem(back, mid, front, title,kind, folder, prevfile));
    }

    public boolean isEmpty() {
        return (items.size() == 0);
    }

    /**
     * Unlike the loaders below, this method also returns null for negative indexes.
     */
    public EffectItem getItem(int index) {
        if (index < 0)
            return null;

        if (index >= items.size())
            return null;
        else
            return items.get(index);
    }

    public void clear() {
        items.clear();
    }

    public Bitmap loadLayerBack(int index, Context context) {
        if (index >= items.size())
            return null;
        EffectItem item = items.get(index);
        // TextUtils.isEmpty treats null and "" alike. Either one means the effect has no such
        // layer, and callers get null so they can skip it.
        if (TextUtils.isEmpty(item.layerBack))
            return null;
        // For example, folder "effect/1" with layerBack "3.png" reads the asset "effect/1/3.png".
        return loadBitmapFromAssets(context, item.folder + '/' + item.layerBack);
    }

    public Bitmap loadLayerMid(int index, Context context) {
        if (index >= items.size())
            return null;
        EffectItem item = items.get(index);
        if (TextUtils.isEmpty(item.layerMid))
            return null;
        return loadBitmapFromAssets(context, item.folder + '/' + item.layerMid);
    }

    public int getKind(int index) {
        // An out-of-range index returns 0, which is the same kind loadDefaults gives every entry,
        // so the result alone cannot tell the two cases apart.
        return index < items.size()? items.get(index).kind : 0;
    }

    public Bitmap loadLayerFront(int index, Context context) {
        if (index >= items.size())
            return null;
        EffectItem item = items.get(index);
        if (TextUtils.isEmpty(item.layerFront))
            return null;
        return loadBitmapFromAssets(context, item.folder + '/' + item.layerFront);
    }

    public Bitmap loadPreview(int index,Context ctx){

        if (index >= items.size())
            return null;

        // If opening the asset fails, the exception is printed and ims stays null, which is why
        // the close below checks for null first.
        InputStream ims = null;
        try {
            // The preview path ignores folder. For example, previewFile "1.png" reads the asset
            // "prev/1.png".
            ims = ctx.getAssets().open("prev/"+items.get(index).previewFile);
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        Bitmap bmp = BitmapFactory.decodeStream(ims);
        try {
            if (ims != null)
                ims.close();
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        return bmp;
    }

    public String getTitle(int index) {
        if (index >= items.size())
            return null;
        return items.get(index).title;
    }


    /**
     * Holds plain file names relative to folder. The constructor's argument order (back, mid,
     * front, title, kind, folder, preview) must match addItem's order.
     */
    public static class EffectItem {

        public String layerBack;
        public String layerMid;
        public String layerFront;
        public String title;
        public String folder;
        public int kind;
        public String previewFile;


        public EffectItem(String back, String mid, String front, String title, int kind, String folder, String previewFile) {
            this.layerBack = back;
            this.layerMid = mid;
            this.layerFront = front;
            this.title = title;
            this.kind = kind;
            this.folder = folder;
            this.previewFile = previewFile;
        }

    }

    /**
     * Any exception along the way returns null. That includes a missing asset, a null drawable, or
     * a drawable that is not a BitmapDrawable, since the cast fails.
     */
    public static Bitmap loadBitmapFromAssets(Context ctx, String file_name) {

        try {
            InputStream ims = ctx.getAssets().open(file_name);
            Drawable d = Drawable.createFromStream(ims, null);
            BitmapDrawable bd = (BitmapDrawable) d;
            Bitmap bm = bd.getBitmap();
            ims.close();
            return bm;
        } catch (Exception ex) {
            return null;
        }
    }


    public int size() {
        return items.size();
    }

    public void loadDefaults() {


        String titles[] = {"Agnes","Raisa","ARIEL","Rossa","Afgan","Bunga","Raffi","LINTA","Dilan",
                        "Syahrini","LEO","MICKLE","Vicky","Nikita","Lisa"};

        // Effect n keeps its layers in assets/effect/n and its preview in assets/prev/n.png
        for (int i=1;i<=titles.length;i++){

              // Entries go into the shared instance, not necessarily this object, and each call
              // appends again, so two calls leave thirty entries. For example, i=1 gives title
              // "Agnes", folder "effect/1", preview "1.png", back layer "3.png", mid "2.png" and
              // front "1.png".
              EffectCatalog.getInstance().addItem("3.png","2.png","1.png",titles[i-1],0,"effect/"+ Integer.toString(i), i+".png");

        }
    }
}
