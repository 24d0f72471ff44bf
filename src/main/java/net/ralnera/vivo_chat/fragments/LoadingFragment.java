/*
 * Fragment whose only behavior is showing or hiding a progress wheel. setIsLoading does nothing
 * until the wheel view has been bound. Any exception from the visibility change is printed and
 * reported to Crashlytics instead of reaching the caller.
 */
package net.ralnera.vivo_chat.fragments;

import android.support.v4.app.Fragment;
import android.view.View;

import com.crashlytics.android.Crashlytics;
import com.pnikosis.materialishprogress.ProgressWheel;

import net.ralnera.vivo_chat.R;

import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.ViewById;

@EFragment(R.layout.fragment_loading)
public class LoadingFragment extends Fragment
{
	@ViewById(R.id.progress_wheel)
	ProgressWheel progressWheel;

	public void setIsLoading(boolean value)
	{
		// Calls made before the views are bound are dropped silently, not queued.
		if (null == progressWheel)
		{
			return;
		}

		// Hiding uses INVISIBLE, so the wheel keeps its layout space.
		try {
			if (value)
			{
				progressWheel.setVisibility(View.VISIBLE);
			}
			else
			{
				progressWheel.setVisibility(View.INVISIBLE);
			}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
			Crashlytics.logException(ex);
		}
	}
}
