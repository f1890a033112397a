package com.teldetro.pos.ui.component;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SimpleAdapter;

import java.util.List;
import java.util.Map;

/**
 * A SimpleAdapter whose rows carry an option view: its tag is the row's id (idKey), as the
 * option click handlers read it, and when the row has a picture (picKey, Base64) and the option
 * view is an ImageView, the picture is shown in it.
 */
public class ButtonAdapter extends SimpleAdapter {

    private final List<? extends Map<String, String>> data;
    private final int optionViewId;
    private final String idKey;
    private final String picKey;

    public ButtonAdapter(Context context, List<? extends Map<String, String>> data, int resource,
                         String[] from, int[] to, int optionViewId, String idKey, String picKey) {
        super(context, data, resource, from, to);
        this.data = data;
        this.optionViewId = optionViewId;
        this.idKey = idKey;
        this.picKey = picKey;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = super.getView(position, convertView, parent);
        View option = row.findViewById(optionViewId);
        if (option != null) {
            Map<String, String> item = data.get(position);
            option.setTag(item.get(idKey));
            String pic = picKey.length() > 0 ? item.get(picKey) : null;
            if (option instanceof ImageView && pic != null && pic.length() > 0) {
                try {
                    byte[] bytes = Base64.decode(pic, Base64.DEFAULT);
                    Bitmap bmp = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                    if (bmp != null) {
                        ((ImageView) option).setImageBitmap(bmp);
                    }
                } catch (IllegalArgumentException ex) {
                    System.out.println(ex.getMessage());
                }
            }
        }
        return row;
    }
}
