/*
 * Summary row for one chat thread, holding imtalkid, imtalkname, the last message and its time,
 * the unread count and senderheadimgurl. Three constructors let a caller start empty, with only
 * the last message text, or with only imtalkid, and then fill the remaining fields through
 * setters. A field no constructor or setter has touched stays at its default, which is 0 for
 * imtalkid and null for the strings.
 */
package com.cyneno.models;

public class TalkRecorder {
    private int imtalkid;
    private String imtalkname;
    private String lastimmsgtime;
    private String lastimmsg;
    /**
     * Kept as a string exactly as set, so callers must parse it before treating it as a number.
     */
    private String unreadmsgcnt;
    private String senderheadimgurl;

    public String getSenderheadimgurl() {
        return senderheadimgurl;
    }

    public void setSenderheadimgurl(String senderheadimgurl) {
        this.senderheadimgurl = senderheadimgurl;
    }

    public String getImtalkname() {
        return imtalkname;
    }

    public void setImtalkname(String imtalkname) {
        this.imtalkname = imtalkname;
    }

    public TalkRecorder(){}
    public TalkRecorder(String lastimmsg){
        this.lastimmsg=lastimmsg;
    }

    public TalkRecorder(int imtalkid){
        this.imtalkid=imtalkid;
    }
    public int getImtalkid() {
        return imtalkid;
    }

    public void setImtalkid(int imtalkid) {
        this.imtalkid = imtalkid;
    }

    public String getLastimmsgtime() {
        return lastimmsgtime;
    }

    public void setLastimmsgtime(String lastimmsgtime) {
        this.lastimmsgtime = lastimmsgtime;
    }

    public String getLastimmsg() {
        return lastimmsg;
    }

    public void setLastimmsg(String lastimmsg) {
        this.lastimmsg = lastimmsg;
    }

    public String getUnreadmsgcnt() {
        return unreadmsgcnt;
    }

    public void setUnreadmsgcnt(String unreadmsgcnt) {
        this.unreadmsgcnt = unreadmsgcnt;
    }

    /**
     * Lists every field except senderheadimgurl.
     */
    @Override
    public String toString() {
        return "TalkRecorder [imtalkid=" + imtalkid + ", lastimmsgtime="
                + lastimmsgtime + ", lastimmsg=" + lastimmsg
                + ", unreadmsgcnt=" + unreadmsgcnt + ", imtalkname="
                + imtalkname + "]";
    }

   

}
