/*
 * Robolectric tests of the login screen's WeChat and QQ sign-in. A JSON call through the page
 * bridge starts the messenger's authorization, and the test plays back the messenger's answer. It
 * then checks the user kept in preferences, the back URL the web view loads and the toasts shown.
 * Every test starts from a fresh LoginActivity built in openLogin, with its started-activity queue
 * emptied so later queue reads see only what the test caused. WeChat answers travel through the
 * SDK's MMessageActV2 channel into a WXEntryActivity built from the recorded intent, while QQ's
 * answer is delivered with receiveResult on the login screen.
 */
package com.belnono.live;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.Signature;
import android.os.Bundle;
import android.webkit.WebView;

import app.util.PrefUtil;

import com.belnono.live.activity.LoginActivity;
import com.belnono.live.wxapi.WXEntryActivity;
import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.tauth.Tencent;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.net.URLDecoder;

import stubs.server.Server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SignInJobsTest extends AppTest {
    private ActivityController<LoginActivity> controller;
    private LoginActivity login;
    private WebView web;

    @Before
    public void openLogin() {
        // setup() drives the activity through create, start and resume, so its web view can be
        // looked up right after.
        controller = Robolectric.buildActivity(LoginActivity.class).setup();
        login = controller.get();
        web = login.findViewById(R.id.login_web);
        // Drops any start the screen made while opening, so a later getNextStartedActivity returns
        // only starts caused by the test itself.
        shadowOf(login).clearNextStartedActivities();
    }

    /**
     * Makes WeChat look installed: the SDK's private WX_APP_SIGNATURE is read by reflection and
     * given to a com.tencent.mm package added to Robolectric's package manager, so the signature
     * the SDK compares against is the one installed; wechatLoginWithoutTheAppOnlyToasts relies on
     * skipping this.
     */
    private void installWeChat() throws Exception {
        Field f = Class.forName("com.tencent.mm.opensdk.openapi.WXApiImplComm").getDeclaredField("WX_APP_SIGNATURE");
        f.setAccessible(true);
        PackageInfo wx = new PackageInfo();
        wx.packageName = "com.tencent.mm";
        wx.signatures = new Signature[]{new Signature((String) f.get(null))};
        shadowOf(context().getPackageManager()).installPackage(wx);
    }

    /** WeChat answering the app: the SDK's own channel starts WXEntryActivity with the response. */
    private WXEntryActivity wxReply(BaseResp resp) {
        Bundle b = new Bundle();
        resp.toBundle(b);
        b.putString("wx_token_key", "com.tencent.mm.openapi.token");
        MMessageActV2.Args args = new MMessageActV2.Args();
        args.targetPkgName = context().getPackageName();
        args.content = "weixin://sendresp";
        args.bundle = b;
        assertTrue(MMessageActV2.send(context(), args));
        // Robolectric only records the start that send() makes, so the intent is taken from the
        // queue, checked to target WXEntryActivity, and built into a real activity by hand.
        Intent i = shadowOf(login).getNextStartedActivity();
        assertEquals(WXEntryActivity.class.getName(), i.getComponent().getClassName());
        return Robolectric.buildActivity(WXEntryActivity.class, i).setup().get();
    }

    @Test
    public void wechatLoginFetchesUserAndLoadsBackUrl() throws Exception {
        installWeChat();
        bridge(web, "{\"Login_Wechat\":\"14\",\"state\":\"st9\",\"wxbackurl\":\"http%3A%2F%2Fstream.example%2Fwxback\"}");
        Intent auth = shadowOf(login).getNextStartedActivity();
        assertEquals("com.tencent.mm", auth.getComponent().getPackageName());
        // The scope is read back by rebuilding a SendAuth.Req from the started intent's extras,
        // and it must be snsapi_userinfo.
        assertEquals("snsapi_userinfo", new SendAuth.Req(auth.getExtras()).scope);

        SendAuth.Resp resp = new SendAuth.Resp();
        resp.code = "code42";
        WXEntryActivity wx = wxReply(resp);
        // Finishing is awaited rather than asserted at once; "0" is the default read when wxuser
        // is absent, so it means no stored user.
        await(wx::isFinishing);
        String user = PrefUtil.getString("wxuser", "0", login);
        assertTrue(new JSONObject(user).getString("nickname").startsWith("微信用户"));

        controller.pause().resume();
        assertEquals("http://stream.example/wxback?code=st9&data=" + user, lastUrl(web));
        assertEquals("0", PrefUtil.getString("wxuser", "0", login));

        // The same answer handled again: WeChat refuses the used code, and the screen ends without a user.
        WXEntryActivity again = wxReply(resp);
        await(again::isFinishing);
        assertEquals("0", PrefUtil.getString("wxuser", "0", login));
    }

    @Test
    public void wechatLoginWithoutTheAppOnlyToasts() throws Exception {
        // No installWeChat here, so the SDK finds no WeChat package; the test waits for the
        // not-installed toast and expects no activity start at all.
        bridge(web, "{\"Login_Wechat\":\"14\",\"state\":\"st9\",\"wxbackurl\":\"http%3A%2F%2Fstream.example%2Fwxback\"}");
        await(() -> "您手机未安装客户端".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void wechatRefusedLoginsStoreNothingAndShareResultsAreToasted() throws Exception {
        // Cancelled and denied sign-ins must finish the entry screen at once, with no await, even
        // though each still carries a code.
        for (int code : new int[]{BaseResp.ErrCode.ERR_USER_CANCEL, BaseResp.ErrCode.ERR_AUTH_DENIED}) {
            SendAuth.Resp resp = new SendAuth.Resp();
            resp.errCode = code;
            resp.code = "code42";
            assertTrue(wxReply(resp).isFinishing());
        }
        // Share answers by error code: 0 is the SDK's ERR_OK, -2 ERR_USER_CANCEL, -4
        // ERR_AUTH_DENIED and -3 ERR_SENT_FAILED, each paired with the toast text the screen must
        // show.
        String[][] shares = {{"0", "分享成功"}, {"-2", "分享取消"}, {"-4", "分享被拒绝"}, {"-3", "分享返回"}};
        for (String[] s : shares) {
            SendMessageToWX.Resp resp = new SendMessageToWX.Resp();
            resp.errCode = Integer.parseInt(s[0]);
            assertTrue(wxReply(resp).isFinishing());
            assertEquals(s[1], ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void qqLoginPostsTokenAndLoadsBackUrlWithUserData() throws Exception {
        // Registers an activity in com.tencent.mobileqq for Tencent.ACTION_AUTH, so a QQ auth
        // screen can be resolved when the page asks for a QQ sign-in.
        ResolveInfo qq = new ResolveInfo();
        qq.activityInfo = new ActivityInfo();
        qq.activityInfo.packageName = "com.tencent.mobileqq";
        qq.activityInfo.name = "com.tencent.mobileqq.Auth";
        shadowOf(context().getPackageManager()).addResolveInfoForIntent(new Intent(Tencent.ACTION_AUTH), qq);
        bridge(web, "{\"Login_qqchat\":\"23\",\"state\":\"qs1\",\"qq_backurl\":\"http%3A%2F%2Fstream.example%2Fqqback\"}");
        ShadowActivity.IntentForResult req = shadowOf(login).getNextStartedActivityForResult();
        assertEquals(Tencent.ACTION_AUTH, req.intent.getAction());
        // The request must go out for a result with REQUEST_LOGIN, since the answer below is fed
        // back through receiveResult with that same intent.
        assertEquals(Tencent.REQUEST_LOGIN, req.requestCode);

        String token = "qqtoken7";
        // The openid comes from Server.qqOpenId(token), the same value later expected in the user
        // data and the server's log line; expires_in 7776000 s is 90 days.
        shadowOf(login).receiveResult(req.intent, Activity.RESULT_OK, new Intent().putExtra("openid", Server.qqOpenId(token))
                .putExtra("access_token", token).putExtra("expires_in", "7776000"));
        // the union id must be in before the user info is handed over (the app drops the info otherwise)
        long end = System.currentTimeMillis() + 10000;
        while ("0".equals(PrefUtil.getString("unionid", "0", login)) && System.currentTimeMillis() < end) Thread.sleep(20);
        String back = "http://stream.example/qqback?code=qs1&token=" + token + "&data=";
        await(() -> lastUrl(web).startsWith(back));
        JSONObject data = new JSONObject(URLDecoder.decode(lastUrl(web).substring(back.length()), "UTF-8"));
        assertEquals(Server.qqOpenId(token), data.getString("openid"));
        assertTrue(data.getString("nickname").startsWith("QQ用户"));
        assertFalse(data.getString("unionid").isEmpty());
        // Waits for a log line under the tag "onResponse: " that holds status 1 together with this
        // openid.
        await(() -> ShadowLog.getLogsForTag("onResponse: ").stream().anyMatch(l -> l.msg.contains("\"status\":1")
                && l.msg.contains(Server.qqOpenId(token))));
    }
}
