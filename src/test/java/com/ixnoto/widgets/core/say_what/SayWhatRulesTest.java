/*
 * Checks the say-what guard rules. Without a session for the chosen source, the send button and
 * text field are disabled. An empty post neither toasts nor closes the window. A switch request
 * that carries no widget ids leaves both the stored source and the bar's icon unchanged. The tests
 * reuse SayWhatJobsTest's helpers to place, read and open the bar.
 */
package com.ixnoto.widgets.core.say_what;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;

import com.ixnoto.widgets.core.R;
import com.ixnoto.widgets.core.Start;
import com.ixnoto.widgets.core.base.preferences.PreferenceStore;
import com.ixnoto.widgets.core.facebook.FacebookLoginActivity;
import com.ixnoto.widgets.core.say_what.receivers.SayWhatWidget4x1;
import com.ixnoto.widgets.core.timeline.SocialHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SayWhatRulesTest {

	@Test
	public void noSessionForTheModeDisablesSendingAndEmptyTextIsNotSent() throws Exception {
		Application app = SocialHost.start();
		Start.placeWidget(app, SayWhatWidget4x1.class);
		SayWhatActivity window = SayWhatJobsTest.open(app).get();
		assertFalse(window.findViewById(R.id.share_status).isEnabled());
		assertEquals("You are not logged in", window.postText.getHint().toString());

		// Only Facebook is logged in, and the window is reopened so it is built with that session.
		SocialHost.login(app, new Intent(app, FacebookLoginActivity.class).putExtra("action", "login"));
		window = SayWhatJobsTest.open(app).get();
		assertTrue(window.postText.isEnabled());
		// The reset keeps an earlier toast from affecting the null check; pressing send with empty
		// text must show nothing and leave the window open.
		ShadowToast.reset();
		window.findViewById(R.id.share_status).performClick();
		assertNull(ShadowToast.getLatestToast());
		assertFalse(window.isFinishing());
		// Twitter mode with no Twitter session: disabled again
		window.findViewById(R.id.social_services).performClick();
		assertFalse(window.postText.isEnabled());
	}

	@Test
	public void switchWithoutWidgetIdsCyclesNothing() throws Exception {
		Application app = SocialHost.start();
		Start.placeWidget(app, SayWhatWidget4x1.class);
		// The intent has no widget id extras, so there is nothing to switch.
		app.startService(new Intent(app, SayWhatService.class).setAction(SayWhatService.ACTION_SOCIAL_SERVICES_SWITCH));
		SocialHost.run(app);
		// The default passed in is also Facebook, so this check alone cannot tell a kept value
		// from an unwritten one; the icon check below confirms the bar did not move to Twitter.
		assertEquals(SocialSources.SOURCE_FACEBOOK, PreferenceStore.getInt(app, SocialHost.ID, SayWhatActivity.PREFERENCE_SOCIAL_SOURCE, SocialSources.SOURCE_FACEBOOK));
		assertEquals(R.drawable.saywhat_f, SayWhatJobsTest.icon(SayWhatJobsTest.bar(app)));
	}
}
