/*
 * Shows one page with two images and two captions, which newInstance writes into the arguments
 * bundle and onCreateView reads back. The page animates in each time setUserVisibleHint reports it
 * visible. showAnim fades and slides the first image and caption together and the second pair 300
 * ms later, and each view becomes visible only when its own animation starts. When the page stops
 * being visible, the views are hidden and their animations cleared, so the next showAnim starts
 * from an invisible state. image1View serves as the marker that the views exist, because
 * onCreateView assigns all four view fields together.
 */
package co.weldevia.fragments;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import co.weldevia.R;

public class TwoImageFragment extends SupportBaseFragment implements AnimationFragment {
    private static final String IMAGE1_ID_KEY = "image1";
    private static final String IMAGE2_ID_KEY = "image2";
    private static final String DESC1_KEY = "desc1";
    private static final String DESC2_KEY = "desc2";

    private ImageView image1View;
    private ImageView image2View;

    private TextView desc1View;
    private TextView desc2View;

    /**
     * Keeps both resource ids and captions in the arguments bundle rather than in fields, because
     * the framework keeps the arguments when it recreates the fragment.
     */
    public static Fragment newInstance(String desc1, int imageId1, String desc2, int imageId2) {
        TwoImageFragment f = new TwoImageFragment();
        Bundle args = new Bundle();

        args.putInt(IMAGE1_ID_KEY, imageId1);
        args.putInt(IMAGE2_ID_KEY, imageId2);
        args.putString(DESC1_KEY, desc1);
        args.putString(DESC2_KEY, desc2);

        f.setArguments(args);
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        ViewGroup rootView;

        rootView = (ViewGroup) inflater.inflate(R.layout.two_image_layout, container, false);

        desc1View = (TextView) rootView.findViewById(R.id.two_image_layout_desc1);
        desc2View = (TextView) rootView.findViewById(R.id.two_image_layout_desc2);

        image1View = (ImageView) rootView.findViewById(R.id.two_image_layout_image1);
        image2View = (ImageView) rootView.findViewById(R.id.two_image_layout_image2);

        //Init text, image
        Bundle b = getArguments();
        int id1 = b.getInt(IMAGE1_ID_KEY);
        String desc1 = b.getString(DESC1_KEY);

        int id2 = b.getInt(IMAGE2_ID_KEY);
        String desc2 = b.getString(DESC2_KEY);

        desc1View.setText(desc1);
        image1View.setImageResource(id1);

        desc2View.setText(desc2);
        image2View.setImageResource(id2);

        return rootView;

    }

    @Override
    public void showAnim() {

        // setUserVisibleHint can run before onCreateView, while the fields are still null; in that
        // case the else branch retries every 100 ms until the views exist and then plays the
        // animation.
        if (image1View != null) {
            //Init animation for each item
            AnimationSet image1Animation = new AnimationSet(true);
            AnimationSet image2Animation = new AnimationSet(true);

            AnimationSet desc1Animation = new AnimationSet(true);
            AnimationSet desc2Animation = new AnimationSet(true);

            // Each set gets its own freshly loaded fade and translate instances; no instance is
            // shared between views.
            Animation fadeIn = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in_long);
            Animation fadeIn1 = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in_long);
            Animation fadeIn2 = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in_long);
            Animation fadeIn3 = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in_long);

            Animation moveRight = AnimationUtils.loadAnimation(getActivity(), R.anim.translate_right);
            Animation moveLeft = AnimationUtils.loadAnimation(getActivity(), R.anim.translate_left);
            Animation moveUp = AnimationUtils.loadAnimation(getActivity(), R.anim.translate_up);
            Animation moveDown = AnimationUtils.loadAnimation(getActivity(), R.anim.translate_down);

            image1Animation.addAnimation(fadeIn);
            image1Animation.addAnimation(moveRight);

            image2Animation.addAnimation(fadeIn1);
            image2Animation.addAnimation(moveLeft);

            desc1Animation.addAnimation(fadeIn2);
            desc1Animation.addAnimation(moveDown);

            desc2Animation.addAnimation(fadeIn3);
            desc2Animation.addAnimation(moveUp);

            //Make each view visible when its animation starts
            image1Animation.setAnimationListener(new MyAnimationLitener(image1View));
            image2Animation.setAnimationListener(new MyAnimationLitener(image2View));
            desc1Animation.setAnimationListener(new MyAnimationLitener(desc1View));
            desc2Animation.setAnimationListener(new MyAnimationLitener(desc2View));

            //Start animation
            Handler h = new Handler(Looper.getMainLooper());
            // Posting to the main looper runs the start on the UI thread after the current message
            // finishes, even if showAnim was called from elsewhere.
            h.post(new Runnable() {
                @Override
                public void run() {
                    image1View.startAnimation(image1Animation);
                    desc1View.startAnimation(desc1Animation);
                }
            });

            // The 300 ms delay makes the second image and caption start after the first pair.
            h.postDelayed(new Runnable() {
                @Override
                public void run() {
                    image2View.startAnimation(image2Animation);
                    desc2View.startAnimation(desc2Animation);
                }
            }, 300);
        } else {
            //If view not inflated yet then retry later
            Handler h = new Handler(Looper.getMainLooper());
            h.postDelayed(new Runnable() {
                @Override
                public void run() {
                    showAnim();
                }
            }, 100);
        }
    }

    @Override
    public void hideItems() {
        // INVISIBLE rather than GONE keeps the views' space in the layout, so the page does not
        // reflow before the listeners make them visible again.
        if (image1View != null) {
            image1View.setVisibility(View.INVISIBLE);
            image2View.setVisibility(View.INVISIBLE);

            desc1View.setVisibility(View.INVISIBLE);
            desc2View.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            // Becoming visible starts the entrance animation; becoming hidden resets the page so
            // the animation can run again on the next visit.
            showAnim();
        } else {
            hideItems();
            clearAnimations();
        }

    }

    @Override
    public void clearAnimations() {
        if (image1View != null) {
            // Detaches any animation still attached to the four views, so an animation interrupted
            // partway does not keep drawing after the page is hidden.
            image1View.clearAnimation();
            image2View.clearAnimation();

            desc1View.clearAnimation();
            desc2View.clearAnimation();
        }
    }

    //Makes the view visible once its animation starts.
    public static class MyAnimationLitener implements Animation.AnimationListener {
        /**
         * The view whose visibility this listener changes; the end and repeat callbacks leave it
         * untouched.
         */
        private View v;

        public MyAnimationLitener(View v) {
            this.v = v;
        }

        @Override
        public void onAnimationStart(Animation animation) {
            // Making the view visible only when its animation starts keeps it from showing at full
            // opacity before its fade begins. This matters for the second pair during the 300 ms
            // delay.
            v.setVisibility(View.VISIBLE);
        }

        @Override
        public void onAnimationEnd(Animation animation) {

        }

        @Override
        public void onAnimationRepeat(Animation animation) {

        }
    }
}
