package com.britevio.musicpa;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * A fragment representing a single Assistant view component.
 * This fragment is contained in a {@link AssistantListActivity}.
 */
public class AssistantDetailFragment extends Fragment {
    /**
     * The fragment argument representing the item ID that this fragment
     * represents.
     */
    public static final String ARG_ITEM_ID = "item_id";

    /**
     * {@inheritDoc}
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Look up the item specified by the fragment arguments.
        AssistantContent.AssistantItem assistant = AssistantContent.getItemById(AssistantContent.AssistantIds.values()[getArguments().getInt(
                ARG_ITEM_ID)]);
        // The ordinal from the arguments is mapped back through values(), so it must come from the
        // same enum order.
        View rootView = null;

        // No item for the id leaves the fragment without a view.
        if (assistant != null) {
            // Inflate the details layout for this fragment
            rootView = inflater.inflate(assistant.layoutId, container, false);
            // The helper is shared across fragment instances and is pointed at each newly inflated
            // view.
            assistant.helper.setView(rootView);
        }
        return rootView;
    }
}
