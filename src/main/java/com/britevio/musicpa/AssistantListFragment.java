package com.britevio.musicpa;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.widget.ListView;

import com.jalnovio.musicpa.controls.HelperAdapter;

/**
 * A list fragment representing the list of Assistant screens: those of
 * {@link AssistantContent#ITEMS} shown on the home screen and enabled.
 * <p>
 * Activities containing this fragment MUST implement the {@link Callbacks}
 * interface, which is told of the item tapped.
 */
public class AssistantListFragment extends ListFragment {

    /**
     * A callback interface that all activities containing this fragment must
     * implement. This mechanism allows activities to be notified of item
     * selections.
     */
    public interface Callbacks {
        /**
         * Callback for when an item has been selected.
         */
        void onItemSelected(AssistantContent.AssistantIds id);
    }

    private Callbacks mCallbacks;

    /**
     * The id last checked, checked again after the list is refreshed.
     */
    private AssistantContent.AssistantIds mCheckedId;

    /**
     * {@inheritDoc}
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The adapter registers itself with the home helper, which refreshes it.
        setListAdapter(new HelperAdapter(getActivity(), AssistantContent.ITEMS));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mCallbacks = (Callbacks) context;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onListItemClick(ListView listView, View view, int position, long id) {
        super.onListItemClick(listView, view, position, id);
        mCallbacks.onItemSelected(getAdapter().getItem(position).id);
    }

    /**
     * Turns on activate-on-click mode. When this mode is on, list items will be
     * given the 'activated' state when touched.
     */
    public void setActivateOnItemClick(boolean activateOnItemClick) {
        getListView().setChoiceMode(activateOnItemClick ? ListView.CHOICE_MODE_SINGLE : ListView.CHOICE_MODE_NONE);
    }

    /**
     * Lists again the screens now on the home screen and enabled.
     */
    public void updateMenuItems() {
        getAdapter().updateItems();
        setItemChecked(mCheckedId);
    }

    /**
     * Checks the item with the given id; none if it is not listed.
     */
    public void setItemChecked(AssistantContent.AssistantIds id) {
        mCheckedId = id;
        HelperAdapter adapter = getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            getListView().setItemChecked(i, adapter.getItem(i).id == id);
        }
    }

    private HelperAdapter getAdapter() {
        return (HelperAdapter) getListAdapter();
    }
}
