/*
 * A text field with suggestions that fills itself with an Article's title when one is picked, and
 * with toString for any other item.
 */
package net.selnelia;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.AutoCompleteTextView;

import net.selnelia.domain.Article;

public class AutoComplete extends AutoCompleteTextView {

	public AutoComplete(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Override conversion of selection to string as custom objects are returned
	 * by ListAdapter
	 */
	@Override
	protected CharSequence convertSelectionToString(Object selectedItem) {
		// Picking an Article suggestion puts its title in the field instead of its toString.
		String title;
		if (selectedItem instanceof Article) {
			Article ni = (Article) selectedItem;
			title = ni.getTitle();
		} else {
			title = selectedItem.toString();
		}
		return title;
	}

	@Override
	public void onFilterComplete(int count) {
		super.onFilterComplete(count);
	}
}
