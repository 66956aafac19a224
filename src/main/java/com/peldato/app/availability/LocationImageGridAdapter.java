/*
 * Feeds a grid with one photo cell per LocationImage, reusing recycled cells and caching a
 * PhotoViewHolder in each view's tag. SVG URLs load through GlideToVectorYou with the stored
 * context. Other URLs load through Picasso, scaled to a 120 dp height, and each successful load
 * asks the grid to lay itself out again because the cell's size is only known once the image has
 * arrived.
 */
package com.peldato.app.availability;

import android.content.Context;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.github.twocoffeesoneteam.glidetovectoryou.GlideToVectorYou;
import com.peldato.app.R;
import com.peldato.app.model.LocationImage;
import com.peldato.app.util.AppUtils;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.util.List;

/**
 * This Adapter is used to display the gridview for a location's images.
 *
 */

public final class LocationImageGridAdapter extends BaseAdapter {

    private LayoutInflater inflater;
    private List<LocationImage> images;
    private Context context;

    public LocationImageGridAdapter(final Context context, final List<LocationImage> items) {
        inflater = LayoutInflater.from(context);
        images = items;
        // Kept because GlideToVectorYou needs a context for every SVG load.
        this.context = context;
    }

    @Override
    public int getCount() {
        return images.size();
    }

    @Override
    public Object getItem(int position) {
        return images.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids do not stay with an image if the list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final View view;
        if(convertView == null) {
            view = inflater.inflate(R.layout.griditem_photo, parent, false);
        } else {
            view = convertView;
        }

        PhotoViewHolder holder = (PhotoViewHolder) view.getTag();
        if (holder == null) {
            holder = new PhotoViewHolder(view);
            view.setTag(holder);
        }

        final LocationImage item = (LocationImage) getItem(position);

        // Any URL containing .svg, even outside the extension, goes through the vector loader.
        if(item.getUrl().contains(".svg")) {
            GlideToVectorYou.init().with(context).load(Uri.parse(item.getUrl()), holder.photo);
        } else {
            // A width of 0 tells Picasso to keep the aspect ratio, so a 400x300 image ends up 120
            // dp high and about 160 dp wide.
            Picasso.get().load(item.getUrl())
                    .resize(0, AppUtils.dpToPx(120))
                    .into(holder.photo, new Callback() {
                        // Runs after Picasso has set the bitmap, when the cell's final height is
                        // known.
                        @Override
                        public void onSuccess() {
                            // Re-layout the grid once the image has loaded.
                            parent.invalidate();
                            parent.requestLayout();
                        }

                        // Load failures are dropped without logging or retrying.
                        @Override
                        public void onError(Exception e) {}
                    });
        }

        return view;
    }
}
