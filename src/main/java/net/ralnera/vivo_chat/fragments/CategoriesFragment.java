/*
 * Loads the category list in the background and shows it in a grid, reached through the injected
 * session and REST client. init wires item clicks and starts beginGetCategories on a worker
 * thread. That method sets the session header, fetches categories, reorders and trims them, and
 * passes either the list or the exception to endGetCategories on the UI thread. On success
 * mainCategories is stored and an adapter is set. On an HTTP client error the host activity, held
 * through onAttach as a SessionStateListener, is told the session closed or billing failed, and
 * other errors open the no-connection screen.
 */
package net.ralnera.vivo_chat.fragments;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import com.pnikosis.materialishprogress.ProgressWheel;

import java.util.List;
import java.util.UUID;

import net.ralnera.vivo_chat.ChatPreferences_;
import net.ralnera.vivo_chat.Constants;
import net.ralnera.vivo_chat.R;
import net.ralnera.vivo_chat.SessionStateListener;
import net.ralnera.vivo_chat.activities.AllCategoriesActivity_;
import net.ralnera.vivo_chat.activities.NoConnectionActivity_;
import net.ralnera.vivo_chat.adapters.CategoriesAdapter;
import net.ralnera.vivo_chat.analytics.AnalyticsHelper;
import net.ralnera.vivo_chat.clients.ChatClient;
import net.ralnera.vivo_chat.models.Category;
import net.ralnera.vivo_chat.services.SessionManager;
import net.ralnera.vivo_chat.services.SessionManagerImpl;
import net.ralnera.vivo_chat.utils.CategoriesHelper;
import net.ralnera.vivo_chat.utils.ThemeHelper;

import org.androidannotations.annotations.AfterInject;
import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.FragmentArg;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.annotations.res.BooleanRes;
import org.androidannotations.annotations.rest.RestService;
import org.androidannotations.annotations.sharedpreferences.Pref;
import org.lucasr.twowayview.ItemClickSupport;
import org.lucasr.twowayview.widget.TwoWayView;
import org.springframework.http.HttpStatus;
import org.springframework.web.client.HttpClientErrorException;

@EFragment(R.layout.fragment_categories)
public class CategoriesFragment extends Fragment
{
	public static final String TAG = CategoriesFragment.class.getSimpleName();

	@FragmentArg
	UUID sessionId;

	@ViewById(R.id.progress_wheel)
	ProgressWheel progressWheel;
	@ViewById(R.id.list)
	TwoWayView recyclerView;

	@Bean(SessionManagerImpl.class)
	SessionManager sessionManager;

	@Bean ThemeHelper themeHelper;

	@BooleanRes(R.bool.enable_multimedia_room)
	boolean shouldEnableMultimediaRoom;

    @Pref
    ChatPreferences_ preferences;

	SessionStateListener listener;


	@RestService
	ChatClient chatClient;

	private List<Category> mainCategories;

