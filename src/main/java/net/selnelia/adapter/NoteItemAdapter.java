/*
 * Lists the items of a note, each row showing title, category and an optional quantity with its
 * short unit label. The adapter keeps its own copy of the items, kept in natural order on add.
 * CABHelper decides whether rows show a check button that toggles the item through the helper, or
 * an edit button that hands the item to ArticleActivity through a static field of NoteActivity.
 */
package net.selnelia.adapter;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.selnelia.ArticleActivity;
import net.selnelia.CABHelper;
import net.selnelia.CheckableLayout;
import net.selnelia.NoteActivity;
import net.selnelia.R;
import net.selnelia.domain.Article;
import net.selnelia.domain.NoteItem;

public class NoteItemAdapter extends BaseAdapter {

	private final Activity mContext;
	private final CABHelper cabHelper;
	List<NoteItem> items;


	public NoteItemAdapter(Activity ctx, List<NoteItem> items,
			CABHelper cabHelper) {
		mContext = ctx;
		this.cabHelper = cabHelper;

		// Copies the list so later add and remove calls change only this adapter's list, not the
		// caller's.
		this.items = new ArrayList<NoteItem>(items);
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	/**
	 * Re-sorts after each insert using NoteItem's natural ordering, so positions shift after an
	 * add.
	 */
	public synchronized void add(NoteItem item) {
		items.add(item);
		Collections.sort(items);
	}
	
	public synchronized void remove(NoteItem item) {
		items.remove(item);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = mContext.getLayoutInflater().inflate(
					R.layout.note_item, parent, false);
		}
		final Article noteItem = (Article) this.getItem(position);
		// The checked state comes from the helper's item collection, not from this adapter.
		final boolean isChecked = cabHelper.getItems().contains(noteItem);
		final CheckableLayout cl = ((CheckableLayout) convertView);
		cl.setChecked(isChecked);
		TextView itemTitle = (TextView) convertView
				.findViewById(R.id.itemTitle);
		itemTitle.setText(noteItem.getTitle());
		TextView categoryLabel = (TextView) convertView
				.findViewById(R.id.categoryLabel);
		if (noteItem.getCategory() != null)
			categoryLabel.setText(noteItem.getCategory().getTitle());
		else {
			String unspecCat = mContext.getResources().getString(
					R.string.category_unspecified);
			categoryLabel.setText(unspecCat);
		}
		final TextView qtyButton = (TextView) convertView
				.findViewById(R.id.qty);
		// Quantity and the unit's short label are joined with a space, e.g. quantity 2 with label
		// "kg" shows "2 kg"; with no quantity the view is GONE and takes no space.
		if (noteItem.getQuantity() != null) {
			qtyButton.setVisibility(View.VISIBLE);
			qtyButton.setText(String.valueOf(noteItem.getQuantity()).concat(" ").concat(mContext.getString(noteItem.getUnit().getLabelShort())));
		} else {
			qtyButton.setVisibility(View.GONE);
		}

		ImageButton editButton = (ImageButton) convertView
				.findViewById(R.id.editButton);
		ImageButton checkImage = (ImageButton) convertView
				.findViewById(R.id.check_image);


		// INVISIBLE rather than GONE keeps the hidden button's space, so rows keep their layout
		// when the bar toggles.
		if (cabHelper.isVisible()) {
			// item is checkable (cab shown)
			editButton.setVisibility(View.INVISIBLE);
			checkImage.setVisibility(View.VISIBLE);
			checkImage.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					cabHelper.checkItem(cl, noteItem);
				}
			});
		} else {
			checkImage.setVisibility(View.INVISIBLE);
			editButton.setVisibility(View.VISIBLE);
			editButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The item reaches ArticleActivity through this static field, not the intent,
					// so it must be set before the activity starts.
					NoteActivity.editItem = noteItem;
					Intent i = new Intent(mContext, ArticleActivity.class);
					mContext.startActivity(i);
					mContext.overridePendingTransition(R.anim.slide_in_right,
							R.anim.hold);
				}
			});
		}

		return convertView;
	}
}
