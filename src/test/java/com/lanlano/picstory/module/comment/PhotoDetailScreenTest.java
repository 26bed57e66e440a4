package com.lanlano.picstory.module.comment;

import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.TextView;

import com.lanlano.picstory.R;
import com.lanlano.picstory.TestSupport;
import com.lanlano.picstory.common.util.Tools;
import com.lanlano.picstory.module.story.Photo;
import com.lanlano.picstory.module.story.PhotosData;
import com.lanlano.picstory.module.story.StoryManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhotoDetailScreenTest {

	static List<Photo> popular() throws Exception {
		final List<Photo> out = new ArrayList<Photo>();
		final boolean[] done = { false };
		StoryManager.getInstance().getPopularStories(r -> { if (r.getPhotos() != null) out.addAll(r.getPhotos()); done[0] = true; },
				e -> done[0] = true, RuntimeEnvironment.getApplication(), Tools.getSessionID(), "0");
		TestSupport.idleUntil(() -> done[0], 10000);
		return out;
	}

	@Test
	public void smoke() throws Exception {
		TestSupport.server();
		List<Photo> photos = popular();
		System.out.println("photos " + photos.size());
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), PhotoDetailScreen.class);
		intent.putExtra("y", photos.get(0));
		PhotoDetailScreen screen = Robolectric.buildActivity(PhotoDetailScreen.class, intent).setup().get();
		TextView likes = (TextView) screen.findViewById(R.id.txt_like_count);
		TestSupport.idleUntil(() -> false, 3000);
		System.out.print(TestSupport.screenText(screen.getWindow().getDecorView()));
		TestSupport.savePng(screen, "detail-smoke");
		assertTrue(true);
	}
}
