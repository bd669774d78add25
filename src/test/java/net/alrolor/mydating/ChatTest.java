/*
 * Tests the chat screen, the list of unread chat notices and push handling, against the site held
 * by WithSite. A second session, signed in directly through ConnectToNetwork, sends messages as
 * the other member to show that an open chat polls for new ones and that a destroyed chat stops
 * polling. push delivers a receive broadcast as the system would, checks that the receiver started
 * GcmIntentService while holding a wake lock, runs the service's handler itself and checks that
 * the lock was released. Rows are compared as the joined texts of freshly built row views.
 */
package net.alrolor.mydating;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.PowerManager;
import android.widget.ListView;
import android.widget.TextView;

import net.alrolor.mydating.util.ConnectToNetwork;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;

/** Chat, chat notices and push notifications. */
public class ChatTest extends WithSite {

	/** Builds the chat screen that the given screen started last. */
	private static ActivityController<ChatActivity> chatFrom(Activity from) {
		// getNextStartedActivity consumes the intent, so each call returns the screen's most
		// recent unread start.
		Intent next = shadowOf(from).getNextStartedActivity();
		assertEquals(ChatActivity.class.getName(), next.getComponent().getClassName());
		return Robolectric.buildActivity(ChatActivity.class, next).setup();
	}

	private static String item(ListView list, int position) {
		// Builds the row view fresh, with no view to convert, and joins its texts.
		return texts(list.getAdapter().getView(position, null, list));
	}

	private static String get(String call) {
		// Calls the site with the session key of the member who is signed in now.
		return ConnectToNetwork.getData(call + "&skey=" + MainActivity.SESSION_KEY, true);
	}

	@Test
	public void chatShowsSendsAndLooksForNewMessagesUntilClosed() throws Exception {
		signIn("anna");
		// Clearing the name means the wait below passes only once the profile info tab has loaded
		// the other member's name.
		OtherMemberProfileActivity.otheruser = "";
		OtherMemberProfileActivity profile = Robolectric.buildActivity(OtherMemberProfileActivity.class,
				new Intent().putExtra("$from", 4).putExtra("$memberid", "2")).setup().get();
		tab(profile, "id1", OtherMemberProfileInfoActivity.class);
		waitUntil(() -> OtherMemberProfileActivity.otheruser.equals("benno"));
		profile.findViewById(R.id.chat).performClick();
		ActivityController<ChatActivity> controller = chatFrom(profile);
		ChatActivity chat = controller.get();
		assertEquals("benno", ((TextView) chat.findViewById(R.id.chat_name)).getText().toString());
		// The conversation starts from the site's four stored messages.
		waitUntil(() -> chat.messages.size() == 4);
		assertTrue(item(chat.list, 0).startsWith("Me\nHi Ben!\n"));
		// The last row ends with an optional date part followed by a time in HH:MM:SS form.
		assertTrue(item(chat.list, 3).matches("benno\nLet me know!\n(.* )?\\d\\d:\\d\\d:\\d\\d\n"));

		chat.field.setText("See you");
		chat.send.performClick();
		waitUntil(() -> chat.messages.size() == 5);
		assertTrue(item(chat.list, 4).startsWith("Me\nSee you\n"));

		// Signs in as the other member to get a separate session key; messages sent with it to
		// recipient 1 should reach the open chat through polling.
		String ben = new JSONObject(ConnectToNetwork.getData("SignIn/?param=login&u=benno&p=secret12&t=1", true))
				.getString("skey");
		ConnectToNetwork.getData("Chat_Send/?pid=2&rid=1&msg=Polled&skey=" + ben, true);
		waitUntil(() -> chat.messages.size() == 6);
		assertTrue(item(chat.list, 5).startsWith("benno\nPolled\n"));

		// After the chat is destroyed, a new message, 5 s of real time and an idled looper leave
		// the list at 6, so polling has stopped. The site still counts that chat's unread
		// messages.
		controller.pause().stop().destroy();
		ConnectToNetwork.getData("Chat_Send/?pid=2&rid=1&msg=Unseen&skey=" + ben, true);
		Thread.sleep(5000);
		ShadowLooper.idleMainLooper();
		assertEquals(6, chat.messages.size());
		assertEquals(2, new JSONObject(get("Chat_Notifications/?pid=1")).getInt("count"));
	}

