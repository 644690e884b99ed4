/*
 * Holds the fields of one message entry as public fields: image url, title, numeric id, group tag,
 * group number and voice path. The constructor assigns all six with no checks.
 */
package com.bradedex.play.module;

public class MessageItem {
    public MessageItem(String image_url, String title, int msg_id, String group_tag, String voice_path, int group_number) {
        this.imageUrl = image_url;
        this.title = title;
        this.msgId = msg_id;
        this.groupTag = group_tag;
        this.voicePath = voice_path;
        this.groupNumber = group_number;
    }

    public String groupTag;
    public String imageUrl;
    public String title;
    public int msgId;
    public String voicePath;
    public int groupNumber;
}
