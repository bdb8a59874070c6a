// Stand-in for HoloEverywhere's org.holoeverywhere.ArrayAdapter: the plain android ArrayAdapter.
package org.holoeverywhere;

import java.util.List;

import android.content.Context;

public class ArrayAdapter<T> extends android.widget.ArrayAdapter<T> {

	public ArrayAdapter(Context context, int resource, List<T> objects) {
		super(context, resource, objects);
	}
}
