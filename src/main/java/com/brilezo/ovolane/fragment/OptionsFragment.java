/*
 * Shows a dialog holding a list whose rows come from an OptionsAdapter built with this fragment.
 * The layout is inflated in onCreateView and the adapter is attached in onViewCreated.
 */
package com.brilezo.ovolane.fragment;

import android.app.DialogFragment;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.brilezo.ovolane.OptionsAdapter;
import com.brilezo.ovolane.R;

public class OptionsFragment  extends DialogFragment implements View.OnClickListener {

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.dialog_options, container);
        // The fragment listens to clicks on its own root view, so a tap there reaches onClick and
        // dismisses the dialog.
        v.setOnClickListener(this);
        return v;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        final ListView optionsListView = view.findViewById(R.id.options_listview);
        ListAdapter optionsAdapter = new OptionsAdapter(this);
        optionsListView.setAdapter(optionsAdapter);
        // Asks the dialog window to show no title bar.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
    }

    @Override
    public void onClick(View v) {
        dismiss();
    }

}
