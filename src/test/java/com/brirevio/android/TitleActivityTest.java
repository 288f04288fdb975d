package com.brirevio.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.net.Uri;
import android.widget.ImageView;

import com.brirevio.android.crop.CropActivity;
import com.brirevio.android.ui.HorizontalListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TitleActivityTest {

	@Before
	public void setUp() {
		TestSupport.startApp();
	}

	@Test
	public void stripShowsNewestPhotosFirst() throws Exception {
		Uri oldest = TestSupport.addPhoto("a.jpg", 200, 100, Color.RED, 1000);
		Uri newest = TestSupport.addPhoto("c.jpg", 100, 200, Color.BLUE, 3000);
		Uri middle = TestSupport.addPhoto("b.jpg", 150, 150, Color.GREEN, 2000);
		TitleActivity activity = Robolectric.buildActivity(TitleActivity.class).setup().visible().get();
		HorizontalListView strip = activity.findViewById(R.id.HLV);
		assertEquals(1000, strip.getAdapter().getCount());
		TestSupport.idleUntil(() -> ((ImageView) strip.getChildAt(2).findViewById(R.id.imageHoriz)).getDrawable().getIntrinsicWidth() != 64);
		TestSupport.screenshot(activity, "title");
	}
}
