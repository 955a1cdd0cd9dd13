/*
 * Lets fragments be told to show, clear and hide their animations.
 */
package co.weldevia.fragments;

public interface AnimationFragment {

    public void showAnim();
    public void clearAnimations();
    public void hideItems();
}
