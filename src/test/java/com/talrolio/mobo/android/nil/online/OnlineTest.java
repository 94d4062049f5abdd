/*
 * Robolectric tests of the online video section. Before each test, catalogue writes four blank
 * 64x36 PNG posters and a catalogue.json to a new temp folder, starts a StandInServer on that
 * folder and routes /online/ to an OnlineService. Each test opens the MoboFrame from the main
 * screen's menu through openFrame. It then waits for the activity it needs in the frame's
 * LocalActivityManager, either through waitFor or through its own loops of a 20 ms sleep plus
 * device.step. The fields server, device and frame are shared by the helpers and by close, so
 * openFrame must run before waitFor.
 */
package com.talrolio.mobo.android.nil.online;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.talrolio.android.nil.tv.Device;
import com.talrolio.android.nil.tv.InnerActivities;
import com.talrolio.android.nil.tv.MainActivity;
import com.talrolio.android.nil.tv.R;
import com.talrolio.mobo.android.nil.online.Activity.MoboFrame;
import com.talrolio.mobo.android.nil.online.Activity.RecommendActivity;
import com.talrolio.mobo.android.nil.online.view.PostTextBar;
import com.talrolio.mobo.android.nil.online.view.PostViewGroup;
import com.talrolio.standin.OnlineService;
import com.talrolio.standin.StandInServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class OnlineTest {

	StandInServer server;
	Device device = new Device();
	/**
	 * Null until openFrame sets it; close finishes the frame only when it was set, so a test that
	 * fails before opening it skips that step.
	 */
	MoboFrame frame;

	@Before
	public void catalogue() throws Exception {
		File folder = Files.createTempDirectory("online").toFile();
		// TYPE_INT_RGB images start all black, and each file name matches the "poster" field of
		// one movie in the catalogue below.
		for (String name : new String[] {"a", "b", "c", "d"})
			ImageIO.write(new BufferedImage(64, 36, BufferedImage.TYPE_INT_RGB), "png", new File(folder, name + ".png"));
		// Two kinds of two movies each, plus a carousel ordered b, c, a, which gives the names
		// Bravo, Charlie, Alpha that the carousel test expects.
		Files.write(new File(folder, "catalogue.json").toPath(), ("{\"kinds\":["
				+ "{\"id\":\"1\",\"name\":\"Action\",\"movies\":[\"a\",\"b\"]},"
				+ "{\"id\":\"2\",\"name\":\"Comedy\",\"movies\":[\"c\",\"d\"]}],"
				+ "\"carousel\":[\"b\",\"c\",\"a\"],\"movies\":{"
				+ "\"a\":{\"chs_name\":\"Alpha\",\"poster\":\"a.png\"},"
				+ "\"b\":{\"chs_name\":\"Bravo\",\"poster\":\"b.png\"},"
				+ "\"c\":{\"chs_name\":\"Charlie\",\"poster\":\"c.png\"},"
				+ "\"d\":{\"chs_name\":\"Delta\",\"poster\":\"d.png\"}}}").getBytes("UTF-8"));
		server = new StandInServer(folder).start().useAsProxy();
		server.route("/online/", new OnlineService(new File(folder, "catalogue.json")));
		InnerActivities.enable();
	}

	@After
	public void close() throws Exception {
		// ends the inner activities and the carousel's timer
		if (frame != null) {
			frame.finish();
			device.step();
		}
		if (server != null)
			server.stop();
		// Both properties are cleared after every test, whether or not the test set them, so a
		// later test in the same JVM does not start with a proxy port that nothing answers.
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
	}

	/** Opens the online videos from the main screen's top menu. */
	void openFrame() throws Exception {
		Activity main = device.start(MainActivity.class);
		main.findViewById(R.id.main_menu).performClick();
		// The popup's content view must hold the ListView as its first child, or this cast throws.
		ListView menu = (ListView) ((ViewGroup) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()).getChildAt(0);
		for (int i = 0; i < menu.getAdapter().getCount(); i++) {
			// Each row is built fresh with a null convertView, only to read its tag and to hand to
			// performItemClick, so the row is found by its tag and not by its position.
			View row = menu.getAdapter().getView(i, null, menu);
			if ("Online videos".equals(row.getTag()))
				menu.performItemClick(row, i, 0);
		}
		frame = (MoboFrame) device.runUntil(MoboFrame.class, 3000);
	}

	/** Opens the online videos and waits for the recommend screen. */
	RecommendActivity openRecommend() throws Exception {
		openFrame();
		return (RecommendActivity) waitFor("recommendActivity", true);
	}

	/**
	 * The loop keeps going while (activity == null) == loaded, so with loaded true it waits while
	 * the activity is still missing, and with false while it is still there. It stops after at
	 * most 250 polls, about 5 s of sleep. It never fails by itself and returns whatever is there
	 * at the end, so callers assert on the result.
	 */
	Activity waitFor(String id, boolean loaded) throws Exception {
		for (int i = 0; i < 250 && (frame.getLocalActivityManager().getActivity(id) == null) == loaded; i++) {
			Thread.sleep(20);
			device.step();
		}
		return frame.getLocalActivityManager().getActivity(id);
	}

	/**
	 * Walks the tree depth first in child order, so the names come out in the order the views are
	 * laid out in each row.
	 */
	static void texts(View view, List<String> texts) {
		if (view instanceof TextView)
			texts.add(((TextView) view).getText().toString());
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				texts(((ViewGroup) view).getChildAt(i), texts);
	}

	/** The movies shown in the category list, under their kinds' names. */
	static List<String> rows(RecommendActivity recommend) {
		ListView list = (ListView) recommend.findViewById(R.id.linelist);
		List<String> texts = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (list.getAdapter().getItem(i) != null)
				texts(list.getAdapter().getView(i, null, list), texts);
		return texts;
	}

	static String detailsName(Activity details) {
		return ((TextView) details.findViewById(R.id.details_name)).getText().toString();
	}

	@Test
	public void frameLoadsTheKindsAndTheRecommendScreenListsThem() throws Exception {
		RecommendActivity recommend = openRecommend();
		// Each kind's name comes before the chs_name of its movies, in catalogue order: Action,
		// then a and b (Alpha, Bravo), then Comedy with c and d.
		assertEquals(List.of("Action", "Alpha", "Bravo", "Comedy", "Charlie", "Delta"), rows(recommend));
		// the frame's other tab
		frame.findViewById(R.id.mbo_frame_download).performClick();
		// The download tab's activity must exist as soon as the click returns, with no polling.
		assertTrue(frame.getLocalActivityManager().getActivity("downloadActivity") != null);
	}

	/** Runs the carousel's scroll to its end. */
	static void settle(PostViewGroup carousel) {
		// Advancing the main looper's clock by 600 ms runs the posted scroll work, and the
		// computeScroll calls apply the scroller's position, so scrollX can be compared with exact
		// multiples of the width.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
		carousel.computeScroll();
		carousel.computeScroll();
	}

	@Test
	public void carouselTurnsByItselfAndBySwipeAndATapOpensTheShownMovie() throws Exception {
		RecommendActivity recommend = openRecommend();
		PostViewGroup carousel = (PostViewGroup) recommend.findViewById(R.id.recommend_postScrollLayout);
		PostTextBar caption = (PostTextBar) recommend.findViewById(R.id.recommend_postTextBar);
		// The caption's private "list" field is read by reflection, so renaming that field breaks
		// this test.
		List<String> captions = ReflectionHelpers.getField(caption, "list");
		List<String> carouselNames = List.of("Bravo", "Charlie", "Alpha");
		assertEquals(carouselNames, captions);
		// the timer turns it every 4 s; once it has, it is stopped so that the test's moves are the only ones
		for (int i = 0; i < 300 && caption.index == 0; i++) {
			Thread.sleep(20);
			device.step();
		}
		((Timer) ReflectionHelpers.getField(recommend, "postTimer")).cancel();
		int turned = caption.index;
		// One or two turns may happen before the cancel takes hold, so index 1 or 2 is accepted;
		// either way turned - 1 stays a valid index for the swipe back.
		assertTrue(turned == 1 || turned == 2);
		settle(carousel);
		int width = carousel.getWidth();
		// Example: with turned 2 and a width of 1000, scrollX must be 3000, one width more than
		// the index alone gives.
		assertEquals((turned + 1) * width, carousel.getScrollX());
		// a swipe to the right shows the one before
		long down = SystemClock.uptimeMillis();
		// The finger goes from 10% to 90% of the width at y 20, with events at +0, +20, +40 and
		// +60 ms. The last MOVE and the UP come at rest at 90%.
		float[] xs = {width * 0.1f, width * 0.5f, width * 0.9f, width * 0.9f};
		int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
		for (int i = 0; i < 4; i++)
			carousel.dispatchTouchEvent(MotionEvent.obtain(down, down + 20 * i, actions[i], xs[i], 20, 0));
		settle(carousel);
		// Example: with turned 2 and a width of 1000, scrollX goes back from 3000 to 2000 and the
		// caption index goes from 2 to 1.
		assertEquals(turned * width, carousel.getScrollX());
		assertEquals(turned - 1, caption.index);
		// a tap, once the poster is in, opens its movie
		for (int i = 0; i < 250 && ((ImageView) carousel.getChildAt(turned)).getDrawable() == null; i++) {
			Thread.sleep(20);
			device.step();
		}
		// A DOWN and an UP at the same point 50 ms apart, with no move between them, make a tap
		// and not a swipe. Their times follow the swipe's, so the event times keep going forward.
		carousel.dispatchTouchEvent(MotionEvent.obtain(down, down + 200, MotionEvent.ACTION_DOWN, 50, 20, 0));
		carousel.dispatchTouchEvent(MotionEvent.obtain(down, down + 250, MotionEvent.ACTION_UP, 50, 20, 0));
		// Example: with turned 2, the details must name carouselNames[1], which is Charlie.
		assertEquals(carouselNames.get(turned - 1), detailsName(waitFor("movieDetailsActivity", true)));
	}

	@Test
	public void tapOnARowMovieOpensItsDetailsAndBackReturns() throws Exception {
		RecommendActivity recommend = openRecommend();
		ListView list = (ListView) recommend.findViewById(R.id.linelist);
		// the Comedy line (after the carousel's header), its second movie
		ViewGroup comedy = (ViewGroup) list.getAdapter().getView(2, null, list).findViewById(R.id.line_movies);
		// The Comedy movies are c and d, so the second child must open Delta.
		comedy.getChildAt(1).performClick();
		Activity details = waitFor("movieDetailsActivity", true);
		assertEquals("Delta", detailsName(details));
		View back = details.findViewById(R.id.details_backButtonImageView);
		// Idling lets the details screen be laid out, and the width check makes sure the touch at
		// (10,10) lands inside the back button.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		assertTrue(back.getWidth() > 0);
		back.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
		back.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 10, 10, 0));
		// With loaded false, waitFor polls until the details activity is gone.
		assertNull(waitFor("movieDetailsActivity", false));
		// The recommend activity must be the same instance as before, not a new one, and its
		// window must be attached again.
		assertEquals(recommend, frame.getLocalActivityManager().getActivity("recommendActivity"));
		assertTrue(recommend.getWindow().getDecorView().getParent() != null);
	}

	@Test
	public void unreachableServiceLeavesTheFrameEmpty() throws Exception {
		// the proxy points at a port that no longer answers
		int port = server.getPort();
		server.stop();
		// Set to null so that close does not stop the server a second time.
		server = null;
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(port));
		openFrame();
		TextView loading = (TextView) frame.findViewById(R.id.mbo_frame_loading);
		String failed = frame.getString(R.string.mbo_load_failed);
		// Polls until the loading text shows the mbo_load_failed string, for up to 250 polls.
		for (int i = 0; i < 250 && !failed.equals(loading.getText().toString()); i++) {
			Thread.sleep(20);
			device.step();
		}
		assertEquals(failed, loading.getText().toString());
		assertNull(frame.getLocalActivityManager().getActivity("recommendActivity"));
		// After the failure, no recommend activity is opened and the loading text stays on screen.
		assertEquals(View.VISIBLE, loading.getVisibility());
	}
}
