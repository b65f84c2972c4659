/*
 * Feeds an options list with one row per fixed preference key, reading values from the
 * "OvolanePreferences" shared preferences. Most rows show a label with a stored string. The
 * firmware row decodes a stored int. The cervical mucus row is a checkbox that writes its state
 * back to the same preferences, and tapping a row dismisses the owning OptionsFragment.
 */
package com.brilezo.ovolane;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.brilezo.ovolane.fragment.OptionsFragment;
import com.brilezo.ovolane.types.BTP100FirmwareCode;

import java.util.ArrayList;
import java.util.Arrays;

public class OptionsAdapter extends BaseAdapter {
  private final Context context;
  private final OptionsFragment fragment;
  private ArrayList list;
  private SharedPreferences prefs;

  public OptionsAdapter(OptionsFragment fragment) {
    // The key order here is the row order; getItem returns the key string itself.
    this.list = new ArrayList(Arrays.asList("OVOLANE_APP_VERSION","OVOLANE_SN","USER_PIN","FIRMWARE_VERSION","BATTERY","CERVICAL_MUCUS"));
    this.fragment = fragment;
    // The fragment must already be attached to an activity, since its context opens the
    // preferences in the next line.
    this.context = fragment.getActivity();
    this.prefs = context.getSharedPreferences("OvolanePreferences", Context.MODE_PRIVATE);
  }

  @Override
  public int getCount() {
    return list.size();
  }

  @Override
  public Object getItem(int position) {
    return list.get(position);
  }

  @Override
  public long getItemId(int position) {
    return position;
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    View rowView;
    // A fresh row is inflated on each call, so nothing set below carries over from a recycled
    // view.
    LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    if (list.get(position).equals("CERVICAL_MUCUS")) {
      rowView = inflater.inflate(R.layout.options_line_checkbox, parent, false);
      ((TextView)rowView.findViewById(R.id.options_label)).setText(R.string.Zervikalschleim);
      CheckBox checkBox = rowView.findViewById(R.id.options_value);
      boolean checked = prefs.getBoolean("CERVICAL_MUCUS", false);
      checkBox.setChecked(checked);
      // Attached after setChecked, so showing the stored value does not write it back; apply
      // stores later changes asynchronously.
      checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
          SharedPreferences.Editor editor = prefs.edit();
          editor.putBoolean("CERVICAL_MUCUS", isChecked);
          editor.apply();
        }
      });
    } else {
      rowView = inflater.inflate(R.layout.options_line, parent, false);
      TextView labelView = rowView.findViewById(R.id.options_label);
      TextView valueView = rowView.findViewById(R.id.options_value);
      if (list.get(position).equals("OVOLANE_APP_VERSION")) {
        labelView.setText(R.string.APP_VERSION);
        valueView.setText(prefs.getString("OVOLANE_APP_VERSION", ""));
      } else if (list.get(position).equals("OVOLANE_SN")) {
        labelView.setText(R.string.SN);
        valueView.setText(prefs.getString("OVOLANE_SN", ""));
      } else if (list.get(position).equals("USER_PIN")) {
        labelView.setText(R.string.PIN);
        valueView.setText(prefs.getString("USER_PIN", ""));
      } else if (list.get(position).equals("FIRMWARE_VERSION")) {
        labelView.setText(R.string.firmwareVersion);
        int firmwareCode = prefs.getInt("FIRMWARE_VERSION", 0);
        // The cast to byte keeps only the low 8 bits of the stored int; a missing value reads as
        // 0.
        BTP100FirmwareCode btp100FirmwareCode = new BTP100FirmwareCode((byte) firmwareCode);
        valueView.setText(btp100FirmwareCode.toString());
      } else if (list.get(position).equals("BATTERY")) {
        // OvolaneApplication.setBatteryCondition stores this string; "-%" shows until it has run.
        String battery = prefs.getString("BATTERY", "-%");
        labelView.setText(R.string.Batterie);
        valueView.setText(battery);
      }
    }

    // Attached to both kinds of row, so tapping any row dismisses the dialog fragment.
    rowView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        fragment.dismiss();
      }
    });

    return rowView;
  }
}
