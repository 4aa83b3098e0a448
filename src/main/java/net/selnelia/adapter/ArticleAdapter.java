/*
 * An autocomplete list of articles: setQuery loads the master list from the activity's ArticleDAO,
 * then the Filter narrows it by a case-insensitive title match on a background pass and ranks the
 * hits with ResultComparator. publishResults copies the hits into mFiltered, which getCount,
 * getItem and getView read. getView bolds the first match of mFilterQuery in each title, so
 * setFilterQuery should carry the same text as the filter constraint for the highlight to line up.
 */
package net.selnelia.adapter;

import android.graphics.Color;
import android.text.Html;
import android.text.Spanned;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.selnelia.ArticleDAO;
import net.selnelia.BaseActivity;
import net.selnelia.R;
import net.selnelia.domain.Article;

public class ArticleAdapter extends BaseAdapter implements Filterable {

	public ArticleAdapter(BaseActivity noteActivity) {
		this.noteActivity = noteActivity;
	}

	private BaseActivity noteActivity;
	private String mQuery;
	private List<Article> mObjects = new ArrayList<Article>();
	private List<Article> mFiltered = new ArrayList<Article>();

	/**
	 * Reloads from the DAO only on the first call or when the text changes; repeating the same
	 * query keeps the current, possibly filtered, list.
	 */
	public void setQuery(String search) {
		if (mQuery == null || !search.equals(mQuery)) {
			mQuery = search;
			ArticleDAO articleDAO = noteActivity.getArticleDAO();
			List<Article> findByPattern = articleDAO.findByPattern(mQuery);
			//keep a copy of all articles
			this.mObjects = new ArrayList<Article>(findByPattern);
			// mFiltered holds the returned list object itself, while mObjects is a separate copy,
			// so the clear and addAll in publishResults never alter the master list that
			// performFiltering scans.
			this.mFiltered = findByPattern;
		}
	}
	
	private String mFilterQuery;
	public void setFilterQuery(String mFilterQuery) {
		this.mFilterQuery = mFilterQuery;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = noteActivity.getLayoutInflater().inflate(
					R.layout.autocomplete_item, parent, false);
		}
		Article article = (Article) this.getItem(position);
		TextView articleTitle = (TextView) convertView
				.findViewById(R.id.articleTitle);
		
		//apply different background for first item in list
		if (position == 0)
			convertView.setBackgroundColor(convertView.getResources().getColor(R.color.gray));
		else
			convertView.setBackgroundColor(Color.TRANSPARENT);
		
		TextView category = (TextView) convertView
				.findViewById(R.id.articleCategory);
		// The title is parsed as HTML so the inserted bold tag renders, e.g. filter "mil" on
		// "Milk" gives "<b>Mil</b>k".
		Spanned replacement = Html.fromHtml(wrapInTag(article.getTitle()));
		articleTitle.setText(replacement);
		if (article.getCategory() != null)
			category.setText(article.getCategory().getTitle());
		else {
			String unspecCat = noteActivity.getResources().getString(
					R.string.category_unspecified);
			category.setText(unspecCat);
		}
		return convertView;
	}

	private String wrapInTag(String title) {
		final String tag = "<b>$1</b>";
		// The query is quoted so regex characters match literally, and the (?iu) flags make the
		// match case-insensitive with Unicode folding; $1 keeps the title's own casing. A null
		// mFilterQuery becomes the literal text "null" through String.valueOf.
		final String regex = "(?iu)(" + Pattern.quote(String.valueOf(mFilterQuery)) + ")";
		Pattern pattern = Pattern.compile(regex);
		Matcher matcher = pattern.matcher(title);
		return matcher.replaceFirst(tag);
	}

	@Override
	public Filter getFilter() {
		return new Filter() {

			@Override
			protected void publishResults(CharSequence constraint,
					Filter.FilterResults results) {
				// With no hits the old rows stay in mFiltered and the list is only invalidated, so
				// an empty match does not clear the items.
				if (results.count == 0) {
					notifyDataSetInvalidated();
				} else {
					mFiltered.clear();
					@SuppressWarnings("unchecked")
					List<Article> values = (List<Article>) results.values;
					mFiltered.addAll(values);
					notifyDataSetChanged();
				}
			}

			@Override
			protected Filter.FilterResults performFiltering(
					CharSequence constraint) {
				FilterResults results = new FilterResults();

				// An empty constraint restores every article from mObjects in the order the DAO
				// returned, unsorted.
				if (constraint == null || constraint.length() == 0) {
					results.values = mObjects;
					results.count = mObjects.size();
				} else {
					List<Article> resultsList = new ArrayList<Article>();
					for (Article article : mObjects) {
						// Both sides are lowercased, so "MIL" matches "Almond milk" anywhere in
						// the title.
						if (article.getTitle().toLowerCase()
								.contains(constraint.toString().toLowerCase())) {
							resultsList.add(article);
						}
					}
					Collections.sort(resultsList, new ResultComparator(
							constraint.toString()));
					results.values = resultsList;
					results.count = resultsList.size();

				}
				return results;
			}
		};
	}

	/**
	 * Ranks by higher usage first; on equal usage a title starting with the constraint comes
	 * first, and otherwise titles compare ignoring case. The prefix test is case-sensitive, so
	 * with constraint "Mi" and equal usage "Milk" sorts before "Almond milk", but "milk" earns no
	 * prefix bonus.
	 */
	private static class ResultComparator implements Comparator<Article> {
		private String constraint;

		public ResultComparator(String constraint) {
			this.constraint = constraint;
		}
		@Override
		public int compare(Article lhs, Article rhs) {
			//if item is used more often than other, it should come first
			if (lhs.getUsage() > rhs.getUsage()) {
				return -1;
			}
			else if (rhs.getUsage() > lhs.getUsage()){
				return 1;
			}
			//...if they are the same, check if they begin with the string
			else  if (lhs.getTitle().startsWith(constraint)
					&& rhs.getTitle().startsWith(constraint)) {
				//... in that case, compare by title
				return lhs.getTitle().compareToIgnoreCase(rhs.getTitle());
			} else if (lhs.getTitle().startsWith(constraint)) {
				//... if only one of them starts with the string, take that one
				return -1;
			} else if (rhs.getTitle().startsWith(constraint)) {
				//...see above
				return 1;
			} else
				//compare by title
				return lhs.getTitle().compareToIgnoreCase(rhs.getTitle());
		}

	}

	@Override
	public int getCount() {
		return mFiltered.size();
	}

	@Override
	public Object getItem(int position) {
		return mFiltered.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

}
