/*
 * Shows the full details of one bookable location, fetched from the server when the fragment's
 * activity is created. onCreateView binds every view. onActivityCreated then hides the content
 * behind a progress view and picks the location id, either from the saved booking session or from
 * the current availability selection, before calling DataManager. On success the response becomes
 * the location field and populateDetails fills the views from it. On failure an error dialog is
 * shown. The image lists built in populateDetails feed the full-screen image viewer.
 */
package com.peldato.app.availability;

import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.github.twocoffeesoneteam.glidetovectoryou.GlideToVectorYou;
import com.peldato.app.ConfirmDialogFragment;
import com.peldato.app.R;
import com.peldato.app.ResourceMapper;
import com.peldato.app.booking.BookingSession;
import com.peldato.app.model.Location;
import com.peldato.app.model.LocationImage;
import com.peldato.app.model.LocationLayout;
import com.peldato.app.network.DataManager;
import com.peldato.app.network.MatrixServerError;
import com.peldato.app.network.ServerCallback;
import com.peldato.app.util.AppUtils;
import com.peldato.app.widget.CustomGridView;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;

@SuppressWarnings("FieldCanBeLocal")
public class AvailabilityDetailsFragment extends Fragment {

    /**
     * Set only by the details request's success callback; populateDetails reads it and must not
     * run before that.
     */
    private Location location;

    private CustomGridView facilitiesGrid;
    private CustomGridView photosGrid;
    private View layoutsLayout;
    private View facilitiesLayout;
    private View photosLayout;
    private TextView descriptionView;
    private RadioGroup layoutsRadioGroup;
    private ScrollView scrollView;
    private FrameLayout progressView;

    private ImageView mainImage;

    private ImageView noImage;

    private TextView primaryTitle;
    private TextView secondaryTitle;
    private TextView capacityView;
    private TextView locationView;

    /**
     * Read from the "fromSavedBooking" argument; when true the location id comes from
     * BookingSession, otherwise from AvailabilitySelection.
     */
    private boolean fromSavedBooking;


