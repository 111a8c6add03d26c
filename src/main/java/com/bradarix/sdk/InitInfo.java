/*
 * Holds a game class and an InitBack that reports initialization success or a failure message.
 */
package com.bradarix.sdk;

public class InitInfo {

    public Class game;
    public  InitBack back;

    public InitInfo(Class game){
        this.game = game;
    }

    public  interface InitBack{
        void onSuccess();
        void onFaild(String msg);
    }

}
