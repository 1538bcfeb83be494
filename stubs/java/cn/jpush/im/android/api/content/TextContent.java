// Stand-in for the JMessage IM SDK: text content.
package cn.jpush.im.android.api.content;

import cn.jpush.im.android.api.enums.ContentType;

public class TextContent extends MessageContent {
    public TextContent(String text) {
        super(ContentType.text, "text", text);
    }

    public String getText() {
        return value;
    }
}
