/*
 * Drives the consultation screens end to end against the stub server: clients open tickets,
 * consultants take, chat on, bill and close them, and clients pay the bills. Each test seeds rows
 * with server.insert or the ticket helper, signs in as a client or a consultant, starts an
 * activity, and waits for the server's replies. It then checks both the visible views and the rows
 * and user fields the server now holds. Shared helpers read the message of the last alert shown
 * and type and send a chat message, and PickedFiles serves a file from the app's files folder as
 * if a picker had returned it. Tests that swap a server handler put the saved one back in finally,
 * so later tests get normal answers.
 */
package com.fenmetia.so;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.OpenableColumns;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import stubserver.StubServer;

import static com.fenmetia.so.MarketTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ConsultationTest extends AppTest {

    /** Files that the tests "pick": content:// Uris with the name and size of a file in the app's files folder. */
    public static class PickedFiles extends ContentProvider {
        /**
         * Maps a Uri to the file named by its last path segment, so a Uri ending in
         * soil-report.pdf resolves to soil-report.pdf in the files folder; File.length gives 0
         * when that file does not exist.
         */
        File file(Uri uri) {
            return new File(getContext().getFilesDir(), uri.getLastPathSegment());
        }

        @Override
        public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
            // Answers every query with exactly one row holding the display name and the size,
            // ignoring projection, selection and sort; the test's file is the 8 bytes of "PDF
            // soil", which is where the "(8 B)" label comes from.
            MatrixCursor c = new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE});
            c.addRow(new Object[]{uri.getLastPathSegment(), file(uri).length()});
            return c;
        }

        /**
         * onCreate returns true so the provider counts as loaded; the write operations do nothing
         * because the tests only query this provider, and file contents come from the stream
         * supplier registered on the shadow resolver.
         */
        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues v) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    /** A ticket of client 1, taken by consultant 3 when consultant is "3". */
    String ticket(String consultant) throws Exception {
        // Inserts a ticket of client 1 and returns the id the server assigned under tickets_id; an
        // empty consultant gives status PENDING and any other value OPEN, and seen starts as NO.
        return server.insert("tickets", "tickets_id", new JSONObject().put("client", "1").put("title", "Yellow maize leaves")
                .put("description", "Since the rains").put("category", "Crops").put("seen", "NO").put("consultant", consultant)
                .put("status", consultant.isEmpty() ? "PENDING" : "OPEN").put("timestamp", "2026-12-05 09:00:00")).getString("tickets_id");
    }

    /** The message of the last dialog shown that is not a progress dialog. */
    static String dialog() {
        // Starting from "" lets callers compare with equals or startsWith without a null check
        // while no alert has shown.
        String message = "";
        // Walks every shown dialog in order and keeps overwriting, so the result is the last
        // match; progress dialogs are skipped because ProgressDialog is a subclass of AlertDialog
        // and its message would hide the real one while a request runs.
        for (android.app.Dialog d : ShadowDialog.getShownDialogs()) {
            if (d instanceof android.app.AlertDialog && !(d instanceof android.app.ProgressDialog)) {
                message = shadowOf((android.app.AlertDialog) d).getMessage().toString();
            }
        }
        return message;
    }

    /**
     * An empty message exercises the path that sends only when a file is attached, and otherwise
     * shows a toast.
     */
    static void send(Activity chat, String message) {
        ((EditText) chat.findViewById(R.id.txtMessage)).setText(message);
        chat.findViewById(R.id.imgSendMessage).performClick();
    }

    @Test
    public void aClientOpensAConsultation() throws Exception {
        signIn("1", "Amina Wanjiru");
        final Consult consult = start(Consult.class, new Intent());
        final ListView list = consult.findViewById(R.id.lstTickets);
        // Waits for both the ticket adapter and the categories, because the form's category
        // spinner is checked below and needs the categories before the form opens.
        waitFor(() -> list.getAdapter() != null && !consult.categories.isEmpty());
        // With no tickets yet the create-new-ticket prompt shows; after the first ticket arrives
        // it is GONE, which the later assertion checks.
        assertEquals(View.VISIBLE, consult.findViewById(R.id.lnCreateNewTicket).getVisibility());

        // A blank title sends nothing.
        consult.findViewById(R.id.fab).performClick();
        AlertDialog form = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) form.findViewById(R.id.txtTitle)).setText("   ");
        // A title of only spaces must be rejected before any request, so the tickets table stays
        // empty.
        form.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(server.table("tickets").isEmpty());

        // The second way into the same form is the in-list add button instead of the floating
        // button.
        consult.findViewById(R.id.btnAddTicket).performClick();
        form = (AlertDialog) ShadowDialog.getLatestDialog();
        Spinner category = form.findViewById(R.id.spinCategory);
        // The spinner holds six entries; position 2 is the one stored as Livestock, as the stored
        // row checked below shows.
        assertEquals(6, category.getAdapter().getCount());
        category.setSelection(2);
        ((EditText) form.findViewById(R.id.txtTitle)).setText("Calf not feeding");
        ((EditText) form.findViewById(R.id.txtDescription)).setText("Two days old");
        form.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> list.getAdapter().getCount() == 1);
        // Ticket rows reuse the product layout: the title shows in txtProductName and the
        // description in txtPrices.
        assertEquals("Calf not feeding", text(row(list, 0), R.id.txtProductName));
        assertEquals("Two days old", text(row(list, 0), R.id.txtPrices));
        assertEquals(View.GONE, consult.findViewById(R.id.lnCreateNewTicket).getVisibility());
        JSONObject stored = server.table("tickets").get(0);
        // One joined string checks the owner, the chosen category and the PENDING status of a
        // ticket with no consultant.
        assertEquals("1 Livestock PENDING", stored.getString("client") + " " + stored.getString("category") + " " + stored.getString("status"));
        // Consultants hear of it.
        assertEquals("CONSULTATION_CONSULTANT", server.find("notifications", "client_id", "3").getString("category"));

        // Tapping the row opens the client chat and passes the server's tickets_id as the
        // ticket_id extra.
        list.performItemClick(row(list, 0), 0, 0);
        Intent opened = started();
        assertEquals(TicketChat.class.getName(), opened.getComponent().getClassName());
        assertEquals(stored.getString("tickets_id"), opened.getStringExtra("ticket_id"));
    }

    @Test
    public void withoutTheCategoriesATicketGoesWithNoneAndTheListsShowAndSearchIt() throws Exception {
        // A ticket is seeded first, so the list already holds one row and the new ticket makes
        // two.
        ticket("");
        signIn("1", "Amina Wanjiru");
        final ListView list;
        // The normal get_data handler is saved so finally can restore it; until then every
        // get_data request gets the error reply.
        final StubServer.Tag data = server.tag("get_data");
        server.on("get_data", r -> StubServer.err("Try again later"));
        try {
            Consult consult = start(Consult.class, new Intent());
            list = consult.findViewById(R.id.lstTickets);
            // Waiting for the failure message ensures the form opens with no categories loaded.
            waitFor(() -> list.getAdapter() != null && dialog().equals("Try again later"));
            consult.findViewById(R.id.fab).performClick();
            AlertDialog form = (AlertDialog) ShadowDialog.getLatestDialog();
            ((EditText) form.findViewById(R.id.txtTitle)).setText("Calf not feeding");
            form.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // The ticket must still be created even though the categories fetch failed.
            waitFor(() -> list.getAdapter().getCount() == 2);
        } finally {
            server.on("get_data", data);
        }
        // Without categories the ticket is stored with an empty category instead of being refused.
        assertEquals("", server.find("tickets", "title", "Calf not feeding").getString("category"));
        final InboxAdapter tickets = (InboxAdapter) list.getAdapter();
        // The lower-case query still matches "Calf not feeding" and drops the seeded maize ticket,
        // leaving one row.
        tickets.getFilter().filter("calf");
        waitFor(() -> tickets.getCount() == 1);
        assertEquals("Calf not feeding", text(row(list, 0), R.id.txtProductName));

        // Inbox's form never has the categories; after a ticket its conversations are fetched again.
        Inbox inbox = start(Inbox.class, new Intent());
        final ListView chats = inbox.findViewById(R.id.lstTickets);
        // Inbox reuses the lstTickets id; its two rows come from the two tickets created so far.
        waitFor(() -> chats.getAdapter() != null && chats.getAdapter().getCount() == 2);
        // new_ticket opens the form straight away; a third row appearing shows the list was
        // fetched again after the ticket was created.
        inbox.new_ticket();
        AlertDialog form = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) form.findViewById(R.id.txtTitle)).setText("Ticks on the goats");
        form.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> chats.getAdapter().getCount() == 3);
    }

    @Test
    public void aConsultantTakesACaseThatThenMovesToMyCases() throws Exception {
        // The ticket has no consultant, so it is listed among the open consultations.
        String id = ticket("");
        signIn("3", "Dr. Jane Kamau");
        Consultations open = start(Consultations.class, new Intent());
        final ListView openList = open.findViewById(R.id.lstConsultations);
        waitFor(() -> openList.getAdapter() != null);
        assertEquals("Yellow maize leaves", text(row(openList, 0), R.id.txtProductName));
        openList.performItemClick(row(openList, 0), 0, 0);
        Intent opened = started();
        // From the open list a tap leads to the consultant's chat, not the client's.
        assertEquals(ConsultantChat.class.getName(), opened.getComponent().getClassName());

        final ConsultantChat chat = start(ConsultantChat.class, opened);
        // Waits for the take-case button of this pending ticket; the client name and the status
        // shown come from the same load.
        waitFor(() -> chat.btnTakeCase.getVisibility() == View.VISIBLE);
        assertEquals("Amina Wanjiru", text(chat.getWindow().getDecorView(), R.id.txtClient));
        assertEquals("PENDING", text(chat.getWindow().getDecorView(), R.id.txtStatus));
        // Taking the case hides the button, writes consultant 3 into the ticket and notifies
        // client 1 with category CONSULTATION.
        chat.btnTakeCase.performClick();
        waitFor(() -> chat.btnTakeCase.getVisibility() == View.GONE);
        assertEquals("3", server.find("tickets", "tickets_id", id).getString("consultant"));
        assertEquals("CONSULTATION", server.find("notifications", "client_id", "1").getString("category"));

        // A fresh open list must no longer show the taken ticket, while My Cases now holds it and
        // opens it with the same id.
        final ListView stillOpen = start(Consultations.class, new Intent()).findViewById(R.id.lstConsultations);
        waitFor(() -> stillOpen.getAdapter() != null);
        assertEquals(0, stillOpen.getAdapter().getCount());
        MyCases cases = start(MyCases.class, new Intent());
        final ListView mine = cases.findViewById(R.id.lstConsultations);
        waitFor(() -> mine.getAdapter() != null && mine.getAdapter().getCount() == 1);
        mine.performItemClick(row(mine, 0), 0, 0);
        assertEquals(id, started().getStringExtra("ticket_id"));
    }

    @Test
    public void clientAndConsultantChatWithAFileThatDownloads() throws Exception {
        // The ticket is already held by consultant 3, so both sides can chat at once.
        String id = ticket("3");
        // Registers PickedFiles under the picked authority, so name and size queries on the picked
        // Uri reach it.
        Robolectric.setupContentProvider(PickedFiles.class, "com.fenmetia.so.picked");
        Uri picked = Uri.parse("content://com.fenmetia.so.picked/soil-report.pdf");
        // Writes the file whose length the provider reports; the supplier registered next returns
        // the same bytes whenever the app opens the Uri as a stream.
        Files.write(new File(RuntimeEnvironment.getApplication().getFilesDir(), "soil-report.pdf").toPath(), "PDF soil".getBytes(StandardCharsets.UTF_8));
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStreamSupplier(picked,
                () -> new java.io.ByteArrayInputStream("PDF soil".getBytes(StandardCharsets.UTF_8)));
        signIn("1", "Amina Wanjiru");
        final TicketChat client = start(TicketChat.class, new Intent().putExtra("ticket_id", id));
        // With neither text nor attachment the send is refused with a toast.
        send(client, "");
        assertEquals("Provide a message or attach a file to send", ShadowToast.getTextOfLatestToast());
        send(client, "Leaves turn yellow from the tips");
        final ListView clientList = client.findViewById(R.id.lstChats);
        waitFor(() -> clientList.getAdapter() != null && clientList.getAdapter().getCount() == 1);

        // The attach icon starts an activity for a result; the test answers with the picked Uri as
        // if a file had been chosen.
        client.findViewById(R.id.imgAttachFile).performClick();
        Intent pick = shadowOf(client).getNextStartedActivityForResult().intent;
        shadowOf(client).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picked));
        assertEquals("soil-report.pdf (8 B)", text(client.getWindow().getDecorView(), R.id.txtDocumentName));
        // With a file attached an empty text is accepted; after sending, the attachment panel
        // hides and the new row shows the file name.
        send(client, "");
        waitFor(() -> clientList.getAdapter().getCount() == 2);
        assertEquals(View.GONE, client.findViewById(R.id.lnDocumentList).getVisibility());
        assertEquals("soil-report.pdf", text(row(clientList, 1), R.id.txtChatFile));

        // Switches to consultant 3 in the same test; the consultant's screen shows both client
        // messages, the first labelled Client.
        signIn("3", "Dr. Jane Kamau");
        ConsultantChat consultant = start(ConsultantChat.class, new Intent().putExtra("ticket_id", id));
        final ListView consultantList = consultant.findViewById(R.id.lstChats);
        waitFor(() -> consultantList.getAdapter() != null && consultantList.getAdapter().getCount() == 2);
        assertEquals("Client", text(row(consultantList, 0), R.id.txtChatSender));
        send(consultant, "Top dress with CAN");
        waitFor(() -> consultantList.getAdapter().getCount() == 3);
        // The consultant's reply notifies client 1 with a CHAT notification.
        assertEquals("CHAT", server.where("notifications", "client_id", "1").get(0).getString("category"));

        signIn("1", "Amina Wanjiru");
        // get_chats is called on the still-open client screen to fetch again without recreating
        // the activity.
        client.get_chats();
        waitFor(() -> clientList.getAdapter().getCount() == 3);
        assertEquals("Consultant", text(row(clientList, 2), R.id.txtChatSender));
        assertEquals("Top dress with CAN", text(row(clientList, 2), R.id.txtChatText));

        // Tapping the attachment downloads it from the server and opens it.
        while (started() != null) { }
        // The empty loop above drains earlier started intents, so the intent caught below is the
        // one this tap starts.
        clientList.performItemClick(row(clientList, 1), 1, 0);
        // A one-element array lets the lambda keep the intent it sees, since a lambda can only
        // capture effectively final locals.
        final Intent[] view = new Intent[1];
        waitFor(() -> (view[0] = started()) != null);
        File got = new File(view[0].getData().getPath());
        assertEquals("file soil-report.pdf", view[0].getData().getScheme() + " " + got.getName());
        // The download lands under external storage, is opened through a file Uri typed as PDF,
        // and holds exactly the bytes sent earlier.
        assertTrue(got.getPath().startsWith(Environment.getExternalStorageDirectory().getPath() + "/"));
        assertEquals("application/pdf", view[0].getType());
        assertEquals("PDF soil", new String(Files.readAllBytes(got.toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void anAttachmentThatFailsToDownloadIsNotOpened() throws Exception {
        String id = ticket("3");
        // A consultant message whose attachment the test expects to fail to download.
        server.insert("ticket_chats", "ticket_chats_id", new JSONObject().put("ticket", id).put("sender", "3").put("from_consultant", "YES")
                .put("text", "The report").put("file", "uploads/gone.pdf").put("file_name", "gone.pdf").put("seen", "NO").put("timestamp", "2026-12-05 10:00:00"));
        // Where a successful download would be saved; it must never be created.
        File saved = new File(Environment.getExternalStorageDirectory(), "mkulima_bora/gone.pdf");
        signIn("1", "Amina Wanjiru");
        final ListView clientList = start(TicketChat.class, new Intent().putExtra("ticket_id", id)).findViewById(R.id.lstChats);
        signIn("3", "Dr. Jane Kamau");
        final ListView consultantList = start(ConsultantChat.class, new Intent().putExtra("ticket_id", id)).findViewById(R.id.lstChats);
        // The client and the consultant chat screens are checked the same way, one after the
        // other.
        for (final ListView list : new ListView[]{clientList, consultantList}) {
            waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
            while (started() != null) { }
            // Earlier intents and toasts are cleared so the checks below see only what this tap
            // causes.
            ShadowToast.reset();
            list.performItemClick(row(list, 0), 0, 0);
            // After the error toast, no viewer must have been started and no file left behind.
            waitFor(() -> ShadowToast.getTextOfLatestToast() != null && ShadowToast.getTextOfLatestToast().startsWith("Error : "));
            assertNull(started());
            assertFalse(saved.exists());
        }
    }

    @Test
    public void newChatShowsAFileWithoutAnExtension() throws Exception {
        String id = ticket("3");
        // The stored file name has no extension, and the row must still show it unchanged.
        server.insert("ticket_chats", "ticket_chats_id", new JSONObject().put("ticket", id).put("sender", "3").put("from_consultant", "YES")
                .put("text", "Notes").put("file", "uploads/7_notes").put("file_name", "notes").put("seen", "NO").put("timestamp", "2026-12-05 10:00:00"));
        signIn("1", "Amina Wanjiru");
        // NewChat uses a RecyclerView, so the row is read through its view holder.
        final RecyclerView messages = start(NewChat.class, new Intent().putExtra("ticket_id", id)).findViewById(R.id.chat_recycler_view);
        waitFor(() -> messages.findViewHolderForAdapterPosition(0) != null);
        assertEquals("notes", ((ChatAppMsgViewHolder) messages.findViewHolderForAdapterPosition(0)).txtFileName.getText().toString());
    }

    @Test
    public void theConsultantBillsAndClosesAndTheClientPaysFromTheBalance() throws Exception {
        String id = ticket("3");
        signIn("3", "Dr. Jane Kamau");
        final ConsultantChat consultant = start(ConsultantChat.class, new Intent().putExtra("ticket_id", id));
        final ListView chats = consultant.findViewById(R.id.lstChats);
        waitFor(() -> chats.getAdapter() != null);

        // The bill form is a popup window, not a dialog, so its view is taken from the
        // application's latest popup.
        consultant.btnBillClient.performClick();
        View bill = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        // Sending with no amount shows an alert instead of billing.
        bill.findViewById(R.id.btnSendReviewNow).performClick();
        assertEquals("Enter an amount to bill", dialog());
        ((EditText) bill.findViewById(R.id.txtBill)).setText("500");
        ((EditText) bill.findViewById(R.id.txtRemark)).setText("Soil test");
        bill.findViewById(R.id.btnSendReviewNow).performClick();
        waitFor(() -> chats.getAdapter().getCount() == 1);
        // The bill shows as a chat message: the amount 500 becomes "Ksh 500.00", followed by a
        // dash and the remark.
        assertEquals("Bill: Ksh 500.00 - Soil test", text(row(chats, 0), R.id.txtChatText));

        // Closing with a remark sets the status to CLOSED, and the unpaid 500 is then shown as due
        // on the consultant's screen.
        consultant.btnCloseCase.performClick();
        View close = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        ((EditText) close.findViewById(R.id.txtRemark)).setText("Apply lime, retest in June");
        close.findViewById(R.id.btnCloseCaseNow).performClick();
        waitFor(() -> text(consultant.getWindow().getDecorView(), R.id.txtStatus).equals("CLOSED"));
        assertEquals("Bill due on this ticket : Ksh 500.00", text(consultant.getWindow().getDecorView(), R.id.txtBills));

        signIn("1", "Amina Wanjiru");
        final TicketChat client = start(TicketChat.class, new Intent().putExtra("ticket_id", id));
        final View screen = client.getWindow().getDecorView();
        // On the client side a closed ticket with an unpaid bill shows the balance strip.
        waitFor(() -> screen.findViewById(R.id.lytBillBalance).getVisibility() == View.VISIBLE);
        assertEquals("Ksh 500.00", text(screen, R.id.txtBalance));
        assertEquals("CLOSED", text(screen, R.id.txtStatus));
        // A message sent while a bill is unpaid is blocked by an alert.
        send(client, "Thank you");
        assertTrue(dialog().startsWith("There are pending bills"));

        // The client's balance is 0, so the first payment is refused with both amounts in the
        // message.
        client.btnPayBill.performClick();
        waitFor(() -> dialog().startsWith("Your balance"));
        assertEquals("Your balance of Ksh 0.00 is not enough to pay Ksh 500.00", dialog());
        // With 800 in the balance, paying 500 leaves 300 and the bill strip hides.
        server.user("1").put("balance", "800");
        client.btnPayBill.performClick();
        waitFor(() -> screen.findViewById(R.id.lytBillBalance).getVisibility() == View.GONE);
        assertEquals("300", server.user("1").getString("balance"));
        assertTrue(dialog().startsWith("Payment successful"));
    }

    @Test
    public void inboxOpensAConversationInNewChat() throws Exception {
        String id = ticket("3");
        server.insert("ticket_chats", "ticket_chats_id", new JSONObject().put("ticket", id).put("sender", "3").put("from_consultant", "YES")
                .put("text", "Send a photo of the leaves").put("file", "").put("file_name", "").put("seen", "NO").put("timestamp", "2026-12-05 10:00:00"));
        // Registers empty media info for every source, which ShadowMediaPlayer requires before a
        // player can use a data source.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
        signIn("1", "Amina Wanjiru");
        Inbox inbox = start(Inbox.class, new Intent());
        final ListView list = inbox.findViewById(R.id.lstTickets);
        waitFor(() -> list.getAdapter() != null);
        // The conversation row shows the consultant's name, the last message and the unread marker
        // for the unseen message.
        View conversation = row(list, 0);
        assertEquals("Dr. Jane Kamau", text(conversation, R.id.txtProductName));
        assertEquals("Send a photo of the leaves", text(conversation, R.id.txtPrices));
        assertEquals(View.VISIBLE, conversation.findViewById(R.id.imgUnread).getVisibility());
        list.performItemClick(conversation, 0, 0);
        Intent opened = started();
        assertEquals(NewChat.class.getName(), opened.getComponent().getClassName());

        final NewChat chat = start(NewChat.class, opened);
        final RecyclerView messages = chat.findViewById(R.id.chat_recycler_view);
        // Waits for both the item count and a bound view holder, since the holder is null until
        // the row has been laid out.
        waitFor(() -> messages.getAdapter().getItemCount() == 1 && messages.findViewHolderForAdapterPosition(0) != null);
        ChatAppMsgViewHolder received = (ChatAppMsgViewHolder) messages.findViewHolderForAdapterPosition(0);
        assertEquals("Send a photo of the leaves", received.leftMsgTextView.getText().toString());
        // A received message fills the left bubble, and the right one stays hidden.
        assertEquals(View.GONE, received.rightMsgLayout.getVisibility());

        // The sent message is added to the list at once, before the server stores it, which the
        // wait below then confirms.
        send(chat, "Photo coming");
        assertEquals(2, messages.getAdapter().getItemCount());
        waitFor(() -> server.where("ticket_chats", "ticket", id).size() == 2);
        assertEquals("1", server.where("ticket_chats", "ticket", id).get(1).getString("sender"));

        // The message has been read: the conversation shows no unread count any more.
        final ListView again = start(Inbox.class, new Intent()).findViewById(R.id.lstTickets);
        // A new Inbox shows the conversation as read, with the reply as its preview.
        waitFor(() -> again.getAdapter() != null);
        assertEquals(View.GONE, row(again, 0).findViewById(R.id.imgUnread).getVisibility());
        assertEquals("Photo coming", text(row(again, 0), R.id.txtPrices));
    }
}
