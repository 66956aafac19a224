/*
 * Shows one image filling the screen, loaded from a URL passed through newInstance. The URL is
 * kept in the fragment arguments so it survives recreation; onCreate reads it back and
 * onCreateView picks a loader. A URL containing .svg anywhere goes through GlideToVectorYou, and
 * any other URL goes through Picasso, scaled to fit inside the view.
 */
package com.peldato.app.availability;

import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.github.twocoffeesoneteam.glidetovectoryou.GlideToVectorYou;
import com.peldato.app.R;
import com.squareup.picasso.Picasso;

import timber.log.Timber;

/**
 * Displays the input image on the full screen.
 *
 */

public class FullImageFragment extends Fragment {

    private String url;

    /**
     * Create instances through this factory, because onCreate reads the url argument from the
     * bundle set here.
     */
    public static FullImageFragment newInstance(final String url) {
        final FullImageFragment fragment = new FullImageFragment();
        final Bundle bundle = new Bundle();
        bundle.putString("url", url);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        url = getArguments().getString("url");
        Timber.d(url);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        final View v =  inflater.inflate(R.layout.fragment_full_image, container, false);

        final ImageView photoView = v.findViewById(R.id.photo);

        // contains matches .svg anywhere in the string, for example inside a query such as
        // ?f=.svg, not only as the extension.
        if(url.contains(".svg")) {
            GlideToVectorYou.init().with(getActivity()).load(Uri.parse(url), photoView);
        } else {
            Picasso.get().load(url).fit().centerInside().into(photoView);
        }

        return v;
    }
}
