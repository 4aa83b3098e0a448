/*
 * Shows favourite articles grouped under their categories in an expandable list, with checkboxes
 * for picking some of them. setFavourites fills a title-sorted map from category to articles and
 * snapshots its keys into groups, and group and child positions index first into groups and then
 * into the map's list. toggleSelected and getSelected work on a shared set, and getChildView
 * combines that set with the note from setNote to decide each row's check state.
 */
package net.selnelia.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import net.selnelia.CheckableLayout;
import net.selnelia.R;
import net.selnelia.domain.Article;
import net.selnelia.domain.Category;
import net.selnelia.domain.Note;

public class FavouritesAdapter extends BaseExpandableListAdapter {

	public FavouritesAdapter(Context context) {
		mContext = context;
	}

	/**
	 * The TreeMap decides key identity by the comparator, so two categories with the same title
	 * share one group.
	 */
	Map<Category, List<Article>> data = new TreeMap<Category, List<Article>>(
			new CategoryTitleComparator());
	private final Context mContext;
	Set<Article> selected = new HashSet<Article>();
	/**
	 * Stays null until setFavourites runs, so the position lookups need that call first.
	 */
	ArrayList<Category> groups;
	private Note note;

	/**
	 * Rebuilds every group from scratch; for a category the articles keep the order of the input
	 * collection, and the key snapshot follows the map's title order.
	 */
	public synchronized void setFavourites(Collection<Article> favourites) {
		data.clear();
		for (Article a : favourites) {
			Category ctgy = a.getCategory();
			List<Article> group = data.get(ctgy);
			if (group == null) {
				group = new ArrayList<Article>();
				data.put(ctgy, group);
			}
			group.add(a);
		}
		groups = new ArrayList<Category>(data.keySet());
	}

	/**
	 * Removing first and adding only when nothing was removed flips the article's membership in
	 * one pass.
	 */
	public void toggleSelected(int group, int child) {
		Article art = (Article) getChild(group, child);
		boolean existed = selected.remove(art);
		if (!existed)
			selected.add(art);
		notifyDataSetChanged();
	}

	public Collection<Article> getSelected() {
		/* clients need to make copy */
		return selected;
	}
	
	public void clearSelected() {
		selected.clear();
	}
	
	public void setNote(Note note) {
		this.note = note;
	}

	@Override
	public int getGroupCount() {
		return data.keySet().size();
	}

	/**
	 * The group position picks a category from the snapshot, which then keys the map; both stay in
	 * step only because setFavourites rebuilds them together.
	 */
	@Override
	public int getChildrenCount(int groupPosition) {
		Category key = groups.get(groupPosition);
		return data.get(key).size();
	}

	@Override
	public Object getGroup(int groupPosition) {
		return groups.get(groupPosition);
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		Category key = groups.get(groupPosition);
		return data.get(key).get(childPosition);
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	/**
	 * Ids are plain positions and change whenever setFavourites regroups, hence unstable ids.
	 */
	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {
		String headerTitle = ((Category) getGroup(groupPosition)).getTitle();
		if (convertView == null) {
			LayoutInflater infalInflater = (LayoutInflater) this.mContext
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = infalInflater.inflate(R.layout.fav_group, null);
		}

		TextView lblListHeader = (TextView) convertView
				.findViewById(R.id.fav_header);
		lblListHeader.setText(headerTitle);

		return convertView;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {
		final Article article = (Article) getChild(groupPosition, childPosition);
		final String childText = article.getTitle();
		if (convertView == null) {
			LayoutInflater infalInflater = (LayoutInflater) this.mContext
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = infalInflater.inflate(R.layout.fav_item, null);
		}
		CheckableLayout checkableLayout = ((CheckableLayout) convertView);
		// Articles already in the note show checked and disabled, whatever the selection set
		// holds; the note must be set before rows are drawn.
		if (note.contains(article)) {
			checkableLayout.setChecked(true);
			checkableLayout.setEnabled(false);
		} else {
			if (selected.contains(article))
				checkableLayout.setChecked(true);
			else
				checkableLayout.setChecked(false);
			checkableLayout.setEnabled(true);
		}
		TextView txtListChild = (TextView) convertView
				.findViewById(R.id.fav_item);

		txtListChild.setText(childText);
		return convertView;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

	static class CategoryTitleComparator implements Comparator<Category> {
		@Override
		public int compare(Category lhs, Category rhs) {
			return lhs.getTitle().compareTo(rhs.getTitle());
		}
	}
}
