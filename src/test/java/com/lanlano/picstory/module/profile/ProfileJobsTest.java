package com.lanlano.picstory.module.profile;

import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.GridView;

import com.lanlano.picstory.R;
import com.lanlano.picstory.TestSupport;
import com.lanlano.picstory.module.login.LoginManager;
import com.lanlano.picstory.module.user.User;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ProfileJobsTest {

	@Test
	public void explore() throws Exception {
		TestSupport.server();
		LoginManager.getInstance().postLoginByEmail("ana@picstory.example", "ana12345");
		TestSupport.idleUntil(() -> LoginManager.getInstance().isLoggedIn(), 5000);
		String ana = LoginManager.getInstance().getOwner().getUserId();
		System.out.println("ana=" + ana);
		User u = new User(ana, "Ana Lens", null, null, null, 0, 0, 0, null);
		ProfileScreen s = Robolectric.buildActivity(ProfileScreen.class, new Intent().putExtra("y", u)).setup().get();
		GridView grid = (GridView) s.findViewById(R.id.myId);
		TestSupport.idleUntil(() -> false, 3000);
		System.out.println("grid " + grid.getAdapter().getCount());
		System.out.print(TestSupport.screenText(s.getWindow().getDecorView()));
		TestSupport.savePng(s, "profile-own");
	}
}
