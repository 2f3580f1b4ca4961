/*
 * Builds MapExampleActivity through Robolectric's full setup and prints the view tree under the
 * content frame, one line per view, indented two spaces per level of depth. A TextView's line adds
 * its text in quotes. A MapView's line adds the simple class name of each layer, in the order
 * getLayers returns them.
 */
package cn.o.android.example;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import cn.talrenor.android.map.Layer;
import cn.talrenor.android.map.MapView;

/** Runs MapExampleActivity under Robolectric and prints what its screen holds. */
@RunWith(RobolectricTestRunner.class)
public class ExampleRun {

	@Test
	public void run() {
		MapExampleActivity activity = Robolectric.buildActivity(MapExampleActivity.class).setup().get();
		print(activity.findViewById(android.R.id.content), "");
	}

	static void print(View view, String indent) {
		String line = indent + view.getClass().getSimpleName();
		if (view instanceof TextView)
			line += ": \"" + ((TextView) view).getText() + "\"";
		if (view instanceof MapView) {
			line += " with layers";
			for (Layer layer : ((MapView) view).getLayers())
				line += " " + layer.getClass().getSimpleName();
		}
		System.out.println(line);
		// Children are visited depth-first in index order, so a parent's line always comes before
		// its children's lines.
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				print(((ViewGroup) view).getChildAt(i), indent + "  ");
	}
}