    /**
     * Needs both the bound views from onCreateView and a loaded location. Each section is shown or
     * hidden on its own, depending on whether its data is present.
     */
    private void populateDetails() {
        scrollView.setVisibility(View.VISIBLE);

        // A null or empty image list hides the photos section and leaves the no-image placeholder
        // as it is.
        if (location.getImages() != null && location.getImages().size() > 0) {
            final List<LocationImage> images = location.getImages();
            // URLs are collected in the same order as the images given to the grid adapter, so a
            // grid position can be used directly as an index into this list.
            ArrayList<String> urlList = new ArrayList<>();
            for (LocationImage img : images) {
                urlList.add(img.getUrl());
            }

            mainImage.setOnClickListener(v -> openFullImage(urlList, v));

            noImage.setVisibility(View.GONE);
            // The first image is the hero image; tapping it opens the viewer at index 0.
            loadImage(location.getImages().get(0).getUrl(), mainImage);

            photosLayout.setVisibility(View.VISIBLE);

            photosGrid.setAdapter(new LocationImageGridAdapter(getActivity(), location.getImages()));
            photosGrid.setVerticalScrollBarEnabled(false);
            photosGrid.setOnItemClickListener((parent, view, position, id) -> openImageAt(urlList, parent, view, position, id));
        } else {
            photosLayout.setVisibility(View.GONE);
        }

        // Basic info
        primaryTitle.setText(location.getName());
        secondaryTitle.setText(location.getLongQualifier());
        descriptionView.setText(location.getDescription());
        locationView.setText(location.getLongQualifier());


        // A capacity of 12 gives "12 people"; any capacity of 1 or less takes the else branch and
        // shows "1 person".
        if (location.getCapacity() > 1) {
            capacityView.setText(location.getCapacity() + " people");
        } else {
            capacityView.setText("1 person");
        }

        if (!AppUtils.isEmptyOrNull(location.getDescription())) {
            descriptionView.setVisibility(View.VISIBLE);
        } else {
            descriptionView.setVisibility(View.GONE);
        }

        // The facilities and layouts lists are dereferenced without a null check, so the model
        // must supply them, possibly empty.
        if (location.getFacilities().size() > 0) {
            facilitiesLayout.setVisibility(View.VISIBLE);
            facilitiesGrid.setAdapter(new FacilityGridAdapter(getActivity(), location.getFacilities()));
            facilitiesGrid.setVerticalScrollBarEnabled(false);
        } else {
            facilitiesLayout.setVisibility(View.GONE);
        }


        if (location.getLayouts().size() > 0) {
            layoutsLayout.setVisibility(View.VISIBLE);
            // Each layout becomes a display-only radio button. The button drawable is removed and
            // clicks are turned off, so only the text and the top icon show.
            for (int i = 0; i < location.getLayouts().size(); i++) {
                LocationLayout locLayout = location.getLayouts().get(i);
                RadioButton b = new RadioButton(getActivity());
                b.setText(locLayout.getText());
                // The view id comes from AppUtils.secondHalfToInt applied to the layout's id; two
                // layouts that give the same int would share a view id in the group.
                b.setId(AppUtils.secondHalfToInt(locLayout.getId()));
                b.setButtonDrawable(null);
                b.setClickable(false);
                b.setTextColor(getResources().getColor(R.color.matrix_grey_7));
                b.setCompoundDrawablesWithIntrinsicBounds(null, ContextCompat.getDrawable(getActivity(), ResourceMapper.getLayoutDeselectedIcon(locLayout.getCode())), null, null);
                b.setCompoundDrawablePadding(10);
                b.setGravity(Gravity.CENTER_HORIZONTAL);
                RadioGroup.LayoutParams layoutParams = new RadioGroup.LayoutParams(
                        RadioGroup.LayoutParams.WRAP_CONTENT,
                        RadioGroup.LayoutParams.WRAP_CONTENT
                );
                int margin = AppUtils.dpToPx(10);
                layoutParams.setMargins(margin, margin, margin, margin);

                // Inserting at index 0 reverses the list order: layouts A, B, C appear in the
                // group as C, B, A.
                layoutsRadioGroup.addView(b, 0, layoutParams);
            }
        } else {
            layoutsLayout.setVisibility(View.GONE);
        }
        // Returns to the top once the content has changed size, so the screen opens at the title
        // rather than at an old scroll position.
        scrollView.smoothScrollTo(0, 0);
    }

    /**
     * Any URL that contains ".svg" anywhere is loaded through GlideToVectorYou. For example,
     * ".../plan.svg?v=2" still counts as SVG. Every other URL goes to Picasso.
     */
    private void loadImage(String url, ImageView imageView) {
        // Load SVG
        if (url.contains(".svg")) {
            GlideToVectorYou.init()
                .with(getActivity())
                .load(Uri.parse(url), imageView);
        }
        // Load regular image
        else {
            Picasso.get().load(url).into(imageView);
        }
    }

    /**
     * Always opens the viewer at position 0. The size check skips the launch when the list is
     * empty.
     */
    private void openFullImage(ArrayList<String> urls, View v) {

        if (urls.size() > 0) {
            Intent intent = new Intent(getActivity(), FullImageActivity.class);
            intent.putExtra("position", 0);
            intent.putStringArrayListExtra("urls", urls);
            startActivity(intent);
        }
    }

    /**
     * Opens the viewer at the tapped grid position, passing the whole URL list so the viewer can
     * page through it.
     */
    private void openImageAt(ArrayList<String> urls, AdapterView<?> parent, View view, int position, long id) {

        if (urls.size() > 0) {
            Intent intent = new Intent(getActivity(), FullImageActivity.class);
            intent.putExtra("position", position);
            intent.putStringArrayListExtra("urls", urls);
            startActivity(intent);
        }
    }

