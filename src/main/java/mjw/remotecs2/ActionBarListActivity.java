/*
 * Gives an AppCompat activity a built-in list screen. onCreate builds a ListView and a "No
 * results" text view inside a LinearLayout. Subclasses fill the list through setListAdapter and
 * react to taps by overriding onListItemClick, which the private listener calls. setListAdapter
 * must run after onCreate, because listView is only created there.
 */
package mjw.remotecs2;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

public class ActionBarListActivity extends AppCompatActivity
{

	protected ListAdapter listAdapter;

	protected TextView emptyView;

	protected ListView listView;

	public void setListAdapter(ListAdapter adapter) {
		 synchronized (this) {
			 this.listAdapter = adapter;
			 this.listView.setAdapter(adapter);
		 }
	}
	
	/**
	 * Does nothing by default; subclasses override it to handle taps.
	 */
	protected void onListItemClick(ListView l, View v, int position, long id) {
		
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		emptyView = new TextView(this);
		emptyView.setText("No results");
		this.listView = new ListView(this);
		listView.setEmptyView(emptyView);
		listView.setOnItemClickListener(itemClickListener);
		
		LinearLayout layout = new LinearLayout(this);
		// Both views are added, and the ListView's empty-view link shows the text only while the
		// adapter has no items.
		layout.addView(emptyView,  ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT);
		layout.addView(listView,  ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT);
		
		this.setContentView(layout);
	}
	
	public ListView getListView() {
		return listView;
	}
	
	/**
	 * Forwards clicks to onListItemClick; the cast holds because onCreate sets it on listView only.
	 */
	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			ActionBarListActivity.this.onListItemClick((ListView) parent, view, position, id);
		}
	};

}