	@Test
	public void noticesListUnreadChatsAndOpenThem() throws Exception {
		signIn("anna");
		ActivityController<NotificationActivity> controller = Robolectric.buildActivity(NotificationActivity.class).setup();
		NotificationActivity notices = controller.get();
		// Waits until the notices list holds the two members with unread chats.
		waitUntil(() -> notices.members.size() == 2);
		assertEquals(2, MainActivity.MY_NOTIFICATIONS_CHAT);
		ListView list = (ListView) notices.findViewById(R.id.notifications_list);
		assertEquals("greta\n1\n", item(list, 0));
		assertEquals("benno\n2\n", item(list, 1));

		shadowOf(list).performItemClick(1);
		ActivityController<ChatActivity> chat = chatFrom(notices);
		waitUntil(() -> chat.get().messages.size() == 4);
		chat.pause().stop().destroy();
		// Pausing and resuming the notices screen reloads it; once that chat has been read, one
		// member is left.
		controller.pause().resume();
		waitUntil(() -> notices.members.size() == 1);
		assertEquals(1, MainActivity.MY_NOTIFICATIONS_CHAT);
	}

	@Test
	public void emptyChatMessageIsNotSent() throws Exception {
		signIn("anna");
		ActivityController<ChatActivity> controller = Robolectric.buildActivity(ChatActivity.class,
				new Intent().putExtra("profile_id", "2").putExtra("pic", "null").putExtra("gender", 2)
						.putExtra("name", "benno")).setup();
		ChatActivity chat = controller.get();
		waitUntil(() -> chat.messages.size() == 4);
		// Whitespace alone counts as empty, so nothing is sent and the stored count stays at 4.
		chat.field.setText("   ");
		chat.send.performClick();
		assertEquals("Please write a message", ShadowToast.getTextOfLatestToast());
		controller.pause().stop().destroy();
		assertEquals(4, new JSONObject(get("Chat_Messages/?pid=1&rid=2")).getInt("count"));
	}

	/** Hands a push to the app as the system does and runs the service that the receiver starts. */
	private static NotificationManager push(Intent push) {
		Application app = RuntimeEnvironment.getApplication();
		// setAction returns the same intent, so the broadcast carries the given extras.
		app.sendBroadcast(push.setAction("com.google.android.c2dm.intent.RECEIVE"));
		ShadowLooper.idleMainLooper();
		Intent service = shadowOf(app).getNextStartedService();
		assertEquals(GcmIntentService.class.getName(), service.getComponent().getClassName());
		// The receiver must hold a wake lock while the service is pending; the service's handler
		// releases it.
		PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
		assertTrue(lock.isHeld());
		// Creating the service does not run its handler, so onHandleIntent is called directly with
		// the started intent.
		Robolectric.buildService(GcmIntentService.class, service).create().get().onHandleIntent(service);
		assertFalse(lock.isHeld());
		return app.getSystemService(NotificationManager.class);
	}

	@Test
	public void chatPushPostsANotificationThatOpensTheApp() {
		// Reads the notification posted under id 2.
		Notification n = shadowOf(push(new Intent().putExtra("type", "chat").putExtra("sender_name", "benno")))
				.getNotification(2);
		assertEquals("Chat request from benno arrived", n.extras.getString(Notification.EXTRA_TITLE));
		assertEquals(SplashScreen.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
	}

	@Test
	public void pushWithoutTypePostsNothing() {
		// A push with no type posts no notification at all.
		assertEquals(0, shadowOf(push(new Intent().putExtra("sender_name", "benno"))).size());
	}
}