    /**
     * Creates the fragment with an empty argument bundle, so fromSavedBooking stays false unless a
     * caller sets it in the arguments afterwards.
     */
    public static AvailabilityDetailsFragment newInstance() {

        AvailabilityDetailsFragment fragment = new AvailabilityDetailsFragment();
        fragment.setArguments(new Bundle());

        return fragment;
    }

    /**
     * commitAllowingStateLoss lets a server callback add the dialog even after the activity has
     * saved its state, where a plain commit would throw. Any other failure is logged rather than
     * crashing. Without a fragment manager nothing is shown.
     */
    private void showDialog(DialogFragment dialog) {
        if (getFragmentManager() != null) {
            try {
                FragmentTransaction ft = getFragmentManager().beginTransaction();
                ft.add(dialog, "Dialog");
                ft.commitAllowingStateLoss();
            } catch (Exception e) {
                Timber.w(e, "Error opening a dialog.");
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_availability_details, container, false);

        scrollView = (ScrollView) view.findViewById(R.id.availability_detail_scroll_view);
        descriptionView = (TextView) view.findViewById(R.id.availability_detail_description);
        facilitiesLayout = view.findViewById(R.id.availability_detail_facilities_layout);
        facilitiesGrid = (CustomGridView) view.findViewById(R.id.availability_detail_facilities_gridview);
        mainImage = (ImageView) view.findViewById(R.id.availability_detail_main_image);
        noImage = (ImageView) view.findViewById(R.id.availability_detail_no_image);
        layoutsLayout = view.findViewById(R.id.availability_detail_layouts_layout);
        layoutsRadioGroup = (RadioGroup) view.findViewById(R.id.availability_detail_layouts_radiogroup);
        primaryTitle = (TextView) view.findViewById(R.id.availability_detail_primary_title);
        secondaryTitle = (TextView) view.findViewById(R.id.availability_detail_secondary_title);
        capacityView = (TextView) view.findViewById(R.id.availability_detail_capacity);
        locationView = (TextView) view.findViewById(R.id.availability_detail_location);
        photosLayout = view.findViewById(R.id.availability_detail_photos_layout);
        photosGrid = (CustomGridView) view.findViewById(R.id.availability_detail_photos_gridview);
        progressView = (FrameLayout) view.findViewById(R.id.availability_detail_progress);
        progressView.setVisibility(View.GONE);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Content stays hidden until the request succeeds; both callbacks hide the progress view
        // again.
        scrollView.setVisibility(View.GONE);
        progressView.setVisibility(View.VISIBLE);

        long locationId;
        Bundle args = getArguments();

        if (args != null) {
            fromSavedBooking = args.getBoolean("fromSavedBooking", false);
        }
        if (fromSavedBooking) {
            locationId = BookingSession.getInstance().getLocationId();
        } else {
            // This branch needs AvailabilitySelection to already hold a location, or getId is
            // called on null.
            locationId = AvailabilitySelection.getInstance().getLocation().getId();
        }
        DataManager.getInstance().requestLocationDetails(locationId, new ServerCallback() {

            @Override
            public void onSuccess(Object response) {
                // The response is cast to Location, so the request must deliver that type.
                location = (Location) response;
                progressView.setVisibility(View.GONE);
                populateDetails();
            }

            @Override
            public void onError(MatrixServerError error) {

                progressView.setVisibility(View.GONE);

                // Status 1 is titled as an authentication error; every other status gets "Server
                // Error". Both dialogs carry the server's message.
                if (error.getStatus() == 1) {
                    Bundle bundle = new Bundle();
                    bundle.putString("Title", "Authentication Error");
                    bundle.putString("Message", error.getMessage());

                    DialogFragment dialog = new ConfirmDialogFragment();
                    dialog.setArguments(bundle);
                    showDialog(dialog);

                } else {
                    Bundle bundle = new Bundle();
                    bundle.putString("Title", "Server Error");
                    bundle.putString("Message", error.getMessage());

                    DialogFragment dialog = new ConfirmDialogFragment();
                    dialog.setArguments(bundle);
                    showDialog(dialog);
                }
            }
        });
    }
}
