// Stand-in for XG push's XGPushTextMessage (com.tencent.android.tpush): a plain stand-in, not the SDK.
package com.tencent.android.tpush;

/** A pass-through message: title, content and the custom JSON text. */
public class XGPushTextMessage {

    private final String title;
    private final String content;
    private final String customContent;

    public XGPushTextMessage(String title, String content, String customContent) {
        this.title = title;
        this.content = content;
        this.customContent = customContent;
    }

    public String getTitle() {
        return title;
    }

    public String getContent() {
        return content;
    }

    public String getCustomContent() {
        return customContent;
    }
}
