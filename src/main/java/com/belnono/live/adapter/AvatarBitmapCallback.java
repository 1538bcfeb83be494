package com.belnono.live.adapter;

import android.graphics.Bitmap;
import android.util.Log;
import android.view.View;

import app.util.TextUtil;

import cn.jpush.im.android.api.callback.GetAvatarBitmapCallback;
import cn.jpush.im.android.api.model.UserInfo;

import com.belnono.live.R;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Last step of filling a row. Once the avatar bitmap arrives, it writes into the holder captured
 * by outer, unless that holder has since been bound to another position.
 */
class AvatarBitmapCallback extends GetAvatarBitmapCallback {
    final UserInfoCallback outer;
    final UserInfo userInfo;

    AvatarBitmapCallback(UserInfoCallback callback, UserInfo info) {
        outer = callback;
        userInfo = info;
    }

    @Override
    public void gotResult(int responseCode, String responseMessage, Bitmap avatarBitmap) {
        if (outer.holder.getLayoutPosition() != outer.position) {
            return;
        }
        String targetInfoText = outer.conversation.getTargetInfo().toString();
                 // Drops the first 8 characters of the target info text and parses the rest as
                 // JSON. A string shorter than 8 characters throws
                 // StringIndexOutOfBoundsException.
                 String targetInfoJson = targetInfoText.substring(8, targetInfoText.length());
                 Log.e("substring: ",targetInfoJson);
                Log.e("TargetInfo: ",targetInfoText+"");
        try {
            JSONObject jsonObject = new JSONObject(targetInfoJson);
            Log.e("jsonObject: ", jsonObject.toString());
            String timeText;
            // mtime is read as text and parsed to int before formatting. A non-numeric value
            // throws NumberFormatException, which the JSONException catch does not handle.
            timeText = TextUtil.formatDate(Integer.parseInt(jsonObject.getString("mtime")));
            int unReadMsgCnt = outer.conversation.getUnReadMsgCnt();
            Log.e("unReadMsgCnt ", unReadMsgCnt + "");
            Log.e("s2 ", timeText + "");

            if (outer.holder instanceof MsgitemAdapter.SystemViewHolder) {
                ((MsgitemAdapter.SystemViewHolder) outer.holder).titleView.setText(outer.conversation.getTitle());
                ((MsgitemAdapter.SystemViewHolder) outer.holder).contentView.setText(outer.conversation.getLatestText());
                ((MsgitemAdapter.SystemViewHolder) outer.holder).timeView.setText(timeText);
                // The bitmap is null when the avatar is missing or its fetch failed.
                Log.e("gotResult_img: ", avatarBitmap + "");
                ((MsgitemAdapter.SystemViewHolder) outer.holder).imageView.setImageBitmap(avatarBitmap);
                // Only zero hides the badge and only positive counts show it. A negative count
                // leaves it as it was.
                if (unReadMsgCnt == 0) {
                    ((MsgitemAdapter.SystemViewHolder) outer.holder).quantityView.setVisibility(View.GONE);
                } else if (unReadMsgCnt > 0) {

                    ((MsgitemAdapter.SystemViewHolder) outer.holder).quantityView.setText(unReadMsgCnt + "");
                    ((MsgitemAdapter.SystemViewHolder) outer.holder).quantityView.setVisibility(View.VISIBLE);
                }
            } else if (outer.holder instanceof MsgitemAdapter.UserViewHolder) {
                ((MsgitemAdapter.UserViewHolder) outer.holder).titleView.setText(outer.conversation.getTitle());
                ((MsgitemAdapter.UserViewHolder) outer.holder).timeView.setText(timeText);
                String level = userInfo.getExtra("level");
                Log.e("level-", level);
                // Going through Double accepts values like "3.0". intValue truncates toward zero,
                // so "2.9" gives 2.
                int grade = Double.valueOf(level).intValue();

                // Level 0 hides the level and sex views; any other level shows them again.
                if (grade == 0) {
                    ((MsgitemAdapter.UserViewHolder) outer.holder).sexView.setVisibility(View.GONE);
                    ((MsgitemAdapter.UserViewHolder) outer.holder).gradeView.setVisibility(View.GONE);
                } else {
                    ((MsgitemAdapter.UserViewHolder) outer.holder).sexView.setVisibility(View.VISIBLE);
                    ((MsgitemAdapter.UserViewHolder) outer.holder).gradeView.setVisibility(View.VISIBLE);
                }

                ((MsgitemAdapter.UserViewHolder) outer.holder).gradeView.setText("" + grade);
                ((MsgitemAdapter.UserViewHolder) outer.holder).contentView.setText(outer.conversation.getLatestText());
                // Gender comes from targetInfo.mGender in the conversation's JSON. Any value other
                // than male or female keeps the icon the view already had.
                JSONObject conversationJson = new JSONObject(outer.conversation.toJson());
                JSONObject targetInfo = conversationJson.getJSONObject("targetInfo");
                String mGender = targetInfo.getString("mGender");
                Log.e("mGender: ", mGender);
                if (mGender.equals("male")) {
                    ((MsgitemAdapter.UserViewHolder) outer.holder).sexView.setImageResource(R.drawable.nan);
                } else if (mGender.equals("female")) {
                    ((MsgitemAdapter.UserViewHolder) outer.holder).sexView.setImageResource(R.drawable.nv);
                }

                ((MsgitemAdapter.UserViewHolder) outer.holder).avatarView.setImageBitmap(avatarBitmap);
                // As for system rows: zero hides the badge and a positive count shows it.
                if (unReadMsgCnt == 0) {
                    ((MsgitemAdapter.UserViewHolder) outer.holder).quantityView.setVisibility(View.GONE);
                } else if (unReadMsgCnt > 0) {

                    ((MsgitemAdapter.UserViewHolder) outer.holder).quantityView.setText(unReadMsgCnt + "");
                    ((MsgitemAdapter.UserViewHolder) outer.holder).quantityView.setVisibility(View.VISIBLE);
                }
                Log.e("position: ", outer.position + "");

            }
        } catch (JSONException e) {
            // JSON errors are only printed, so the row keeps whatever was set before the failure.
            e.printStackTrace();
        }

    }
}