	/**
	 * The host must implement SessionStateListener. Otherwise the cast fails here at attach time
	 * with a message naming the activity, rather than failing later in endGetCategories.
	 */
	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);

		try
		{
			listener = (SessionStateListener)activity;
		}
		catch (ClassCastException e)
		{
			throw new ClassCastException(activity.toString() + " must implement SessionStateListener");
		}
	}

	@Override
	public void onDetach()
	{
		super.onDetach();

		// Clearing the listener means a load that finishes after detach skips the session and
		// billing callbacks, because endGetCategories checks it for null.
		listener = null;
	}

	/**
	 * Runs after injection, before the views are bound, and resets the activity title to the app
	 * name.
	 */
	@AfterInject
	void setActivityTitle()
	{
		getActivity().setTitle(getActivity().getString(R.string.app_name));
	}

	@AfterViews
	public void init()
	{
		recyclerView.setHasFixedSize(true);
        // Login tracking uses the stored phone number and runs each time the views are built.
        AnalyticsHelper.trackLogin(preferences.phoneNumber().get());

		ItemClickSupport itemClick = ItemClickSupport.addTo(recyclerView);
		itemClick.setOnItemClickListener(new ItemClickSupport.OnItemClickListener() {
			@Override
			public void onItemClick(RecyclerView parent, View child, int position, long id)
			{
				Activity activity = getActivity();

				// mainCategories is set at the same moment the adapter is set, so clicks only
				// arrive once it is non-null. A position inside the list opens that category with
				// the theme for its position. Any position at or past its end opens the
				// all-categories screen instead, for example position 10 when the list holds 10
				// items.
				final boolean isFeaturedCategory = position < mainCategories.size();
				if (isFeaturedCategory)
				{
					Category category = mainCategories.get(position);
					int theme = themeHelper.getThemeIdForCategoryAtPosition(position);
					CategoriesHelper.openNextActivityFor(category, theme, getActivity());
				}
				else
				{
					AllCategoriesActivity_.intent(activity).start();
				}
			}
		});

		beginGetCategories();
	}

	/**
	 * Runs on a worker thread. Every failure, including one from the helpers or from subList, is
	 * handed to endGetCategories instead of being thrown.
	 */
	@Background
	void beginGetCategories()
	{
		try
		{
			// The session id is put on the client as a header before the request, so the
			// categories call carries the current session.
			chatClient.setHeader(Constants.SESSION_ID_HEADER, sessionManager.getSessionId().toString());
			List<Category> allCategories = chatClient.getCategories();
			CategoriesHelper.bringInteractiveCategoriesToFront(allCategories);
			CategoriesHelper.hidePersonalCategory(allCategories);
			CategoriesHelper.bringBatePapoCatToHugeSpace(allCategories);

			List<Category> fullCategories = CategoriesHelper.processSubcategories(allCategories);
			// Keeps the first 9 entries when the multimedia room is enabled and 10 otherwise.
			// addIrisCategories then works on that shortened view. If fewer entries remain,
			// subList throws and the load is reported as failed.
			List<Category> categories = fullCategories.subList(0, shouldEnableMultimediaRoom ? 9 : 10);

			if (shouldEnableMultimediaRoom) {
				CategoriesHelper.addIrisCategories(categories);
			}

			endGetCategories(categories, null);
		}
		catch (Exception ex)
		{
			endGetCategories(null, ex);
		}
	}

	/**
	 * Runs on the UI thread with exactly one of the two arguments non-null.
	 */
	@UiThread
	void endGetCategories(List<Category> categories, Exception exception)
	{
		// The wheel is hidden on both success and failure, before the attachment check.
		progressWheel.setVisibility(View.INVISIBLE);

		Activity activity = getActivity();
		// A null activity means the fragment was detached before the load ended, so no views,
		// adapter or toast are touched.
		if (activity != null)
		{
			if (categories != null)
			{
				mainCategories = categories;

				CategoriesAdapter categoriesAdapter = new CategoriesAdapter(activity, categories);
				recyclerView.setAdapter(categoriesAdapter);
			}
			else
			{
				// Only Spring's 4xx client errors reach the session routing, and only while a
				// listener is attached: 401 closes the session, 402 reports a billing error, and
				// any other code opens the no-connection screen. Every failure still falls through
				// to the log and toast below.
				if (exception instanceof HttpClientErrorException && listener != null)
				{
					HttpClientErrorException httpClientErrorException = (HttpClientErrorException)exception;
					if (httpClientErrorException.getStatusCode() == HttpStatus.UNAUTHORIZED)
					{
						listener.onSessionClosed(sessionId);
					}
                    else if (httpClientErrorException.getStatusCode() == HttpStatus.PAYMENT_REQUIRED) {
                        listener.onBillingError(sessionId);
                    }
					else
					{
						NoConnectionActivity_.intent(this).start();
						Log.e(TAG, getString(R.string.session_unknown_error));
					}
				}
				Log.e(TAG, "Failed to get mainCategories", exception);
				Toast.makeText(activity, getActivity().getString(R.string.get_category_failed), Toast.LENGTH_SHORT).show();
			}
		}
	}

    @Override
    public void onResume()
    {
        // The soft keyboard is kept hidden while this screen is shown, and each resume is recorded
        // as a page view.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        super.onResume();

        AnalyticsHelper.trackPageView("Categorias");
    }

	/**
	 * Returns null until a load has succeeded.
	 */
	public List<Category> getMainCategories()
	{
		return mainCategories;
	}
}
