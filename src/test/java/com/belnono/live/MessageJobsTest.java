/*
 * Robolectric tests of the chat screens, run against a small IM data set. Before each test a JSON
 * fixture of users and messages is written to a temp directory, and JMessageClient is initialised
 * from it through the jmessage.data system property, which is cleared after the test. Each test
 * stores a uid pref, builds LoginActivity and sends its web view a JSON command through bridge. It
 * then follows the started intent into MsgListActivity or MsgDetailsActivity and checks row text,
 * view visibility and the client's conversations. openList and openChat hold the shared navigation
 * and wait until the asynchronously filled lists have bound their rows.
 */
package com.belnono.live;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.util.PrefUtil;
import app.util.TextUtil;

import cn.jpush.im.android.api.JMessageClient;
import cn.jpush.im.android.api.model.Conversation;
import cn.jpush.im.android.api.model.Message;

import com.belnono.live.activity.LoginActivity;
import com.belnono.live.activity.MsgDetailsActivity;
import com.belnono.live.activity.MsgListActivity;
import com.belnono.live.activity.image.ImageActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MessageJobsTest extends AppTest {
    /**
     * Holds the fixture JSON and the generated avatar and picture files; each test creates a new
     * one.
     */
    private File dir;

    /**
     * Builds five users and six one-to-one messages, all under app key k1, writes them to
     * jmessage.json and only then calls init, so the property must be set before
     * JMessageClient.init. boyou2 has no avatar and boyou4 has no gender, avatar or extras, which
     * covers rows with missing fields.
     */
    @Before
    public void imService() throws Exception {
        dir = Files.createTempDirectory("im").toFile();
        // dir must already exist, because image() writes into it; the two 8x8 PNGs give the avatar
        // and picture fields real file paths.
        String av = image("av.png").getPath(), pic = image("pic.jpg").getPath();
        // Single quotes keep the JSON readable and are turned into double quotes, then AV and PIC
        // become the file paths, so fixture text must contain no apostrophe and neither of those
        // two substrings.
        String data = ("{'appKey':'k1','users':["
                + "{'username':'boyou1','nickname':'Ann','gender':'female','avatar':'AV','mtime':1600000000,'extras':{'type':'user','level':'2'}},"
                + "{'username':'boyou2','nickname':'Bob','gender':'male','mtime':1600000100,'extras':{'type':'user','level':'3'}},"
                + "{'username':'boyou4','nickname':'Dan','mtime':1600000150},"
                + "{'username':'boyou3','nickname':'Cat','gender':'female','avatar':'AV','mtime':1600000200,'extras':{'type':'user','level':'0'}},"
                + "{'username':'boyou9','nickname':'Notice','avatar':'AV','mtime':1600000300,'extras':{'type':'system','level':'0'}}],"
                + "'messages':[{'from':'boyou1','to':'boyou3','text':'hey','time':1600001000},"
                + "{'from':'boyou2','to':'boyou1','image':'PIC','time':1600002000},"
                + "{'from':'boyou2','to':'boyou1','text':'there?','extras':{'url':'Home/Goods/7'},'time':1600002500},"
                + "{'from':'boyou9','to':'boyou1','text':'welcome','time':1600003000},"
                + "{'from':'boyou9','to':'boyou2','text':'notice','time':1600003500},"
                + "{'from':'boyou1','to':'boyou9','text':'got it','time':1600004000}]}")
                .replace('\'', '"').replace("AV", av).replace("PIC", pic);
        File file = new File(dir, "jmessage.json");
        Files.write(file.toPath(), data.getBytes(StandardCharsets.UTF_8));
        System.setProperty("jmessage.data", file.getPath());
        JMessageClient.init(context());
    }

    @After
    public void noImService() {
        // Clearing the property stops a later test from reading this test's fixture path.
        System.clearProperty("jmessage.data");
    }

    private File image(String name) throws Exception {
        File f = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(f)) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return f;
    }

    /** A tap, then the main looper runs (ButterKnife takes no second click before that). */
    private static void click(View v) {
        v.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Indexes the attached children in layout order, which is reliable only once the list has
     * settled; after a removal row() is used instead, because attached views can still include one
     * that is animating out.
     */
    private static TextView text(RecyclerView list, int row, int id) {
        return list.getChildAt(row).findViewById(id);
    }

    /**
     * Looks the row up by adapter position, so it follows the adapter's current data; if no holder
     * is bound at that position this throws a NullPointerException.
     */
    private static TextView row(RecyclerView list, int position, int id) {
        return list.findViewHolderForAdapterPosition(position).itemView.findViewById(id);
    }

    /**
     * Sends Chat_list with a URL-encoded before_url and expects MsgListActivity to be started. The
     * list fills later, so this waits until there is more than one row and the last row's time
     * text is non-empty, which shows that the rows are bound.
     */
    private MsgListActivity openList(String uid) throws Exception {
        PrefUtil.putString("uid", uid, context());
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        bridge(login.findViewById(R.id.login_web), "{\"Chat_list\":\"27\",\"before_url\":\"http%3A%2F%2Fstream.example%2Fmine\"}");
        Intent next = shadowOf(login).getNextStartedActivity();
        assertEquals(MsgListActivity.class.getName(), next.getComponent().getClassName());
        MsgListActivity list = Robolectric.buildActivity(MsgListActivity.class, next).setup().get();
        RecyclerView rv = list.findViewById(R.id.msglist_lv);
        await(() -> rv.getChildCount() > 1 && !text(rv, rv.getChildCount() - 1, R.id.msg_time).getText().toString().isEmpty());
        return list;
    }

    /**
     * Opens the chat with boyou2 as user 1 through Chat_msg, after clearing older started intents
     * so the peek only sees this one. It returns the controller so a test can pause and resume the
     * chat. It waits for the two messages that boyou2 sent user 1: the picture in row 0 and
     * "there?" in row 1, both shown in the send_* views.
     */
    private ActivityController<MsgDetailsActivity> openChat() throws Exception {
        PrefUtil.putString("uid", "1", context());
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        shadowOf(login).clearNextStartedActivities();
        bridge(login.findViewById(R.id.login_web), "{\"Chat_msg\":\"28\",\"Merchant\":\"boyou2\"}");
        await(() -> shadowOf(login).peekNextStartedActivity() != null);
        Intent next = shadowOf(login).getNextStartedActivity();
        assertEquals("boyou2", next.getStringExtra("targetId"));
        ActivityController<MsgDetailsActivity> chat = Robolectric.buildActivity(MsgDetailsActivity.class, next).setup();
        RecyclerView rv = chat.get().findViewById(R.id.jg_details_recy);
        await(() -> rv.getChildCount() == 2 && "there?".equals(text(rv, 1, R.id.send_tv).getText().toString())
                && rv.getChildAt(0).findViewById(R.id.send_img).getVisibility() == View.VISIBLE);
        return chat;
    }

    @Test
    public void messageListShowsUserRowsDeletesOpensChatAndGoesBack() throws Exception {
        // User 1 has three conversations, shown in the order of their last message times: Notice
        // 1600004000, Bob 1600002500, Cat 1600001000. Bob's badge reads 2 for the two messages
        // boyou2 sent boyou1, and his time field shows his profile mtime 1600000100. Cat sent
        // nothing and has level 0, so both badge and grade are hidden.
        MsgListActivity list = openList("1");
        RecyclerView rv = list.findViewById(R.id.msglist_lv);
        assertEquals(3, rv.getChildCount());
        assertEquals("Notice", text(rv, 0, R.id.msg_title).getText().toString());
        assertEquals("Bob", text(rv, 1, R.id.msg_title).getText().toString());
        assertEquals("there?", text(rv, 1, R.id.msg_cont).getText().toString());
        assertEquals(TextUtil.formatDate(1600000100), text(rv, 1, R.id.msg_time).getText().toString());
        assertEquals("3", text(rv, 1, R.id.msg_grade).getText().toString());
        assertEquals("2", text(rv, 1, R.id.msg_quantity).getText().toString());
        assertEquals(View.VISIBLE, text(rv, 1, R.id.msg_quantity).getVisibility());
        assertEquals(View.GONE, text(rv, 2, R.id.msg_quantity).getVisibility());
        assertEquals(View.GONE, text(rv, 2, R.id.msg_grade).getVisibility());

        // Deleting the first row rebinds Bob into a holder that a level-0 row had hidden views in.
        click(text(rv, 0, R.id.right_text_view));
        // Deleting Notice also removes its conversation from the client, leaving 2 of the 3, and
        // Bob moves to position 0.
        await(() -> rv.getChildCount() == 2 && "Bob".equals(row(rv, 0, R.id.msg_title).getText().toString()));
        assertEquals(2, JMessageClient.getConversationList().size());
        assertNull(JMessageClient.getSingleConversation("boyou9", "k1"));
        // Bob's badge and grade must reappear, because the holder he now uses was last bound to a
        // level-0 row that hid them.
        await(() -> row(rv, 0, R.id.msg_quantity).getVisibility() == View.VISIBLE && row(rv, 0, R.id.msg_grade).getVisibility() == View.VISIBLE
                && "3".equals(row(rv, 0, R.id.msg_grade).getText().toString()));
        assertEquals(View.GONE, row(rv, 1, R.id.msg_grade).getVisibility());

        // The back button sends the decoded before_url as msgurl and resets the pref to "0", so
        // the saved address is used once.
        click(list.findViewById(R.id.msglist_down));
        Intent back = shadowOf(list).getNextStartedActivity();
        assertEquals("http://stream.example/mine", back.getStringExtra("msgurl"));
        assertEquals("0", PrefUtil.getString("before_url", "0", list));
        // The login page built from that intent loads the returned address.
        LoginActivity page = Robolectric.buildActivity(LoginActivity.class, back).setup().get();
        assertEquals("http://stream.example/mine", lastUrl(page.findViewById(R.id.login_web)));

        // The chat intent may arrive after the click, so the test waits for it. It carries boyou2
        // and his nickname, and the list finishes.
        click(rv.findViewHolderForAdapterPosition(0).itemView);
        await(() -> shadowOf(list).peekNextStartedActivity() != null);
        Intent chat = shadowOf(list).getNextStartedActivity();
        assertEquals(MsgDetailsActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals("boyou2", chat.getStringExtra("targetId"));
        assertEquals("Bob", chat.getStringExtra("conv_tittle"));
        assertTrue(list.isFinishing());
    }

    // Bob has no avatar: his row is filled all the same.
    @Test
    public void systemAccountSeesSystemRowsWithBadgeOnlyWhenUnread() throws Exception {
        // User 9 is the system account; its conversations are with Ann (last "got it", 1600004000)
        // and Bob (last "notice", 1600003500), so Ann comes first.
        MsgListActivity list = openList("9");
        RecyclerView rv = list.findViewById(R.id.msglist_lv);
        assertEquals(2, rv.getChildCount());
        // Rows in this list have no msg_sex view at all.
        assertNull(rv.getChildAt(0).findViewById(R.id.msg_sex));
        assertEquals("Ann", text(rv, 0, R.id.msg_title).getText().toString());
        assertEquals("got it", text(rv, 0, R.id.msg_cont).getText().toString());
        // Ann's badge reads 1 for the one message boyou1 sent boyou9; Bob sent boyou9 nothing, so
        // his badge is hidden.
        assertEquals("1", text(rv, 0, R.id.msg_quantity).getText().toString());
        assertEquals(View.VISIBLE, text(rv, 0, R.id.msg_quantity).getVisibility());
        assertEquals(View.GONE, text(rv, 1, R.id.msg_quantity).getVisibility());
        shadowOf(list).clearNextStartedActivities();
        // Tapping a row here starts no activity.
        click(rv.getChildAt(0));
        assertNull(shadowOf(list).getNextStartedActivity());
    }

    @Test
    public void chatListsHistorySendsTextRefusesEmptyShowsVoiceBarAndGoesBack() throws Exception {
        MsgDetailsActivity chat = openChat().get();
        RecyclerView rv = chat.findViewById(R.id.jg_details_recy);
        TextView input = chat.findViewById(R.id.et_send);
        assertEquals("Bob", ((TextView) chat.findViewById(R.id.msg_username)).getText().toString());
        // Input of only spaces is refused: the conversation keeps its 2 messages and the list its
        // 2 rows.
        input.setText("   ");
        click(chat.findViewById(R.id.btn_send));
        assertEquals(2, JMessageClient.getSingleConversation("boyou2", "k1").getAllMessage().size());
        assertEquals(2, rv.getChildCount());

        // A real send clears the input and appends row 2. The user's own messages show in
        // receive_tv, while boyou2's messages use the send_* views.
        input.setText("hello Bob");
        click(chat.findViewById(R.id.btn_send));
        assertEquals("", input.getText().toString());
        await(() -> rv.getChildCount() == 3 && "hello Bob".equals(text(rv, 2, R.id.receive_tv).getText().toString()));

        // The msg_yuyin button hides both input bars, rl_send and ll_send, and shows the yuyin_ll
        // bar.
        click(chat.findViewById(R.id.msg_yuyin));
        assertEquals(View.GONE, chat.findViewById(R.id.rl_send).getVisibility());
        assertEquals(View.GONE, chat.findViewById(R.id.ll_send).getVisibility());
        assertEquals(View.VISIBLE, chat.findViewById(R.id.yuyin_ll).getVisibility());

        // The down button returns to MsgListActivity and finishes the chat.
        click(chat.findViewById(R.id.msg_down));
        assertEquals(MsgListActivity.class.getName(), shadowOf(chat).getNextStartedActivity().getComponent().getClassName());
        assertTrue(chat.isFinishing());
    }

    // A merchant that is not registered opens no chat; a chat whose account is unknown keeps the input bar, one without a type hides it.
    @Test
    public void chatWithAnUnknownOrUntypedAccount() throws Exception {
        PrefUtil.putString("uid", "1", context());
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        shadowOf(login).clearNextStartedActivities();
        // boyou77 is not in the fixture, so the command starts nothing. The looper is idled
        // directly rather than awaited, because the check is for the absence of an intent.
        bridge(login.findViewById(R.id.login_web), "{\"Chat_msg\":\"28\",\"Merchant\":\"boyou77\"}");
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(login).getNextStartedActivity());
        for (String id : new String[]{"boyou77", "boyou4"}) {
            // Each chat is built straight from an intent, bypassing the login page, so an id that
            // is not registered still reaches the screen.
            MsgDetailsActivity chat = Robolectric.buildActivity(MsgDetailsActivity.class,
                    new Intent().putExtra("targetId", id).putExtra("targetAppKey", "k1")).setup().get();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(id.equals("boyou4") ? View.GONE : View.VISIBLE, chat.findViewById(R.id.rl_send).getVisibility());
        }
    }

    @Test
    public void chatSendsCameraAndGalleryImagesAndOpensImagesAndLinks() throws Exception {
        ActivityController<MsgDetailsActivity> controller = openChat();
        MsgDetailsActivity chat = controller.get();
        RecyclerView rv = chat.findViewById(R.id.jg_details_recy);
        Conversation conv = JMessageClient.getSingleConversation("boyou2", "k1");

        // Tapping the received picture opens a popup window, and its iv_delete view dismisses it.
        click(rv.getChildAt(0).findViewById(R.id.send_img));
        PopupWindow popup = shadowOf((Application) context()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        click(popup.getContentView().findViewById(R.id.iv_delete));
        assertFalse(popup.isShowing());

        click(text(rv, 1, R.id.send_tv));
        Intent link = shadowOf(chat).getNextStartedActivity();
        assertEquals("Home/Goods/7", link.getStringExtra("msg_url"));
        LoginActivity page = Robolectric.buildActivity(LoginActivity.class, link).setup().get();
        assertEquals("http://stream.example/Home/Goods/7", lastUrl(page.findViewById(R.id.login_web)));

        // The camera button asks for a capture with request code 10. Returning a 40x30 bitmap
        // under "data" adds a third item.
        click(chat.findViewById(R.id.msg_paizhao));
        ShadowActivity.IntentForResult camera = shadowOf(chat).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        assertEquals(10, camera.requestCode);
        shadowOf(chat).receiveResult(camera.intent, Activity.RESULT_OK,
                new Intent().putExtra("data", Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888)));
        assertEquals(3, rv.getAdapter().getItemCount());

        // Gallery picks go through ImageActivity with amount 9. The chat reads the chosen paths
        // from the imagepath pref when it resumes, hence pause().resume().
        click(chat.findViewById(R.id.msg_xiangce));
        Intent gallery = shadowOf(chat).getNextStartedActivity();
        assertEquals(ImageActivity.class.getName(), gallery.getComponent().getClassName());
        assertEquals("9", gallery.getStringExtra("amount"));
        List<String> picked = Arrays.asList(image("a.jpg").getPath(), image("b.jpg").getPath());
        // "" + picked stores the list's toString form, "[pathA, pathB]", which is the form the
        // chat reads back.
        PrefUtil.putString("imagepath", "" + picked, chat);
        controller.pause().resume();
        // 3 items plus the 2 picked gives 5. Items 2 to 4 are the camera image and the two gallery
        // images, the last one has b.jpg's path as localThumbnailPath, and the pref goes back to
        // "0" so the picks are sent once.
        assertEquals(5, rv.getAdapter().getItemCount());
        List<Message> all = conv.getAllMessage();
        for (int i = 2; i < 5; i++) assertEquals("image", all.get(i).getContentType().name());
        assertEquals(picked.get(1), new JSONObject(all.get(4).getContent().toJson()).getString("localThumbnailPath"));
        assertEquals("0", PrefUtil.getString("imagepath", "0", chat));
    }
}
