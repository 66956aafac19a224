/*
 * Full-screen relative layout holding a tinted mask, a main button at the bottom right, and item
 * buttons with text labels that fan upward above it. addLabelledButtons creates one label per item
 * and links it to the item through the item's tag. Each layout pass positions the views and
 * rebuilds the expand and collapse animator sets. expand, collapse and toggle start or cancel
 * those sets, flip the expanded flag and fade the mask. A main-button tap with exactly one item
 * opens a screen for that item's category instead of expanding, and a tap on the mask collapses
 * the menu.
 */
package com.peldato.app.widget;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.peldato.app.R;
import com.peldato.app.availability.AvailabilityActivity;
import com.peldato.app.filter.FilterActivity;
import com.peldato.app.filter.FilterManager;
import com.peldato.app.model.Category;
import com.peldato.app.model.ConfigSetting;
import com.peldato.app.network.DataManager;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class FloatingActionButtonMenu extends RelativeLayout {
    private View maskView;
    /**
     * The context is kept so the main button can start activities.
     */
    private Context context;

    private int labelSpacing;//间距
    private int rotateButtonMargin;//'+'号的marign
    private int labelMargin;//文字的margin

    private AnimatorSet expandAnimator;
    private AnimatorSet collapseAnimator;

    private FabItemButton mainButton;
    private List<FabItemButton> labelledButtons;

    /**
     * The flag is set when expand or collapse begins, not when the animation ends, so it holds the
     * intended state.
     */
    private boolean expanded;

    //弹出和收起的动画加速器
    OvershootInterpolator overshootInterpolator = new OvershootInterpolator();
    DecelerateInterpolator decelerateInterpolator = new DecelerateInterpolator();

    public FloatingActionButtonMenu(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.labelledButtons = new ArrayList<>();
        init(context,attrs);
    }

    /**
     * The main button must already exist, because its width is used for the label width. Items
     * start fully transparent and their labels start gone, so nothing shows until the menu
     * expands.
     */
    public void addLabelledButtons(List<FabItemButton> fabItemButtons){

        this.labelledButtons.clear();
        for (int i=0;i<fabItemButtons.size();i++){
            final FabItemButton item = fabItemButtons.get(i);
            item.setAlpha(0f);
            Context wrapper = new ContextThemeWrapper(getContext(), R.style.FloatingActionButtonMenuLabelStyle);
            TextView label = new TextView(wrapper);
            // On a 1080 px screen with a 168 px main button, the width is 1080 - (168 + 65) = 847
            // px. Before the first layout the button width is 0, which gives 1015 px.
            label.setWidth(getScreenWidth() - (mainButton.getWidth() + 65));
            label.setEnabled(true);
            label.setClickable(true);
            // Tapping a label acts as a tap on its item.
            label.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    item.performClick();
                }
            });
            label.setText(item.getTitle());
            label.setVisibility(GONE);
            label.setAlpha(0f);

            addView(label);
            // The untagged tag is where FabItemButton, the expand listener and onLayout all look
            // for this label.
            item.setTag(label);
            addView(item);
            labelledButtons.add(item);
        }

        // Items are laid out at the main button's position, so raising the main button keeps the
        // collapsed items hidden beneath it.
        bringChildToFront(mainButton);

        invalidate();
        requestLayout();
    }

    /**
     * This is the full display width from system metrics, not the width of this layout.
     */
    public static int getScreenWidth() {
        return Resources.getSystem().getDisplayMetrics().widthPixels;
    }

    private void init(Context context, AttributeSet attrs) {
        this.context = context;
        // The same fill-parent params are reused for the mask.
        LayoutParams filledParams = new LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT);
        setLayoutParams(filledParams);


        //遮罩色
        maskView = new View(context);
        maskView.setLayoutParams(filledParams);

        int color = getResources().getColor(R.color.mask);
        maskView.setBackgroundColor(color);
        maskView.setVisibility(INVISIBLE);

        maskView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                maskView.setAlpha(1);
                maskView.animate().alpha(0);
                maskView.setVisibility(INVISIBLE);
                if (isExpanded()) {
                    collapse();
                }
            }
        });
        addView(maskView,filledParams);
        //间距
        labelSpacing = (int) getResources().getDimension(R.dimen.fab_button_spacing);
        labelMargin = getResources().getDimensionPixelSize(R.dimen.fab_label_margin);
        rotateButtonMargin = getResources().getDimensionPixelSize(R.dimen.fab_rotate_button_margin);

        expandAnimator = new AnimatorSet();
        // Labels are made visible when expansion starts, so their fade-in can be seen. Right
        // gravity, a single line and end ellipsis cut long titles to the label width.
        expandAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                for (FabItemButton fabItemButton : labelledButtons) {
                    TextView tag = (TextView)fabItemButton.getTag();
                    tag.setVisibility(View.VISIBLE);
                    tag.setGravity(Gravity.RIGHT);
                    tag.setSingleLine(true);
                    tag.setEllipsize(TextUtils.TruncateAt.END);
                }
            }

            @Override
            public void onAnimationEnd(Animator animation) {

            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });

        collapseAnimator = new AnimatorSet();
        collapseAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // Cancelling an Android animator also delivers onAnimationEnd. For that reason
                // expand cancels this set before starting its own: labels are hidden first and
                // then shown again when the expand set starts.
                for (FabItemButton fabItemButton : labelledButtons) {
                    TextView tag = (TextView)fabItemButton.getTag();
                    tag.setVisibility(View.GONE);
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });

        createMainButton(context);
    }

    /**
     * Called at the end of init, after the mask is added, so the main button sits above the mask.
     */
    private void createMainButton(Context context) {
        mainButton = new FabItemButton(context);
        mainButton.setIcon(R.drawable.ic_fab);
        mainButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {

                // With no items, a tap does nothing.
                if(labelledButtons.size()==0)
                    return;

                if (labelledButtons.size() == 1){
                    // The category is read from the keyed tag, which is separate from the untagged
                    // tag that holds the label.
                    Category category = (Category) labelledButtons.get(0).getTag(R.id.floating_action_button_category);

                    // Filters are reset and the date is set to now before navigation.
                    FilterManager.getInstance().clearAll();
                    FilterManager.getInstance().setDate(new Date());

                    ConfigSetting extendedBeforeSearch = DataManager.getInstance().getConfigSetting("EXTENDED_FILTERS_BEFORE_SEARCH");
                    // The value is compared after upper-casing, so "true" and "True" open the
                    // filter screen. A missing setting or any other value opens the availability
                    // screen.
                    if(extendedBeforeSearch!=null && extendedBeforeSearch.getValue().toUpperCase().equals("TRUE")){
                        Intent intent = new Intent(FloatingActionButtonMenu.this.context, FilterActivity.class);
                        intent.putExtra("category_key", category.getId());
                        intent.putExtra("category_kind", category.getLocationKind().label());
                        intent.putExtra("source", "MAIN");
                        FloatingActionButtonMenu.this.context.startActivity(intent);
                    } else {
                        Intent intent = new Intent(FloatingActionButtonMenu.this.context, AvailabilityActivity.class);
                        intent.putExtra("category_key", category.getId());
                        intent.putExtra("category_kind", category.getLocationKind().label());
                        intent.putExtra("source", "MAIN");
                        FloatingActionButtonMenu.this.context.startActivity(intent);
                    }

                } else {
                    toggle();
                }


            }
        });
        addView(mainButton,super.generateDefaultLayoutParams());
    }


    /**
     * Only the listeners are copied, not the child animators, so the label-visibility listeners
     * survive every rebuild. getListeners is never null here because init gives each set one
     * listener and every renewal copies it.
     */
    private static AnimatorSet renewed(AnimatorSet set) {
        AnimatorSet fresh = new AnimatorSet();
        for (Animator.AnimatorListener listener : set.getListeners())
            fresh.addListener(listener);
        return fresh;
    }

    public boolean isExpanded(){
        return expanded;
    }

    public void collapse(){
        if (expanded) {
            expanded = false;
            // The opposite set is cancelled first so the two sets never drive the same properties
            // at once.
            expandAnimator.cancel();
            collapseAnimator.start();
            maskView.setAlpha(1);
            maskView.animate().alpha(0);
            maskView.setVisibility(INVISIBLE);
        }
    }

    public void expand(){
        if(!expanded){
            expanded = true;
            collapseAnimator.cancel();
            expandAnimator.start();
            // The mask is made visible at alpha 0 and then faded in to 1.
            maskView.setAlpha(0f);
            maskView.setVisibility(VISIBLE);
            maskView.animate().alpha(1);
        }

    }

    public void toggle(){
        if(expanded){
            collapse();
        }else {
            expand();
        }

    }



    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {

        //遮罩色
        maskView.layout(0, 0, r - l, b - t);
        //主按钮
        int buttonBottom = b - t - mainButton.getMeasuredHeight() - rotateButtonMargin;
        int buttonLeft = r - l - mainButton.getMeasuredWidth() - rotateButtonMargin;
        mainButton.layout(buttonLeft, buttonBottom, buttonLeft + mainButton.getMeasuredWidth(), buttonBottom + mainButton.getMeasuredHeight());

        // Each pass plays its animators into fresh sets, so the sets do not keep those of earlier
        // passes or of replaced items; a started set is kept, so expand and collapse can cancel it.
        if (!expandAnimator.isStarted())
            expandAnimator = renewed(expandAnimator);
        if (!collapseAnimator.isStarted())
            collapseAnimator = renewed(collapseAnimator);

        //旋转动画
        ObjectAnimator rotateExpand = ObjectAnimator.ofFloat(mainButton,"rotation",new float[]{-45f});
        rotateExpand.setDuration(300);
        expandAnimator.play(rotateExpand);

        ObjectAnimator rotateCollapse = ObjectAnimator.ofFloat(mainButton,"rotation",new float[]{0f});
        rotateCollapse.setDuration(400);
        collapseAnimator.play(rotateCollapse);

        // This centres the smaller items on the main button using the first item's width. For
        // example, (168 - 120) / 2 = 24 px.
        int itemMargin = labelledButtons.size() > 0 ? (mainButton.getMeasuredWidth() - labelledButtons.get(0).getMeasuredWidth()) / 2 : 0;
        // With a 168 px main button, a 24 px item margin and 16 px spacing, space is 160, so item
        // i rises 160 * (i + 1) px: 160 for the first item, 320 for the second.
        int space = mainButton.getMeasuredHeight() - itemMargin + labelSpacing;

        for (int i = 0,len = labelledButtons.size();i<len;i++) {
            FabItemButton fabItemButton = labelledButtons.get(i);

            int fabButtonLeft = buttonLeft + itemMargin;
            // Every item is laid out in the same spot, so only translationY separates them when
            // expanded.
            int fabButtonTop = buttonBottom + itemMargin;
            //布置ImageButton的位置
            fabItemButton.layout(fabButtonLeft,fabButtonTop,fabButtonLeft + fabItemButton.getMeasuredWidth(),fabButtonTop + fabItemButton.getMeasuredHeight());
            //展开
            ObjectAnimator expandY = ObjectAnimator.ofFloat(fabItemButton,"translationY",new float[]{-space * (i+1)});
            expandY.setInterpolator(overshootInterpolator);
            expandY.setDuration(300);

            ObjectAnimator expandAlpha = ObjectAnimator.ofFloat(fabItemButton,"alpha",new float[]{0f,1f});
            expandAlpha.setDuration(300);

            expandAnimator.play(expandY);
            expandAnimator.play(expandAlpha);

            //收起
            ObjectAnimator collapseY = ObjectAnimator.ofFloat(fabItemButton,"translationY",new float[]{0f});
            collapseY.setInterpolator(decelerateInterpolator);
            collapseY.setDuration(400);

            ObjectAnimator collapseAlpha = ObjectAnimator.ofFloat(fabItemButton,"alpha",new float[]{1f, 0f});
            collapseAlpha.setDuration(400);

            collapseAnimator.play(collapseY);
            collapseAnimator.play(collapseAlpha);

            //文字布局
            TextView label = (TextView) fabItemButton.getTag();
            int labelRight = fabButtonLeft - labelMargin;
            int labelLeft = labelRight - label.getMeasuredWidth();
            // This aligns the label with the item's expanded position rather than its laid-out
            // one, because labels are not translated.
            int labelTop = fabButtonTop - space * (i + 1) - labelSpacing;
            int labelBottom = labelTop + label.getMeasuredHeight();
            // The item height is negated, so with a 120 px item and a 48 px label the offset is
            // -60 + 24 = -36, which moves the label 36 px down to centre it on the item.
            int offset = (labelledButtons.get(i).getTop() - labelledButtons.get(i).getBottom()) / 2 + label.getMeasuredHeight() / 2;

            label.layout(labelLeft,labelTop - offset,labelRight,labelBottom - offset);
            ObjectAnimator expandLabel = ObjectAnimator.ofFloat(label,"alpha", 0f, 1f);
            // The delay equals the item travel time, so labels appear only once the items have
            // arrived.
            expandLabel.setStartDelay(300);
            expandAnimator.play(expandLabel);
            ObjectAnimator collapseLabel = ObjectAnimator.ofFloat(label,"alpha", 1f, 0f);
            // A zero duration hides labels as soon as collapse starts.
            collapseLabel.setDuration(0);
            collapseAnimator.play(collapseLabel);

        }

    }
}
