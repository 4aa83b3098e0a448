/*
 * Shows the current note's checked items as a cart list on the back of a card flip in
 * NoteActivity. The activity reference is captured in onActivityCreated, and onStart relies on it
 * when it wires the back button to flip the card and builds the list. Tapping a row plays a drop
 * animation toward the back button, restores the row view, then unchecks that article in the
 * current note. onResume registers a note change listener that, on a check change, marks the note
 * updated and removes the item from the adapter.
 */
package net.selnelia;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Fragment;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import net.selnelia.adapter.NoteItemAdapter;
import net.selnelia.domain.Article;
import net.selnelia.domain.DirtyObject;
import net.selnelia.domain.Note;
import net.selnelia.domain.NoteItem;

public class CartFragment extends Fragment {

	private ListView cartListView;     
	private NoteItemAdapter mCartItemAdapter;   
    private View backView;
	private NoteActivity noteActivity;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
    }

	@Override
	public void onStart() {
		super.onStart();
		// backView is also the drop target for row taps, so it must be set before initListView
		// runs.
		backView = getView().findViewById(R.id.back);
		backView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				noteActivity.flipCard();
			}
		});
		initListView();
	}
	

	@Override
	public void onResume() {
		super.onResume();
		noteActivity.getAppActionBar().setDisplayHomeAsUpEnabled(false);
		noteActivity.getAppActionBar().setTitle(getString(R.string.my_cart));
		
		NoteActivity.getCurrentNote().setOnNoteChangeListener(new Note.OnNoteChangeListener() {
			
			@Override
			public void onTitleChanged(String newTitle)
			{
			}

			@Override
			public void onStoreChanged(Long newStoreId)
			{
			}

			@Override
			public void onItemRemoved(NoteItem noteItem)
			{
			}
			
			@Override
			public void onItemCheckChanged(NoteItem noteItem)
			{
				// Only check changes are handled: the cart adapter was seeded with checked items,
				// so a changed item is removed from it and the note is flagged as updated.
				NoteActivity.getCurrentNote().setDirtyStatus(DirtyObject.DirtyStatus.UPDATED);
				mCartItemAdapter.remove(noteItem);
				mCartItemAdapter.notifyDataSetChanged();
			}

			@Override
			public void onItemAdded(NoteItem noteItem)
			{
			}
		});
	}
	
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

    	
    	// attachToRoot is false because the fragment manager adds the view to the container
    	// itself.
    	return inflater.inflate(R.layout.fragment_cart, container, false);
    }
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
    	super.onActivityCreated(savedInstanceState);
    	noteActivity = ((NoteActivity) getActivity());

    }
    
    private void initListView()
    {
    	
        cartListView = (ListView) getView().findViewById(R.id.cartItemList);
        cartListView.setEmptyView(getView().findViewById(R.id.emptyItemList));
        
    	cartListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	        @Override
	        public void onItemClick(AdapterView<?> parent, final View view,
	                int position, long id) {
	        	final NoteItem noteItem = (NoteItem) parent.getAdapter().getItem(position);
	        	
	        	// The listener below restores these coordinates and resets alpha and scale to 1,
	        	// so the recycled row view looks normal again after the drop.
	        	final float originalX = view.getX();
	        	final float originalY = view.getY();
	        	
	        	AnimatorListenerAdapter animListener = new AnimatorListenerAdapter()
	        	{
	        		@Override
	        		public void onAnimationEnd(Animator animation)
	        		{
	        			view.setX(originalX);
	        			view.setY(originalY);
	        			view.setAlpha(1);
	        			view.setScaleX(1);
	        			view.setScaleY(1);
	        			
	        			// Unchecked only after the animation ends; the cast assumes every cart
	        			// item is an Article.
	        			NoteActivity.getCurrentNote().checkItem((Article) noteItem, false);
	        		}
	        	};
	        	
	        	noteActivity.animateDrop(view, backView, animListener, 0, backView);
	        }
		});
    	
    	// Seeded once with the note's checked items; later removals arrive through the change
    	// listener set in onResume.
    	mCartItemAdapter = new NoteItemAdapter(noteActivity, NoteActivity.getCurrentNote().getCheckedItems(), noteActivity.getCabHelper()) 
    	{
    		 @Override
    		 public View getView(int position, View convertView, ViewGroup parent) 
    		 {
                 // Reuses convertView when the list supplies one and inflates cart_item only for
                 // new rows.
                 if (convertView == null)
                     convertView = getActivity().getLayoutInflater().inflate(R.layout.cart_item, parent, false);

              	 TextView title = (TextView) convertView.findViewById(R.id.itemTitle);
              	 TextView category = (TextView) convertView.findViewById(R.id.categoryLabel);
              	 TextView qty = (TextView) convertView.findViewById(R.id.qty);
              	 
              	 Article noteItem = (Article) getItem(position);

              	// Set or cleared on every bind, because a recycled view may still carry the
              	// strike-through from another row.
              	if (noteItem.isChecked())
              	{
                  	// Strike through
                  	title.setPaintFlags(title.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
              	}
              	else
              	{
                  	// Remove Strike through 
                  	title.setPaintFlags(title.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
              	}

              	
              	title.setText(noteItem.getTitle());
              	category.setText(noteItem.getCategory().getTitle());
              	
              	
              	// A null quantity hides the label; otherwise it reads quantity, a space and the
              	// unit's short label, e.g. 2 with short label kg gives "2 kg".
              	if (noteItem.getQuantity() != null)
              	{
              		qty.setVisibility(View.VISIBLE);
                  	qty.setText(String.valueOf(noteItem.getQuantity()).concat(" ").concat(getString(noteItem.getUnit().getLabelShort())));
              	}
              	else
              	{
              		qty.setVisibility(View.GONE);
              	}
              		
                  return convertView;
              }
		};
    	
    	cartListView.setAdapter(mCartItemAdapter);
    }
    


}
