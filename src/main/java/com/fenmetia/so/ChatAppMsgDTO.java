/*
 * Holds one chat message as strings: its content, its type, an avatar path, a time, and an
 * attachment path with its display name. The adapter compares msgType with the two constants to
 * pick a row side, and compares photo and file with the empty string, so those fields must not be
 * null.
 */
package com.fenmetia.so;

public class ChatAppMsgDTO {

    public static final String MSG_TYPE_RECEIVED = "MSG_TYPE_RECEIVED";

    public static final String MSG_TYPE_SENT = "MSG_TYPE_SENT";

    private String msgContent;

    private String msgType;

    private String photo;

    private String time;

    private String file;

    private String fileName;

    /**
     * Parameters run type, content, photo, time, file, fileName, which is not the field order, so
     * callers must pass arguments in exactly this order.
     */
    public ChatAppMsgDTO(String msgType, String msgContent, String photo, String time, String file, String fileName)
    {
        this.msgType = msgType;
        this.msgContent = msgContent;
        this.photo = photo;
        this.time = time;
        this.file = file;
        this.fileName = fileName;
    }

    public String getMsgContent() {
        return msgContent;
    }

    public String getPhoto() {
        return photo;
    }

    public void setPhoto(String photo) {
        this.photo = photo;
    }

    public void setMsgContent(String msgContent) {
        this.msgContent = msgContent;
    }

    public void setTime(String time){
        this.time = time;
    }

    public String getTime(){
        return time;
    }

    public void setFile(String file){
        this.file = file;
    }

    public String getFile(){
        return file;
    }

    public void setFileName(String fileName){
        this.fileName = fileName;
    }

    public String getFileName(){
        return fileName;
    }

    public String getMsgType() {
        return msgType;
    }

    public void setMsgType(String msgType) {
        this.msgType = msgType;
    }

}
