package co.weldevia.fragments;

//should be used when some action should take place when the user press 'Back' button in
//in case the return true the activity will ignore the event and let the fragment to resolve it
public interface IOnBackListenersFragment {
    /**
     * Return false to let the activity handle Back as usual.
     */
    public boolean onBackPressed();
}
