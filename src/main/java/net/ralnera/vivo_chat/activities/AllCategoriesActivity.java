/*
 * Lists chat categories: either the top-level set, or the children of the parent category id
 * passed as an extra. init hides the body and starts a background fetch. The fetch hands its
 * result, or an empty list and the exception, to endListAllCategories on the UI thread. That
 * method binds the adapter, swaps the loading view for the body and shows a toast on error. The
 * action-bar search view filters that adapter as the user types, and tapping an item opens the
 * next screen for that category with a theme id.
 */
package net.ralnera.vivo_chat.activities;

import android.annotation.SuppressLint;
import android.app.SearchManager;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.ralnera.vivo_chat.Constants;
import net.ralnera.vivo_chat.R;
import net.ralnera.vivo_chat.adapters.AllCategoriesArrayAdapter;
import net.ralnera.vivo_chat.analytics.AnalyticsConstants;
import net.ralnera.vivo_chat.analytics.AnalyticsHelper;
import net.ralnera.vivo_chat.clients.ChatClient;
import net.ralnera.vivo_chat.models.Category;
import net.ralnera.vivo_chat.services.SessionManager;
import net.ralnera.vivo_chat.services.SessionManagerImpl;
import net.ralnera.vivo_chat.utils.CategoriesHelper;
import net.ralnera.vivo_chat.utils.ThemeHelper;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.ItemClick;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.annotations.res.BooleanRes;
import org.androidannotations.annotations.rest.RestService;

@SuppressLint("Registered")
@EActivity(R.layout.activity_all_categories)
public class AllCategoriesActivity extends BaseActivity implements SearchView.OnQueryTextListener {

	@ViewById(R.id.allCategoriesList)
	ListView listView;

	@ViewById(R.id.body_layout)
	View bodyLayoutView;
	
	@ViewById(R.id.progress_wheel_layout)
	View loadingView;

	@RestService
	ChatClient chatClient;

	@BooleanRes(R.bool.enable_multimedia_room)
	boolean shouldEnableMultimediaRoom;

	@Bean(SessionManagerImpl.class)
	SessionManager sessionManager;

	@Bean
	ThemeHelper themeHelper;

	/**
	 * Null means show the top-level categories; otherwise this is the parent whose subcategories
	 * are fetched.
	 */
	@Extra
	Integer idCategoryParent;
	
	/**
	 * Stays null until the first fetch completes, which is why onQueryTextChange checks it before
	 * filtering.
	 */
	private AllCategoriesArrayAdapter allCategoriesArrayAdapter;
	

	@AfterViews
	public void init() {
		setTitle(getString(R.string.title_all_categories_activity));

		// The body stays hidden until endListAllCategories binds the list and reveals it.
		bodyLayoutView.setVisibility(View.GONE);
		
		beginListAllCategories();
	}
	
	/**
	 * Runs off the UI thread so the network calls don't block it. Any view changes must go through
	 * endListAllCategories.
	 */
	@Background
	public void beginListAllCategories() {
		try {
			// Any exception in this block, including one from reading the session id, lands in the
			// catch below.
			chatClient.setHeader(Constants.SESSION_ID_HEADER, sessionManager.getSessionId().toString());

			List<Category> categories;
			// At the top level, subcategories are processed first, and then every category with a
			// positive subCategoryCount is dropped. For example, counts of 0, 3 and 0 keep the
			// first and third categories.
			if (idCategoryParent == null) {
				categories = CategoriesHelper.processSubcategories(chatClient.getCategories());
				removeParentCategories(categories);
				// These categories are added after the removal step, so that step never drops
				// them.
				if (shouldEnableMultimediaRoom) {
					CategoriesHelper.addIrisCategories(categories);
				}
			} else {
				// With a parent id, the server's subcategory list is used as is, without the
				// removal step or the added categories.
				categories = chatClient.getSubCategories(idCategoryParent);
			}

			endListAllCategories(categories, null);
		} catch (Exception ex) {
			// On failure the screen still binds an empty list, so the loading view goes away.
			endListAllCategories(new ArrayList<Category>(), ex);
		}
	}
	
