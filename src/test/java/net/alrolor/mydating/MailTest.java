/*
 * Tests writing mail to a member, the inbox, sent mail and the new-mail friend picker, against the
 * site's stored mails. rows counts adapter items minus footer views, so a loading footer is not
 * counted, and treats a missing adapter as zero rows. Deleting from a list is done by
 * long-clicking a row, choosing the first item of the chooser and pressing the positive button
 * through confirm. Mail is checked from both sides by signing in as the recipient and opening that
 * member's inbox tab.
 */
package net.alrolor.mydating;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;
import java.util.Set;

import net.alrolor.mydating.util.ConnectToNetwork;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Writing to a member, the inbox, sent mail and new mail, against the seed's mails. */
public class MailTest extends WithSite {

	private static <T extends Activity> T mailboxTab(String tag, Class<T> type) {
		return tab(Robolectric.buildActivity(MailboxActivity.class).setup().get(), tag, type);
	}

	private static int rows(ListView list) {
		// For example, 23 adapter items with one footer count as 22 rows.
		return list.getAdapter() == null ? 0 : list.getAdapter().getCount() - list.getFooterViewsCount();
	}

	private static String row(ListView list, int position) {
		return texts(list.getAdapter().getView(position, null, list));
	}

	private static void confirm() {
		((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	@Test
	public void writeToMemberShowsInSentAndInbox() throws Exception {
		signIn("anna");
		OtherMemberProfileActivity profile = Robolectric.buildActivity(OtherMemberProfileActivity.class,
				new Intent().putExtra("$from", 0).putExtra("$memberid", "7")).setup().get();
		profile.findViewById(R.id.other_msgbox).performClick();
		MailToMemberActivity write = follow(profile, MailToMemberActivity.class);
		((EditText) write.findViewById(R.id.mail_to_subject)).setText("Tea on Sunday?");
		((EditText) write.findViewById(R.id.mail_to_content)).setText("At the cafe by the library?");
		write.findViewById(R.id.mail_to_send).performClick();
		waitUntil(() -> "Mail sent successfully".equals(ShadowToast.getTextOfLatestToast()));
		Intent back = shadowOf(write).getNextStartedActivity();
		assertEquals(OtherMemberProfileActivity.class.getName(), back.getComponent().getClassName());
		// The return intent reuses the profile screen already on the stack.
		assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP, back.getFlags());

		ListView sent = mailboxTab("sent", MailboxSentActivity.class).findViewById(R.id.list_mail_sent);
		// The new mail joins the two stored sent mails and is listed first.
		waitUntil(() -> rows(sent) == 3);
		assertTrue(row(sent, 0), row(sent, 0).matches("To: greta\n.*\nTea on Sunday\\?\nAt the cafe by the library\\?\n"));
		// Signing in as the recipient shows the same mail in their inbox.
		signIn("greta");
		ListView inbox = mailboxTab("inbox", MailboxInboxActivity.class).findViewById(R.id.list_mail_inbox);
		waitUntil(() -> rows(inbox) == 1);
		assertTrue(row(inbox, 0), row(inbox, 0).matches("From: anna\n.*\nTea on Sunday\\?\nAt the cafe by the library\\?\n"));
	}

	@Test
	public void inboxListsNewestFirstOpensSenderAndDeletes() throws Exception {
		signIn("anna");
		// Threads alive now are recorded, so waitUntilPoolThreadsEnd can wait for the threads that
		// the inbox starts.
		Set<Thread> before = threads();
		Activity inbox = mailboxTab("inbox", MailboxInboxActivity.class);
		ListView list = inbox.findViewById(R.id.list_mail_inbox);
		waitUntil(() -> rows(list) == 3);
		waitUntilPoolThreadsEnd(before);
		assertTrue(row(list, 0).contains("Saturday?"));
		assertTrue(row(list, 1).contains("From: kate"));
		assertTrue(row(list, 2).contains("Hello from Mitte"));
		// Clicking the second row opens its sender's profile, whose member id is "11".
		list.performItemClick(null, 1, 1);
		Intent open = shadowOf(inbox).getNextStartedActivity();
		assertEquals(OtherMemberProfileActivity.class.getName(), open.getComponent().getClassName());
		assertEquals("11", open.getStringExtra("$memberid"));

		// Deletes the first row; the deletion also holds on the site, because a newly opened inbox
		// lists two mails as well.
		list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		confirm();
		waitUntil(() -> rows(list) == 2);
		assertEquals("Successfully deleted mail", ShadowToast.getTextOfLatestToast());
		assertTrue(row(list, 0).contains("From: kate"));
		ListView again = mailboxTab("inbox", MailboxInboxActivity.class).findViewById(R.id.list_mail_inbox);
		waitUntil(() -> rows(again) == 2);
	}

	@Test
	public void sentMailOpensAndItsDeleteResultLeavesTheList() throws Exception {
		signIn("anna");
		Activity sent = mailboxTab("sent", MailboxSentActivity.class);
		ListView list = sent.findViewById(R.id.list_mail_sent);
		waitUntil(() -> rows(list) == 2);
		list.performItemClick(null, 1, 1);
		// The start request is kept so that the result can be delivered back to the sent list
		// below.
		Intent request = shadowOf(sent).peekNextStartedActivity();
		InsideSentboxMessage mail = follow(sent, InsideSentboxMessage.class);
		waitUntil(() -> texts(mail.getWindow().getDecorView()).contains("Re: Hello from Mitte"));
		assertTrue(texts(mail.getWindow().getDecorView()).contains("benno\nDelete\n"));

		mail.findViewById(R.id.sentmsg_delete).performClick();
		confirm();
		waitUntil(mail::isFinishing);
		// deldataset holds [1], the position clicked above; receiveResult removes that row from
		// the list without a reload.
		assertEquals(8564, shadowOf(mail).getResultCode());
		Intent result = shadowOf(mail).getResultIntent();
		assertEquals(List.of(1), result.getSerializableExtra("deldataset"));
		shadowOf(sent).receiveResult(request, 8564, result);
		assertEquals(1, rows(list));
		assertTrue(row(list, 0).contains("Hi Emil"));

		list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		confirm();
		// Deleting the last sent mail shows the empty view.
		waitUntil(() -> sent.findViewById(R.id.sentmail_list_empty).getVisibility() == View.VISIBLE);
	}

	@Test
	public void sentMailDeletedBelowAPageIsNotFetchedTwice() throws Exception {
		signIn("anna");
		// Twenty new members each receive a mail, which brings the sent list to 22 rows.
		for (int i = 0; i < 20; i++) {
			ConnectToNetwork.getData("Join/?email=pen" + i + "@example.com&username=pen" + i + "&password=secret12&sex=2"
					+ "&match_sex=1&birthdate=1990-5-17&match_agerange=18-40&country_id=DE", true);
			ConnectToNetwork.getData("ComposeNewMessage/?sender=1&recipient=pen" + i + "&sub=Hello&msg=Hi&skey="
					+ MainActivity.SESSION_KEY, true);
		}
		Activity sent = mailboxTab("sent", MailboxSentActivity.class);
		ListView list = sent.findViewById(R.id.list_mail_sent);
		waitUntil(() -> rows(list) == 22);
		// Deletes the top row 8 times, waiting each time until the toast count matches, so the
		// deletes do not overlap.
		for (int deleted = 1; deleted <= 8; deleted++) {
			int done = deleted;
			list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
			shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
			confirm();
			waitUntil(() -> ShadowToast.shownToastCount() == done);
		}
		// With the footer gone, loading has finished; 22 - 8 = 14 rows means that no mail was
		// fetched twice.
		waitUntil(() -> list.getFooterViewsCount() == 0);
		assertEquals(14, rows(list));
	}

	@Test
	public void newMailPicksAFriendAndOpensTheMailScreenOverTheirProfile() throws Exception {
		signIn("anna");
		MailboxActivity box = Robolectric.buildActivity(MailboxActivity.class).setup().get();
		box.findViewById(R.id.compose).performClick();
		NewMessageActivity pick = follow(box, NewMessageActivity.class);
		ListView list = pick.findViewById(R.id.list_newmessage);
		// The friend picker lists two entries; the one asserted next is in row 1.
		waitUntil(() -> list.getAdapter().getCount() == 2);
		assertEquals("greta", row(list, 1).trim());
		list.performItemClick(null, 1, 1);
		MailToMemberActivity write = follow(pick, MailToMemberActivity.class);
		assertEquals("greta", ((TextView) write.findViewById(R.id.mail_to_memberbame)).getText().toString());
		// The member id "7" travels from the picker to the mail screen.
		assertEquals("7", shadowOf(pick).getNextStartedActivity().getStringExtra("$memberid"));
	}

	@Test
	public void emptyFieldsAreRefused() {
		MailToMemberActivity write = Robolectric.buildActivity(MailToMemberActivity.class, new Intent()
				.putExtra("$pid", "2").putExtra("pic", "").putExtra("gender", 2).putExtra("username", "benno")).setup().get();
		// Sending with an empty subject and content is refused with a toast.
		write.findViewById(R.id.mail_to_send).performClick();
		assertEquals("Multiple fields are empty.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void emptyInboxSaysSo() throws Exception {
		signIn("dora");
		Activity inbox = mailboxTab("inbox", MailboxInboxActivity.class);
		// A member with no mail sees the empty view, and the list itself is GONE.
		waitUntil(() -> inbox.findViewById(R.id.inboxmail_list_empty).getVisibility() == View.VISIBLE);
		assertEquals(View.GONE, inbox.findViewById(R.id.list_mail_inbox).getVisibility());
	}
}
