/*
 * Dialog listing menu actions, with icons, for a selected account. newInstance packs the items,
 * account, caller's row position and a title flag into the arguments, and onCreateView reads them
 * back. A tap reports that position and the tapped item's id to the listener, then dismisses the
 * dialog. Each view creation records a profile-shown analytics event.
 */
package net.ralnera.vivo_chat.fragments.dialogFragments;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import net.ralnera.vivo_chat.R;
import net.ralnera.vivo_chat.adapters.ContextMenuAdapter;
import net.ralnera.vivo_chat.analytics.AnalyticsConstants;
import net.ralnera.vivo_chat.analytics.AnalyticsHelper;
import net.ralnera.vivo_chat.models.Account;

public class ContextMenuFragment extends DialogFragment {

    ContextMenuFragmentListener listener;
    ListView listView;
    ContextMenuAdapter adapter;
    List<ContextMenuWithIconsItems> contextMenuItems;

    /**
     * The listener lives only in a field; everything else travels in the arguments bundle. A
     * fragment the framework recreates takes its activity as the listener.
     */
    public static ContextMenuFragment newInstance(ContextMenuFragmentListener listener,
                                                  ArrayList<ContextMenuWithIconsItems> contextMenuItems,
                                                  Account selectedAccount, int selectedItemPosition,
                                                  boolean displayNick) {

        ContextMenuFragment contextMenuFragment = new ContextMenuFragment();
        contextMenuFragment.setListener(listener);

        Bundle args = new Bundle();
        // The list and the Account go in as Serializable values, so they and every item must
        // serialize if the arguments are saved.
        args.putSerializable("menuItems", contextMenuItems);

        args.putSerializable("account", selectedAccount);

        args.putInt("position", selectedItemPosition);

        args.putBoolean("displayNick", displayNick);
        contextMenuFragment.setArguments(args);

        return contextMenuFragment;
    }


    /**
     * The framework needs an empty public constructor to recreate the fragment; newInstance is the
     * way to pass data.
     */
    public ContextMenuFragment() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only fills the listener when none was set by newInstance, as happens after recreation.
        if (listener == null && getActivity() instanceof ContextMenuFragmentListener) {
            listener = (ContextMenuFragmentListener) getActivity();
        }
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.dialog_fragment_menu_user_actions, container, false);

        listView = (ListView) view.findViewById(R.id.menu_list_view);

        Bundle bundle = getArguments();
        contextMenuItems = (ArrayList<ContextMenuWithIconsItems>) bundle.getSerializable("menuItems");

        Account account = (Account) bundle.getSerializable("account");

        // This is the caller's row, not a menu row; it is final so the click handler can capture
        // it.
        final int selectedItemPosition = bundle.getInt("position");

        boolean displayNick = getArguments().getBoolean("displayNick");
        // The title uses the account only when the flag is set, so the account must be non-null in
        // that case.
        if (displayNick) {
            getDialog().setTitle(account.userName);
        }

        adapter = new ContextMenuAdapter(getActivity(), contextMenuItems);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int position, long id) {
                // Reports the menu item's id, not its row: a tap on the third row sends
                // contextMenuItems.get(2).getId() with the original selected position.
                listener.onContextMenuFragmentItemSelected(selectedItemPosition, contextMenuItems.get(position).getId());
                dismiss();
            }
        });

        AnalyticsHelper.trackEvent(AnalyticsConstants.Events.SHOW_PROFILE);

        return view;
    }

    private void setListener(ContextMenuFragmentListener listener) {
        this.listener = listener;
    }
}