	@UiThread
	public void endListAllCategories(List<Category> categories, Exception exception) {
		// Runs on both paths, including the empty list left after an error.
		CategoriesHelper.hidePersonalCategory(categories);
		// A new adapter is built for each fetch, and the search filter always acts on the latest
		// one.
		allCategoriesArrayAdapter = new AllCategoriesArrayAdapter(this, categories);
		listView.setAdapter(allCategoriesArrayAdapter);
		loadingView.setVisibility(View.GONE);
		bodyLayoutView.setVisibility(View.VISIBLE);
		
		if (exception != null) {
			displayToast(R.string.toast_error_all_categories_activity);
		}
	}

	@Click(R.id.category_closebtn_session)
	void returnTopTenCategories() {
		AllCategoriesActivity.this.finish();
	}

	@ItemClick(R.id.allCategoriesList)
	void onMyListViewItemClicked(int position) {
		// A theme id already set on this activity wins; otherwise the theme is looked up by the
		// tapped position.
		int themeId = this.themeId != null ? this.themeId : themeHelper.getThemeIdForCategoryAtPosition(position);
		Category category = (Category) listView.getItemAtPosition(position);
		CategoriesHelper.openNextActivityFor(category, themeId, this);
	}
	
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_all_categories, menu);

		final SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
		final MenuItem searchMenuItem = menu.findItem(R.id.search_category);
		SearchView searchView = (SearchView) MenuItemCompat.getActionView(searchMenuItem);
		
		// MenuItemCompat.getActionView can return null, in which case the menu shows without any
		// search styling or listeners.
		if (searchView != null) {
			searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
			
			String placeholder = getString(R.string.search_view_category_place_holder);
			searchView.setQueryHint(placeholder);
			
			// Looks up the support SearchView's own child views by their library ids, to restyle
			// its icons and text colours.
			ImageView v = (ImageView) searchView.findViewById(R.id.search_button);
			Drawable searchDrawable = themeHelper.getDrawableByAttr(R.attr.searchButton);
			v.setImageDrawable(searchDrawable);
			ImageView x = (ImageView) searchView.findViewById(R.id.search_close_btn);
			x.setImageResource(R.drawable.ic_search_close_white);
			
			ImageView searchMagView = ((ImageView) searchView.findViewById(R.id.search_mag_icon));
			// SRC_ATOP tints the magnifier white while keeping the drawable's shape.
			searchMagView.getDrawable().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
			
			TextView textView = (TextView) searchView.findViewById(R.id.search_src_text);
			textView.setHintTextColor(Color.LTGRAY);
			textView.setTextColor(Color.WHITE);
		
			// Hides the default text cursor drawable
			try {
			    Field f = TextView.class.getDeclaredField("mCursorDrawableRes");
			    f.setAccessible(true);
			    f.set(textView, 0);
			} catch (Exception e) { }
			
			// Text changes come back to onQueryTextChange on this activity.
			searchView.setOnQueryTextListener(this);
			
			searchView.setOnSearchClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					AnalyticsHelper.trackEvent(AnalyticsConstants.Events.SEARCH_CATEGORY);
				}
			});
		}

		return true;
	}
	
	@Override
	public boolean onQueryTextSubmit(String s) {
		// Returning false lets the SearchView run its default submit handling, since filtering
		// already happens as the text changes.
		return false;
	}

	@Override
	public boolean onQueryTextChange(String s) {
		if (allCategoriesArrayAdapter != null) {
			allCategoriesArrayAdapter.getFilter().filter(s);
		}
		
		// Filter.filter runs asynchronously, and returning true marks the change as handled here.
		return true;
	}
	
	@Override
	public void onResume () {
		super.onResume();
		AnalyticsHelper.trackPageView("Categorias_Todas");
	}
	
	private void removeParentCategories(List<Category> categories) {
		// Removing through the iterator lets elements be dropped during the loop without a
		// ConcurrentModificationException.
		Iterator<Category> iterator = categories.iterator();
		while (iterator.hasNext()) {
			if (iterator.next().subCategoryCount > 0) {
				iterator.remove();
			}
		}
	}
}
