/*
 * A custom view that wraps a NumberPicker from the lock_combinator layout and limits it to the
 * digits 1 through 9 without wraparound. Callers read the chosen digit as an int and set it from a
 * single character.
 */
package co.weldevia.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.NumberPicker;

import co.weldevia.R;

/**
 * Picker for a single digit (1-9) of a lock combination.
 */
public class LockCombinator extends FrameLayout {

    private NumberPicker numberPicker;


    public LockCombinator(Context context) {
        super(context);
        init(null, 0);
    }

    public LockCombinator(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs, 0);
    }

    public LockCombinator(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs, defStyle);
    }

    private void init(AttributeSet attrs, int defStyle) {
        // Inflated with no parent and then added, so the layout becomes the child of this
        // FrameLayout.
        View view = inflate(getContext(), R.layout.lock_combinator, null);
        addView(view);

        // The styled attributes are obtained and recycled, but none of them are read.
        final TypedArray a = getContext().obtainStyledAttributes(
                attrs, R.styleable.LockCombinator, defStyle, 0);
        numberPicker = (NumberPicker)view.findViewById(R.id.combinator_numberPicker);
        numberPicker.setMinValue(1);
        numberPicker.setMaxValue(9);
        numberPicker.setWrapSelectorWheel(false);
        a.recycle();
    }

    public int getSelectedCombination(){
        return numberPicker.getValue();
    }

    /**
     * The character is parsed as a decimal number, so '7' sets 7. A non-digit character makes
     * Integer.valueOf throw NumberFormatException.
     */
    public void setCombination(char combination){
        numberPicker.setValue(Integer.valueOf(String.valueOf(combination)));
    }
}
