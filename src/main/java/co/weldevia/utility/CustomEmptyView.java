/*
 * Shows a placeholder for empty screens: an icon label and a text label, both taken from the
 * custom_empty_view layout. All three constructors run the same init, which inflates the layout
 * once per instance. setIcon and setText only change those two labels.
 */
package co.weldevia.utility;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import co.weldevia.R;

public class CustomEmptyView extends LinearLayout {

	private TextView iconTextView;
	private TextView textTextView;

	public CustomEmptyView(Context context) {
		super(context);
		init(context);

	}

	public CustomEmptyView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public CustomEmptyView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context context) {
		// Passing this as the root attaches the inflated children straight to this LinearLayout,
		// and the returned view is this layout.
		View view = LayoutInflater.from(context).inflate(R.layout.custom_empty_view, this);
		iconTextView = (TextView) view.findViewById(R.id.customEmptyView_icon);
		textTextView = (TextView) view.findViewById(R.id.customEmptyView_text);

	}

	public void setIcon(String iconString) {
		iconTextView.setText(iconString);
	}

	public void setText(String string) {
		textTextView.setText(string);
	}
}
