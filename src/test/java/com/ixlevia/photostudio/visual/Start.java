/*
 * Drives the text editor headlessly from a script of steps. Open screens form a stack of activity
 * controllers, with the top one at the front. Each step acts on the top screen, or on its dialog
 * while one shows. settle() runs after the first launch and after every step, so started screens
 * are pushed and finished ones popped with their results handed back. Views are located with find,
 * which looks only at shown views. The final frame is both drawn to an image and summarised by
 * collect.
 */
package com.ixlevia.photostudio.visual;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;

import com.ixlevia.photostudio.visual.components.CustomScrollBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

/**
 * The start (./start PICTURE [STEP...]): runs the app under Robolectric, which stands in for the
 * device. Opens the editor on -Dpicture with EXTRA_OUTPUT result.png in -Dworkdir, replays the
 * steps of the -Dsteps file, one a line, then writes screen.png and lists the shown controls.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
	/**
	 * settle never pops the bottom screen, so peek always has one; getLast is the editor that was
	 * launched first.
	 */
	private final Deque<ActivityController<? extends Activity>> screens = new ArrayDeque<>();

	@Test
	public void run() throws Exception {
		// picture and steps have no default, while workdir falls back to the current directory.
		File dir = new File(System.getProperty("workdir", "."));
		File result = new File(dir, "result.png");
		// Deleting first means the closing line reports only what this run wrote.
		result.delete();
		Intent intent = new Intent(Intent.ACTION_EDIT, Uri.fromFile(new File(System.getProperty("picture"))));
		intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(result));
		screens.push(Robolectric.buildActivity(TextEditorActivity.class, intent).setup());
		settle();
		// Blank lines are skipped. Each other line is echoed after "> " before it runs, so any
		// message it prints follows its own step.
		for (String step : Files.readAllLines(new File(System.getProperty("steps")).toPath()))
			if (!step.isEmpty()) {
				System.out.println("> " + step);
				step(step);
				settle();
			}
		// The picture comes from whatever screen is on top at the end, at the size its decor view
		// was laid out to under the fixed qualifiers.
		View root = screens.peek().get().getWindow().getDecorView();
		Bitmap screen = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(screen));
		try (FileOutputStream out = new FileOutputStream(new File(dir, "screen.png"))) {
			screen.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		List<String> controls = new ArrayList<>();
		collect(root, controls);
		System.out.println(screens.peek().get().getClass().getSimpleName() + " shows: " + String.join(" ", controls));
		System.out.println("screen.png written; result.png " + (result.exists() ? "written" : "not written"));
	}

	private void step(String step) {
		// A step is verb or verb:argument, split at the first colon. tap:menu_fill gives tap and
		// menu_fill; restart, which has no colon, gives an empty argument.
		String verb = step.contains(":") ? step.substring(0, step.indexOf(':')) : step;
		String argument = step.substring(verb.length() == step.length() ? verb.length() : verb.length() + 1);
		Activity top = screens.peek().get();
		// Only the latest dialog counts, and only while it still shows; once it is dismissed,
		// views are searched in the activity window again.
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && !dialog.isShowing())
			dialog = null;
		View root = (dialog != null ? dialog.getWindow() : top.getWindow()).getDecorView();
		switch (verb) {
		case "type":
			// getEvents returns null for characters the virtual keyboard map cannot produce; the
			// whole text then goes as one key event carrying the characters. Typing always goes to
			// the activity, even while a dialog is open.
			KeyEvent[] keys = KeyCharacterMap.load(KeyCharacterMap.VIRTUAL_KEYBOARD).getEvents(argument.toCharArray());
			if (keys == null)
				keys = new KeyEvent[] {new KeyEvent(SystemClock.uptimeMillis(), argument, KeyCharacterMap.VIRTUAL_KEYBOARD, 0)};
			for (KeyEvent key : keys)
				top.dispatchKeyEvent(key);
			return;
		case "key":
			// Key names drop the prefix, so key:ENTER looks up KEYCODE_ENTER; an unknown name
			// breaks out to the unknown-step message.
			int code = KeyEvent.keyCodeFromString("KEYCODE_" + argument);
			if (code == KeyEvent.KEYCODE_UNKNOWN)
				break;
			for (int action : new int[] {KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP})
				if (dialog != null)
					dialog.dispatchKeyEvent(new KeyEvent(action, code));
				else
					top.dispatchKeyEvent(new KeyEvent(action, code));
			return;
		case "tap":
			// App ids are tried before framework ids. An id of 0 from both means the name is
			// unknown, which is reported apart from a known id whose view is hidden.
			int id = top.getResources().getIdentifier(argument, "id", top.getPackageName());
			if (id == 0)
				id = top.getResources().getIdentifier(argument, "id", "android");
			View view = id == 0 ? null : find(root, id, View.class);
			if (view != null)
				view.performClick();
			else
				System.out.println(id == 0 ? "unknown id: " + argument : "not shown: " + argument);
			return;
		case "item":
			// An alert dialog's own list is used first; otherwise the first shown AdapterView of
			// any id. A non-numeric argument throws from parseInt.
			AdapterView list = dialog instanceof AlertDialog ? ((AlertDialog) dialog).getListView() : find(root, 0, AdapterView.class);
			int position = Integer.parseInt(argument);
			ListAdapter adapter = list == null ? null : (ListAdapter) list.getAdapter();
			// A position at or past the item count is reported instead of clicked.
			if (adapter != null && position < adapter.getCount())
				list.performItemClick(adapter.getView(position, null, list), position, adapter.getItemId(position));
			else
				System.out.println(list == null ? "no list is open" : "no item " + position);
			return;
		case "bar":
			CustomScrollBar bar = find(root, 0, CustomScrollBar.class);
			if (bar == null) {
				System.out.println("no scroll bar is shown");
				return;
			}
			// a drag from the left end to the spot of that progress
			int track = bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight();
			// Progress maps linearly onto the track between the paddings. With width 320, paddings
			// of 10 and max 100, progress 50 lands at x = 10 + 300 × 50 / 100 = 160.
			float x = bar.getPaddingLeft() + track * Float.parseFloat(argument) / bar.getMax();
			// The bar gets a press at the track's left end, a move to x and a release there, all
			// at mid height.
			bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, bar.getPaddingLeft(), bar.getHeight() / 2f, 0));
			bar.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, x, bar.getHeight() / 2f, 0));
			bar.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, x, bar.getHeight() / 2f, 0));
			return;
		case "restart":
			// Every screen is torn down top first; the editor is then relaunched with the intent
			// of the bottom screen.
			Intent intent = screens.getLast().getIntent();
			while (!screens.isEmpty())
				screens.pop().pause().stop().destroy();
			screens.push(Robolectric.buildActivity(TextEditorActivity.class, intent).setup());
			return;
		}
		// Reached by an unmatched verb, or by a key name that maps to no code.
		System.out.println("unknown step: " + step);
	}

	/**
	 * Runs what is due, opens the screens that the top one starts and hands back the results of
	 * those that finish, as Android does.
	 */
	private void settle() throws Exception {
		// Loops until a pass neither opens nor closes a screen, so a chain of screens that start
		// or finish others settles in one call.
		while (true) {
			// Each pass first runs main-looper work due within the next second of fake time.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
			ActivityController<? extends Activity> top = screens.peek();
			ShadowActivity shadow = shadowOf(top.get());
			Intent started = shadow.getNextStartedActivity();
			if (started != null) {
				// The class named in the started intent's component is built through resume and
				// pushed onto the stack.
				screens.push(Robolectric.buildActivity(Class.forName(started.getComponent().getClassName()).asSubclass(Activity.class), started).setup());
			} else if (top.get().isFinishing() && screens.size() > 1) {
				screens.pop().pause().stop().destroy();
				// receiveResult is keyed by the request intent, so the popped screen's launch
				// intent is passed to match the call that started it.
				shadowOf(screens.peek().get()).receiveResult(top.getIntent(), shadow.getResultCode(), shadow.getResultIntent());
			} else
				return;
		}
	}

	/**
	 * The first shown view with this id (any id when 0) and of this type, in tree order.
	 */
	private static <T> T find(View view, int id, Class<T> type) {
		// A hidden view hides its whole subtree, so nothing beneath it is returned.
		if (!view.isShown())
			return null;
		if ((id == 0 || view.getId() == id) && type.isInstance(view))
			return type.cast(view);
		// The children of an AdapterView are item views and are not searched; items are reached
		// through the item step instead.
		if (view instanceof ViewGroup && !(view instanceof AdapterView))
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				T found = find(((ViewGroup) view).getChildAt(i), id, type);
				if (found != null)
					return found;
			}
		return null;
	}

	/**
	 * Lists the shown controls in tree order. An unnamed adapter view appears as its item count; a
	 * clickable or adapter view with an id appears by its entry name. Unlike find, it walks into
	 * adapter views, so their named cells appear too.
	 */
	private static void collect(View view, List<String> controls) {
		if (!view.isShown())
			return;
		if (view instanceof AdapterView && view.getId() == View.NO_ID)
			controls.add("list of " + ((AdapterView) view).getCount() + " items");
		else if (view.getId() > 0 && (view.isClickable() || view instanceof AdapterView)) {
			try {
				controls.add(view.getResources().getResourceEntryName(view.getId()));
			} catch (RuntimeException notAResource) {
				// item views carry texture and shape ids
			}
		}
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				collect(((ViewGroup) view).getChildAt(i), controls);
	}
}
