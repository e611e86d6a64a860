/*
 * Pairs a user name with a priority code and resolves the rank text and icon through CodeString on
 * every call, so an unlisted code gives an empty string and -1.
 */
package com.tortador.esaversion2.bean;

public class UserInfo {
    private String userName;
    private int priority;

    public UserInfo(String name,int priority){
        this.userName = name;
        this.priority = priority;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public int getPriority() {
        return priority;
    }

    public String getPriorityStr() {
        return CodeString.getPriorityName(priority);
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public int getUserPic() {
        return CodeString.getPriorityIcon(priority);
    }
}
