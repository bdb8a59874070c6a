// Stand-in for HoloEverywhere's org.holoeverywhere.widget.AdapterView: the type its widgets hand to
// their OnItemSelectedListener (the widgets themselves are android's).
package org.holoeverywhere.widget;

import android.view.View;
import android.widget.Adapter;

public interface AdapterView<T extends Adapter> {

	public interface OnItemSelectedListener {
		void onItemSelected(AdapterView<?> parent, View view, int position, long id);

		void onNothingSelected(AdapterView<?> parent);
	}
}
